/*
 * Drives the TableTools plug-ins on small tables that are shown under known titles, then reads
 * columns back by table title and checks them against values worked out by hand. Most tests pass
 * macro options; two answer the real dialog from a helper thread instead, because the plug-in
 * waits for the user there. The windows from each test are closed afterwards.
 */
package TableTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableUtil;
import table.ResultsTableView;

public class TableToolsTest {

	/**
	 * Column names shared by most tests: each row is one slice of one trajectory with an x value.
	 */
	private static final String[] STX = {"slice", "trajectory", "x"};

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	/**
	 * The table is shown under the title because the plug-ins find their input tables by title.
	 */
	private static ResultsTable show(String title, String[] columns, double[]... values) {
		ResultsTable table = ImageJRun.table(columns, values);
		new ResultsTableView(table, title);
		return table;
	}

	@Test
	public void addTimeIsSliceTimesSecondsPerFrame() throws Exception {
		show("t", new String[] {"slice"}, new double[] {1, 4});
		ImageJRun.plugin("TableTools.Add_time", "table=t seconds=0.5");
		// Slices 1 and 4 times 0.5 seconds per frame.
		assertArrayEquals(new double[] {0.5, 2.0}, ImageJRun.column("t", "Time"), 1e-9);
	}

	@Test
	public void noTableOpenIsReportedAndNothingChanges() throws Exception {
		// No table named t exists, so the plug-in prints its message and stops.
		String printed = ImageJRun.plugin("TableTools.Add_time", "table=t seconds=0.5");
		assertTrue(printed, printed.contains("No results tables!"));
		// Nothing was opened either.
		assertEquals(0, ResultsTableUtil.getResultsTableTitles().length);
	}
	@Test
	public void combinedTableHoldsRowsOfTable1ThenTable2() throws Exception {
		show("t1", new String[] {"slice", "x"}, new double[] {1, 2}, new double[] {10, 20});
		show("t2", new String[] {"slice", "x"}, new double[] {7}, new double[] {70});
		ImageJRun.plugin("TableTools.Combine_tables", "table_1=t1 table_2=t2 table_name=both");
		// All rows of t1, in order, then those of t2.
		assertArrayEquals(new double[] {1, 2, 7}, ImageJRun.column("both", "slice"), 0);
		assertArrayEquals(new double[] {10, 20, 70}, ImageJRun.column("both", "x"), 0);
	}

	@Test
	public void padFillsSliceGapsWithinATrajectoryOnly() throws Exception {
		// trajectory 2 starts at slice 1 after trajectory 1 ended at slice 6: no gap
		show("t", new String[] {"slice", "trajectory", "x", "y"}, new double[] {3, 6, 1},
				new double[] {1, 1, 2}, new double[] {10, 16, 0}, new double[] {0, 3, 0});
		ImageJRun.plugin("TableTools.Pad_data", "table=t");
		// Trajectory 1 jumps from slice 3 to slice 6, so slices 4 and 5 are appended at the end of
		// the table, with x stepping evenly 10, 12, 14, 16 and y stepping 0, 1, 2, 3.
		assertArrayEquals(new double[] {3, 6, 1, 4, 5}, ImageJRun.column("t", "slice"), 0);
		assertArrayEquals(new double[] {1, 1, 2, 1, 1}, ImageJRun.column("t", "trajectory"), 0);
		assertArrayEquals(new double[] {10, 16, 0, 12, 14}, ImageJRun.column("t", "x"), 1e-9);
		assertArrayEquals(new double[] {0, 3, 0, 1, 2}, ImageJRun.column("t", "y"), 1e-9);
	}

