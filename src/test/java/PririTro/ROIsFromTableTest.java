/*
 * Runs the ROIs_from_table plug-in on a shown table that holds two trajectories, and checks that
 * the ROI Manager gets one named rectangle per trajectory, offset from the trajectory's mean
 * position by x0 and y0 and sized by width and height.
 */
package PririTro;

import static org.junit.Assert.assertEquals;

import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Test;

import support.ImageJRun;
import table.ResultsTableView;

public class ROIsFromTableTest {

	@After
	public void closeWindows() {
		ImageJRun.closeAll();
	}

	@Test
	public void placesOneRoiPerTrajectoryAtItsMeanPosition() throws Exception {
		// Trajectory 0 has three rows and trajectory 1 has two.
		new ResultsTableView(ImageJRun.table(new String[] {"trajectory", "x", "y"},
				new double[] {0, 0, 0, 1, 1},
				new double[] {10, 11, 12, 30, 31},
				new double[] {20, 20, 20, 40, 41}), "peaks");
		ImageJRun.plugin("PririTro.ROIs_from_table", "data=peaks x0=-6 y0=-5 width=12 height=10");
		Roi[] rois = RoiManager.getInstance().getRoisAsArray();
		assertEquals(2, rois.length);
		// means (11, 20) and (30.5, 40.5) are cut to whole pixels
		assertEquals(new Rectangle(5, 15, 12, 10), rois[0].getBounds());
		// 30.5 - 6 = 24.5 and 40.5 - 5 = 35.5 become 24 and 35.
		assertEquals(new Rectangle(24, 35, 12, 10), rois[1].getBounds());
		assertEquals("trajectory_1", rois[1].getName());
	}
}
