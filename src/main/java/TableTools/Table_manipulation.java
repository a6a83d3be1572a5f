/*
 * Applies one arithmetic operation (divide, multiply, subtract or add) to a column of a results
 * table, using either a constant or the matching rows of a trajectory in a second table. run
 * builds the dialog and calls dialogItemChanged once to load the initial values into the fields.
 * After OK it acts only on those fields, which the listener keeps current as the user edits. With
 * a constant, the selected trajectory's rows, or all rows, are changed in place. With a second
 * trajectory, only the slices both trajectories share are combined, either written back in place
 * or appended as a new trajectory, into column1 itself or a newly named column, and table 1 is
 * shown again at the end.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.util.Vector;

import table.ResultsTableUtil;

/**This plugin manipulates the data columns in a results table
 * from either user defined constants or via operations on the values
 * from another results table.*/
public class Table_manipulation implements PlugIn, DialogListener{

	/**
	 * Dialog state that dialogItemChanged fills in dialog order and that run acts on: the chosen
	 * tables, columns, trajectory numbers, operation, constant and output options.
	 */
	private String column1;
	private String column2;
	private String operation;
	private String new_column_name = "corrected";
	private int new_group_number = 2;
	private int group1;
	private int group2;
	private String table1name;
	private String table2name;
	private double constant;
	private boolean use_constant = true;
	private boolean new_trajectory = true;
	private boolean new_column = false;
	private boolean apply_to_all = false;
	private String[] tableTitles;
	
