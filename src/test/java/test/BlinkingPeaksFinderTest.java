/*
 * Runs BlinkingPeaksFinder on a three-value column of the shared Results table and checks the
 * padded row count and the fft and fft_bin columns it writes. Then runs main and checks the titles
 * of the frames it shows.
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
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;

public class BlinkingPeaksFinderTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void padsToAPowerOfTwoAndWritesBinsAndRealParts() throws Exception {
		ResultsTable table = Analyzer.getResultsTable();
		for (int i = 0; i < 3; i++)
			table.setValue("v", i, i + 1);
		ImageJRun.plugin("test.BlinkingPeaksFinder", "column=v");
		// 1 2 3 padded with a 0: X0 = 6, X1 = -2 - 2i, X2 = 2, X3 = -2 + 2i; a fourth row is added
		assertEquals(4, table.getCounter());
		// Only the real parts of the four values are written.
		assertArrayEquals(new double[] {6, -2, 2, -2},
				table.getColumnAsDoubles(table.getColumnIndex("fft")), 1e-12);
		// Bin k of 4 is 2 pi k / 4: 0, pi / 2, pi and 3 pi / 2.
		assertArrayEquals(new double[] {0, Math.PI / 2, Math.PI, 3 * Math.PI / 2},
				table.getColumnAsDoubles(table.getColumnIndex("fft_bin")), 1e-12);
	}

	@Test
	public void mainShowsThreePlots() throws Exception {
		ImageJRun.run(null, () -> BlinkingPeaksFinder.main(null));
		// Titles of every showing frame; the set is printed if the check fails.
		Set<String> titles = Arrays.stream(Window.getWindows())
				.filter(w -> w.isShowing() && w instanceof Frame).map(w -> ((Frame) w).getTitle()).collect(Collectors.toSet());
		assertTrue(titles.toString(),
				titles.containsAll(Arrays.asList("data", "fft result", "inverse fft result")));
	}
}
