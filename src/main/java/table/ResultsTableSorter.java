package table;

import ij.measure.ResultsTable;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the rows of a results table by one or more columns.
 */
public class ResultsTableSorter {

	/**
	 * Reorders whole rows in place, keeping the order of equal rows. The last column named is the
	 * main key and the earlier ones break its ties.
	 */
	public static void sort(ResultsTable table, final boolean ascending, String... columns) {
		// The keys are read before the main column is overwritten below, so its values can be put
		// back afterwards.
		final double[][] keys = new double[columns.length][];
		for (int c = 0; c < columns.length; c++)
			keys[c] = table.getColumnAsDoubles(table.getColumnIndex(columns[c]));
		// Rows are sorted as indices. Arrays.sort on objects is stable, so rows with equal keys
		// keep their order in both directions.
		Integer[] order = new Integer[table.getCounter()];
		for (int row = 0; row < order.length; row++)
			order[row] = row;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// Walking from the last column down makes the last column decide, and the earlier
				// ones only break its ties.
				for (int c = keys.length-1; c >= 0; c--) {
					int result = Double.compare(keys[c][a], keys[c][b]);
					if (result != 0)
						return ascending ? result : -result;
				}
				return 0;
			}
		});
		// ResultsTable.sort moves every column, row label and string with the rows, so the main key
		// column is handed each row's place in the new order, and its values are put back after.
		int main = table.getColumnIndex(columns[columns.length-1]);
		for (int place = 0; place < order.length; place++)
			table.setValue(main, order[place], place);
		table.sort(columns[columns.length-1]);
		// Now row "place" holds what was row order[place], so it gets back that row's own key.
		for (int place = 0; place < order.length; place++)
			table.setValue(main, place, keys[keys.length-1][order[place]]);
	}
}
