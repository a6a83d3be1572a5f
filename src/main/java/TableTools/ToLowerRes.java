/*
 * Builds a half-resolution copy of a trajectory table by averaging consecutive pairs of rows that
 * belong to the same trajectory. The dialog only picks the source table; its listener updates
 * tableName and table_2 on each change, and run starts from the first table. Each output row gets
 * averaged fit values, a slice counter that starts at the trajectory's first slice and rises by
 * one per pair, and a Time equal to that counter times 0.5. The source table's window is closed
 * and the result is shown under the source name with _lowRes added.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;

import table.ResultsTableUtil;

/** This function generates a lower temporal resolution table from a trajectory table*/
public class ToLowerRes implements PlugIn, DialogListener{
	
	private ResultsTable table_2;
	private String[] tableTitles;
	private String tableName;
	
	public void run(String arg) {
		
		tableTitles = ResultsTableUtil.getResultsTableTitles();
		if (tableTitles.length == 0) {
			IJ.showMessage("No results tables!");
			return;
		}
		tableName = tableTitles[0];
		table_2 = ResultsTableUtil.getResultsTable(tableName);
		
		GenericDialog dialog = new GenericDialog("Convert to 0.5 sec from 0.25 sec");
		dialog.addChoice("Table", tableTitles, "Results");
		dialog.addDialogListener(this);	
		dialog.showDialog();
		if ( dialog.wasCanceled() ) {
			return;
		} 
		
		int cur_traj = (int) table_2.getValue("trajectory", 0);
		table_2.showRowNumbers(true);
		ResultsTable newTable = new ResultsTable();
		int newRows = 0;
		int slice_index = (int) table_2.getValue("slice", 0);
		
		// Rows of one trajectory are merged two at a time into one row holding their averages; of
		// a trajectory with an odd count the last row is dropped.
		for (int i = 0; i + 1 < table_2.getCounter(); i+=2){
			// cur_traj tracks the trajectory of the current pair; when it changes, the slice
			// counter restarts from the new trajectory's first slice.
			if (cur_traj != (int) table_2.getValue("trajectory", i )){
				cur_traj = (int) table_2.getValue("trajectory", i );
				slice_index = (int) table_2.getValue("slice", i); // Reset Index
			}
			if (cur_traj != (int) table_2.getValue("trajectory", i+1 )){
				// Row i is the last of its trajectory and has no partner: it is dropped, and
				// pairing starts again at row i+1.
				i--;
				continue;
			}
			// For trajectory 1 on slices 4, 5 and 6 followed by trajectory 2 on slices 1 and 2:
			// rows 0 and 1 give slice 4 and Time 2.0, row 2 is dropped and i moves to 3, then rows
			// 3 and 4 give slice 1 and Time 0.5.
			newTable.incrementCounter();
			
			newTable.setValue("baseline", newRows, (table_2.getValue("baseline", i)+table_2.getValue("baseline", i+1) ) / 2.0 );
			newTable.setValue("height", newRows, (table_2.getValue("height", i)+table_2.getValue("height", i+1) ) / 2.0 );
			newTable.setValue("x", newRows, (table_2.getValue("x", i)+table_2.getValue("x", i+1) ) / 2.0 );
			newTable.setValue("y", newRows, (table_2.getValue("y", i)+table_2.getValue("y", i+1) ) / 2.0 );
			newTable.setValue("sigma_x", newRows, (table_2.getValue("sigma_x", i)+table_2.getValue("sigma_x", i+1) ) / 2.0 );
			newTable.setValue("sigma_y", newRows, (table_2.getValue("sigma_y", i)+table_2.getValue("sigma_y", i+1) ) / 2.0 );
			newTable.setValue("angle", newRows, (table_2.getValue("angle", i)+table_2.getValue("angle", i+1) ) / 2.0 );
			newTable.setValue("slice", newRows, slice_index );
			newTable.setValue("trajectory", newRows, table_2.getValue("trajectory", i ) );
			newTable.setValue("BG", newRows, (table_2.getValue("BG", i)+table_2.getValue("BG", i+1) ) / 2.0 );
			newTable.setValue("BG_corrected", newRows, (table_2.getValue("BG_corrected", i)+table_2.getValue("BG_corrected", i+1) ) / 2.0 );
			newTable.setValue("step_size", newRows, (table_2.getValue("step_size", i)+table_2.getValue("step_size", i+1) ) / 2.0 );
			newTable.setValue("corrected", newRows, (table_2.getValue("corrected", i)+table_2.getValue("corrected", i+1) ) / 2.0 );
			// slice_index is read before it is incremented, so this pair takes the current index
			// and the next pair gets one more.
			newTable.setValue("Time", newRows, slice_index++ * 0.5 );
			newRows++;
		}
		
		// The source table's view is closed before the averaged table is shown under the new name.
		ResultsTableUtil.getResultsTableView(tableName).close();
		ResultsTableUtil.show(newTable, tableName+"_lowRes");
	}
	
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		tableName = dialog.getNextChoice();
		table_2 = ResultsTableUtil.getResultsTable(tableName);
		return true;
	}

}
