/*
 * Turns a histogram in an open results table into the points of its bar outline. run asks for the
 * table and the x and y columns, and dialogItemChanged refills the column lists when another table
 * is picked. It then writes two rows per input row, one at each bin edge, and shows them in a new
 * table view.
 */
package util;

import ij.IJ;
import ij.gui.DialogListener;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.util.Vector;

import table.ResultsTableUtil;
import table.ResultsTableView;

public class Bar_outline implements PlugIn, DialogListener {
	
	/**
	 * Defaults preselected in the column choices; after run they hold the chosen columns.
	 */
	private String xColumn=   "x";
	private String yColumn = "y";
	private String[] columns;
	private String[] tableTitles;
	private String tableName;
	ResultsTable data_table;
	
	/*
	 * (non-Javadoc)
	 * @see ij.plugin.PlugIn#run(java.lang.String)
	 */
	public void run(String arg) {
		
		tableTitles= ResultsTableUtil.getResultsTableTitles();
		
		if(tableTitles.length==0){
			IJ.showMessage("No results tables!");
			return;
		}

		tableName = tableTitles[0];
		data_table = ResultsTableUtil.getResultsTable(tableName);
		
		ij.gui.GenericDialog dialog = new ij.gui.GenericDialog("Bar graph outline");
		columns= data_table.getColumnHeadings().split("\\t");
		
		dialog.addChoice("Data Table", tableTitles, tableTitles[0]);
		dialog.addChoice("x_column",columns,xColumn);
		dialog.addChoice("y_column",columns,yColumn);
		
		dialog.addDialogListener(this);
		dialog.showDialog();
		if (dialog.wasCanceled()) return;
		
		
		// Choices are read in the order they were added: table, x, then y.
		tableName = dialog.getNextChoice();
		data_table = ResultsTableUtil.getResultsTable(tableName);
		
		xColumn = dialog.getNextChoice();
		yColumn = dialog.getNextChoice();
		
		ResultsTable outputHist = new ResultsTable();
		
		outputHist.setPrecision(10);
		
		// Bin width comes from the first two x values only, so the table needs at least two rows
		// and evenly spaced bins.
		double binWidth = data_table.getValue(xColumn, 1) - data_table.getValue(xColumn, 0);
		
		int row=0;
		
		// Example: x 0,1 with y 5,7 gives width 1 and rows (-0.5,5), (0.5,5), (0.5,7), (1.5,7), a
		// stepped line.
		for(int q=0;q<data_table.getCounter();q++){
			outputHist.incrementCounter();
			outputHist.setValue(xColumn,row,data_table.getValue(xColumn, q)-binWidth/2);
			outputHist.setValue(yColumn,row,data_table.getValue(yColumn, q));
			row++;
			
			outputHist.incrementCounter();
			outputHist.setValue(xColumn,row,data_table.getValue(xColumn, q)+binWidth/2);
			outputHist.setValue(yColumn,row,data_table.getValue(yColumn, q));
			row++;
		}
		
		new ResultsTableView(outputHist,"Bar Outline Table");
	}
	
	/* (non-Javadoc)
	 * @see ij.gui.DialogListener#dialogItemChanged(ij.gui.GenericDialog, java.awt.AWTEvent)
	 */
	public boolean dialogItemChanged(ij.gui.GenericDialog dialog, AWTEvent e) {
		//when the table is changed
		String newTable=dialog.getNextChoice();
		if(newTable!=tableName){
			tableName=newTable;
			columns= ResultsTableUtil.getResultsTable(tableName).getColumnHeadings().split(",|\\t+");
		    @SuppressWarnings("unchecked")
			Vector <Choice> choice_boxes = dialog.getChoices();
		    // Boxes 1 and 2 are the x and y choices; box 0 is the table.
		    choice_boxes.get(1).removeAll();
		    choice_boxes.get(2).removeAll();
		    
		    for(int i=0;i<columns.length;i++){
		    	choice_boxes.get(1).add(columns[i]);
		    	choice_boxes.get(2).add(columns[i]);
		    }
		    return true;
		}
		else
			return true;
	}

}
