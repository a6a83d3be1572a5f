/*
 * Links fitted peaks in a chosen results table into trajectories across slices, then deletes
 * trajectories that have too few rows. The dialog listener copies the chosen table and all limits
 * into fields, and run reads them only after the dialog closes, so run depends on the listener
 * having been called. Rows are sorted by slice and visited in order. A history list of earlier row
 * indices supplies candidate predecessors, and each row gets a number in a trajectory column.
 * After a second sort, runs of equal trajectory number shorter than the minimum length are deleted
 * and the table is shown.
 */
package process;

import ij.IJ;
import ij.Prefs;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.util.ArrayList;

import table.ResultsTableSorter;
import table.ResultsTableUtil;

import util.Spinner;

public class PeakTracker implements PlugIn, DialogListener {
	/**
	 * Largest allowed x-y distance between a peak and its predecessor; a match needs the distance
	 * strictly below it.
	 */
	private double maxStepSize = Prefs.getDouble ("PeakTracker.maxStepSize", 1.0);
	private String tableName;
	private String [] tableTitles;
	/**
	 * Set only by dialogItemChanged, from the chosen table title.
	 */
	private ResultsTable table;
	// all columns I need from table to compare
	// baseline height x y sigma_x sigma_y angle slice
	private double [] maxDifference = {Prefs.getDouble ("PeakTracker.maxDifferenceBaseline", Double.NaN), 
										Prefs.getDouble ("PeakTracker.maxDifferenceHeight", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceX", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceY", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceSigmaX", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceSigmaY", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceAngle", Double.NaN),
										Prefs.getDouble ("PeakTracker.maxDifferenceSlice", 5),
										Prefs.getDouble ("PeakTracker.minTrajectoryLength", 100)
									   };
	public void run (String arg) {
		tableTitles = ResultsTableUtil.getResultsTableTitles ();
		if (tableTitles.length == 0) {
			IJ.showMessage ("No results tables!");
			return;
		}
		GenericDialog dialog = new GenericDialog ("Peak Tracker");
		dialog.addChoice ("Table", tableTitles, "Results");
		dialog.addNumericField ("max_step_size", maxStepSize, 2);
		dialog.addNumericField ("max_difference_baseline", maxDifference [0], 2);
		dialog.addNumericField ("max_difference_height", maxDifference [1], 2);
		dialog.addNumericField ("max_difference_x", maxDifference [2], 2);
		dialog.addNumericField ("max_difference_y", maxDifference [3], 2);
		dialog.addNumericField ("max_difference_sigma_x", maxDifference [4], 2);
		dialog.addNumericField ("max_difference_sigma_y", maxDifference [5], 2);
		dialog.addNumericField ("max_difference_angle", maxDifference [6], 2);
		dialog.addNumericField ("max_difference_slice", maxDifference [7], 0);
		dialog.addNumericField ("minimum_trajectory_length", maxDifference [8], 0);
		dialog.addDialogListener (this);
		dialog.showDialog ();
		if (dialog.wasCanceled ()) return;
		// The slice column drives both the sort and the slice-gap test, so tracking cannot run
		// without it.
		int column = table.getColumnIndex ("slice");
		if (column == ResultsTable.COLUMN_NOT_FOUND) {
			IJ.showMessage ("No slice column!");
			return;
		}
		Spinner status = new Spinner ("Tracking ", 100);
		ResultsTableSorter.sort (table, true, "slice");
		// Row indices of peaks that can still be extended; a row leaves the list when it gets a
		// successor or falls more than the slice limit behind.
		ArrayList <Integer> previousPeaks = new ArrayList <Integer> ();
		int trajectories = 0;
		for (int row=0; row<table.getCounter (); row++) {
			double [] peak1 = new double [8]; 
			peak1 [0] = table.getValue ("baseline", row);
			peak1 [1] = table.getValue ("height", row);
			peak1 [2] = table.getValue ("x", row);
			peak1 [3] = table.getValue ("y", row);
			peak1 [4] = table.getValue ("sigma_x", row);
			peak1 [5] = table.getValue ("sigma_y", row);
			peak1 [6] = table.getValue ("angle", row);
			peak1 [7] = table.getValue ("slice", row);
			int trajectory = -1;
			double stepSize = 0;
			// Candidates are scanned from the most recently added backwards. Removing at index i
			// is harmless because only lower indices remain to be visited. The first candidate
			// that passes every test wins, not necessarily the nearest one.
			for (int i=previousPeaks.size()-1; i>=0; i--) {
				int previousRow = previousPeaks.get (i);
				double [] difference = new double [8];
				difference [0] = Math.abs (peak1 [0] - table.getValue ("baseline", previousRow));
				difference [1] = Math.abs (peak1 [1] - table.getValue ("height", previousRow));
				difference [2] = Math.abs (peak1 [2] - table.getValue ("x", previousRow));
				difference [3] = Math.abs (peak1 [3] - table.getValue ("y", previousRow));
				difference [4] = Math.abs (peak1 [4] - table.getValue ("sigma_x", previousRow));
				difference [5] = Math.abs (peak1 [5] - table.getValue ("sigma_y", previousRow));
				difference [6] = Math.abs (peak1 [6] - table.getValue ("angle", previousRow));
				difference [7] = Math.abs (peak1 [7] - table.getValue ("slice", previousRow));
				// Rows of the same slice have a slice difference of 0, so they are never linked to
				// each other.
				if (difference [7] > 0) {
					// if w slices away remove from history ...
					if (difference [7] > maxDifference [7]) previousPeaks.remove (i);
					else {
						// ... else assign if inside maxDifferences
						boolean valid = true;
						// Only indices 0 to 7 are checked; index 8 holds the minimum trajectory
						// length. Any comparison with NaN is false, so a NaN limit means no limit
						// on that column. Example: an x limit of 0.5 rejects an x difference of
						// 0.8, while a NaN height limit accepts any height change.
						for (int k=0; k<difference.length; k++) {
							if (difference [k] > maxDifference [k]) {
								valid = false;
							}
						}
						// and nearest neighbor is among right ones
						stepSize = Math.sqrt (difference [2] * difference [2] + difference [3] * difference [3]);
						if (stepSize < maxStepSize && valid) {					
							// Dropping the matched predecessor lets each peak continue only one
							// trajectory.
							previousPeaks.remove (i);
							// The predecessor's number was written when its own row was visited,
							// so it is always set here.
							trajectory = (int)table.getValue ("trajectory", previousRow);
							break;
						}
					}
				}
			}
			if (trajectory == -1) {
				// Without a match a new trajectory starts; numbers count up from 0.
				trajectory = trajectories++;
				stepSize = 0;	
			}
			table.setValue ("trajectory", row, trajectory);
			// Every row joins the history, so it can serve as a predecessor for later slices.
			previousPeaks.add (row);
			IJ.showProgress (row, table.getCounter ());
		}
		// make trajectories too short disappear
		ResultsTableSorter.sort (table, true, "slice", "trajectory");
		// traj_start marks the first row of the current run of equal trajectory numbers.
		int traj_start = 0;
		int trajectory = (int)table.getValue ("trajectory", 0);
		ArrayList <Integer> deleteRows = new ArrayList <Integer> ();
		for (int r=0; r<table.getCounter (); r++) {
			if (trajectory != (int)table.getValue ("trajectory", r)) {
				// Example: with a minimum length of 100, a run of rows 0 to 39 ends at r = 40, and
				// since 40 < 100 rows 0 to 39 are marked for deletion.
				if (r-traj_start < maxDifference [8]) {
					for (int i=traj_start; i<r; i++) {
						deleteRows.add (i); 
					}
				}
				traj_start = r;
				trajectory = (int)table.getValue ("trajectory", r);
			}
		}
		// The last run is never followed by a change of number, so it is checked after the loop.
		if (table.getCounter ()-traj_start < maxDifference [8]) {
			for (int i=traj_start; i<table.getCounter (); i++) {
				deleteRows.add (i); 
			}
		}
		int [] dRows = new int [deleteRows.size()];
		for (int i=0; i<dRows.length; i++) {
			dRows [i] = deleteRows.get (i);
		}
		ResultsTableUtil.delete (table, dRows);
		ResultsTableUtil.show (table, tableName);
		status.close ();
	}
	
	/**
	 * Values are read in the order run added the fields, so the getNext calls must keep that
	 * order. Returning false for a negative step size keeps OK disabled.
	 */
	public boolean dialogItemChanged (GenericDialog dialog, AWTEvent awtevent) {
		tableName = dialog.getNextChoice ();
		table = ResultsTableUtil.getResultsTable (tableName);
		maxStepSize = dialog.getNextNumber();
		for (int i=0; i<maxDifference.length; i++) 
				maxDifference [i] = dialog.getNextNumber();
		if (maxStepSize >= 0)
			return true;
		else
			return false;
	}
}
