/*
 * Draws each added data set, copied when added, as a polyline or as filled dots inside a framed
 * area, with round-step tick numbers, axis labels, a caption and a legend of the named sets. The
 * range shown is either fitted to all data each time it is asked for, or fixed by setPlotBounds or
 * by a mouse drag, which maps the dragged pixels back to data units. Painting and zooming both go
 * through plotArea and getPlotBounds, so pixels and data units convert the same way in both.
 */
package util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Panel that plots data sets as lines or marks over axes with tick numbers. Dragging a rectangle
 * with the mouse zooms to it and tells each BoundsChangedListener.
 */
public class Plot extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Pixel margins around the plot area: the top one holds the caption and the bottom one holds
	 * the tick numbers and the x label.
	 */
	private static final int RIGHT_MARGIN = 20;
	private static final int TOP_MARGIN = 30;
	private static final int BOTTOM_MARGIN = 45;

	/**
	 * Pixels left of the plot area, room for the y axis numbers.
	 */
	public int leftMargin = 70;

	/**
	 * Sets are drawn in the order they were added, so later sets lie over earlier ones and their
	 * legend lines come lower.
	 */
	private ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
	private ArrayList<BoundsChangedListener> listeners = new ArrayList<BoundsChangedListener>();
	/**
	 * The shown range in data units; null while it fits all data.
	 */
	private Rectangle2D.Double bounds;
	private String xAxisLabel = "";
	private String yAxisLabel = "";
	private String caption = "";
	private int trajectoryNum;
	/**
	 * Pixel corners of a drag in progress; both are null outside a drag, and dragEnd stays null
	 * until the mouse first moves.
	 */
	private Point dragStart;
	private Point dragEnd;

	private static class DataSet {
		double[] x;
		double[] y;
		Color color;
		float width;
		boolean scatter;
		String name;
	}

	public Plot() {
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(600, 400));
		// One adapter serves both registrations below: presses and releases arrive as mouse
		// events, drags as motion events.
		MouseAdapter zoom = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragStart = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragEnd = e.getPoint();
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The rectangle is read before the drag fields are cleared, because dragRectangle
				// returns null once they are.
				Rectangle drag = dragRectangle();
				dragStart = null;
				dragEnd = null;
				// A click or a tiny drag does not zoom.
				if (drag != null && drag.width > 3 && drag.height > 3)
					zoom(drag);
				// Repainting also wipes the drag rectangle drawn during the drag.
				repaint();
			}
		};
		addMouseListener(zoom);
		addMouseMotionListener(zoom);
	}

	public void addLinePlot(double[] x, double[] y, int from, int to, Color color, float width) {
		addLinePlot(x, y, from, to, color, width, null);
	}

	public void addLinePlot(double[] x, double[] y, int from, int to, Color color, float width, String name) {
		addDataSet(x, y, from, to, color, width, false, name);
	}

	public void addScatterPlot(double[] x, double[] y, int from, int to, Color color, float size, String name) {
		addDataSet(x, y, from, to, color, size, true, name);
	}

	private void addDataSet(double[] x, double[] y, int from, int to, Color color, float width, boolean scatter,
			String name) {
		DataSet set = new DataSet();
		// Only the indices from (inclusive) to to (exclusive) are kept, as copies, so later
		// changes to the caller's arrays do not show.
		set.x = Arrays.copyOfRange(x, from, to);
		set.y = Arrays.copyOfRange(y, from, to);
		set.color = color;
		set.width = width;
		set.scatter = scatter;
		set.name = name;
		dataSets.add(set);
		repaint();
	}

	/**
	 * Removes all data sets; the range fits the next data anew.
	 */
	public void clear() {
		dataSets.clear();
		bounds = null;
		repaint();
	}

	public void setxAxisLabel(String label) {
		xAxisLabel = label;
		repaint();
	}

	public void setyAxisLabel(String label) {
		yAxisLabel = label;
		repaint();
	}

	/**
	 * @param caption	-- drawn above the plot area
	 */
	public void setCaption(String caption) {
		this.caption = caption;
		repaint();
	}

	/**
	 * @param trajectoryNum	-- the group shown
	 */
	public void setTrajectoryNum(int trajectoryNum) {
		this.trajectoryNum = trajectoryNum;
	}

	/**
	 * @return a copy of the shown range in data units
	 */
	public Rectangle2D.Double getPlotBounds() {
		// A fixed range is handed out as a clone, so a caller changing the returned rectangle
		// cannot move the plot.
		if (bounds != null)
			return (Rectangle2D.Double) bounds.clone();
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (DataSet set : dataSets) {
			for (int i = 0; i < set.x.length; i++) {
				// A point with NaN in either coordinate takes no part in the range.
				if (Double.isNaN(set.x[i]) || Double.isNaN(set.y[i]))
					continue;
				minX = Math.min(minX, set.x[i]);
				maxX = Math.max(maxX, set.x[i]);
				minY = Math.min(minY, set.y[i]);
				maxY = Math.max(maxY, set.y[i]);
			}
		}
		// With no usable point minX is still positive infinity, so the unit square is shown.
		if (minX > maxX) {
			minX = minY = 0;
			maxX = maxY = 1;
		}
		// A single value still gets a range around it.
		if (minX == maxX) {
			minX -= 0.5;
			maxX += 0.5;
		}
		if (minY == maxY) {
			minY -= 0.5;
			maxY += 0.5;
		}
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Shows that range, without telling the listeners.
	 */
	public void setPlotBounds(Rectangle2D.Double bounds) {
		// Cloned so that later changes to the caller's rectangle do not move the plot.
		this.bounds = (Rectangle2D.Double) bounds.clone();
		repaint();
	}

	public void addBoundsChangedListener(BoundsChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Shows the plot in a window of its own.
	 */
	public void showPlot(String title) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(this);
		frame.pack();
		frame.setVisible(true);
	}

	private Rectangle plotArea() {
		// Width and height never drop below 1, which keeps the divisions in zoom and
		// paintComponent off zero on a tiny panel.
		return new Rectangle(leftMargin, TOP_MARGIN, Math.max(1, getWidth() - leftMargin - RIGHT_MARGIN),
				Math.max(1, getHeight() - TOP_MARGIN - BOTTOM_MARGIN));
	}

	private Rectangle dragRectangle() {
		if (dragStart == null || dragEnd == null)
			return null;
		return new Rectangle(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
				Math.abs(dragEnd.x - dragStart.x), Math.abs(dragEnd.y - dragStart.y));
	}

	private void zoom(Rectangle drag) {
		Rectangle area = plotArea();
		Rectangle2D.Double b = getPlotBounds();
		// Pixels map linearly to data: with the area starting at x 70, 500 pixels wide and a range
		// starting at 0 and 10 wide, a drag starting at pixel 120 gives x1 = 0 + 50 * 10 / 500 =
		// 1.
		double x1 = b.x + (drag.x - area.x) * b.width / area.width;
		double x2 = b.x + (drag.x + drag.width - area.x) * b.width / area.width;
		// Screen y grows downwards, so the drag's bottom edge gives the lower data value y1 and
		// its top edge gives y2.
		double y1 = b.y + (area.y + area.height - drag.y - drag.height) * b.height / area.height;
		double y2 = b.y + (area.y + area.height - drag.y) * b.height / area.height;
		bounds = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
		// Each listener gets its own copy of the new range, along with the left margin.
		for (BoundsChangedListener listener : listeners)
			listener.boundsChanged(getPlotBounds(), leftMargin);
	}

	/**
	 * @return a round step that gives about five ticks over the range
	 */
	private static double tickStep(double range) {
		// The power of ten just below a fifth of the range leaves 5 to 50 steps, which are then
		// cut down: a range of 40 starts from step 1, and 40 > 25 makes it 5, giving 8 ticks; a
		// range of 15 gives step 2.
		double step = Math.pow(10, Math.floor(Math.log10(range / 5)));
		if (range / step > 25)
			return step * 5;
		if (range / step > 10)
			return step * 2;
		return step;
	}

	private static String tickLabel(double value, double step) {
		// Sums of floating steps can land a hair off zero; a value that small is printed as 0
		// rather than as a negative zero.
		if (Math.abs(value) < step / 1e6)
			value = 0;
		// One decimal for each power of ten below 1 in the step: a step of 0.2 gives floor(log10
		// 0.2) = -1, so one digit, and a step of 5 gives none.
		int digits = Math.max(0, (int) -Math.floor(Math.log10(step)));
		return String.format("%." + digits + "f", value);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle area = plotArea();
		Rectangle2D.Double b = getPlotBounds();
		FontMetrics fm = g.getFontMetrics();

		g.setColor(Color.BLACK);
		g.drawRect(area.x, area.y, area.width, area.height);
		double step = tickStep(b.width);
		// Ticks start at the first multiple of step at or above the range start, so they fall on
		// round values: for a range 0.3 to 1.7 the step is 0.2 and the first tick is 0.4.
		for (double t = Math.ceil(b.x / step) * step; t <= b.x + b.width; t += step) {
			int px = area.x + (int) Math.round((t - b.x) / b.width * area.width);
			g.drawLine(px, area.y + area.height, px, area.y + area.height + 5);
			String label = tickLabel(t, step);
			g.drawString(label, px - fm.stringWidth(label) / 2, area.y + area.height + 7 + fm.getAscent());
		}
		step = tickStep(b.height);
		for (double t = Math.ceil(b.y / step) * step; t <= b.y + b.height; t += step) {
			// Subtracting from the area's bottom edge flips the axis so that larger data values
			// are drawn higher.
			int py = area.y + area.height - (int) Math.round((t - b.y) / b.height * area.height);
			g.drawLine(area.x - 5, py, area.x, py);
			String label = tickLabel(t, step);
			g.drawString(label, area.x - 7 - fm.stringWidth(label), py + fm.getAscent() / 2);
		}
		g.drawString(xAxisLabel, area.x + (area.width - fm.stringWidth(xAxisLabel)) / 2, getHeight() - 5);
		// After the -90 degree rotation a drawing x of minus the screen y starts the text low and
		// runs it upwards, centring it on the area's height.
		Graphics2D rotated = (Graphics2D) g.create();
		rotated.rotate(-Math.PI / 2);
		rotated.drawString(yAxisLabel, -(area.y + (area.height + fm.stringWidth(yAxisLabel)) / 2), fm.getAscent());
		rotated.dispose();
		g.drawString(caption, area.x + (area.width - fm.stringWidth(caption)) / 2, area.y - 8);

		// Data are drawn through a clipped copy, so points outside a zoomed range are cut at the
		// frame instead of painting over the margins; the copy is disposed so its clip does not
		// reach the drag rectangle drawn afterwards.
		Graphics2D data = (Graphics2D) g.create();
		data.clip(area);
		int legendY = area.y + fm.getAscent() + 2;
		for (DataSet set : dataSets) {
			data.setColor(set.color);
			data.setStroke(new BasicStroke(set.width));
			Path2D.Double line = new Path2D.Double();
			boolean started = false;
			for (int i = 0; i < set.x.length; i++) {
				double px = area.x + (set.x[i] - b.x) / b.width * area.width;
				double py = area.y + area.height - (set.y[i] - b.y) / b.height * area.height;
				if (set.scatter) {
					// The dot radius is twice the set's width, so a size of 1.5 gives dots 6
					// pixels across.
					double r = 2 * set.width;
					data.fill(new Ellipse2D.Double(px - r, py - r, 2 * r, 2 * r));
				} else if (started)
					line.lineTo(px, py);
				else {
					line.moveTo(px, py);
					started = true;
				}
			}
			if (!set.scatter)
				data.draw(line);
			if (set.name != null) {
				// The legend stacks the names of named sets, one line each, right-aligned in the
				// top corner, in each set's colour.
				data.drawString(set.name, area.x + area.width - fm.stringWidth(set.name) - 5, legendY);
				legendY += fm.getHeight();
			}
		}
		data.dispose();

		// The drag rectangle is drawn last, unclipped, over everything else.
		Rectangle drag = dragRectangle();
		if (drag != null) {
			g.setColor(Color.GRAY);
			g.draw(drag);
		}
	}
}
