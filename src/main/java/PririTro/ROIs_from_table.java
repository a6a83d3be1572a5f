/*
 * Builds one rectangular ROI per trajectory in a chosen results table and adds it to the ROI
 * Manager. The dialog supplies the table, an offset and a size. Each rectangle sits at the
 * truncated mean x and y of its trajectory's rows, shifted by (x0, y0). Rows are grouped by runs
 * of equal trajectory values, so the table must keep each trajectory's rows together; a trajectory
 * split into two runs gets two ROIs with the same name.
 */
package PririTro;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;

import java.awt.Rectangle;

import table.ResultsTableUtil;

public class ROIs_from_table implements PlugIn {

	
	public void run(String arg) 
	{
		String [] tableTitles =  ResultsTableUtil.getResultsTableTitles();

		if(tableTitles.length == 0)
		{
			IJ.showMessage("No results tables!");
			return;
		}
	
		
		GenericDialog dialog = new GenericDialog("ROIs from table");
		
		dialog.addMessage("Table must contain x, y and trajectory columns for particle positions and numbering.");
		dialog.addChoice("Data Table", tableTitles, tableTitles[0]);
		dialog.addMessage("ROI dimensions - position (x0, y0) relative to mean x and y.");
		dialog.addNumericField("x0", -6, 0);
		dialog.addNumericField("y0", -6, 0);
		
		dialog.addNumericField("width", 12, 0);
		dialog.addNumericField("height", 12, 0);
		
		dialog.showDialog();
		if (dialog.wasCanceled()) return;		
		ResultsTable data_table = ResultsTableUtil.getResultsTable(dialog.getNextChoice());
		int x0 = (int) dialog.getNextNumber();
		int y0 = (int) dialog.getNextNumber();
		int width = (int) dialog.getNextNumber();
		int height = (int) dialog.getNextNumber();
		// Reuses the open ROI Manager so new ROIs join the ones already there; a new manager is
		// created only when none is open.
		RoiManager roiManager = RoiManager.getInstance();
        if(roiManager == null) roiManager = new RoiManager();
		
		
        // Without a trajectory column, no ROI is added and no message is shown.
        if (data_table.getColumnIndex("trajectory") != ResultsTable.COLUMN_NOT_FOUND) {
            double [] group_num = data_table.getColumnAsDoubles(data_table.getColumnIndex("trajectory"));
            // The sums are seeded with row 0 and a length of 1, so the loop starts at row 1 and
            // compares each row with the row before it.
            double xMidsum = data_table.getValue("x", 0);
            double yMidsum = data_table.getValue("y", 0);
            int trajLength = 1;
	        for(int i = 1; i < data_table.getCounter(); i++) {
	        	// A change of trajectory closes the previous run. For example, x values 10 and 12
	        	// give a mean of 11; with x0 = -6 and width 12, the ROI spans x 5 to 17.
	        	if(group_num[i] != group_num[i-1]) {
	        		int x_value = (int) (xMidsum/trajLength);
	        		int y_value = (int) (yMidsum/trajLength);
	        		Rectangle r = new Rectangle(x_value+x0,y_value+y0,width,height);
	        		Roi roi = new Roi(r);
	        		roi.setName("trajectory_"+(int)group_num[i-1]);
	        		roiManager.addRoi(roi);
	        		xMidsum = 0.0;
	        		yMidsum = 0.0;
	        		// Reset to zero because the increment below counts the current row, which is
	        		// the first row of the new run.
	        		trajLength = 0;
	        	}
	        	trajLength++;
	        	xMidsum+= data_table.getValue("x", i);
	        	yMidsum+= data_table.getValue("y", i);
	        }
	        // the last trajectory is not followed by a change of group
	        int x_value = (int) (xMidsum/trajLength);
	        int y_value = (int) (yMidsum/trajLength);
	        Rectangle r = new Rectangle(x_value+x0,y_value+y0,width,height);
	        Roi roi = new Roi(r);
	        // Named after the trajectory value of the table's last row, which belongs to this
	        // final run.
	        roi.setName("trajectory_"+(int)group_num[data_table.getCounter()-1]);
	        roiManager.addRoi(roi);
        }
		
	}
}
