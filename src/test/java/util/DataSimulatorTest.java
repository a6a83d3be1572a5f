package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.measure.ResultsTable;

import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableUtil;

public class DataSimulatorTest {

	@Test
	public void simulates2000TrajectoriesWhosePositionFollowsTheSlope() throws Exception {
		// the table is shown as "Results", which needs an ImageJ instance
		new ij.ImageJ(ij.ImageJ.NO_SHOW);
		ImageJRun.plugin("util.Data_simulator", "");
		ResultsTable table = ResultsTableUtil.getResultsTable("Results");
		// 2000 trajectories of 2000 rows each, 4,000,000 rows in all.
		assertEquals(2000 * 2000, table.getCounter());
		int trajectory = table.getColumnIndex("trajectory"), time = table.getColumnIndex("Time");
		int slope = table.getColumnIndex("slope"), pos = table.getColumnIndex("Pos");
		// a trajectory starts at rest (slope 0), where Pos is held at 0; each 0.5 s step with
		// another slope moves Pos by slope * 0.5
		for (int row = 0; row < table.getCounter(); row++) {
			// Rows run trajectory by trajectory: row 4001 is step 1 of trajectory 2, at time 0.5
			// s.
			int step = row % 2000;
			double s = table.getValueAsDouble(slope, row);
			double expected = s == 0 ? 0 : table.getValueAsDouble(pos, row - 1) + s * 0.5;
			// Integer division: rows 0 to 1999 belong to trajectory 0.
			if (table.getValueAsDouble(trajectory, row) != row / 2000
					|| table.getValueAsDouble(time, row) != step * 0.5 || (step == 0 && s != 0)
					|| table.getValueAsDouble(pos, row) != expected)
				fail("row " + row + ": " + table.getRowAsString(row));
		}
	}
}
