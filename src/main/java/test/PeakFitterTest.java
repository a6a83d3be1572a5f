/*
 * Draws a synthetic rotated elliptical Gaussian spot into the current image, with parameters
 * prefilled from the last row of the results table. run copies whichever of the seven named
 * columns exist, lets the user edit the values, then writes the larger of each existing pixel and
 * the model value over a square around the centre and redraws. getValue evaluates the model for
 * one pixel.
 */
package test;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;

public class PeakFitterTest implements PlugIn
{
    // baseline, height, x, y, sigma_x, sigma_y, theta
    double[] p = new double[7];

    @Override
    public void run(String arg)
    {
        // A missing table, an empty table or a missing column leaves the matching entry of p
        // unchanged.
        ResultsTable table = Analyzer.getResultsTable();
        if (table != null)
        {            
            int r = table.getCounter() - 1;
            if (r >= 0)
            {
                String[] columns = new String[]
                {
                    "baseline", "height", "x", "y", "sigma_x", "sigma_y", "angle"
                };
                
                for (int i = 0; i < p.length; i++)
                {
                    if (table.getColumnIndex(columns[i]) != ResultsTable.COLUMN_NOT_FOUND)
                    {
                        p[i] = table.getValue(columns[i], r);
                    }
                }
            }
        }
        
        ImagePlus imp = IJ.getImage();

        GenericDialog dialog = new GenericDialog("Peak Fitter Test");
        dialog.addNumericField("baseline", p[0], 2);
        dialog.addNumericField("height", p[1], 2);
        dialog.addNumericField("x", p[2], 2);
        dialog.addNumericField("y", p[3], 2);
        dialog.addNumericField("sigma_x", p[4], 2);
        dialog.addNumericField("sigma_y", p[5], 2);
        dialog.addNumericField("angle (radians)", p[6], 2);
        dialog.showDialog();
        if (dialog.wasCanceled())
            return;

        for (int i = 0; i < p.length; i++)
        {
            p[i] = dialog.getNextNumber();
        }

        // Half-size of the drawn square, e.g. sigmas 1.5 and 2 give radius 6, covering x0−6 to
        // x0+6 after truncation.
        double radius = 3 * Math.max(p[4], p[5]);

        ImageProcessor ip = imp.getProcessor();
        for (int y = (int) (p[3] - radius); y <= (int) (p[3] + radius); y++)
        {
            for (int x = (int) (p[2] - radius); x <= (int) (p[2] + radius); x++)
            {
                if (x < 0 || y < 0 || x >= ip.getWidth() || y >= ip.getHeight())
                    continue;

                float f = ip.getf(x, y);
                // Taking the maximum keeps brighter existing pixels, so overlapping spots don't
                // erase each other.
                ip.setf(x, y, Math.max(f, (float) getValue(x, y, p)));
            }
        }
        imp.updateAndDraw();
    }

    /**
     * Rotates the offset from the centre by angle p[6] before applying the axis-aligned Gaussian;
     * with angle 0, dx = x − x0 and dy = y − y0, and the centre gives baseline plus height.
     */
    public double getValue(double x, double y, double[] p)
    {
        double dx = (x - p[2]) * Math.cos(p[6]) - (y - p[3]) * Math.sin(p[6]);
        double dy = (x - p[2]) * Math.sin(p[6]) + (y - p[3]) * Math.cos(p[6]);
        
        return p[0] + p[1] * Math.exp(
            -(dx * dx / (2 * p[4] * p[4])
            + dy * dy / (2 * p[5] * p[5])));
    }
}
