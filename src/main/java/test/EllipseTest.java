/*
 * Treats the pixel values in the ROI bounding rectangle as weights and computes their weighted
 * centroid, then the second central moments and the orientation of the equivalent ellipse, which
 * are shown in a message. Two passes are needed because the moments are taken about the centroid
 * found by the first pass.
 */
package test;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

public class EllipseTest implements PlugInFilter {

    public void run(ImageProcessor ip) {
        Rectangle r = ip.getRoi();
        double weight = 0;
        double cx = 0;
        double cy = 0;
        double sx = 0;
        double sy = 0;
        double sxy = 0;
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                float pixel = ip.getf(x, y);
                weight += pixel;
                cx += x * pixel;
                cy += y * pixel;
            }
        }
        // A total weight of zero, as in an all-black rectangle, makes the centroid NaN or
        // infinite.
        cx /= weight;
        cy /= weight;
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                float pixel = ip.getf(x, y);
                double dx = x - cx;
                double dy = y - cy;
                // Second moments about the weighted centroid, with the cross term for the tilt.
                sx += (dx * dx * pixel);
                sy += (dy * dy * pixel);
                sxy += (dx * dy * pixel);
            }
        }
        sx /= weight;
        sy /= weight;
        sxy /= weight;
        // The angle of the major axis from the x axis, in image coordinates (y points down).
        IJ.showMessage(String.format("cx %f cy %f sx %f sy %f angle %f", cx, cy, sx, sy, Math.atan2(2 * sxy, sx - sy) / 2 * 180 / Math.PI));
    }

    public int setup(String arg, ImagePlus imp) {
        // Only 8-bit grey, 16-bit and 32-bit images are accepted; getf reads each of them as a
        // float.
        return PlugInFilter.DOES_8G + PlugInFilter.DOES_16 + PlugInFilter.DOES_32;
    }
}
