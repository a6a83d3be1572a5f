/*
 * Runs Autocorrelation on ImageJ's shared Results table and checks the column it writes. Then runs
 * its main method and checks the printed "lag, value" lines and the plot window.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;

public class AutocorrelationTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void writesTheAutocorrelationOfTheChosenColumn() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
		for (int i = 0; i < 4; i++) {
			table.setValue("slice", i, 7);
			table.setValue("v", i, i + 1);
		}
		// Lag 1: (0.75 - 0.25 + 0.75) / 5 = 0.25. Lag 2: (-0.75 - 0.75) / 5 = -0.3. Lag 3: -2.25 /
		// 5 = -0.45.
		ImageJRun.plugin("test.Autocorrelation", "column=v result_column=ac");
		// deviations -1.5 -0.5 0.5 1.5, whose squares add to 5; lag t sums the n - t pairs
		assertArrayEquals(new double[] {1, 0.25, -0.3, -0.45},
				table.getColumnAsDoubles(table.getColumnIndex("ac")), 1e-12);
	}

	@Test
	public void mainPrintsEachLagAndPlotsThem() throws Exception {
		String[] lines = ImageJRun.run(null, () -> Autocorrelation.main(null)).trim().split("\n");
		assertEquals("0, 1.00", lines[0]);
		// Line i must start with lag i, and its value must lie within -1 to 1.
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i].split(", ");
			assertEquals(String.valueOf(i), f[0]);
			assertTrue(lines[i], Math.abs(Double.parseDouble(f[1])) <= 1);
		}
		assertTrue(Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && w instanceof Frame
						&& "autocorrelation".equals(((Frame) w).getTitle())));
	}
}
