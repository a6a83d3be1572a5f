package support;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import table.ResultsTableUtil;

/**
 * Runs plug-ins as a recorded macro does: on a thread whose name starts with Run$_, where each
 * GenericDialog reads its fields from the macro options. Returns what was printed meanwhile (with
 * no ImageJ window, IJ.showMessage and IJ.log print to standard output).
 */
public class ImageJRun {

	public interface Job {
		void run() throws Exception;
	}

	/** Runs a PlugIn by class name. */
	public static String plugin(String className, String options) throws Exception {
		// The "" argument passes nothing; the plug-in's dialogs read the options set on its thread
		// instead.
		return run(options, () -> IJ.runPlugIn(className, ""));
	}

	/** Runs a PlugInFilter by class name on an image. */
	public static String filter(ImagePlus imp, String className, String options) throws Exception {
		return run(options, () -> IJ.runPlugIn(imp, className, ""));
	}

	/** Runs any job on a Run$_ thread with the macro options set, and rethrows what it throws. */
	public static synchronized String run(String options, Job job) throws Exception {
		// A one-element array lets the lambda hand the throwable back to this thread.
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			// The options are set on the new thread itself, so they belong to the Run$_ thread the
			// dialogs read from.
			Macro.setOptions(options);
			try {
				job.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "Run$_test");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			thread.start();
			thread.join();
		} finally {
			// Restored in finally, so an interrupted join still puts back the real stream.
			System.setOut(out);
		}
		// What was captured is echoed to the real output as well as returned.
		out.print(printed);
		if (thrown[0] instanceof Exception)
			throw (Exception) thrown[0];
		// Errors are wrapped in AssertionError, because the method may only throw Exception.
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
		return printed.toString();
	}

	/** Makes a table with one array of values for each named column. */
	public static ResultsTable table(String[] columns, double[]... values) {
		ResultsTable table = new ResultsTable();
		for (int c = 0; c < columns.length; c++)
			for (int row = 0; row < values[c].length; row++)
				table.setValue(columns[c], row, values[c][row]);
		return table;
	}

	/** A column of the table now shown under that title. */
	public static double[] column(String title, String column) {
		ResultsTable table = ResultsTableUtil.getResultsTable(title);
		return table.getColumnAsDoubles(table.getColumnIndex(column));
	}

	/** Closes every open table, image and other window, so that each test starts with none. */
	public static void closeAll() {
		for (Frame frame : WindowManager.getNonImageWindows())
			if (frame instanceof TextWindow)
				((TextWindow) frame).close(false);
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			ImagePlus imp = WindowManager.getImage(ids[i]);
			// Clearing changes lets the image close without a save prompt.
			imp.changes = false;
			imp.close();
		}
		// Disposes what is left, such as dialogs and plot frames.
		for (Window window : Window.getWindows())
			window.dispose();
	}
}
