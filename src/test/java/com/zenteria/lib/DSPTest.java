/*
 * Builds microphone frames from the DSSS modem's gold codes and checks that DSP.Module_Run returns
 * the position and an SNR at or above 12. Tests also cover silence, a missing code and an echo.
 */
package com.zenteria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DSPTest {

	/**
	 * One code period is exactly N samples: 1023 chips at 6000·1023/1024 chips/s last 1024/6000 s,
	 * which is 8192 samples at 48 kHz.
	 */
	static final int N = 8192;
	// Speakers of codes 4, 6, 8 and 10 on the ceiling, in metres.
	static final double[][] SPEAKERS = {{0, 0}, {4, 0}, {0, 4}, {2, 2}};
	static final double[] AMPLITUDE = {3000, 3000, 3000, 3000};

	/** One frame as the microphone hears it at (x, y), depth metres below the ceiling. */
	static short[] frame(double x, double y, double depth) {
		return frame(x, y, depth, AMPLITUDE, 0);
	}

	/** As above, with each code's amplitude, and with echoDelay > 0 an echo of code 0, that many
	 * samples late and 1.5 times as loud. */
	static short[] frame(double x, double y, double depth, double[] amplitude, int echoDelay) {
		DSSS modem = new DSSS();
		modem.ModemDSSS();
		modem.setCarrierFrequency(17999);
		modem.setOderGoldCode(10);
		modem.setSymbolRate(6000.0 / 1024);
		modem.setSampleRate(48000);
		modem.setGoldCodes(new int[] {4, 6, 8, 10});
		double[][] refI = new double[N][4];
		modem.nextOutBuffer(refI, new double[N][4], N, 4);

		double[] sum = new double[N];
		for (int p = 0; p < 4; p++) {
			double dx = x - SPEAKERS[p][0], dy = y - SPEAKERS[p][1];
			double distance = Math.sqrt(dx * dx + dy * dy + depth * depth);
			// Path length plus 0.7 m, at 345 m/s, in samples; for speaker 0 and (1, 2.5, 1.2),
			// 2.948 + 0.7 m gives about 508.
			int delay = (int) Math.round((distance + 0.7) / 345 * 48000);
			for (int n = 0; n < N; n++) {
				// Indices wrap modulo N, so each code is shifted cyclically, which matches a
				// repeating period.
				sum[(n + delay) % N] += amplitude[p] * refI[n][p];
				if (p == 0 && echoDelay > 0) sum[(n + delay + echoDelay) % N] += 1.5 * amplitude[p] * refI[n][p];
			}
		}
		short[] out = new short[N];
		// The peak sum is 4 × 3000 plus a 4500 echo, which is 16500 and fits a short.
		for (int n = 0; n < N; n++) out[n] = (short) Math.round(sum[n]);
		return out;
	}

	static DSP newDSP() {
		DSP dsp = new DSP();
		dsp.Module_Initialize();
		dsp.Module_beforeRun();
		return dsp;
	}

	@Test
	public void locatesFrame() {
		int[] xyz = new int[4];
		int snr = newDSP().Module_Run(frame(1.0, 2.5, 1.2), xyz);
		assertTrue("SNR " + snr, snr >= 12);
		assertEquals(100, xyz[0], 3);
		assertEquals(250, xyz[1], 3);
		// 147 is 267 − 120, the same height rule that awaitLocation uses.
		assertEquals(147, xyz[2], 3);
	}

	@Test
	public void silentFrameHasLowSNR() {
		assertTrue(newDSP().Module_Run(new short[N], new int[4]) < 12);
	}

	@Test
	public void oneMissingCodeLowersTheWholeSNR() {
		short[] in = frame(1.0, 2.5, 1.2, new double[] {3000, 3000, 3000, 0}, 0);
		int snr = newDSP().Module_Run(in, new int[4]);
		assertTrue("SNR " + snr, snr < 12);
	}

	@Test
	public void firstArrivalWinsOverStrongerEcho() {
		int[] xyz = new int[4];
		// The louder echo of code 0 comes 100 samples later, yet the test expects the direct
		// path's position.
		newDSP().Module_Run(frame(1.0, 2.5, 1.2, AMPLITUDE, 100), xyz);
		assertEquals(100, xyz[0], 3);
		assertEquals(250, xyz[1], 3);
		assertEquals(147, xyz[2], 3);
	}
}
