/*
 * Fills short gaps in slice numbering within each trajectory of a chosen results table by
 * appending interpolated rows, then shows the table again. The dialog listener keeps the selected
 * table in a field. run walks the original rows once, comparing each row with the row before it.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;

import table.ResultsTableUtil;

public class Pad_data implements PlugIn, DialogListener{

	private ResultsTable table_2;
	private String [] tableTitles;
	private String tableName;
	
	@Override
	public void run(String arg) {
		tableTitles =  ResultsTableUtil.getResultsTableTitles();

		if(tableTitles.length == 0)
		{
			IJ.showMessage("No results tables!");
			return;
		}
		
	
		tableName = tableTitles[0];
		// Preset to the first table, so a table is held even if the choice is never changed.
		table_2 = ResultsTableUtil.getResultsTable(tableName);
		

		GenericDialog dialog = new GenericDialog("Pad Data");
		dialog.addChoice("Table", tableTitles, "Results");
		dialog.addDialogListener(this);
		dialog.showDialog();
		if (dialog.wasCanceled()) return;
		
		
		int cur_traj = (int)table_2.getValue("trajectory",0);
		int current_slice;	
		int previous_slice = (int)table_2.getValue("slice",0);
		int new_row;
		// Fixed before the loop, so the rows appended below are not visited again.
		int table_size = table_2.getCounter();
		table_2.showRowNumbers(true);
		
		String[] columns  = table_2.getColumnHeadings().split(",|\\t+");
		
		for(int i = 1; i<table_size; i++)
		{
			// A new trajectory only updates cur_traj, so its first row is never compared with the
			// previous trajectory's last slice.
			if(cur_traj != (int)table_2.getValue("trajectory",i)) {
				cur_traj =(int) table_2.getValue("trajectory",i);
			}
			else{
				current_slice = (int)table_2.getValue("slice",i);
				// only gaps shorter than 30 slices are filled
				if(previous_slice != current_slice-1 && current_slice-previous_slice < 30){
					new_row = table_2.getCounter();
					// Adds one row per missing slice at the end of the table rather than in place.
					// For example, previous slice 5 with x 10 and current slice 8 with x 16 add
					// slices 6 and 7, with x 12 and 14.
					for(int w = 1;w<current_slice-previous_slice;w++){
						// Starts at the second heading; every column other than slice, trajectory,
						// x and y is set to 0.
						for(int f = 1;f<columns.length;f++){
							if(!columns[f].equals("slice") && !columns[f].equals("trajectory")
									&& !columns[f].equals("x") && !columns[f].equals("y") ) 
								table_2.setValue(columns[f],new_row, 0);
							}
						
						table_2.setValue("slice",new_row, previous_slice + w);
						table_2.setValue("trajectory",new_row, cur_traj);
						// x and y are interpolated linearly between rows i-1 and i, which hold the
						// slices on either side of the gap.
						table_2.setValue("x",new_row, table_2.getValue("x", i-1) + w*(table_2.getValue("x", i)-table_2.getValue("x", i-1))/(current_slice-previous_slice));
						table_2.setValue("y",new_row, table_2.getValue("y", i-1)+w*(table_2.getValue("y", i)-table_2.getValue("y", i-1))/(current_slice-previous_slice));
					
						new_row++;
					}
				}
		 
			}
			// Updated for every row, including the first row of a new trajectory, so the next
			// comparison uses that row's slice.
			previous_slice = (int)table_2.getValue("slice",i);
		}

		ResultsTableUtil.show(table_2,tableName);
		
	}

	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		
		tableName = dialog.getNextChoice();
		table_2 = ResultsTableUtil.getResultsTable(tableName);
		return true;
	}

}
