package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class LevenbergMarquardtTest {

	// y = a + b x for x = 0 .. 19, a = 2, b = 0.5, with Gaussian noise of deviation 0.1
	private static final double[][] X = new double[20][1];
	private static final double[] Y = new double[20];
	static {
		// A fixed seed gives the same noise, and so the same fit, on every run.
		Random random = new Random(1);
		for (int i = 0; i < 20; i++) {
			X[i][0] = i;
			Y[i] = 2 + 0.5 * i + 0.1 * random.nextGaussian();
		}
	}

	private final LevenbergMarquardt line = new LevenbergMarquardt() {
		@Override
		public double getValue(double[] x, double[] p, double[] dyda) {
			// The partial derivatives of a + b x: 1 for the offset, x for the slope.
			dyda[0] = 1;
			dyda[1] = x[0];
			return p[0] + p[1] * x[0];
		}
	};

	@Test
	public void fitsALineWithinItsErrors() {
		// The fit writes its result back into p, starting from these values.
		double[] p = {0, 0};
		double[] e = new double[2];
		// No deviations and no mask are given, so both parameters are fitted.
		line.solve(X, Y, null, 20, p, null, e, 1e-3);
		// Allow three standard errors on each side.
		assertEquals(2, p[0], 3 * e[0]);
		assertEquals(0.5, p[1], 3 * e[1]);
		// the slope's error is about 0.1 / sqrt(sum of (x - 9.5)^2 = 665)
		assertTrue(e[1] + "", e[1] > 0.5 * 0.1 / Math.sqrt(665) && e[1] < 2 * 0.1 / Math.sqrt(665));
		// given deviations, the errors come from them alone: exactly 0.1 / sqrt(665) for the slope
		double[] s = new double[20];
		Arrays.fill(s, 0.1);
		// p still holds the first fit, so this run starts near the optimum.
		line.solve(X, Y, s, 20, p, null, e, 1e-3);
		assertEquals(0.1 / Math.sqrt(665), e[1], 1e-9);
	}

	@Test
	public void aParameterHeldFixedIsLeftUnchanged() {
		double[] p = {0, 0.4};
		double[] e = new double[2];
		// The mask marks the parameters to fit: the offset is fitted, and the slope stays at its
		// start value 0.4.
		line.solve(X, Y, null, 20, p, new boolean[] {true, false}, e, 1e-3);
		assertEquals(0.4, p[1], 0);
		assertEquals(0, e[1], 0);
		// with the slope held, the best offset is the mean of y - 0.4 x
		double mean = 0;
		for (int i = 0; i < 20; i++)
			mean += (Y[i] - 0.4 * i) / 20;
		assertEquals(mean, p[0], 1e-6);
	}
}
