/*
 * Lays a second image over the first as a semi-transparent overlay. It is resampled so that pixels
 * at the same calibrated position line up. The chosen opacity starts from the Overlay.opacity
 * preference, or 0.5.
 */
package util;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageRoi;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

/**
 * Overlays a second image onto the first, mapped through both images' calibrations
 *
 */
public class Overlay2 implements PlugIn {
	
	private double opacity = Prefs.getDouble("Overlay.opacity", 0.5);
	
	public void run(String arg) {
		int n = WindowManager.getImageCount();
		if (n<2) {
			IJ.showMessage("This plugin requires at least 2 images");
			return;
		}
		String[] titles = new String[n];
		for (int i=0; i<n; i++)
			titles[i] = WindowManager.getImage(i+1).getTitle();
	    ij.gui.GenericDialog dialog = new ij.gui.GenericDialog("Overlay");
	    dialog.addChoice("image_1", titles, titles[0]);
	    dialog.addChoice("image_2", titles, titles[1]);
	    dialog.addNumericField("opacity", opacity, 2);
	    dialog.showDialog();
		if (dialog.wasCanceled())
			return;
		ImagePlus imp1 = WindowManager.getImage(dialog.getNextChoice());
		ImagePlus imp2 = WindowManager.getImage(dialog.getNextChoice());
		opacity = dialog.getNextNumber();
		ImageProcessor ip2 = imp2.getProcessor();
		Calibration c1 = imp1.getCalibration();
		Calibration c2 = imp2.getCalibration();
		// The 32-bit result has image 1's size and keeps image 2's values unscaled.
		ImagePlus overlayImp = IJ.createImage("Overlay", "32-bit", imp1.getWidth(), imp1.getHeight(), 1);
		ImageProcessor overlayIp = overlayImp.getProcessor();
		ip2.setInterpolationMethod(ImageProcessor.BILINEAR);
		for (int y=0; y<imp1.getHeight(); y++) {
			for (int x=0; x<imp1.getWidth(); x++) {
				// Each pixel of image 1 goes to calibrated units and back to image 2 pixels. With
				// pixel widths 2 and 4 and zero origins, x 10 becomes 20 units, then 5 in image 2.
				double x1 = c1.getX(x);
				double y1 = c1.getY(y);
				double x2 = c2.getRawX(x1);
				double y2 = c2.getRawY(y1);
				double pixel = ip2.getInterpolatedPixel(x2, y2);
				overlayIp.putPixelValue(x, y, pixel);
			}
		}
		// Image 2's lookup table is reused so the overlay keeps its colours.
		overlayIp.setLut(ip2.getLut());
		ImageRoi roi = new ImageRoi(0, 0, overlayIp);
		roi.setOpacity(opacity);
		imp1.setOverlay(new Overlay(roi));
		imp1.show();
	}

}
