/*
 * Fills a new 100 × 100 32-bit image with an elliptical Gaussian centred on the image, with widths
 * 5 and 10 along axes turned by 10 degrees, and shows it.
 */
package test;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;

public class PDTest implements PlugIn, DialogListener {
    @Override
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent awte) {
        return false;
    }

    @Override
    public void run(String string) {
        ImagePlus imp = IJ.createImage("test", "32-bit", 100, 100, 1);
        ImageProcessor ip = imp.getProcessor();
        double sigmaX = 5;
        double sigmaY = 10;
        double angle = Math.toRadians(10);        
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                // Integer halves of 100 put the peak at pixel (50, 50).
                double dx = x - ip.getWidth() / 2;
                double dy = y - ip.getHeight() / 2;
                // Rotating the offset by the angle aligns it with the ellipse axes before sigmaX
                // and sigmaY are applied.
                double x0 = dx * Math.cos(angle) - dy * Math.sin(angle);
                double y0 = dx * Math.sin(angle) + dy * Math.cos(angle);
                ip.setf(x, y, (float) normalDistribution(1000, x0, y0, sigmaX, sigmaY));
            }
        }
        imp.show();
    }
    
    private double normalDistribution(double volume, double x, double y, double sigmaX, double sigmaY) {
        // Scaled by the volume, so with 1000 the surface integrates to about 1000 and its peak is
        // about 1000 / (2π·5·10) ≈ 3.2.
        return volume * Math.exp(-(((x * x) / (2 * sigmaX * sigmaX) + ((y * y) / (2 * sigmaY * sigmaY))))) / (2 * Math.PI * sigmaX * sigmaY);
        // The volume of a multivariate normal distribution N(cx, cy, sx, sy) is 1.
    }
}
