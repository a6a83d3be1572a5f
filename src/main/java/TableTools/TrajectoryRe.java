/*
 * Renumbers trajectories in a results table: every row whose trajectory equals the given number,
 * or every row when all is set, gets the new number, and the table is shown again. The listener
 * copies the dialog values into the plugin's fields in their add order, and run uses those fields
 * after OK.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;

import table.ResultsTableUtil;

/**This function changes trajectory number in a results table*/
public class TrajectoryRe implements PlugIn, DialogListener{
	
	private int From_traj = 0;
	private int To_traj = 0;
	private boolean all = false;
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
		
		
		GenericDialog dialog = new GenericDialog("Trajectory Reset");
		dialog.addChoice("Table", tableTitles, "Results");
		dialog.addNumericField("Trajectory to change", From_traj, 0);
		dialog.addCheckbox("all", all);
		dialog.addMessage("");
		dialog.addNumericField("Change to number", To_traj, 0);

		if (all){
			// Component 3 is the "Trajectory to change" field (2 is its label), which has no
			// effect while all is set.
			dialog.getComponent(3).setEnabled(false);
		}

		dialog.addDialogListener(this);	
		dialog.showDialog();
		if ( dialog.wasCanceled() ) {
			return;
		} 
		// Rows already numbered To_traj keep that number, so changing 3 to 7 when trajectory 7
		// exists merges both into a single trajectory 7.
		for (int i = table_2.getCounter()-1; i >= 0; i--){
			if (all) table_2.setValue("trajectory", i, To_traj);
			else{ 
				if (table_2.getValue("trajectory", i) == From_traj){
					table_2.setValue("trajectory", i, To_traj);	
				}
			}
		}
		ResultsTableUtil.show(table_2, tableName);
	}
	
	/**
	 * Reads the table, from-number, all flag and to-number in add order, reloads table_2 for the
	 * chosen title, and disables the from-number field while all is set.
	 */
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		tableName = dialog.getNextChoice();
		table_2 = ResultsTableUtil.getResultsTable(tableName);
		From_traj = (int) dialog.getNextNumber();
		all = dialog.getNextBoolean();
		To_traj = (int) dialog.getNextNumber();
		if (all) dialog.getComponent(3).setEnabled(false);
		else dialog.getComponent(3).setEnabled(true);
		return true;
	}

}
