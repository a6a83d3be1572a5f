package changePoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.measure.ResultsTable;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.ImageJRun;
import table.ResultsTableUtil;

public class Segment_DistributionTest {

	/**
	 * Column names, in the same order as the value arrays passed to ImageJRun.table.
	 */
	private static final String[] SEGMENT = {"x1", "x2", "B", "B_sigma"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	/** X rates 9, 21 and 45 (outside 0..40) over 2 s each, against one Y rate of 31. */
	private static String showSegments(String options) throws Exception {
		ResultsTableUtil.show(ImageJRun.table(SEGMENT, new double[] {0, 2, 4}, new double[] {2, 4, 6},
				new double[] {9, 21, 45}, new double[] {2, 2, 2}), "xa");
		ResultsTableUtil.show(ImageJRun.table(SEGMENT, new double[] {0}, new double[] {6},
				new double[] {31}, new double[] {3}), "yb");
		// X bins span 0..40 and Y bins 0..60; time is integrated in steps of 0.5 s.
		return ImageJRun.plugin("changePoint.Segment_Distribution", "x_data=xa start=0 end=40 title=lead "
				+ "y_data=yb start_0=0 end_0=60 title_0=lag integration=0.5 " + options);
	}

	@Test
	public void densityTimesBinAreaSumsToOne() throws Exception {
		showSegments("bins=10");
		double[] z = ImageJRun.column("ZDist", "Z");
		// 10 bins on each axis give 10 x 10 rows.
		assertEquals(100, z.length);
		double sum = 0;
		for (double value : z)
			sum += value;
		// bins of 4 by 6
		assertEquals(1, sum * 24, 1e-9);
		// row 21 is X bin 2 and Y bin 1: Y varies fastest
		assertEquals(10, ImageJRun.column("ZDist", "lead")[21], 0);
		// The lag bins are 6 wide, so Y bin 1 covers 6..12 and is labelled 9; X bin 2 covers 8..12
		// and is labelled 10.
		assertEquals(9, ImageJRun.column("ZDist", "lag")[21], 0);
		// Each X segment is paired with the Y rate 31 that overlaps it, and rate 45 is kept even
		// though it lies outside the range.
		assertArrayEquals(new double[] {9, 21, 45}, ImageJRun.column("scatter points", "A"), 0);
		assertArrayEquals(new double[] {31, 31, 31}, ImageJRun.column("scatter points", "B"), 0);
	}

	@Test
	public void histogramCountsEachTimeStepAndDropsPointsOutside() throws Exception {
		showSegments("bins=4 histogram");
		double[] z = ImageJRun.column("ZDist", "Z");
		double sum = 0;
		for (double value : z)
			sum += value;
		// four steps of 0.5 s per segment; rate 45 falls outside X's 0..40
		assertEquals(8, sum, 0);
		// bins of 10 by 15: rate 9 lies in X's bin 0..10, labelled 5, and 31 in Y's bin 30..45
		assertEquals(4, z[0 * 4 + 2], 0);
		// Rate 21 lies in X bin 20..30, index 2; both cells count 4 steps of 0.5 s.
		assertEquals(4, z[2 * 4 + 2], 0);
		assertEquals(5, ImageJRun.column("ZDist", "lead")[2], 0);
	}

	@Test
	public void laggingRateWithoutBatchModeIsTheDistributionOfLagEvents() throws Exception {
		// lead rate 100 (sigma 10) for 2 s; lag rate -300 for 1 s, then -150
		ResultsTableUtil.show(ImageJRun.table(SEGMENT, new double[] {0}, new double[] {2},
				new double[] {100}, new double[] {10}), "lead");
		ResultsTableUtil.show(ImageJRun.table(SEGMENT, new double[] {0, 1}, new double[] {1, 2},
				new double[] {-300, -150}, new double[] {10, 10}), "lag");
		// Bins of 100 over 50..450; the lagging option alone gives the distribution with no batch.
		ImageJRun.plugin("changePoint.Segment_Distribution",
				"x_data=lead start=50 end=450 y_data=lag bins=4 integration=0.5 lagging");
		// two lag events of rate 200 +- 14 lie in the bin 150-250
		assertTrue(ImageJRun.column("Lagg Distribution", "Probability")[1] > 0.999);
	}

	private static void save(File dir, String name, double[]... columns) throws Exception {
		// The file is written under the name given, with .xls as its extension.
		ImageJRun.table(SEGMENT, columns).saveAs(new File(dir, name).getPath());
	}

	/**
	 * Runs the batch mode on the folder. Macro options cannot fill the path field (a TextField in a
	 * Panel of the dialog), so it is typed in when the dialog adds that panel, on the plug-in's own
	 * thread before the dialog reads its fields.
	 */
	private static void runBatch(File dir, String options) throws Exception {
		// The listener sees container events from every window while registered. Only a
		// two-component Panel led by the "Input Path" button is filled in.
		AWTEventListener typePath = event -> {
			Component child = ((ContainerEvent) event).getChild();
			if (event.getID() != ContainerEvent.COMPONENT_ADDED || !(child instanceof Panel))
				return;
			Component[] inPanel = ((Panel) child).getComponents();
			if (inPanel.length == 2 && inPanel[0] instanceof Button
					&& ((Button) inPanel[0]).getLabel().equals("Input Path"))
				((TextField) inPanel[1]).setText(dir.getPath());
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(typePath, AWTEvent.CONTAINER_EVENT_MASK);
		try {
			ImageJRun.plugin("changePoint.Segment_Distribution", options);
		} finally {
			// Removing the listener in finally keeps it from typing into dialogs of later tests.
			Toolkit.getDefaultToolkit().removeAWTEventListener(typePath);
		}
	}

	@Test
	public void batchModeFindsLagEventsInEveryExperiment() throws Exception {
		File dir = folder.getRoot();
		// Each experiment gets a lead file ending in 0 and a lag file ending in 1.
		for (String experiment : new String[] {"a_traj", "b_traj"}) {
			// lead rate 100 (sigma 10) for 2 s
			save(dir, experiment + "0.xls", new double[] {0}, new double[] {2}, new double[] {100},
					new double[] {10});
			// lag rate -300 for 1 s, then -150, which is not below -175
			save(dir, experiment + "1.xls", new double[] {0, 1}, new double[] {1, 2},
					new double[] {-300, -150}, new double[] {10, 10});
		}
		runBatch(dir, "start=50 end=450 bins=4 integration=0.5 batch lagging");
		ResultsTable events = ResultsTableUtil.getResultsTable("Lagging-rates");
		// Two experiments with two lag events each.
		assertEquals(4, events.getCounter());
		for (int row = 0; row < 4; row++) {
			// 100 + (-300) = -200 is reported as 200, with sigma sqrt(10^2 + 10^2) = sqrt(200).
			assertEquals(200, events.getValue("Lag-rate", row), 1e-9);
			assertEquals(Math.sqrt(200), events.getValue("Lag-rate-STD", row), 1e-9);
			// The two events are the 0.5 s steps at 0 and 0.5 in the first second of lag.
			assertEquals(row % 2 * 0.5, events.getValue("Time", row), 0);
		}
		// Rows 0 and 2 come from different experiments.
		assertTrue(!events.getStringValue("trajectory", 0).equals(events.getStringValue("trajectory", 2)));
		// bins 50-150, 150-250, ...: lag rate 200 +- 14 lies in the second
		assertArrayEquals(new double[] {100, 200, 300, 400}, ImageJRun.column("Lagg Distribution", "rate"), 0);
		double probability = ImageJRun.column("Lagg Distribution", "Probability")[1];
		assertTrue(probability > 0.999);
		// The density is the probability over the bin width, 400 / 4 = 100.
		assertEquals(probability / 100, ImageJRun.column("Lagg Distribution", "Probability Density")[1], 1e-12);
	}

	@Test
	public void batchModeReportsAFolderItCannotRead() throws Exception {
		// No path is typed here, so batch mode has no folder to read.
		String printed = showSegments("bins=10 batch");
		assertTrue(printed, printed.contains("Couldn't read the folder"));
		assertNull(ResultsTableUtil.getResultsTable("ZDist"));
	}

	@Test
	public void batchModeStopsAtAMissingTrajectoryFile() throws Exception {
		// Only file 0 exists for c_traj, with no lag file 1.
		save(folder.getRoot(), "c_traj0.xls", new double[] {0}, new double[] {2}, new double[] {100},
				new double[] {10});
		runBatch(folder.getRoot(), "start=50 end=450 bins=4 integration=0.5 batch lagging");
		assertNull(ResultsTableUtil.getResultsTable("Lagging-rates"));
		assertNull(ResultsTableUtil.getResultsTable("Lagg Distribution"));
	}
}
