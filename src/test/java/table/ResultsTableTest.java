/*
 * Checks ResultsTableSorter.sort with one and two keys in both directions, and
 * ResultsTableUtil.delete. Also checks that a ResultsTableView is listed, found, reused and
 * dropped under its title.
 */
package table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ij.measure.ResultsTable;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;

public class ResultsTableTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	/**
	 * Rows as (slice, trajectory) by id: 0 (2,1), 1 (1,1), 2 (2,0), 3 (1,0), 4 (1,1).
	 */
	private static ResultsTable table() {
		// id tells the original row apart
		return ImageJRun.table(new String[] {"slice", "trajectory", "id"},
				new double[] {2, 1, 2, 1, 1},
				new double[] {1, 1, 0, 0, 1},
				new double[] {0, 1, 2, 3, 4});
	}

	private static double[] column(ResultsTable table, String column) {
		return table.getColumnAsDoubles(table.getColumnIndex(column));
	}

	@Test
	public void sortsByOneKeyKeepingTies() {
		ResultsTable table = table();
		ResultsTableSorter.sort(table, true, "slice");
		// Slice 1 holds ids 1, 3, 4 and slice 2 ids 0, 2, each in table order.
		assertArrayEquals(new double[] {1, 3, 4, 0, 2}, column(table, "id"), 0);
		assertArrayEquals(new double[] {1, 1, 1, 2, 2}, column(table, "slice"), 0);
	}

	@Test
	public void lastColumnNamedIsTheMainKey() {
		ResultsTable table = table();
		ResultsTableSorter.sort(table, true, "slice", "trajectory");
		// Trajectory 0 holds ids 3 then 2 by slice; trajectory 1 holds ids 1, 4 then 0.
		assertArrayEquals(new double[] {3, 2, 1, 4, 0}, column(table, "id"), 0);
	}

	@Test
	public void descendingReversesTheOrderButNotTies() {
		ResultsTable table = table();
		ResultsTableSorter.sort(table, false, "slice");
		// Slice 2 comes first with ids 0, 2, then slice 1 with ids 1, 3, 4, still in table order.
		assertArrayEquals(new double[] {0, 2, 1, 3, 4}, column(table, "id"), 0);
	}

	@Test
	public void deletesSeveralRows() {
		ResultsTable table = table();
		// Indices are positions before deletion, so removing 0, 2 and 3 leaves ids 1 and 4.
		ResultsTableUtil.delete(table, new int[] {0, 2, 3});
		assertArrayEquals(new double[] {1, 4}, column(table, "id"), 0);
	}

	@Test
	public void aViewedTableIsListedFoundAndClosed() {
		ResultsTable table = table();
		ResultsTableView view = new ResultsTableView(table, "peaks.csv");
		// Creating the view is enough to list the table under its title.
		assertArrayEquals(new String[] {"peaks.csv"}, ResultsTableUtil.getResultsTableTitles());
		ResultsTable shown = ResultsTableUtil.getResultsTable("peaks.csv");
		assertArrayEquals(column(table, "id"), column(shown, "id"), 0);
		// a change shown again lands in the same window, and is found there
		shown.setValue("id", 0, 9);
		ResultsTableUtil.show(shown, "peaks.csv");
		assertSame(shown, ResultsTableUtil.getResultsTable("peaks.csv"));
		view.close();
		assertArrayEquals(new String[0], ResultsTableUtil.getResultsTableTitles());
		assertNull(ResultsTableUtil.getResultsTable("peaks.csv"));
	}
}
