/*
 * Corrects a column of one trajectory, or of every trajectory, using a background trajectory taken
 * from the same or another results table. The background values come from the chosen column of the
 * background trajectory's rows and are looked up by slice minus one, so that trajectory must cover
 * every slice from 1 onward. The dialog listener keeps each setting in a field, refills the column
 * choices when a table changes and, in batch mode, forces Align. run then writes into a named
 * output column in one of three ways: subtracting the background drift, shifting the background to
 * the data level, or fitting the background linearly to the data.
 */
package TableTools;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.Vector;

import table.ResultsTableUtil;

import util.LevenbergMarquardt;
import util.Spinner;

public class Fit_BG implements PlugIn, DialogListener{

	
	private String column1 = "x";
	private String column2 = "x";
	private String table1name;
	private String table2name;
	private int group1 = 0;
	private int group2 = 0;
	private int from = 1;
	private int to = 1;
	private String new_column_name = "BG";
	private String []tableTitles;
	
	/**
	 * Filled by run in row order; index i is expected to hold slice i+1.
	 */
	private ArrayList<Double> background = new ArrayList<Double>();
	/**
	 * Values of the target trajectory, with index 0 being its first row.
	 */
	private ArrayList<Double> data  = new ArrayList<Double>();
	
	private boolean justAlign = false;
	private boolean batch_process = false;
	/**
	 * Groups the Align and Fit boxes so that only one of them is selected.
	 */
	private CheckboxGroup gp = new CheckboxGroup();
	private Checkbox CB_align;
	private Checkbox CB_fit;
	
