/*
 * Runs PeakTracker on a hand-made peak table and checks which rows survive and which trajectory
 * numbers they get.
 */
package process;

import static org.junit.Assert.assertArrayEquals;

import ij.measure.ResultsTable;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableUtil;

public class PeakTrackerTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void linksPeaksAndDeletesShortTrajectoriesTheLastOneIncluded() throws Exception {
		// Peaks at x 10, 50 and 90 in slice 1; x 50 is gone after slice 2.
		double[] x = {10, 50, 90, 10.5, 50, 90.5, 11, 91};
		// Only x and slice carry data; every other column is zero.
		double[] zero = new double[x.length];
		ResultsTable peaks = ImageJRun.table(
				new String[] {"baseline", "height", "x", "y", "sigma_x", "sigma_y", "angle", "slice"},
				zero, zero, x, zero, zero, zero, zero, new double[] {1, 1, 1, 2, 2, 2, 3, 3});
		ResultsTableUtil.show(peaks, "peaks");
		// A step limit of 1 links 10, 10.5, 11 and 90, 90.5, 91 over slices 1 to 3. The length
		// limit of 3 drops the two-peak trajectory at x 50.
		ImageJRun.plugin("process.PeakTracker",
				"table=peaks max_step_size=1 max_difference_slice=1 minimum_trajectory_length=3");
		// The trajectory column is written back into the table "peaks". Numbers 0 and 2 show that
		// the others are not renumbered after trajectory 1 is deleted.
		ResultsTable tracked = ResultsTableUtil.getResultsTable("peaks");
		// trajectory 1 (x 50, two peaks) is deleted; trajectory 2 comes last and is kept
		assertArrayEquals(new double[] {0, 0, 0, 2, 2, 2},
				tracked.getColumnAsDoubles(tracked.getColumnIndex("trajectory")), 0);
		assertArrayEquals(new double[] {10, 10.5, 11, 90, 90.5, 91},
				tracked.getColumnAsDoubles(tracked.getColumnIndex("x")), 0);
	}
}
