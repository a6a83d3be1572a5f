/*
 * Drives several ImageJ-facing helpers the way a user or macro would: the plot dialog reading
 * columns from a named table, the generic dialog's stored values, a two-Gaussian fit, and ROI
 * selection by point. Tables and images are shown so the code can find them by title, and the
 * @After hook closes them so later tests start without leftovers. Dialogs run either through
 * ImageJRun.run with macro options or on their own thread, so the test thread can keep acting
 * while one is open.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableView;

public class LibraryTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	/**
	 * Both arrays are filled inside the lambda, which returns nothing; row 0 holds the x values
	 * and row 1 the y values of the chosen group.
	 */
	private static double[][] plotValues(String options) throws Exception {
		double[][] values = new double[2][];
		ImageJRun.run(options, () -> {
			PlotDialog dialog = new PlotDialog("Plot");
			dialog.showDialog();
			values[0] = dialog.getXvalues();
			values[1] = dialog.getYvalues();
		});
		return values;
	}

	@Test
	public void plotDialogGivesTheRowsOfTheChosenGroup() throws Exception {
		// Rows 0 to 2 are trajectory 0 and rows 3 to 5 are trajectory 1, so group 1 must give
		// slices 4, 5, 6 as x and 13, 14, 15 as y.
		new ResultsTableView(ImageJRun.table(new String[] {"slice", "x", "trajectory"},
				new double[] {1, 2, 3, 4, 5, 6},
				new double[] {10, 11, 12, 13, 14, 15},
				new double[] {0, 0, 0, 1, 1, 1}), "peaks");
		String options = "table=peaks x_column=slice y_column=x group_by=trajectory group_number=";
		assertArrayEquals(new double[][] {{4, 5, 6}, {13, 14, 15}}, plotValues(options + "1"));
		assertArrayEquals(new double[][] {{1, 2, 3}, {10, 11, 12}}, plotValues(options + "0"));
	}

	@Test
	public void plotDialogLaysASegmentOutAsTwoPoints() throws Exception {
		new ResultsTableView(ImageJRun.table(new String[] {"x1", "x2", "y1", "y2", "trajectory"},
				new double[] {1, 2}, new double[] {3, 4}, new double[] {5, 6}, new double[] {7, 8},
				new double[] {0, 1}), "segments");
		// Only x1 and y1 are named, yet trajectory 1's row gives both ends: x1 = 2 and x2 = 4 as
		// x, y1 = 6 and y2 = 8 as y.
		assertArrayEquals(new double[][] {{2, 4}, {6, 8}}, plotValues("table=segments x_column=x1 "
				+ "y_column=y1 group_by=trajectory group_number=1 type=[segment plot]"));
	}

	/**
	 * Waits at most 500 × 10 ms = 5 s for the window to appear; if it never does, the dialog is
	 * returned anyway and the field lookups that follow fail.
	 */
	private static GenericDialog showDialog() throws Exception {
		GenericDialog dialog = new GenericDialog("Spot finder");
		dialog.addNumericField("Spot size", 3, 0);
		new Thread(dialog::showDialog).start();
		for (int i = 0; i < 500 && !dialog.isShowing(); i++)
			Thread.sleep(10);
		return dialog;
	}

	/**
	 * Depth-first search through nested containers; gives the first button with this label, or
	 * null if there is none.
	 */
	private static Button button(Container container, String label) {
		for (Component c : container.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel()))
				return (Button) c;
			Button b = c instanceof Container ? button((Container) c, label) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void savedValuesShowInTheNextDialogOfTheSameTitle() throws Exception {
		GenericDialog dialog = showDialog();
		Button save = button(dialog, "Save Values");
		// Typing, the save click and the dispose all run in one block on the event thread, so the
		// save sees the typed 7 before the window goes.
		SwingUtilities.invokeAndWait(() -> {
			((TextField) dialog.getNumericFields().get(0)).setText("7");
			save.dispatchEvent(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "Save Values"));
			dialog.dispose();
		});
		// Same title, so this dialog must open with the saved 7 instead of its default 3.
		GenericDialog next = showDialog();
		String shown = ((TextField) next.getNumericFields().get(0)).getText();
		SwingUtilities.invokeAndWait(next::dispose);
		assertEquals(7, Double.parseDouble(shown), 0);
	}

	@Test
	public void fitsBothGaussianCentres() {
		ImageProcessor ip = IJ.createImage("spots", "32-bit black", 24, 12, 1).getProcessor();
		// Each spot is exp(-r² / 4.5), a Gaussian with sigma 1.5 (2 × 1.5² = 4.5), of heights 100
		// and 60 on a background of 10.
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 24; x++)
				ip.setf(x, y, (float) (10 + 100 * Math.exp(-((x-7.3)*(x-7.3) + (y-5.6)*(y-5.6)) / 4.5)
						+ 60 * Math.exp(-((x-16.2)*(x-16.2) + (y-6.4)*(y-6.4)) / 4.5)));
		// The start points are the centres rounded to whole pixels; entries 2, 3 and 7, 8 of the
		// result are compared with the true centres.
		double[] fit = new Fit2Gaussians(ip, new Rectangle(0, 0, 24, 12), new Point(7, 6),
				new Point(16, 6)).fit_results();
		assertArrayEquals(new double[] {7.3, 5.6, 16.2, 6.4},
				new double[] {fit[2], fit[3], fit[7], fit[8]}, 1e-3);
	}

	@Test
	public void selectRoiSelectsTheRoiHoldingThePointOnTheCurrentSlice() throws Exception {
		ImagePlus imp = IJ.createImage("stack", "8-bit black", 40, 40, 2);
		imp.show();
		RoiManager manager = new RoiManager();
		// the last ROI holding the point is on another slice, the last one of this slice elsewhere
		String[] names = {"here", "slice1", "elsewhere"};
		// Each row is x, y, width, height and slice.
		int[][] places = {{0, 0, 10, 10, 2}, {0, 0, 10, 10, 1}, {20, 20, 10, 10, 2}};
		for (int i = 0; i < 3; i++) {
			Roi roi = new Roi(places[i][0], places[i][1], places[i][2], places[i][3]);
			roi.setName(names[i]);
			roi.setPosition(places[i][4]);
			manager.addRoi(roi);
		}
		// Point (3, 4) lies in "here" and "slice1", but only "here" is on slice 2.
		imp.setSlice(2);
		IJ.runMacro("call('util.Util.selectRoi', 3, 4);");
		assertEquals("here", imp.getRoi().getName());
		// a ROI of a one-slice image has no position, and holds on its only slice
		ImagePlus single = IJ.createImage("single", "8-bit black", 40, 40, 1);
		single.show();
		// This ROI is given no position; the single image, shown last, is the one the macro acts
		// on.
		manager.addRoi(new Roi(30, 30, 5, 5));
		IJ.runMacro("call('util.Util.selectRoi', 31, 32);");
		assertEquals(new Rectangle(30, 30, 5, 5), single.getRoi().getBounds());
	}
}
