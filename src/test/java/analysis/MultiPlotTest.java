/*
 * Drives the Multi Plot plug-in through its own window, as a user would. open() shows a
 * three-group table, runs the plug-in, keeps the window it finds by title in the frame field and
 * presses Update Plots. click and goTo then search that window's component tree with find and
 * press buttons on the event thread. The tests step through groups, delete one, drag a zoom on one
 * plot and save both plots, answering the file chooser from the test thread.
 */
package analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.ResultsTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.ImageJRun;
import table.ResultsTableUtil;
import util.Plot;
import util.PlotPanel;

public class MultiPlotTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by open() and read by click and goTo, so those helpers need open() to have run first.
	 */
	private Frame frame;

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	/** Opens table "tr" (groups 1, 2, 3 of 2, 3 and 1 rows) in Multi Plot and shows the plots. */
	private List<PlotPanel> open() throws Exception {
		ResultsTableUtil.show(ImageJRun.table(new String[] {"trajectory", "Time", "corrected"},
				new double[] {1, 1, 2, 2, 2, 3},
				new double[] {0, 1, 0, 1, 2, 5},
				new double[] {1, 2, 10, 30, 20, 7}), "tr");
		ImageJRun.plugin("analysis.MultiPlot", "table=tr number_of_plots=2 single");
		// If several visible frames carry this title, the last one listed wins. If none does,
		// frame stays null and find fails with a NullPointerException.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().equals("Multi Plot - tr"))
				frame = f;
		List<PlotPanel> panels = find(frame, PlotPanel.class);
		assertEquals(2, panels.size());
		click("Update Plots");
		return panels;
	}

	/**
	 * Depth-first search in getComponents order. A match is added before its own children are
	 * searched, and a matching container is searched too. Nothing found gives an empty list.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/**
	 * Presses every button with exactly this text, each through invokeAndWait, so its action has
	 * finished before the caller goes on. No match presses nothing and raises no error.
	 */
	private void click(String text) throws Exception {
		for (AbstractButton b : find(frame, AbstractButton.class))
			if (b.getText().equals(text))
				SwingUtilities.invokeAndWait(b::doClick);
	}

	private void goTo(String text) throws Exception {
		find(frame, TextField.class).get(0).setText(text);
		click("Go To");
	}

	private static void assertGroup(int group, List<PlotPanel> panels) {
		for (PlotPanel panel : panels)
			assertEquals(group, panel.getGroupNumber());
	}

	@Test
	public void movesAllPlotsAndDeletesTheMarkedGroup() throws Exception {
		List<PlotPanel> panels = open();
		assertGroup(1, panels);
		click("Next");
		assertGroup(2, panels);
		goTo("abc");	// not a number: the plots stay
		assertGroup(2, panels);
		goTo("3.7");	// truncated to group 3
		assertGroup(3, panels);
		goTo("2");
		click("Delete");
		// Of the trajectory values 1, 1, 2, 2, 2, 3, the three rows of group 2 go, leaving 1, 1,
		// 3.
		click("Update Table");
		ResultsTable table = ResultsTableUtil.getResultsTable("tr");
		assertArrayEquals(new double[] {1, 1, 3},
				table.getColumnAsDoubles(table.getColumnIndex("trajectory")), 0);
		assertGroup(3, panels);
	}

	@Test
	public void zoomSharesTheXRangeAndSaveWritesOnePng() throws Exception {
		List<PlotPanel> panels = open();
		click("Next");	// group 2: Time 0 to 2, corrected 10 to 30
		Plot plot = panels.get(0).getPlot();
		// A known left margin fixes the pixel origin of the plot area that the drag below relies
		// on.
		plot.leftMargin = 50;
		// plot area: x from 50, width w-70; y from 30, height h-75. Drag over its second quarter
		// in x and in y: Time 0.5 to 1, corrected 20 to 25 (a pixel is up to 0.07 of corrected).
		int aw = plot.getWidth() - 70, ah = plot.getHeight() - 75;
		int[][] points = {{50 + aw / 4, 30 + ah / 4}, {50 + aw / 2, 30 + ah / 2}};
		int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED};
		for (int i = 0; i < 3; i++) {
			int[] p = points[Math.min(i, 1)];
			// Math.min picks the first point for the press and the second for the drag and the
			// release. Only the latter two carry BUTTON1_DOWN_MASK.
			MouseEvent e = new MouseEvent(plot, ids[i], 0, i == 0 ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
					p[0], p[1], 1, false, MouseEvent.BUTTON1);
			SwingUtilities.invokeAndWait(() -> plot.dispatchEvent(e));
		}
		// Each row is x, y, width, height: Time 0.5 to 1 on both panels, then corrected 20 to 25
		// on panel 0 and the unzoomed 10 to 30 on panel 1.
		double[][] expected = {{0.5, 20, 0.5, 5}, {0.5, 10, 0.5, 20}};	// panel 1 keeps its y
		for (int i = 0; i < 2; i++) {
			Rectangle2D.Double b = panels.get(i).getPlot().getPlotBounds();
			assertArrayEquals(expected[i], new double[] {b.x, b.y, b.width, b.height}, 0.1);
			assertEquals(50, panels.get(i).getPlot().leftMargin);
		}

		File dir = folder.getRoot();
		// The click runs on its own thread because it does not return until the chooser closes,
		// and the test thread must stay free to answer the chooser.
		Thread save = new Thread(() -> {
			try {
				click("Save");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		save.start();
		JFileChooser chooser = null;
		// Polls every 100 ms for about 10 s at most. Without a chooser, chooser stays null and the
		// lambda below fails.
		for (int t = 0; chooser == null && t < 100; t++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof Container && !find(w, JFileChooser.class).isEmpty())
					chooser = find(w, JFileChooser.class).get(0);
		}
		JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(new File(dir, "plots"));
			fc.approveSelection();
		});
		save.join(10000);
		BufferedImage image = ImageIO.read(new File(dir, "plots.png"));	// suffix added
		assertEquals(plot.getWidth(), image.getWidth());
		// One plot wide and two high: both panels are stacked in one image, measured against plot
		// 0's size.
		assertEquals(2 * plot.getHeight(), image.getHeight());
	}

	@Test
	public void noTableGivesAMessage() throws Exception {
		assertTrue(ImageJRun.plugin("analysis.MultiPlot", "").contains("No results tables!"));
	}
}
