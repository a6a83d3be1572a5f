package util;

import java.util.Arrays;

/**
 * Non-linear least-squares fit by the Levenberg-Marquardt method. A subclass gives the model and
 * its derivatives by each parameter. solve keeps its working state in local variables, so one
 * instance may fit on several threads at once.
 */
public abstract class LevenbergMarquardt {

	private static final int MAX_ITERATIONS = 1000;
	/**
	 * A step that lowers chi-square by less than this part of it ends the fit.
	 */
	private static final double TOLERANCE = 1e-9;
	private static final double MAX_LAMBDA = 1e10;

	/**
	 * Iterations of the last fit.
	 */
	public int iterations;
	/**
	 * Chi-square of the last fit.
	 */
	public double chiSq;

	/**
	 * @param x		-- a data point
	 * @param p		-- the parameters
	 * @param dyda	-- filled with the derivative of the model by each parameter
	 * @return		-- the model at x
	 */
	public abstract double getValue(double[] x, double[] p, double[] dyda);

	/**
	 * Fits the first n points.
	 * 
	 * @param s			-- standard deviation of each y, null for all 1
	 * @param p			-- start values, replaced by the best fit
	 * @param vary		-- which parameters are fitted, null for all
	 * @param e			-- filled with the standard error of each parameter
	 * @param lambda	-- the starting damping
	 * @return			-- the last damping
	 */
	public double solve(double[][] x, double[] y, double[] s, int n, double[] p, boolean[] vary,
			double[] e, double lambda) {
		// fitted maps each row of alpha and beta to its index in p; fixed parameters get no row.
		int count = 0;
		int[] fitted = new int[p.length];
		for (int i = 0; i < p.length; i++)
			if (vary == null || vary[i])
				fitted[count++] = i;
		fitted = Arrays.copyOf(fitted, count);

		double[][] alpha = new double[count][count];
		double[] beta = new double[count];
		// curvature adds into alpha and beta, so every call needs freshly zeroed arrays.
		double chi = curvature(x, y, s, n, p, fitted, alpha, beta);
		int iteration = 0;
		while (iteration < MAX_ITERATIONS && lambda < MAX_LAMBDA) {
			iteration++;
			// Damping acts on a copy, so alpha stays undamped for the covariance at the end.
			double[][] damped = new double[count][];
			for (int j = 0; j < count; j++) {
				damped[j] = alpha[j].clone();
				damped[j][j] *= 1 + lambda;
			}
			double[][] inverse = invert(damped);
			// A singular system is retried with ten times the damping. This still counts as an
			// iteration.
			if (inverse == null) {
				lambda *= 10;
				continue;
			}
			// The trial step is the damped inverse times beta.
			double[] trial = p.clone();
			for (int j = 0; j < count; j++)
				for (int k = 0; k < count; k++)
					trial[fitted[j]] += inverse[j][k] * beta[k];
			double[][] trialAlpha = new double[count][count];
			double[] trialBeta = new double[count];
			double trialChi = curvature(x, y, s, n, trial, fitted, trialAlpha, trialBeta);
			if (trialChi < chi) {
				// Relative gain test. At trialChi = 100 the fit stops once a step gains less than
				// 1e-7.
				boolean converged = chi - trialChi < TOLERANCE * trialChi;
				System.arraycopy(trial, 0, p, 0, p.length);
				alpha = trialAlpha;
				beta = trialBeta;
				chi = trialChi;
				// Success lowers the damping tenfold and failure raises it tenfold. Enough
				// failures in a row push lambda past MAX_LAMBDA and end the loop.
				lambda *= 0.1;
				if (converged)
					break;
			} else
				lambda *= 10;
		}

		// The covariance is the inverse of the undamped curvature at the best fit.
		double[][] covariance = invert(alpha);
		// Without s, the errors are scaled by the reduced chi-square chi / (n - count); n equal to
		// count divides by zero.
		double scale = s == null ? chi / (n - count) : 1;
		// Parameters that are not fitted report an error of 0.
		Arrays.fill(e, 0);
		for (int j = 0; j < count; j++)
			e[fitted[j]] = covariance == null ? Double.NaN : Math.sqrt(covariance[j][j] * scale);
		iterations = iteration;
		chiSq = chi;
		return lambda;
	}

	/**
	 * Fills alpha and beta with the curvature and gradient of chi-square by the fitted parameters.
	 * 
	 * @return chi-square at p
	 */
	private double curvature(double[][] x, double[] y, double[] s, int n, double[] p,
			int[] fitted, double[][] alpha, double[] beta) {
		double[] dyda = new double[p.length];
		double chi = 0;
		for (int i = 0; i < n; i++) {
			// Weight 1/s^2; a zero s gives an infinite weight.
			double weight = s == null ? 1 : 1 / (s[i] * s[i]);
			double dy = y[i] - getValue(x[i], p, dyda);
			for (int j = 0; j < fitted.length; j++) {
				// Only the lower triangle is summed; the loop after the points mirrors it into the
				// upper one.
				for (int k = 0; k <= j; k++)
					alpha[j][k] += dyda[fitted[j]] * dyda[fitted[k]] * weight;
				beta[j] += dy * dyda[fitted[j]] * weight;
			}
			chi += dy * dy * weight;
		}
		for (int j = 0; j < fitted.length; j++)
			for (int k = 0; k < j; k++)
				alpha[k][j] = alpha[j][k];
		return chi;
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting.
	 * 
	 * @return the inverse of a, or null when a is singular
	 */
	private static double[][] invert(double[][] a) {
		int m = a.length;
		// work starts as [a | I] and ends as [I | a^-1], so the right half is the inverse.
		double[][] work = new double[m][2 * m];
		for (int i = 0; i < m; i++) {
			System.arraycopy(a[i], 0, work[i], 0, m);
			work[i][m + i] = 1;
		}
		for (int col = 0; col < m; col++) {
			// The pivot is the entry of largest magnitude in the column, which limits rounding
			// error.
			int pivot = col;
			for (int row = col + 1; row < m; row++)
				if (Math.abs(work[row][col]) > Math.abs(work[pivot][col]))
					pivot = row;
			double d = work[pivot][col];
			// Only an exact zero or a non-finite pivot counts as singular; a nearly singular
			// matrix still returns an inverse.
			if (d == 0 || Double.isNaN(d) || Double.isInfinite(d))
				return null;
			double[] swap = work[pivot];
			work[pivot] = work[col];
			work[col] = swap;
			for (int k = 0; k < 2 * m; k++)
				work[col][k] /= d;
			// Gauss-Jordan clears the column in every other row, above as well as below, so no
			// back substitution is needed.
			for (int row = 0; row < m; row++) {
				double factor = work[row][col];
				if (row != col && factor != 0)
					for (int k = 0; k < 2 * m; k++)
						work[row][k] -= factor * work[col][k];
			}
		}
		double[][] inverse = new double[m][];
		for (int i = 0; i < m; i++)
			inverse[i] = Arrays.copyOfRange(work[i], m, 2 * m);
		return inverse;
	}
}