	@Test
	public void lowResAveragesPairsWithinEachTrajectory() throws Exception {
		// the last row of trajectory 1 (odd count), the single rows of trajectories 2 and 4 (the
		// table's last row) have no partner and are dropped
		ResultsTable table = ImageJRun.table(STX, new double[] {1, 2, 3, 7, 1, 2, 3, 4, 1},
				new double[] {1, 1, 1, 2, 3, 3, 3, 3, 4}, new double[] {1, 3, 100, 50, 10, 20, 30, 40, 500});
		// Gives the table these columns as well, each set in row 0.
		for (String c : "baseline height y sigma_x sigma_y angle BG BG_corrected step_size corrected".split(" "))
			table.setValue(c, 0, 0);
		new ResultsTableView(table, "hi");
		ImageJRun.plugin("TableTools.ToLowerRes", "table=hi");
		// Trajectory 1 pairs (1, 3) to 2; trajectory 3 pairs (10, 20) to 15 and (30, 40) to 35;
		// the new slices count the pairs within each trajectory, and Time is half the new slice.
		assertArrayEquals(new double[] {2, 15, 35}, ImageJRun.column("hi_lowRes", "x"), 1e-9);
		assertArrayEquals(new double[] {1, 1, 2}, ImageJRun.column("hi_lowRes", "slice"), 0);
		assertArrayEquals(new double[] {1, 3, 3}, ImageJRun.column("hi_lowRes", "trajectory"), 0);
		assertArrayEquals(new double[] {0.5, 0.5, 1}, ImageJRun.column("hi_lowRes", "Time"), 1e-9);
		// The full-resolution input window is gone afterwards.
		assertNull(ResultsTableUtil.getResultsTable("hi"));
	}

	@Test
	public void trajectoryReRelabelsOneTrajectoryOrAll() throws Exception {
		show("t", new String[] {"trajectory"}, new double[] {1, 2, 1});
		// Only the rows of trajectory 1 are renamed; with all, every row gets the new number.
		ImageJRun.plugin("TableTools.TrajectoryRe", "table=t trajectory=1 change=5");
		assertArrayEquals(new double[] {5, 2, 5}, ImageJRun.column("t", "trajectory"), 0);
		ImageJRun.plugin("TableTools.TrajectoryRe", "table=t trajectory=1 all change=9");
		assertArrayEquals(new double[] {9, 9, 9}, ImageJRun.column("t", "trajectory"), 0);
	}

	@Test
	public void manipulationWithAConstantChangesOneTrajectory() throws Exception {
		show("t", STX, new double[] {1, 2, 3}, new double[] {1, 2, 1}, new double[] {1, 2, 3});
		ImageJRun.plugin("TableTools.Table_manipulation", "table_1=t column_1=x trajectory_1=1 "
				+ "operation=multiply use_constant constant=3 table_2=t column_2=x new_column column_name=x3");
		// The rows of trajectory 1, at slices 1 and 3, get 1 * 3 and 3 * 3; the row of trajectory
		// 2 gets 0 in the new column.
		assertArrayEquals(new double[] {3, 0, 9}, ImageJRun.column("t", "x3"), 1e-9);
		assertArrayEquals(new double[] {1, 2, 3}, ImageJRun.column("t", "x"), 0);
	}

	@Test
	public void manipulationWithASecondTrajectoryAppendsTheOverlap() throws Exception {
		// slices 1..3 and 2..4 overlap on 2..3
		show("a", STX, new double[] {1, 2, 3}, new double[] {1, 1, 1}, new double[] {10, 20, 30});
		show("b", STX, new double[] {2, 3, 4}, new double[] {2, 2, 2}, new double[] {1, 2, 3});
		ImageJRun.plugin("TableTools.Table_manipulation", "table_1=a column_1=x trajectory_1=1 "
				+ "operation=subtract table_2=b column_2=x trajectory_2=2 new_trajectory trajectory_number=7");
		// On the shared slices 2 and 3, a minus b gives 20 - 1 = 19 and 30 - 2 = 28, appended as
		// trajectory 7.
		assertArrayEquals(new double[] {10, 20, 30, 19, 28}, ImageJRun.column("a", "x"), 1e-9);
		assertArrayEquals(new double[] {1, 2, 3, 2, 3}, ImageJRun.column("a", "slice"), 0);
		assertArrayEquals(new double[] {1, 1, 1, 7, 7}, ImageJRun.column("a", "trajectory"), 0);
	}

