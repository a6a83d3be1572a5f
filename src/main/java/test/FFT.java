package test;

/**
 * Radix-2 fast Fourier transform, for lengths that are a power of two.
 */
public class FFT {

    /**
     * @return X[k] = sum over n of x[n] e^(-2 pi i k n / N)
     */
    public static Complex[] fft(Complex[] x) {
        // The length must be a power of two and at least 1; each call halves it until a single
        // point is its own transform.
        int n = x.length;
        if (n == 1)
            return new Complex[] { x[0] };
        Complex[] even = new Complex[n / 2];
        Complex[] odd = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            even[k] = x[2 * k];
            odd[k] = x[2 * k + 1];
        }
        even = fft(even);
        odd = fft(odd);
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // Twiddle factor w^k = e^(-2 pi i k / n).
            double angle = -2 * Math.PI * k / n;
            Complex t = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            // Butterfly: since w^(k + n/2) = -w^k, one product gives both X[k] = E[k] + w^k O[k]
            // and X[k + n/2] = E[k] - w^k O[k].
            y[k] = even[k].plus(t);
            y[k + n / 2] = even[k].minus(t);
        }
        return y;
    }

    /**
     * @return the inverse transform, with the 1/N factor, so that ifft(fft(x)) gives x
     */
    public static Complex[] ifft(Complex[] x) {
        int n = x.length;
        Complex[] y = new Complex[n];
        // The inverse is conj(fft(conj(x))) / n, so the forward transform is reused.
        for (int i = 0; i < n; i++)
            y[i] = x[i].conjugate();
        y = fft(y);
        for (int i = 0; i < n; i++)
            y[i] = y[i].conjugate().scale(1.0 / n);
        return y;
    }
}