	@Override
	public void run(String arg) {
		
		tableTitles =  ResultsTableUtil.getResultsTableTitles();

		if(tableTitles.length == 0)
		{
			IJ.showMessage("No results tables!");
			return;
		}
		
		// Both column choices start with the first table's headings, split on commas or on runs of
		// tabs.
		String[] columns  = ResultsTableUtil.getResultsTable(tableTitles[0]).getColumnHeadings().split(",|\\t+");
		
		GenericDialog dialog = new GenericDialog("Fit background");
		dialog.addMessage("Backgound_data:");
		dialog.addChoice("Table_1", tableTitles, tableTitles[0]);
		dialog.addChoice("Column_1", columns, "x");
		dialog.addNumericField("Trajectory_1", group1, 0);
		
		dialog.addMessage("Fit to:");
		dialog.addChoice("Table_2", tableTitles, tableTitles[0]);
		dialog.addChoice("Column_2", columns, "x");
		dialog.addNumericField("Trajectory_2", group2, 0);
		dialog.addNumericField("From", from, 0);
		dialog.addNumericField("To", to, 0);
		
		dialog.addMessage("Output:");
		dialog.addStringField("Column_name", new_column_name);
		
		Panel pane = new Panel();
		pane.setLayout(new GridLayout(1,2));
		
		CB_align = new Checkbox("Align", gp, true);
		CB_fit = new Checkbox("Fit", gp, false);
		pane.add(CB_align);
		pane.add(CB_fit);
		dialog.addPanel(pane);
		dialog.addCheckbox("batch process", batch_process);
		
		
		// Called once before the listener is attached so the fields hold the dialog defaults even
		// if nothing is edited. Both column choices already hold the first table's columns, so
		// they are kept with their "x" default.
		table1name = table2name = tableTitles[0];
		dialogItemChanged(dialog, null);
		
		dialog.addDialogListener(this);
		dialog.showDialog();
		if (dialog.wasCanceled()) return;
		Spinner status = new Spinner("Fitting Background", 100);
		// Any index outside the background or data lists, such as a slice with no background row,
		// leads to the message in the catch block.
		try {
		
		int BGsize = 0;
		double BGsum = 0.0;
		for(int i = 0; i < ResultsTableUtil.getResultsTable(table1name).getCounter(); i++) {
			if(ResultsTableUtil.getResultsTable(table1name).getValue("trajectory", i) == group1) {
				background.add(ResultsTableUtil.getResultsTable(table1name).getValue(column1, i));
				BGsum += ResultsTableUtil.getResultsTable(table1name).getValue(column1, i);
				BGsize++;
			}
		}
		// Mean over all background rows; batch mode measures the drift from this level.
		double BGavg = BGsum/BGsize;
		int slices_offset = -1;
		int entry_offset = -1;
		
		if(ResultsTableUtil.getResultsTable(table2name).getColumnIndex(new_column_name) == ResultsTable.COLUMN_NOT_FOUND)
			ResultsTableUtil.getResultsTable(table2name).addValue(new_column_name, 0.0);
		
		
		// Batch mode corrects every trajectory in the target table. A trajectory's rows must be
		// adjacent, because each run of equal trajectory values is handled as one unit.
		if(batch_process) {
			double trajectory = ResultsTableUtil.getResultsTable(table2name).getValue("trajectory", 0);
			int traj_start = 0;
			double offset, sum = 0;
			int slice;
			for(int j = 0; j<ResultsTableUtil.getResultsTable(table2name).getCounter(); j++) {
				// On a change of trajectory, rows traj_start to j-1 get: value minus (background
				// at that slice minus BGavg) minus the run's mean. For example, value 105,
				// background 12, BGavg 10 and run mean 100 give 3.
				if(trajectory != ResultsTableUtil.getResultsTable(table2name).getValue("trajectory", j)) {
					offset = sum/(j - traj_start);
					for(int q=traj_start; q<j; q++) {
						slice = (int) ResultsTableUtil.getResultsTable(table2name).getValue("slice", q);
						ResultsTableUtil.getResultsTable(table2name).setValue(new_column_name, q, ResultsTableUtil.getResultsTable(table2name).getValue(column2, q) - (background.get(slice-1) - BGavg) - offset);
					}
					traj_start = j;
					trajectory = ResultsTableUtil.getResultsTable(table2name).getValue("trajectory", j);
					sum = 0;
				}
				sum+= ResultsTableUtil.getResultsTable(table2name).getValue(column2, j);
			}
			// The final run is not followed by a change, so it is corrected after the loop.
			offset = sum/(ResultsTableUtil.getResultsTable(table2name).getCounter() - traj_start);
			for(int q=traj_start; q<ResultsTableUtil.getResultsTable(table2name).getCounter(); q++) {
				slice = (int) ResultsTableUtil.getResultsTable(table2name).getValue("slice", q);
				ResultsTableUtil.getResultsTable(table2name).setValue(new_column_name, q, ResultsTableUtil.getResultsTable(table2name).getValue(column2, q) - (background.get(slice-1) - BGavg) - offset);
			}
			
			ResultsTableUtil.show(ResultsTableUtil.getResultsTable(table2name),table2name);
			status.close();
			return;
		}
		
		// Collects the target trajectory's values. entry_offset is its first row and slices_offset
		// is its first slice minus one, so a data index equals slice - 1 - slices_offset as long
		// as the slices have no gaps.
		for(int k = 0; k < ResultsTableUtil.getResultsTable(table2name).getCounter(); k++) {
			if(ResultsTableUtil.getResultsTable(table2name).getValue("trajectory", k) == group2) {
				if(entry_offset == -1)
					entry_offset  = k;
				
				if(slices_offset == -1)
					slices_offset = (int) ResultsTableUtil.getResultsTable(table2name).getValue("slice", k) - 1;
				
				data.add(ResultsTableUtil.getResultsTable(table2name).getValue(column2, k));
			}
		}
		
		// Align averages the data and the background over slices from to to, then outputs the
		// background moved by the difference of those means. For example, a data mean of 50 and a
		// background mean of 10 turn a background value of 12 into 52.
		if(justAlign) {
			double Dataoffset = 0, BGoffset = 0;
			// from and to are slice numbers counting from 1, and the window holds to - from + 1
			// slices; for example, 3 to 5 gives 3.
			for(int m = 0; m< (to - from + 1); m++) {
				Dataoffset += data.get(m+from-1 - slices_offset);
				BGoffset += background.get(m+from-1);
			}
			Dataoffset /= (to - from + 1);
			BGoffset /= (to - from + 1);
			for(int m = 0; m < data.size(); m++) {
				ResultsTableUtil.getResultsTable(table2name).setValue(new_column_name, m+entry_offset, background.get(m+slices_offset) - BGoffset + Dataoffset);
			}
		} else {
			// Fit models the data as p[0] + p[1] * background over the window, where x holds only
			// the position within the window, used to index ys2.
			double[][] xs = new double[to - from + 1][1];
			double[] ys1 = new double[to - from + 1];
			final double[] ys2 = new double[to - from + 1];
			
			for(int m = 0; m < (to - from + 1); m++) {
				xs[m][0] = m;
				ys2[m] = background.get(m+from-1);
				ys1[m] = data.get(m+from-1 - slices_offset);
			}
			
			LevenbergMarquardt lm = new LevenbergMarquardt() {
				@Override
				public double getValue(double[] x, double[] p, double[] dyda) {
					// Derivatives are taken by central differences with a step of 1e-6. Each p[i]
					// is restored afterwards, so the returned model value uses the unshifted
					// parameters.
					double delta = 1.e-6;
					for(int i = 0; i < p.length; i++) {
						p[i] += delta;
						dyda[i] = p[0]+p[1]*ys2[(int) x[0]];
						p[i] -= 2*delta;
						dyda[i] -= p[0]+p[1]*ys2[(int) x[0]];
						p[i] += delta;
						dyda[i] /= 2*delta;
					}
					return p[0]+p[1]*ys2[(int) x[0]];

				}
			};
			// Starts from an offset of 1 and a scale of 1; after solve, p is read back as the
			// fitted pair.
			double[] p = {1,1};
			double[] e = new double[2];
			lm.solve(xs, ys1, null, xs.length, p, null, e, 0.001);
		
			// The fitted line is applied to every row of the target trajectory, not only to the
			// window, on the expectation that those rows follow one another from entry_offset.
			for(int m = 0; m < data.size(); m++) {
				ResultsTableUtil.getResultsTable(table2name).setValue(new_column_name, m+entry_offset, p[0] + p[1]* background.get(m+slices_offset));
			}

		}
		
		} catch(IndexOutOfBoundsException e) {
			// The spinner is closed on each of the return paths that follow the fit.
			status.close();
			IJ.showMessage("The background trajectory doesn't contain all slices needed for correction.\nRetry with a complete background file.");
			return;
		}
		
		ResultsTableUtil.show(ResultsTableUtil.getResultsTable(table2name),table2name);
		status.close();

	}

