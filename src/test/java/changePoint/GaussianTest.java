/*
 * Checks by Riemann sums with step 0.01 that Gaussian's one-argument and two-argument getValue
 * each give an area or a volume of 1 within 1e-6.
 */
package changePoint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaussianTest {

	@Test
	public void densitiesIntegrateToOne() {
		Gaussian gaussian = new Gaussian(3, 2, -1, 0.5);
		// Riemann sums over +-8 sigma
		double step = 0.01;
		double area = 0;
		// x spans 3 ± 16 and y spans -1 ± 4.
		for (double x = -13; x < 19; x += step)
			area += gaussian.getValue(x) * step;
		assertEquals(1, area, 1e-6);
		double volume = 0;
		for (double x = -13; x < 19; x += step)
			for (double y = -5; y < 3; y += step)
				volume += gaussian.getValue(x, y) * step * step;
		assertEquals(1, volume, 1e-6);
	}
}
