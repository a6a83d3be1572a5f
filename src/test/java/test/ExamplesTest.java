/*
 * Runs example programs and checks what they print, draw or paint: ROI moments, a JavaScript
 * expression, a Levenberg-Marquardt spot fit, a Gaussian image and a fitted peak. The shared
 * Results table is emptied after each test, since the peak fitter tests write to it.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;

public class ExamplesTest {

	@After
	public void closeWindows() {
		Analyzer.getResultsTable().reset();
		ImageJRun.closeAll();
	}

	@Test
	public void ellipseGivesMomentsOfThePixelsInTheRoi() throws Exception {
		ImagePlus imp = IJ.createImage("e", "32-bit black", 8, 8, 1);
		ImageProcessor ip = imp.getProcessor();
		// a diagonal from lower left to upper right
		ip.setf(1, 3, 1);
		ip.setf(3, 1, 1);
		ip.setf(2, 2, 2);
		ip.setf(7, 7, 100); // outside the ROI
		// The 5 x 5 ROI at the origin takes in the three diagonal pixels but not (7, 7).
		imp.setRoi(0, 0, 5, 5);
		String printed = ImageJRun.filter(imp, "test.EllipseTest", "");
		// weight 4: cx 8/4, cy 8/4, sx (1 + 1)/4, sy (1 + 1)/4, sxy (-1 - 1)/4, angle atan2(-1, 0)/2
		assertEquals("cx 2.000000 cy 2.000000 sx 0.500000 sy 0.500000 angle -45.000000", printed.trim());
	}

	@Test
	public void javaScriptEvaluatesFloorOfABTimesBOverC() throws Exception {
		// floor(5.2) * 2 / 3
		assertEquals(String.valueOf(10.0 / 3), ImageJRun.run(null, () -> JSTest.main(null)).trim());
	}

	@Test
	public void levenbergMarquardtFitsTheSpotInsideTheGrid() throws Exception {
		double[] y = {7189, 7966, 7400, 6222, 7572, 4989, 6239, 7314, 7915, 7481, 7645, 7808, 6694,
				10733, 6484, 7061, 6585, 8422, 7217, 10757, 9399, 13127, 12379, 9350, 7339, 5375, 6827,
				6738, 8480, 14399, 19660, 22985, 16110, 10466, 6730, 7708, 7870, 12850, 15965, 27351,
				32339, 27228, 15742, 5472, 4817, 5732, 9021, 14324, 23716, 27282, 21645, 12656, 8879,
				7853, 6521, 7200, 12124, 14350, 19742, 15440, 9409, 7663, 8424, 7649, 8691, 5594, 8069,
				9041, 5091, 8080, 6041, 6045, 8476, 7810, 8900, 7190, 7158, 5052, 7740, 7159, 7502};
		// chi-square of the start parameters 1000, 10000, 240, 117, 1 on the 9 x 9 grid
		double start = 0;
		for (int i = 0; i < y.length; i++) {
			// i % 9 is the column and i / 9 the row, so the grid covers x 236 to 244 and y 113 to
			// 121, offset here from the start centre (240, 117).
			double dx = 236 + i % 9 - 240, dy = 113 + i / 9 - 117;
			double d = y[i] - 1000 - 10000 * Math.exp(-(dx * dx + dy * dy) / 2);
			start += d * d;
		}
		double chi = Double.NaN;
		String[] p = null;
		// Without a "p:" line, p stays null and parsing the centre fails.
		for (String line : ImageJRun.run(null, () -> LMTest2.main(null)).split("\n")) {
			if (line.startsWith("chi^2:"))
				chi = Double.parseDouble(line.substring(6).trim());
			if (line.startsWith("p:"))
				p = line.substring(2).split(",");
		}
		double cx = Double.parseDouble(p[2]), cy = Double.parseDouble(p[3]);
		assertTrue(cx + " " + cy, cx >= 236 && cx <= 244 && cy >= 113 && cy <= 121);
		assertTrue(chi + " " + start, chi < start);
	}

	@Test
	public void pdTestShowsAGaussianOfVolume1000AtTheCentre() throws Exception {
		ImageJRun.plugin("test.PDTest", "");
		ImageProcessor ip = WindowManager.getImage("test").getProcessor();
		int max = 0;
		double sum = 0;
		// Index 50 * 100 + 50 is pixel (50, 50); the strict comparison keeps the first maximum.
		for (int i = 0; i < 100 * 100; i++) {
			sum += ip.getf(i);
			if (ip.getf(i) > ip.getf(max))
				max = i;
		}
		assertEquals(50 * 100 + 50, max);
		assertEquals(1000, sum, 1);
	}

	@Test
	public void peakFitterPaintsARotatedGaussianKeepingBrighterPixels() throws Exception {
		ImagePlus imp = IJ.createImage("p", "32-bit black", 20, 20, 1);
		imp.getProcessor().setf(10, 5, 500);
		imp.show();
		ImageJRun.plugin("test.PeakFitterTest", "baseline=0 height=100 x=10 y=8 "
				+ "sigma_x=1 sigma_y=2 angle=" + Math.PI / 2);
		ImageProcessor ip = imp.getProcessor();
		// turned by 90 degrees, sigma_y = 2 lies along x and sigma_x = 1 along y
		assertEquals(100, ip.getf(10, 8), 1e-4);
		assertEquals(100 * Math.exp(-0.5), ip.getf(12, 8), 1e-4);
		// One sigma away on each axis: 2 pixels along x, 1 along y.
		assertEquals(100 * Math.exp(-0.5), ip.getf(10, 9), 1e-4);
		// Any painted value here, 100 exp(-4.5) or about 1.1, is below 500, so the brighter pixel
		// stays.
		assertEquals(500, ip.getf(10, 5), 0);
		// 3 sigma = 6 pixels bounds the painted square
		assertEquals(0, ip.getf(17, 8), 0);
	}

	@Test
	public void peakFitterStartsFromTheLastResultsRow() throws Exception {
		ImagePlus imp = IJ.createImage("p", "32-bit black", 20, 20, 1);
		imp.show();
		String[] columns = {"baseline", "height", "x", "y", "sigma_x", "sigma_y"};
		double[] values = {0, 50, 5, 6, 1, 1};
		for (int c = 0; c < columns.length; c++) {
			// Row 0 holds 99 everywhere, and row 1 holds the values; only height is given as an
			// option.
			Analyzer.getResultsTable().setValue(columns[c], 0, 99);
			Analyzer.getResultsTable().setValue(columns[c], 1, values[c]);
		}
		ImageJRun.plugin("test.PeakFitterTest", "height=80");
		assertEquals(80, imp.getProcessor().getf(5, 6), 1e-4);
	}
}
