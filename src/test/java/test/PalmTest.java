package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;
import ij.process.LUT;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import support.ImageJRun;

public class PalmTest {

	@BeforeClass
	public static void imageJFolder() {
		// ImageJ takes the folder above its plugins folder for its own: stubs/, with luts/ as in target/
		System.setProperty("plugins.dir", new File("stubs/luts").getAbsolutePath());
	}

	@After
	public void closeWindows() {
		Analyzer.getResultsTable().reset();
		ImageJRun.closeAll();
	}

	/** A noisy 32 x 32 image of two slices with the spots, each given by slice, x and y. */
	private static ImagePlus spots(double[][] spots) {
		ImagePlus imp = IJ.createImage("spots", "32-bit black", 32, 32, 2);
		// A fixed seed gives the same noise on every run, so the fitted positions are repeatable.
		Random random = new Random(1);
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++) {
					double v = 100 + 5 * random.nextGaussian();
					for (double[] spot : spots)
						if (spot[0] == s)
							v += 1000 * Math.exp(-((x - spot[1]) * (x - spot[1]) + (y - spot[2]) * (y - spot[2])) / 2);
					ip.setf(x, y, (float) v);
				}
		}
		imp.show();
		return imp;
	}

	@Test
	public void fitsEachSpotOfEachSliceAndShowsTheReconstruction() throws Exception {
		double[][] spots = {{1, 8.3, 9.6}, {2, 20.5, 10.2}, {2, 12, 22.7}};
		ImagePlus imp = spots(spots);
		ImageJRun.filter(imp, "test.Palm", "innerradius=1 outerradius=3 threshold=6 magnification=10");
		ResultsTable table = Analyzer.getResultsTable();
		// One row per spot, with no spurious detections.
		assertEquals(spots.length, table.getCounter());
		// slices may be done in parallel, so the rows come in any order
		for (double[] spot : spots) {
			boolean found = false;
			for (int row = 0; row < table.getCounter(); row++)
				found |= table.getValue("slice", row) == spot[0]
						&& Math.abs(table.getValue("x", row) - spot[1]) < 0.05
						&& Math.abs(table.getValue("y", row) - spot[2]) < 0.05;
			assertTrue(spot[1] + " " + spot[2], found);
		}
		ImagePlus reconstruction = WindowManager.getImage("reconstruction");
		// 32 pixels x magnification 10.
		assertEquals(320, reconstruction.getWidth());
		// the brightest reconstruction pixel lies at a spot, 10 times magnified
		ImageProcessor ip = reconstruction.getProcessor();
		int max = 0;
		for (int i = 0; i < 320 * 320; i++)
			if (ip.getf(i) > ip.getf(max))
				max = i;
		// The row-by-row index is turned back into reconstruction x and y.
		int mx = max % 320, my = max / 320;
		boolean atSpot = false;
		for (double[] spot : spots)
			atSpot |= Math.abs(mx - spot[1] * 10) <= 2 && Math.abs(my - spot[2] * 10) <= 2;
		assertTrue(mx + " " + my, atSpot);
		// shown in the Red Hot colours: black at 0, red in the low middle, white at 255
		LUT lut = ip.getLut();
		// The colours are ARGB with full alpha.
		assertEquals(0xff000000, lut.getRGB(0));
		assertEquals(0xffff0000, lut.getRGB(85));
		assertEquals(0xffffffff, lut.getRGB(255));
	}

	/**
	 * The timeout fails the test if the search over the flat slice never ends.
	 */
	@Test(timeout = 60000)
	public void aUniformSliceEndsItsSearchAndAnInnerRadiusOf0IsThePixelItself() throws Exception {
		ImagePlus imp = spots(new double[][] {{1, 8.3, 9.6}});
		// The whole of slice 2 is set to 100, so it has no spot to find.
		imp.getStack().getProcessor(2).set(100); // no pixel stands above its surroundings
		ImageJRun.filter(imp, "test.Palm", "innerradius=0 outerradius=3 threshold=6 magnification=10");
		ResultsTable table = Analyzer.getResultsTable();
		// Only the slice 1 spot is found.
		assertEquals(1, table.getCounter());
		assertEquals(8.3, table.getValue("x", 0), 0.05);
	}
}