	public void run(String arg) {
		
		tableTitles = ResultsTableUtil.getResultsTableTitles();
		if (tableTitles.length == 0) {
			IJ.showMessage("No results tables!");
			return;
		}
		// Both column choices start from the first table's headings, split on commas or runs of
		// tabs; dialogItemChanged refills either one when another table is picked.
		String[] columns = ResultsTableUtil.getResultsTable(tableTitles[0]).getColumnHeadings().split(",|\\t+");
		String[] operations = {"divide", "multiply", "subtract", "add"};
		
		GenericDialog dialog = new GenericDialog("Manipulate Table Data");
		dialog.addChoice("Table_1", tableTitles, tableTitles[0]);
		dialog.addChoice ("Column_1", columns, "x");
		dialog.addNumericField( "Trajectory_1", group1, 0);
		dialog.addChoice("Operation", operations, "add");
		dialog.addCheckbox("Use_constant", use_constant);
		dialog.addMessage("");
		dialog.addNumericField("Constant", constant, 2);
		dialog.addMessage("Or use second trajectory:");
		dialog.addMessage("");
		dialog.addChoice("Table_2", tableTitles, tableTitles[0]);
		dialog.addChoice ("Column_2", columns, "x");
		dialog.addNumericField( "Trajectory_2", group2, 0);
		dialog.addMessage("Output:");
		dialog.addMessage("");
		dialog.addCheckbox("New_trajectory", new_trajectory);
		dialog.addCheckbox("New_column", new_column);
		dialog.addMessage("");
		dialog.addNumericField("Trajectory_number", new_group_number, 0);
		dialog.addStringField("Column_name", new_column_name);
		dialog.addCheckbox("Apply to all trajectories", apply_to_all);	
		
		// By the dialog's add order (each choice and numeric field adds a label then its input,
		// each checkbox and message adds one component), 26 is the Trajectory_number field and 28
		// the Column_name field, each enabled only while its checkbox is set.
		if (new_trajectory) dialog.getComponent(26).setEnabled(true);
		else dialog.getComponent(26).setEnabled(false);
		
		if (new_column) dialog.getComponent(28).setEnabled(true);
		else dialog.getComponent(28).setEnabled(false);
		
		
		// Component 11 is the Constant field and 15, 17 and 19 are the Table_2, Column_2 and
		// Trajectory_2 inputs, so only the operand source in use can be edited.
		if (use_constant) {
			dialog.getComponent(11).setEnabled(true);
			dialog.getComponent(15).setEnabled(false);
			dialog.getComponent(17).setEnabled(false);
			dialog.getComponent(19).setEnabled(false);
			
		}
		else {
			dialog.getComponent(11).setEnabled(false);
			dialog.getComponent(15).setEnabled(true);
			dialog.getComponent(17).setEnabled(true);
			dialog.getComponent(19).setEnabled(true);
		}
			
		// Calling the listener once before showing reads the initial values into the fields. Both
		// choices already hold the first table's columns, so they are kept with their "x" default.
		table1name = table2name = tableTitles[0];
		dialogItemChanged(dialog, null);
		dialog.addDialogListener(this);
		dialog.showDialog();
		if ( dialog.wasCanceled() ) {
			return;
		}

		// With a new column, the last row of table 1 gets 0.0 in it so that the column exists;
		// otherwise results overwrite column1 in place.
		if (new_column){
			ResultsTableUtil.getResultsTable(table1name).addValue(new_column_name, 0.0);
		}
		else{
			// Without a new column the output name is column1, so results replace the values they
			// were computed from.
			new_column_name = column1;
		}
		ResultsTable table_1 = ResultsTableUtil.getResultsTable(table1name);
		ResultsTable table_2 = ResultsTableUtil.getResultsTable(table2name);
		
		if (use_constant){
			// Rows are matched against group1 by the trajectory column unless apply_to_all is set;
			// for example, with divide and a constant of 2, a value of 10 becomes 5.
			for (int i = ResultsTableUtil.getResultsTable(table1name).getCounter()-1; i >= 0; i--){
				if ( apply_to_all || ResultsTableUtil.getResultsTable(table1name).getValue("trajectory", i) == group1 ){
					double previous_Value = ResultsTableUtil.getResultsTable(table1name).getValue(column1, i);
					if (operation.equals("divide")) {
						ResultsTableUtil.getResultsTable(table1name).setValue(new_column_name, i, previous_Value / constant);
					}
					else if (operation.equals("multiply")){
						ResultsTableUtil.getResultsTable(table1name).setValue(new_column_name, i, previous_Value * constant);
					}
					else if (operation.equals("subtract")){
						ResultsTableUtil.getResultsTable(table1name).setValue(new_column_name, i, previous_Value - constant);
					}
					else if (operation.equals("add")){
						ResultsTableUtil.getResultsTable(table1name).setValue(new_column_name, i, previous_Value + constant);
					}
				}
			}
		}
		else{
			// These sentinels stay in place when a trajectory has no rows, which puts end below
			// start so the combining loop runs zero times; for example, group1 on slices 3 to 10
			// with group2 absent gives start 100000 and end 0.
			int start_group1 = 100000;
			int end_group1 = 0;
			int start_group2 = 100000;
			int end_group2 = 0;
			for (int i = table_1.getCounter()-1; i >= 0; i--){
				if (table_1.getValue("trajectory", i) == group1){
					// Each slice is tested against both ends, so a single row is start and end.
					if (table_1.getValue("slice", i) > end_group1){
						end_group1 = (int) table_1.getValue("slice", i );
					}
					if (table_1.getValue("slice", i) < start_group1) start_group1 = (int) table_1.getValue("slice", i );
				}
			}
			for (int i = table_2.getCounter()-1; i >= 0; i--){
				if (table_2.getValue("trajectory", i) == group2){
					if (table_2.getValue("slice", i) > end_group2){
						end_group2 = (int) table_2.getValue("slice", i );
					}
					if (table_2.getValue("slice", i) < start_group2) start_group2 = (int) table_2.getValue("slice", i );
				}
			}
			// Only the overlap of the two slice ranges is combined: group1 on slices 3 to 10 and
			// group2 on slices 5 to 12 give start 5 and end 10, which is six rows.
			int start = Math.max(start_group1, start_group2);
			int end = Math.min(end_group1, end_group2);

			int traj1_start = 0;
			int traj2_start = 0;
			
			// The scan keeps the last row of the trajectory whose slice equals start. The loop
			// below steps row by row from it, so slices line up only if each trajectory's rows are
			// consecutive, with one row per slice.
			for (int q = 0; q < table_1.getCounter(); q++){
				if (table_1.getValue("trajectory", q) == group1 && table_1.getValue("slice", q) == start){
					traj1_start = q;
				}
			}

			for (int q = 0; q < table_2.getCounter(); q++){
				if (table_2.getValue("trajectory", q) == group2 && table_2.getValue("slice", q) == start){
					traj2_start = q;
				}
			}
			
			// In place, results go to table 1's own rows from traj1_start on; with new_trajectory
			// they start past the last existing row, extending the table.
			int row  = traj1_start;
			if (new_trajectory) row  = table_1.getCounter();

			for (int w = 0; w <= end-start; w++){
				if (operation.equals("divide")) {
					// Both operands are read before the write, so an in-place result may replace
					// its own column1 value in the same row.
					table_1.setValue(new_column_name, row, table_1.getValue(column1, traj1_start+w ) / table_2.getValue(column2, traj2_start+w ));
				}
				else if (operation.equals("multiply")){
					table_1.setValue(new_column_name, row, table_1.getValue(column1, traj1_start+w ) * table_2.getValue(column2, traj2_start+w ));
				}
				else if (operation.equals("subtract")){
					table_1.setValue(new_column_name, row, table_1.getValue(column1, traj1_start+w ) - table_2.getValue(column2, traj2_start+w ));
				}
				else if (operation.equals("add")){
					table_1.setValue(new_column_name, row, table_1.getValue(column1, traj1_start+w ) + table_2.getValue(column2, traj2_start+w ));
				}
				// Appended rows get the overlap's slice numbers, the new trajectory number, and 0
				// in each of the listed fit columns.
				if (new_trajectory){
					ResultsTableUtil.getResultsTable(table1name).setValue("slice", row, start+w);
					ResultsTableUtil.getResultsTable(table1name).setValue("trajectory", row, new_group_number);
					ResultsTableUtil.getResultsTable(table1name).setValue("baseline", row, 0);
					ResultsTableUtil.getResultsTable(table1name).setValue("height", row, 0);
					ResultsTableUtil.getResultsTable(table1name).setValue("sigma_x", row, 0);
					ResultsTableUtil.getResultsTable(table1name).setValue("sigma_y", row, 0);
					ResultsTableUtil.getResultsTable(table1name).setValue("angle", row, 0);
					ResultsTableUtil.getResultsTable(table1name).setValue("step_size", row, 0);
				}
				row++;
			}
			
		}


		ResultsTableUtil.show(table_1, table1name);

	}
	
