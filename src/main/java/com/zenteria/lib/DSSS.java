package com.zenteria.lib;

/**
 * Spread-spectrum modem that makes the gold-code reference signals: each pane carries one gold
 * code, one code period per symbol, on a carrier of I (cosine) and Q (sine) components.
 */
public class DSSS {

	// Feedback taps, besides x^0, of the preferred pair x^10+x^3+1 and
	// x^10+x^9+x^8+x^6+x^3+x^2+1, the pair used for order 10.
	private static final int[] TAPS1 = {3};
	private static final int[] TAPS2 = {9, 8, 6, 3, 2};

	private double mCarrierFrequency;
	private int mOrder;
	private double mSymbolRate;
	private int mSampleRate;
	private int[][] mChips = null;		// Chip values (+1/-1) of each pane's gold code
	private long mSample;				// Sample position since ModemDSSS()

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Starts the modem at sample position 0.
	public void ModemDSSS() {
		mSample = 0;
	}

	public void setCarrierFrequency(double fc) {
		mCarrierFrequency = fc;
	}

	public void setOderGoldCode(int order) {
		mOrder = order;
	}

	public void setSymbolRate(double rate) {
		mSymbolRate = rate;
	}

	public void setSampleRate(int rate) {
		mSampleRate = rate;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Gold code k is the first m-sequence XOR the second shifted by k chips.
	public void setGoldCodes(int[] codes) {
		// Code length 2^order - 1, so order 10 gives 1023 chips. TAPS1 and TAPS2 are fixed
		// whatever the order.
		int L = (1 << mOrder) - 1;
		int[] m1 = genMSequence(TAPS1, L);
		int[] m2 = genMSequence(TAPS2, L);

		mChips = new int[codes.length][L];
		for (int p = 0; p < codes.length; p++)
			for (int i = 0; i < L; i++)
				mChips[p][i] = 1 - 2 * (m1[i] ^ m2[(i + codes[p]) % L]);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Writes the next length samples of each pane's I and Q signal; the position carries on
	// across calls.
	public void nextOutBuffer(double[][] outI, double[][] outQ, int length, int panes) {
		// setGoldCodes must run first, or mChips is null here.
		int L = (1 << mOrder) - 1;
		double chipRate = mSymbolRate * L;

		for (int j = 0; j < length; j++, mSample++) {
			double t = (double) mSample / mSampleRate;
			// The chip rate is symbolRate * L. For example, 6000/1024 * 1023 is about 5994
			// chips/s, so at 48000 Hz a chip lasts about 8 samples.
			int chip = (int) (Math.floor(mSample * chipRate / mSampleRate) % L);
			double phase = 2 * Math.PI * mCarrierFrequency * t;
			for (int p = 0; p < panes; p++) {
				outI[j][p] = mChips[p][chip] * Math.cos(phase);
				outQ[j][p] = mChips[p][chip] * Math.sin(phase);
			}
		}
	}

	// One period (L chips) of the m-sequence a[n+order] = XOR of a[n+tap] over the taps and
	// a[n], from the all-ones state.
	private int[] genMSequence(int[] taps, int L) {
		// L + order entries, because the last step writes a[L - 1 + order].
		int[] a = new int[L + mOrder];
		for (int i = 0; i < mOrder; i++) a[i] = 1;
		for (int n = 0; n < L; n++) {
			int bit = a[n];
			for (int tap : taps) bit ^= a[n + tap];
			a[n + mOrder] = bit;
		}
		return a;
	}
}
