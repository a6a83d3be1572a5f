package changePoint;

import ij.measure.ResultsTable;

/**
 * One fitted segment, read from a row of a segment table: its start and end on the time axis, its
 * rate (the slope) and that rate's error.
 */
public class Segment {
	final double x1;
	final double x2;
	final double B;
	final double B_sigma;

	/**
	 * Reads the columns x1, x2, B and B_sigma by name from that one row.
	 */
	public Segment(ResultsTable table, int row) {
		x1 = table.getValue("x1", row);
		x2 = table.getValue("x2", row);
		B = table.getValue("B", row);
		B_sigma = table.getValue("B_sigma", row);
	}
}