	/** Answers the plug-in's dialog as a user does: waits for it, types into it and presses OK. */
	private static void answer(Consumer<GenericDialog> typing) {
		// Polls every 50 ms until a GenericDialog is showing, then types and presses OK on the
		// event dispatch thread, where AWT components are meant to be changed.
		Thread user = new Thread(() -> {
			try {
				GenericDialog gd = null;
				while (gd == null) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w instanceof GenericDialog && w.isShowing())
							gd = (GenericDialog) w;
				}
				GenericDialog dialog = gd;
				SwingUtilities.invokeAndWait(() -> {
					typing.accept(dialog);
					// The first button is OK; sending its action event to the dialog does what a
					// click does.
					Button ok = dialog.getButtons()[0];
					dialog.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread cannot keep the JVM alive if no dialog ever appears; the test's timeout
		// bounds the wait.
		user.setDaemon(true);
		user.start();
	}

	@Test(timeout = 30000)
	public void manipulationInTheDialogKeepsTheXColumnDefault() throws Exception {
		show("t", STX, new double[] {1, 2}, new double[] {0, 1}, new double[] {1, 2});
		answer(dialog -> ((TextField) dialog.getNumericFields().get(1)).setText("5")); // Constant
		// Empty options make the plug-in show its dialog, which the thread started by answer fills
		// in while the run waits.
		ImageJRun.run(null, () -> IJ.runPlugIn("TableTools.Table_manipulation", ""));
		// x of trajectory 0, plus 5
		assertArrayEquals(new double[] {6, 2}, ImageJRun.column("t", "x"), 1e-9);
	}

	@Test
	public void alignShiftsTheBackgroundOntoTheDataMean() throws Exception {
		show("bg", STX, new double[] {1, 2, 3, 4}, new double[] {0, 0, 0, 0}, new double[] {1, 2, 3, 4});
		show("data", STX, new double[] {2, 3, 4}, new double[] {1, 1, 1}, new double[] {10, 20, 30});
		// mean over slices 3..4: data 25, background 3.5
		ImageJRun.plugin("TableTools.Fit_BG", "table_1=bg column_1=x trajectory_1=0 table_2=data "
				+ "column_2=x trajectory_2=1 from=3 to=4 column_name=BG");
		// The shift is 25 - 3.5 = 21.5, added to the background x of 2, 3 and 4 at the data's
		// slices.
		assertArrayEquals(new double[] {23.5, 24.5, 25.5}, ImageJRun.column("data", "BG"), 1e-9);
	}

	@Test
	public void batchSubtractsBackgroundChangeAndRunMean() throws Exception {
		show("bg", STX, new double[] {1, 2, 3}, new double[] {0, 0, 0}, new double[] {4, 5, 6});
		show("data", STX, new double[] {1, 2, 2, 3}, new double[] {1, 1, 2, 2}, new double[] {10, 14, 20, 30});
		// background mean 5; run means 12 and 25
		ImageJRun.plugin("TableTools.Fit_BG", "table_1=bg column_1=x trajectory_1=0 table_2=data "
				+ "column_2=x column_name=corr batch");
		// Each row is x minus the background's offset from its mean at that slice, minus its run's
		// mean: 10 - (4 - 5) - 12 = -1 and 30 - (6 - 5) - 25 = 4.
		assertArrayEquals(new double[] {-1, 2, -5, 4}, ImageJRun.column("data", "corr"), 1e-9);
	}

	/**
	 * Align and Fit are two checkboxes of a panel of the plug-in's own, which macro options cannot
	 * reach; so a user picks Fit in the dialog itself and presses OK.
	 */
	@Test(timeout = 30000)
	public void fitScalesAndOffsetsTheBackground() throws Exception {
		// data = 5 + 2 * background on slices 1..3; slice 4 is off the line and outside From..To
		show("t", STX, new double[] {1, 2, 3, 4, 1, 2, 3, 4}, new double[] {0, 0, 0, 0, 1, 1, 1, 1},
				new double[] {1, 2, 3, 4, 7, 9, 11, 100});
		answer(dialog -> {
			// Trajectories 0 and 1, and the From and To slices 1 and 3.
			String[] numbers = {"0", "1", "1", "3"};
			for (int i = 0; i < numbers.length; i++)
				((TextField) dialog.getNumericFields().get(i)).setText(numbers[i]);
			((TextField) dialog.getStringFields().get(0)).setText("fit");
			// both column choices are left at their default, "x"
			for (Component p : dialog.getComponents())
				if (p instanceof Panel && ((Panel) p).getComponent(0) instanceof Checkbox)
					((Checkbox) ((Panel) p).getComponent(1)).setState(true); // Fit
		});
		ImageJRun.run(null, () -> IJ.runPlugIn("TableTools.Fit_BG", ""));
		// Rows 4 to 7 are trajectory 1, where the fitted 5 + 2 * background gives 13 at slice 4 in
		// place of 100; the tolerance allows for the fit.
		assertArrayEquals(new double[] {7, 9, 11, 13}, Arrays.copyOfRange(ImageJRun.column("t", "fit"), 4, 8), 1e-3);
	}
}
