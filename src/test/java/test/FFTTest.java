/*
 * Checks that FFT.fft of a cosine of 3 cycles over 16 samples has magnitude 8 at bins 3 and 13 and
 * 0 elsewhere. Also checks that FFT.ifft undoes FFT.fft within 1e-12.
 */
package test;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FFTTest {

	@Test
	public void aCosineOfKCyclesHasHalfNAtBinsKAndNMinusK() {
		int n = 16;
		Complex[] x = new Complex[n];
		for (int i = 0; i < n; i++)
			x[i] = new Complex(Math.cos(2 * Math.PI * 3 * i / n), 0);
		Complex[] y = FFT.fft(x);
		for (int k = 0; k < n; k++)
			assertEquals("bin " + k, k == 3 || k == 13 ? n / 2 : 0, y[k].abs(), 1e-9);
	}

	@Test
	public void inverseTransformGivesBackTheInput() {
		// A fixed seed gives the same input on every run.
		Random random = new Random(1);
		Complex[] x = new Complex[8];
		for (int i = 0; i < x.length; i++)
			x[i] = new Complex(random.nextGaussian(), random.nextGaussian());
		Complex[] y = FFT.ifft(FFT.fft(x));
		for (int i = 0; i < x.length; i++)
			assertEquals(0, x[i].minus(y[i]).abs(), 1e-12);
	}
}