	@Override
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		// The getNext calls must follow the order in which the fields were added, because
		// GenericDialog hands out values in sequence.
		String new_table = dialog.getNextChoice();
		
		//update column names when the table is changed
		if((new_table) != table1name) {
			table1name = new_table;
			String[] columns  = ResultsTableUtil.getResultsTable(table1name).getColumnHeadings().split(",|\\t+");
			Vector choice_boxes = dialog.getChoices();
			((Choice) choice_boxes.get(1)).removeAll();
			for(int i=0; i<columns.length; i++) {
				((Choice) choice_boxes.get(1)).add(columns[i]);
			}
		}
		
		column1 = dialog.getNextChoice();
		group1 =  (int) dialog.getNextNumber();
		new_table = dialog.getNextChoice();
		// The same applies to the second table and the Column_2 choice, which is the fourth
		// Choice.
		if((new_table) != table2name) {
			table2name = new_table;
			String[] columns  = ResultsTableUtil.getResultsTable(table2name).getColumnHeadings().split(",|\\t+");
			Vector choice_boxes = dialog.getChoices();
			((Choice) choice_boxes.get(3)).removeAll();
			for(int i=0; i<columns.length; i++) {
				((Choice) choice_boxes.get(3)).add(columns[i]);
			}
		}

		column2 = dialog.getNextChoice();
		group2  =  (int) dialog.getNextNumber();
		
		from = (int) dialog.getNextNumber();
		to = (int) dialog.getNextNumber();
		new_column_name = dialog.getNextString();
		batch_process = dialog.getNextBoolean();
		if(CB_align == gp.getSelectedCheckbox())
			justAlign = true;
		else
			justAlign = false;
		
		// Batch mode disables three dialog components picked by index, along with both mode boxes,
		// and forces the Align selection.
		if(batch_process) {
			dialog.getComponent(13).setEnabled(false);
			dialog.getComponent(15).setEnabled(false);
			dialog.getComponent(17).setEnabled(false);
			justAlign = true;
			gp.setSelectedCheckbox(CB_align);
			CB_align.setEnabled(false);
			CB_fit.setEnabled(false);
		} else {
			// Leaving batch mode enables them again but keeps the current mode selection.
			dialog.getComponent(13).setEnabled(true);
			dialog.getComponent(15).setEnabled(true);
			dialog.getComponent(17).setEnabled(true);
			CB_align.setEnabled(true);
			CB_fit.setEnabled(true);
		}
		
		
		return true;
	}

}
