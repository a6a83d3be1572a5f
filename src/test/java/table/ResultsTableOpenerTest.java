/*
 * Runs ResultsTableOpener in macro mode on a file in a temporary folder and checks which tables
 * are shown afterwards.
 */
package table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.ResultsTable;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.ImageJRun;

public class ResultsTableOpenerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void opensACsvFileAsATableNamedAfterTheFile() throws Exception {
		File file = folder.newFile("peaks.csv");
		// The first line holds the column names.
		Files.write(file.toPath(), "slice,x\n1,2.5\n2,3.5\n".getBytes());
		// in a macro the file dialog takes its path from the key of its title's first word
		ImageJRun.plugin("table.ResultsTableOpener", "open=[" + file + "]");
		// Exactly one table is shown, titled with the file name including its extension.
		assertArrayEquals(new String[] {"peaks.csv"}, ResultsTableUtil.getResultsTableTitles());
		ResultsTable table = ResultsTableUtil.getResultsTable("peaks.csv");
		assertArrayEquals(new double[] {2.5, 3.5}, table.getColumnAsDoubles(table.getColumnIndex("x")), 0);
	}

	@Test
	public void aFileThatCannotBeReadIsReportedAndOpensNothing() throws Exception {
		// The file is never created, so reading it must fail.
		File missing = new File(folder.getRoot(), "missing.csv");
		// Square brackets keep a path with spaces as one macro option value.
		String printed = ImageJRun.plugin("table.ResultsTableOpener", "open=[" + missing + "]");
		assertTrue(printed, printed.contains("missing.csv"));
		// The failure leaves no table shown.
		assertEquals(0, ResultsTableUtil.getResultsTableTitles().length);
	}
}
