package util;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

public class Util {
	
	// Select the roi(s) in the current slice that contain the x, y coords.
	public static void selectRoi(String xStr, String yStr) {
        RoiManager roiManager = RoiManager.getInstance();
        ImagePlus imp = IJ.getImage();
        if (roiManager == null || imp == null)
            return;
        
        int x = Integer.parseInt(xStr);
        int y = Integer.parseInt(yStr);
        int slice = imp.getSlice();
        
        // Every matching ROI is set in turn, so with overlaps the last one in manager order stays
        // selected.
        for (Roi r : roiManager.getRoisAsArray()) {
            // A ROI with position 0 belongs to no one slice and so to every one.
            if ((r.getPosition() == slice || r.getPosition() == 0) && r.contains(x,y))
                imp.setRoi(r);
        }
	}
}
