/*
 * Adds a Time column to a chosen results table, equal to each row's slice value multiplied by the
 * seconds-per-frame entry, and then shows the table again. The table name and the factor are kept
 * in fields that the dialog listener updates as the user edits them.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;

import table.ResultsTableUtil;

public class Add_time implements PlugIn, DialogListener{

	
	private double frac_sec = 0.5;
	private String[] tableTitles;
	private String tableName;

	@Override
	public void run(String arg) {
		tableTitles =  ResultsTableUtil.getResultsTableTitles();

		if(tableTitles.length == 0)
		{
			IJ.showMessage("No results tables!");
			return;
		}
		
		GenericDialog dialog = new GenericDialog("Add Time Column");
		dialog.addChoice("Table", tableTitles, "Results");
		dialog.addNumericField("Seconds per frame", frac_sec, 3);
		dialog.addDialogListener(this);
		
		dialog.showDialog();
		if (dialog.wasCanceled()) return;
		
		ResultsTable table1 = ResultsTableUtil.getResultsTable(tableName);
		int table_size = table1.getCounter();
		for(int i = 0; i < table_size; i++)
		{
			
			// For example, slice 4 at 0.5 seconds per frame gives a Time of 2.0.
			table1.setValue("Time", i, table1.getValue("slice", i)*frac_sec);
		}
		ResultsTableUtil.show(table1,tableName);
	}


	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		
		// Values are read in the order the fields were added: the table choice first, then the
		// number.
		tableName = dialog.getNextChoice();
		frac_sec = dialog.getNextNumber();
		return true;
	}

}
