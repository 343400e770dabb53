/*
 * Stand-in for jfftpack's RealDoubleFFT, which no registry serves: the members DSP calls, with
 * FFTPACK's in-place layout, handing the transform itself to JTransforms.
 */
package ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real FFT of even length n, in place. Layout: x[0] = Re X0, x[2k-1] = Re Xk and x[2k] = Im Xk
 * for 1 <= k < n/2, x[n-1] = Re X(n/2), where Xk = sum x[j] e^(-2 pi i jk/n). bt is
 * unnormalised: bt(ft(x)) = n x.
 */
public class RealDoubleFFT {
    private final int n;
    private final DoubleFFT_1D fft;

    public RealDoubleFFT(int n) {
        this.n = n;
        this.fft = new DoubleFFT_1D(n);
    }

    public void ft(double[] x) {
        fft.realForward(x);
        // JTransforms keeps Re X(n/2) in x[1] and Xk in x[2k], x[2k+1].
        double nyquist = x[1];
        System.arraycopy(x, 2, x, 1, n - 2);
        x[n - 1] = nyquist;
    }

    public void bt(double[] x) {
        double nyquist = x[n - 1];
        System.arraycopy(x, 1, x, 2, n - 2);
        x[1] = nyquist;
        fft.realInverse(x, true);
        for (int j = 0; j < n; j++) x[j] *= n;
    }
}
