/*
 * Fills ImageJ's shared Results table and runs TransitionFinder in macro mode on two of its
 * columns. Each test then reads back what the run leaves: the difference column for sliding
 * windows, the derivative column for the derivative method, or the printed message when the table
 * is too short.
 */
package process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.Test;

import support.ImageJRun;

public class TransitionFinderTest {

	@Test
	public void slidingWindowsPeakAtTheStep() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
		// All tests and plug-in runs share this table, so leftover rows would shift the positions
		// checked below.
		table.reset();
		// y steps from 0 to 10 at row 15
		for (int row = 0; row < 30; row++) {
			table.setValue("slice", row, row);
			table.setValue("x", row, row < 15 ? 0 : 10);
		}
		ImageJRun.plugin("process.TransitionFinder",
				"x_column=slice y_column=x method=[Sliding Windows] window_size=5 gap=2");
		// Windows of 5 rows on each side of a 2-row gap see the whole step at rows 14 to 16 and
		// less of it further out, symmetric about row 15.
		double[] difference = new double[7];
		for (int row = 12; row <= 18; row++)
			difference[row - 12] = table.getValue("difference", row);
		assertArrayEquals(new double[] {6, 8, 10, 10, 10, 8, 6}, difference, 0);
	}

	@Test
	public void derivativeIsTheChangeInYOverTheChangeInX() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
		table.reset();
		for (int row = 0; row < 20; row++) {
			table.setValue("slice", row, 2 * row);
			// y grows with the square of the row, so the expected value pins down which rows are
			// differenced. Adjacent rows 1 and 2 would give (24 - 6) / (4 - 2) = 9 instead.
			table.setValue("x", row, 6 * row * row);
		}
		ImageJRun.plugin("process.TransitionFinder",
				"x_column=slice y_column=x method=Derivative window_size=5 gap=2");
		// from row 1 to row 6: (216 - 6) / (12 - 2)
		assertEquals(21, table.getValue("derivative", 1), 1e-9);
	}

	@Test
	public void aTableShorterThanBothWindowsAndTheGapIsReported() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
		table.reset();
		// 11 rows, one short of 2 x 5 + 2 = 12.
		for (int row = 0; row < 11; row++)
			table.setValue("x", row, row);
		String printed = ImageJRun.plugin("process.TransitionFinder",
				"x_column=x y_column=x method=[Sliding Windows] window_size=5 gap=2");
		assertTrue(printed, printed.contains("at least 2 x window_size + gap rows"));
	}
}
