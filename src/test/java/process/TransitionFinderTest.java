package process;

import static org.junit.Assert.assertArrayEquals;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.Test;

import support.ImageJRun;

public class TransitionFinderTest {

	@Test
	public void slidingWindowsPeakAtTheStep() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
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
}
