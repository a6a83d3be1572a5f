package util;

import ij.IJ;
import ij.gui.DialogListener;
import ij.measure.ResultsTable;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.util.Arrays;
import java.util.Vector;

import table.ResultsTableUtil;

/**
 * Custom dialog to get the Plot Data, parameters
 */
public class PlotDialog extends ij.gui.GenericDialog implements DialogListener {

	private static final long serialVersionUID = 1L;
	private int xColumn=-1;
	private int yColumn=-1;
	private String tableName;
	private int groupColumn;
	private int groupSelection;
	private int type=0;
	private ResultsTable table;

	/**
	 * Table titles are read once, when the dialog is created.
	 */
	private String [] tableTitles=ResultsTableUtil.getResultsTableTitles();
	
	public PlotDialog(String title) {
		super(title);
		
		// With no tables, the constructor returns with no controls added, and table stays null.
		if(tableTitles.length==0){
			IJ.showMessage("No results tables!");
			return;
		}

		tableName=tableTitles[0];
		table = ResultsTableUtil.getResultsTable(tableName);
		String[] columns= table.getColumnHeadings().split(",|\\t+");

		String[] types={"line plot","scatter plot", "bar graph", "segment plot","2D plot"};
		
		addChoice("Table",tableTitles ,"Results");
		addChoice("x_column",columns ,"slice");
		addChoice("y_column",columns ,"x");
		addChoice("group_by", columns, "trajectory");
		addNumericField("group_number", 0, 0);
		addChoice("type",types,types[type]);
		
		addDialogListener(this);
	}

	/**
	 * @return The group selected x Data
	 */
	public double[] getXvalues(){
		int[] pos=groupPosition();
		
		// Type 3 is the segment plot, which reads fixed columns x1/x2 and y1/y2. Each row is laid
		// out as two points, so the group bounds are doubled.
		if (type==3){
			double [] xs=new double[table.getCounter()*2];
			for (int i=0;i<table.getCounter()*2;i+=2){
				xs[i]=table.getValue("x1", i/2);
				xs[i+1]=table.getValue("x2", i/2);
			}
			
			return Arrays.copyOfRange(xs, pos[0]*2, pos[1]*2);
		}
		else{
			double [] xs=table.getColumnAsDoubles(xColumn);
			return Arrays.copyOfRange(xs, pos[0], pos[1]);
		}
	}
	
	/**
	 * @return The group selected y Data
	 */
	public double[] getYvalues(){
		int[] pos=groupPosition();
		
		if (type==3){
			double [] ys=new double[table.getCounter()*2];
			for (int i=0;i<table.getCounter()*2;i+=2){
				ys[i]=table.getValue("y1", i/2);
				ys[i+1]=table.getValue("y2", i/2);
			}
			
			return Arrays.copyOfRange(ys, pos[0]*2, pos[1]*2);
		}
		else{
			double [] ys=table.getColumnAsDoubles(yColumn);
			return Arrays.copyOfRange(ys, pos[0], pos[1]);
		}
	}
	
	/**
	 * @return Determines the absolute position in the selected ResultsTable 
	 * of the first and last elements from the selected group number
	 */
	private int[] groupPosition(){
		int[] pos = new int[2];
		
		if(groupColumn!=ResultsTable.COLUMN_NOT_FOUND){
			double[] group_num=table.getColumnAsDoubles(groupColumn);

			pos[0]=-1;
			pos[1]=-1;
			// pos[1] is one past the last matching row, as copyOfRange takes it. If nothing matches,
			// the range is empty.
			for (int i=0;i<table.getCounter();i++){
				if(group_num[i] == groupSelection){
					if(pos[0]==-1)
						pos[0]=i;
					pos[1]=i+1;
				}
			}
			if(pos[0]==-1)
				pos[0]=pos[1]=0;
		}
		else{
			// Without a group column, the whole table is used, from 0 up to the row count.
			pos[0]=0;
			pos[1]=table.getCounter();
		}
		
		return(pos);
	}

	/**
	 * @return The column numbers of the X data
	 */
	public int getXColumnIndex() {
		return xColumn;
	}

	/**
	 * @return The column numbers of the Y data
	 */
	public int getYColumnIndex() {
		return yColumn;
	}

	/**
	 * @return The column numbers of the Group Selection box
	 */
	public int getGroupColumnIndex(){
		return groupColumn;
	}

	/**
	 * @return The Group Selection Number
	 */
	public int getGroupNumber(){
		return groupSelection;
	}

	/**
	 * @return The Plot Type
	 */
	public int getPlotType() {
		return type;
	}

	/**
	 * @return The currently selected Table
	 */
	public ResultsTable getTable(){
		return table;
	}

	/**
	 * @return The Table Title
	 */
	public String getTableTitle(){
		return tableName;
	}

	/**
	 * @return The Plot Name
	 */
	public String getPlotName(){
		
		String plotName=tableName;
		
		switch(getPlotType()){
		case 0:
			plotName+=" - "+table.getColumnHeading(xColumn)+" vs "+table.getColumnHeading(yColumn);
			break;
		case 1:
			plotName+=" - "+table.getColumnHeading(xColumn)+" vs "+table.getColumnHeading(yColumn);
			break;
		case 2:
			plotName+=" - "+table.getColumnHeading(xColumn)+" vs "+table.getColumnHeading(yColumn);
			break;
		default:
			break;
		}

		return plotName;
	}

	/*
	 * Changes the available columns to select based on the selected table title
	 * @see ij.gui.DialogListener#dialogItemChanged(ij.gui.GenericDialog, java.awt.AWTEvent)
	 */
	public boolean dialogItemChanged(ij.gui.GenericDialog dialog, AWTEvent arg1) {
		//when the table is changed
		String newTable=dialog.getNextChoice();
		// This compares references, so the column lists may be rebuilt even when the title has not
		// changed.
		if(newTable!=tableName){
			tableName=newTable;
			String[] columns= ResultsTableUtil.getResultsTable(tableName).getColumnHeadings().split(",|\\t+");

			
			@SuppressWarnings("unchecked")
			Vector <Choice> choice_boxes = dialog.getChoices();
		    choice_boxes.get(1).removeAll();
		    choice_boxes.get(2).removeAll();
		    choice_boxes.get(3).removeAll();
		    
		    for(int i=0;i<columns.length;i++){
		    	choice_boxes.get(1).add(columns[i]);
		    	choice_boxes.get(2).add(columns[i]);
		    	choice_boxes.get(3).add(columns[i]);
		    }

		    // After a rebuild, the default columns slice, x and trajectory are selected again if
		    // present.
		    choice_boxes.get(1).select("slice");
		    choice_boxes.get(2).select("x");
		    choice_boxes.get(3).select("trajectory");
			
		}
		
		// Every change re-reads all fields in the order they were added, so indices stay in step
		// with the controls. An unknown column name gives -1.
		table= ResultsTableUtil.getResultsTable(tableName);
		xColumn	= table.getColumnIndex(dialog.getNextChoice());
		yColumn	= table.getColumnIndex(dialog.getNextChoice());
		groupColumn	= table.getColumnIndex(dialog.getNextChoice());
		
		groupSelection= (int) dialog.getNextNumber();
		type=dialog.getNextChoiceIndex();

		return true;
	}

}
