/*
 * Stacks the rows of two chosen results tables into a new table and shows it under a chosen name.
 * The dialog listener stores the selections. run then copies every named column of the first table
 * and places the rows of the second table below them.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;

import table.ResultsTableUtil;

public class Combine_tables implements PlugIn, DialogListener{

	private String[] tableChoices = new String[2];
	private String[] tableTitles;
	private String new_table_name = "Results";
	
	@Override
	public void run(String arg) {
		tableTitles =  ResultsTableUtil.getResultsTableTitles();

		if(tableTitles.length == 0)
		{
			IJ.showMessage("No results tables!");
			return;
		}
		


		GenericDialog dialog = new GenericDialog("Combine tables");
		dialog.addChoice("Table_1", tableTitles, tableTitles[0]);
		dialog.addChoice("Table_2", tableTitles, tableTitles[0]);
		dialog.addStringField("Table_name", new_table_name);
		dialog.addDialogListener(this);
		dialog.showDialog();
		if (dialog.wasCanceled()) return;
		
		
		
		ResultsTable new_table = new ResultsTable();

		
		String[] columns;
		int lastRow = 0;
		
		for(int w = 0; w<2; w++) {
			// Headings are split on commas or on runs of tabs, and the source table is looked up
			// again by name on each access.
			columns  = ResultsTableUtil.getResultsTable(tableChoices[w]).getColumnHeadings().split(",|\\t+");
			for(int i = 0; i < ResultsTableUtil.getResultsTable(tableChoices[w]).getCounter(); i++) {
				for(int y = 0; y < columns.length; y++) {
					// A heading that is a single space is skipped.
					if(!columns[y].equals(" "))
						new_table.setValue(columns[y], i+lastRow, ResultsTableUtil.getResultsTable(tableChoices[w]).getValue(columns[y], i));
				}
				
			}
			// Rows of the second table start after the first table's row count. For example, with
			// 5 rows in Table_1, row 0 of Table_2 lands at row 5.
			lastRow = ResultsTableUtil.getResultsTable(tableChoices[0]).getCounter();
		}
		

		ResultsTableUtil.show(new_table,new_table_name);
		
	}

	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		// The order matches the dialog: both table choices first, then the name string.
		tableChoices[0] = dialog.getNextChoice();
		tableChoices[1] = dialog.getNextChoice();
		new_table_name = dialog.getNextString();
			
		return true;
	}

}
