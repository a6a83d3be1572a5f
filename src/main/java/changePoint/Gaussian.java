/*
 * Gives the normal density at a point, in one dimension from x0 and sigma_x or in two as the
 * product of independent x and y densities, so each form integrates to 1 over its whole domain.
 */
package changePoint;

/**
 * A normal density in one or two dimensions, normalised to integrate to 1.
 */
public class Gaussian {
	final double x0;
	final double y0;
	private final double sigma_x;
	private final double sigma_y;

	public Gaussian(double x0, double sigma_x, double y0, double sigma_y) {
		this.x0 = x0;
		this.sigma_x = sigma_x;
		this.y0 = y0;
		this.sigma_y = sigma_y;
	}

	public Gaussian(double x0, double sigma) {
		this(x0, sigma, 0, 0);
	}

	public double getValue(double x, double y) {
		double dx = (x - x0) / sigma_x;
		double dy = (y - y0) / sigma_y;
		// The product of two one-dimensional densities: at the centre with both sigmas 1 this
		// gives 1 / (2 pi), about 0.159.
		return Math.exp(-(dx * dx + dy * dy) / 2) / (2 * Math.PI * sigma_x * sigma_y);
	}

	public double getValue(double x) {
		double dx = (x - x0) / sigma_x;
		// At x0 with sigma_x 1 this is 1 / sqrt(2 pi), about 0.399.
		return Math.exp(-dx * dx / 2) / (sigma_x * Math.sqrt(2 * Math.PI));
	}
}
