package util;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

/**
 * Converts an image into data: for each column, the position of the darkest pixel
 *
 */
public class ImageToData implements PlugIn {

	public void run(String arg) {
		
		ImagePlus imp=WindowManager.getCurrentImage();
		if (imp==null) {
			IJ.noImage();
			return;
		}

		ij.gui.GenericDialog dialog = new ij.gui.GenericDialog("Conversion Parameters");
		dialog.addNumericField("y axis units (per pixel)", 1.0, 0);
		dialog.addNumericField("x axis units (per pixel)", 1.0, 0);
		dialog.showDialog();
		if (dialog.wasCanceled())
			return;

		double yUnits = dialog.getNextNumber();
		double xUnits=dialog.getNextNumber();

		ResultsTable table= new ResultsTable();

		for(int xPos=0; xPos<imp.getWidth();xPos++){

			double min=255;
			int bestyPos=0;
			
			// Every row, the top one included, is checked. A column with no pixel below 255
			// reports yPos 0.
			for (int yPos=imp.getHeight()-1; yPos>=0;yPos--){
				if(imp.getPixel(xPos, yPos)[0]<min){
					min=imp.getPixel(xPos, yPos)[0];
					bestyPos=yPos;
				}				
			}
			
			table.setValue("x", xPos, xPos*xUnits);
			// The value is negated because image rows increase downward, so darker points lower in
			// the image plot lower.
			table.setValue("y", xPos, -1*bestyPos*yUnits);
			
		}
		table.show("converted image Data");
	}


}