	/**
	 * Called by the dialog on each change and once directly by run. The getNext calls must follow
	 * the exact order in which the fields were added, since each call advances its own per-type
	 * index.
	 */
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {

		
		String new_table = dialog.getNextChoice();
		// When the chosen table differs from the last one seen, Column_1 (the second choice) is
		// refilled with that table's headings; Column_2, the fifth choice, is handled the same way
		// below.
		if (new_table != table1name){
			table1name = new_table;
			String[] columns = ResultsTableUtil.getResultsTable(table1name).getColumnHeadings().split(",|\\t+");
			Vector choice_boxes = dialog.getChoices();
			( (Choice)choice_boxes.get(1) ).removeAll();
			for (int i = 0; i < columns.length; i++){
				( (Choice)choice_boxes.get(1) ).add(columns[i]);
			}
		}
		column1			 = dialog.getNextChoice();
		group1 			 = (int) dialog.getNextNumber();
		operation		 = dialog.getNextChoice();
		use_constant	 = dialog.getNextBoolean();
		constant		 = dialog.getNextNumber();
		new_table = 	dialog.getNextChoice();
		if (new_table != table2name){
			table2name = new_table;
			String[] columns = ResultsTableUtil.getResultsTable(table2name).getColumnHeadings().split(",|\\t+");
			Vector choice_boxes = dialog.getChoices();
			( (Choice)choice_boxes.get(4) ).removeAll();
			for (int i = 0; i < columns.length; i++){
				( (Choice)choice_boxes.get(4) ).add(columns[i]);
			}
		}
		column2 		 = dialog.getNextChoice();
		group2			 = (int) dialog.getNextNumber();
		new_trajectory	 = dialog.getNextBoolean();
		new_column		 = dialog.getNextBoolean();
		new_group_number = (int) dialog.getNextNumber();
		new_column_name  = dialog.getNextString();
		apply_to_all	 = dialog.getNextBoolean();
		
		// Apply to all works only with a constant, so it forces constant mode whatever the
		// checkbox shows.
		if (apply_to_all){
			use_constant = true;
		}
		
		// The enable states are recomputed from the fields just read, mirroring the setup in run.
		if (new_trajectory) dialog.getComponent(26).setEnabled(true);
		else dialog.getComponent(26).setEnabled(false);
		
		if (new_column) dialog.getComponent(28).setEnabled(true);
		else dialog.getComponent(28).setEnabled(false);

		if (use_constant) {
			dialog.getComponent(11).setEnabled(true);
			dialog.getComponent(15).setEnabled(false);
			dialog.getComponent(17).setEnabled(false);
			dialog.getComponent(19).setEnabled(false);
			
		}
		else {
			dialog.getComponent(11).setEnabled(false);
			dialog.getComponent(15).setEnabled(true);
			dialog.getComponent(17).setEnabled(true);
			dialog.getComponent(19).setEnabled(true);
			
		}
		return true;
}



   

}
