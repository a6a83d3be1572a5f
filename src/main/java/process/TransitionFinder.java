/*
 * Scans two chosen columns of the current results table with a fixed window and writes a
 * transition measure for each window position back as a new column. The measure is a least-squares
 * slope, an end-to-end slope, or the difference of means between two windows separated by a gap.
 * The dialog listener copies the choices and numbers into fields, which run reads after the dialog
 * closes.
 */
package process;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;

import java.awt.AWTEvent;

public class TransitionFinder implements PlugIn, DialogListener {
	private String xColumn = "slice";
	private String yColumn = "x";
	private String method = "Sliding Windows";
	private int windowSize = 10;
	private int gap = 4;
	
	public void run (String arg) {
		ResultsTable table = Analyzer.getResultsTable ();
		if (table==null) {
			IJ.showMessage ("No results table!");	
			return;
		}			
		GenericDialog dialog = new GenericDialog ("Transition Finder");
		String [] columns = table.getColumnHeadings ().split ("\\t");
		String [] methods = {"Linear Regression", "Sliding Windows", "Derivative"};
		dialog.addChoice ("x_column", columns, xColumn);
		dialog.addChoice ("y_column", columns, yColumn);
		dialog.addChoice ("method", methods, method);
		dialog.addNumericField ("window_size", windowSize, 0);
		dialog.addNumericField ("gap", gap, 0);
		dialog.addDialogListener (this);
		dialog.showDialog ();
		if (dialog.wasCanceled()) return;
		// The x column is used only by the regression and derivative methods.
		double [] xData = new double [table.getCounter ()];
		double [] yData = new double [table.getCounter ()];
		for (int i=0; i<table.getCounter (); i++) {
			xData [i] = table.getValue (xColumn, i);
			yData [i] = table.getValue (yColumn, i);
		}
		// Number of full window positions, e.g. 100 rows, window 10, gap 4 give 76; fewer than
		// 2*windowSize+gap rows leave no position.
		if (xData.length < 2*windowSize+gap) {
			IJ.showMessage ("The table needs at least 2 x window_size + gap rows!");
			return;
		}
		// Regression and derivative values are written at the window's first row. Sliding-window
		// differences are written at the middle of the gap: with window 10 and gap 4, position 0
		// compares rows 0 to 9 with rows 14 to 23 and is stored on row 12.
		double [] slope = new double [xData.length-2*windowSize-gap];
		for (int i=0; i<xData.length-2*windowSize-gap; i++) {
			if (method.equals ("Linear Regression")) {
				slope [i] = simpleRegression (xData, yData, i, windowSize);
				table.setValue ("regression", i, slope [i]);
			} else if (method.equals ("Derivative")) {
				slope [i] = derivative (xData, yData, i, windowSize);
				table.setValue ("derivative", i, slope [i]);
			} else if (method.equals ("Sliding Windows")) {
				slope [i] = difference (yData, i, windowSize, gap);
				table.setValue ("difference", i+(windowSize+gap/2), slope [i]);
			}
		}
		table.show ("Results");
	}
	
	/**
	 * Least-squares slope of y against x over rows offset to offset+length-1, computed as
	 * covariance divided by x variance; returns 0 when x is constant in the window.
	 */
	private double simpleRegression (double [] xData, double [] yData, int offset, int length) {
		double xMean = average (xData, offset, length);
		double yMean = average (yData, offset, length);
		double covariance = 0;
		double variance = 0;
		for (int i=offset; i<offset+length; i++) {
			double dx = xData [i] - xMean;
			double dy = yData [i] - yMean;
			covariance += dx * dy;
			variance += dx * dx;
		}
		
		return (variance==0) ? 0:covariance / variance;
	}
	
	private double derivative (double [] xData, double [] yData, int offset, int length) {
		// Change in y over change in x across the window.
		return (yData [offset+length] - yData[offset]) / (xData [offset+length] - xData [offset]);
	}
	
	/**
	 * Mean of the right window minus mean of the left window, so a rise in y gives a positive
	 * value. A window size of 0 divides 0 by 0 and yields NaN.
	 */
	private double difference (double [] yData, int offset, int length, int gap) {
		double left = 0;
		double right = 0;
		for (int i=0; i<length; i++) {
			int indexLeft = offset+i;
			int indexRight = offset+length+gap+i;
			if (indexLeft >= yData.length) return 0;
			if (indexRight >= yData.length) return 0;
			left += yData [indexLeft];
			right += yData[indexRight];
		}
		left /= length;
		right /= length;
		return right-left;	
	}
	
	/**
	 * Mean of length values starting at offset; the loop bounds in run keep offset+length within
	 * the array.
	 */
	private double average (double [] data, int offset, int length) {
		double mean = 0;
		for (int i=offset; i<offset+length; i++) {
			mean += data [i];
		}
		return mean/length;
	}
		
	/**
	 * Both numbers are truncated to int; a negative value in either keeps OK disabled.
	 */
	public boolean dialogItemChanged (GenericDialog dialog, AWTEvent awtevent) {
		xColumn = dialog.getNextChoice ();
		yColumn = dialog.getNextChoice ();
		method = dialog.getNextChoice ();
		windowSize = (int)dialog.getNextNumber ();
		gap = (int)dialog.getNextNumber ();
		return (windowSize >= 0 ) & (gap >= 0);
	}
}
