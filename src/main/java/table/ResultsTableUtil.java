package table;

import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Finds, shows and changes the results tables held by open table windows.
 */
public class ResultsTableUtil {

	/**
	 * @return the titles of the open windows that hold a results table, "Results" among them
	 */
	public static String[] getResultsTableTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (Frame frame : WindowManager.getNonImageWindows()) {
			// A text window without a table is skipped.
			if (frame instanceof TextWindow && ((TextWindow) frame).getResultsTable() != null)
				titles.add(frame.getTitle());
		}
		return titles.toArray(new String[titles.size()]);
	}

	/**
	 * @return the table held by the open window of that title, or null
	 */
	public static ResultsTable getResultsTable(String title) {
		return ResultsTable.getResultsTable(title);
	}

	/**
	 * Shows the table in a window of that title, updating an open one.
	 */
	public static void show(ResultsTable table, String title) {
		table.show(title);
	}

	/**
	 * Removes the rows, given in ascending order; the other rows keep their order.
	 */
	public static void delete(ResultsTable table, int[] rows) {
		// Deleting from the last row backward leaves the indices of rows still to delete
		// unchanged, which is why ascending input is needed.
		for (int i = rows.length-1; i >= 0; i--)
			table.deleteRow(rows[i]);
	}

	/**
	 * @return the view of the open table window of that title, or null
	 */
	public static ResultsTableView getResultsTableView(String title) {
		// Null when no open window of that title holds a table.
		return getResultsTable(title) == null ? null : new ResultsTableView(title);
	}
}
