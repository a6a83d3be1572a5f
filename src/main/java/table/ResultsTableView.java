package table;

import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.awt.Frame;

/**
 * A results table shown in a window of its own title.
 */
public class ResultsTableView {

	/**
	 * Only the title is kept, so close acts on whichever window has that title when it is called.
	 */
	private final String title;

	public ResultsTableView(ResultsTable table, String title) {
		this(title);
		ResultsTableUtil.show(table, title);
	}

	/**
	 * The view of a table already shown under that title.
	 */
	ResultsTableView(String title) {
		this.title = title;
	}

	/**
	 * Closes the window without asking to save the table.
	 */
	public void close() {
		Frame frame = WindowManager.getFrame(title);
		// With no such window, or one that is not a text window, nothing happens.
		if (frame instanceof TextWindow)
			((TextWindow) frame).close(false);
	}
}
