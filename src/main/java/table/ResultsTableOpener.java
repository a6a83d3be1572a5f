/*
 * Lets the user pick a file, loads it as a results table and shows it in a ResultsTableView titled
 * with the file name, logging any read error.
 */
package table;

import ij.IJ;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.IOException;

import util.Spinner;

public class ResultsTableOpener implements PlugIn {
	public void run (String arg) {
		try {
			String path = IJ.getFilePath ("Open Results Table...");
			// A null path means the file chooser was cancelled.
			if (path == null) return;
 			String title = new File (path).getName ();
			Spinner status = new Spinner ("Opening file " + title, 50);
			ResultsTable results = ResultsTable.open (path);
			new ResultsTableView (results, title);
			status.close ();
		} catch (IOException ioe) {
			IJ.log (ioe.getMessage ());
		}
	}
}
