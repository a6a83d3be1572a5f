/*
 * Runs plugins through ImageJRun with macro options on small tables and images, then reads their
 * output tables by title and checks the values. Each input table is shown under a name that the
 * options refer to, and the @After hook closes every window between tests.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageRoi;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableUtil;
import table.ResultsTableView;

public class PlugInsTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void barOutlineGivesBothEdgesOfEachBar() throws Exception {
		// Bars at x = 1, 2, 3 of width 1 give edges at x ± 0.5, each paired with the bar's own y.
		new ResultsTableView(ImageJRun.table(new String[] {"x", "y"},
				new double[] {1, 2, 3}, new double[] {5, 6, 7}), "bars");
		ImageJRun.plugin("util.Bar_outline", "data=bars x_column=x y_column=y");
		assertArrayEquals(new double[] {0.5, 1.5, 1.5, 2.5, 2.5, 3.5}, ImageJRun.column("Bar Outline Table", "x"), 1e-9);
		assertArrayEquals(new double[] {5, 5, 6, 6, 7, 7}, ImageJRun.column("Bar Outline Table", "y"), 0);
	}

	@Test
	public void histogramCountsEventsPerBin() throws Exception {
		new ResultsTableView(ImageJRun.table(new String[] {"x"}, new double[] {0.9, 0.1, 0, 0.5, 0.1}), "tracks");
		// rbg1=Events as a recorded macro gives it
		ImageJRun.plugin("util.histogramBuilder", "data=tracks rbg1=Events x_column=x bins=3");
		// range 0..0.9 in bins [0,0.3], (0.3,0.6] and (0.6,0.9]: both ends are counted, though
		// 3 x 0.9/3 falls short of 0.9
		assertArrayEquals(new double[] {0.15, 0.45, 0.75}, ImageJRun.column("Histogram Table", "x"), 1e-9);
		// Values 0, 0.1 and 0.1 fall in the first bin, 0.5 in the second and 0.9 in the last.
		assertArrayEquals(new double[] {3, 1, 1}, ImageJRun.column("Histogram Table", "Events"), 0);
		// In count mode no mean column is added.
		assertFalse(ResultsTableUtil.getResultsTable("Histogram Table").getColumnHeadings().contains("_mean"));
	}

	@Test
	public void histogramGivesMeanAndDeviationPerBin() throws Exception {
		new ResultsTableView(ImageJRun.table(new String[] {"x", "v"},
				new double[] {4, 1, 0, 2, 1}, new double[] {1, 2, 3, 4, 5}), "tracks");
		ImageJRun.plugin("util.histogramBuilder", "data=tracks rbg1=Mean x_column=x y_column=v bins=2");
		// bin [0,2] holds v = 3, 2, 4, 5 and bin (2,4] holds v = 1: one value has no deviation
		assertArrayEquals(new double[] {3.5, 1}, ImageJRun.column("Histogram Table", "v_mean"), 1e-9);
		// For 3, 2, 4, 5 the mean is 3.5 and the squared deviations sum to 0.25 + 2.25 + 0.25 +
		// 2.25 = 5, divided by n - 1 = 3.
		assertArrayEquals(new double[] {Math.sqrt(5 / 3.0), Double.NaN}, ImageJRun.column("Histogram Table", "v_STD"), 1e-9);
	}

	@Test
	public void imageToDataGivesTheDarkestRowOfEachColumn() throws Exception {
		// On the white image the darkest pixel is at row 2 in column 0, row 1 (50 beats 100) in
		// column 1 and row 1 in column 2; with y=2 and x=3, x comes out as the column × 3 and y as
		// -row × 2.
		ImagePlus imp = IJ.createImage("graph", "8-bit white", 3, 4, 1);
		imp.getProcessor().putPixel(0, 2, 0);
		imp.getProcessor().putPixel(1, 3, 100);
		imp.getProcessor().putPixel(1, 1, 50);
		imp.getProcessor().putPixel(2, 1, 0);
		imp.show();
		ImageJRun.plugin("util.ImageToData", "y=2 x=3");
		assertArrayEquals(new double[] {0, 3, 6}, ImageJRun.column("converted image Data", "x"), 0);
		assertArrayEquals(new double[] {-4, -2, -2}, ImageJRun.column("converted image Data", "y"), 0);
	}

	@Test
	public void overlayHoldsImage2MappedThroughTheCalibrations() throws Exception {
		ImagePlus imp1 = IJ.createImage("one", "8-bit black", 2, 2, 1);
		imp1.show();
		// image 2 has twice the resolution: its pixel (2x, 2y) lies on pixel (x, y) of image 1
		ImagePlus imp2 = IJ.createImage("two", "32-bit black", 4, 4, 1);
		// Pixel i holds the value i, so pixel (x, y) holds 4y + x.
		for (int i = 0; i < 16; i++)
			imp2.getProcessor().setf(i, i);
		imp2.getCalibration().pixelWidth = 0.5;
		imp2.getCalibration().pixelHeight = 0.5;
		imp2.show();
		ImageJRun.plugin("util.Overlay2", "image_1=one image_2=two opacity=0.3");
		ImageRoi roi = (ImageRoi) imp1.getOverlay().get(0);
		assertEquals(0.3, roi.getOpacity(), 1e-6);
		// Image 1's pixels (0,0), (1,0), (0,1), (1,1) take image 2's pixels (0,0), (2,0), (0,2),
		// (2,2), whose values are 0, 2, 8 and 10.
		assertArrayEquals(new float[] {0, 2, 8, 10}, (float[]) roi.getProcessor().getPixels(), 0);
	}
}
