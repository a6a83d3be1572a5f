/*
 * Checks how Plot fits its bounds to the data added and how a mouse drag zooms and reports to its
 * bounds listeners. The drag helper sends a full press, drag and release, so the component sees a
 * whole gesture.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlotTest {

	private static void assertBounds(double[] expected, Rectangle2D.Double b) {
		assertArrayEquals(expected, new double[] {b.x, b.y, b.width, b.height}, 1e-9);
	}

	@Test
	public void rangeFitsTheAddedData() {
		Plot plot = new Plot();
		assertBounds(new double[] {0, 0, 1, 1}, plot.getPlotBounds());	// no data
		// only points 1 to 3 are added, and the NaN point is left out
		plot.addLinePlot(new double[] {5, 1, 2, Double.NaN, 100}, new double[] {0, 3, 4, 50, 0}, 1, 4,
				Color.BLACK, 1);
		plot.addScatterPlot(new double[] {4}, new double[] {-1}, 0, 1, Color.RED, 1, "b");
		assertBounds(new double[] {1, -1, 3, 5}, plot.getPlotBounds());
		plot.setPlotBounds(new Rectangle2D.Double(0, 0, 9, 9));
		plot.clear();
		// fits anew, a single value gets a range of 1 around it
		plot.addLinePlot(new double[] {2, 2}, new double[] {7, 7}, 0, 2, Color.BLACK, 1);
		// Both points are (2, 7), so each axis gets 2 ± 0.5 and 7 ± 0.5.
		assertBounds(new double[] {1.5, 6.5, 1, 1}, plot.getPlotBounds());
	}

	private static void drag(Plot plot, int x1, int y1, int x2, int y2) {
		plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_PRESSED, 0, 0, x1, y1, 1, false,
				MouseEvent.BUTTON1));
		plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
				x2, y2, 1, false, MouseEvent.BUTTON1));
		plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_RELEASED, 0, 0, x2, y2, 1, false,
				MouseEvent.BUTTON1));
	}

	@Test
	public void onlyADragOfMoreThanThreePixelsZoomsAndTellsTheListener() {
		Plot plot = new Plot();
		plot.setSize(600, 400);
		plot.addLinePlot(new double[] {0, 10}, new double[] {0, 10}, 0, 2, Color.BLACK, 1);
		// The listener must receive this margin as its second argument.
		plot.leftMargin = 40;
		List<Object[]> calls = new ArrayList<Object[]>();
		plot.addBoundsChangedListener((bounds, margin) -> calls.add(new Object[] {bounds, margin}));
		// These drags move 3 pixels on one axis and 100 on the other; neither zooms, so each axis
		// has to move more than 3.
		drag(plot, 100, 100, 103, 200);
		drag(plot, 100, 100, 200, 103);
		assertEquals(0, calls.size());
		assertBounds(new double[] {0, 0, 10, 10}, plot.getPlotBounds());
		// the zoom itself is checked in MultiPlotTest; here only what the listener gets
		drag(plot, 100, 100, 200, 200);
		assertEquals(1, calls.size());
		// The listener gets the bounds as they stand after the zoom.
		assertEquals(plot.getPlotBounds(), calls.get(0)[0]);
		assertEquals(40, calls.get(0)[1]);
	}
}
