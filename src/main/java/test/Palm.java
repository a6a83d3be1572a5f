/*
 * Detects bright spots in every slice, fits a 2D Gaussian to each one, records the accepted fits
 * in a results table and renders them into a magnified reconstruction image. Under ImageJ's
 * PlugInFilter protocol, setup runs first to read the dialog, build the offset tables and allocate
 * the reconstruction buffer. Then run processes each slice, possibly in parallel. A final setup
 * call with "final" shows the table and wraps the accumulated pixels as an image. Within run, data
 * passes through a ring-subtracted filter, a statistical threshold, brightest-first fitting with
 * lm, error checks and spot rendering. The table and reconstructionPixels are shared across slices
 * and are written only inside synchronized blocks.
 */
package test;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.util.Arrays;

import util.LevenbergMarquardt;

public class Palm implements PlugInFilter, DialogListener
{
    /**
     * Under ImageJ's PlugInFilter contract, PARALLELIZE_STACKS lets run be called for several
     * slices at once, NO_CHANGES leaves source pixels untouched, and FINAL_PROCESSING makes ImageJ
     * call setup again with "final" after all slices are done.
     */
    private int flags = DOES_8G | DOES_16 | DOES_32 | DOES_STACKS | NO_CHANGES | PARALLELIZE_STACKS | FINAL_PROCESSING;

    /**
     * Defaults come from ImageJ preferences under "Palm." keys; dialogItemChanged overwrites them
     * with the dialog values.
     */
    private int innerRadius = Prefs.getInt("Palm.innerRadius", 1);
    private int outerRadius = Prefs.getInt("Palm.outerRadius", 3);
    private double threshold = Prefs.getDouble("Palm.threshold", 6);
    private double magnification = Prefs.getDouble("Palm.magnification", 10);
    private double initialSigmaX = Prefs.getDouble("Palm.initialSigmaX", 1);
    private double initialSigmaY = Prefs.getDouble("Palm.initialSigmaY", 1);
    /**
     * Upper bounds on each absolute fit error, in the fit-parameter order baseline, height, x, y,
     * sigma x, sigma y; a fit exceeding any bound is dropped.
     */
    private double[] maxError = new double[]
    {
        Prefs.getDouble("Palm.maxErrorBaseline", 5000),
        Prefs.getDouble("Palm.maxErrorHeight", 5000),
        Prefs.getDouble("Palm.maxErrorX", 1),
        Prefs.getDouble("Palm.maxErrorY", 1),
        Prefs.getDouble("Palm.maxErrorSigmaX", 1),
        Prefs.getDouble("Palm.maxErrorSigmaY", 1)
    };

    private String title = Prefs.getString("Palm.title", "reconstruction");

    /**
     * Fit model: an axis-aligned 2D Gaussian on a constant baseline, p = baseline, height, centre
     * x, centre y, sigma x, sigma y, with dyda filled with the partial derivative for each
     * parameter.
     */
    private LevenbergMarquardt lm = new LevenbergMarquardt()
    {
        @Override
        public final double getValue(double[] x, final double[] p, double[] dyda)
        {
            final double dx = x[0] - p[2];
            final double dy = x[1] - p[3];
            final double sigmaXSq = p[4] * p[4];
            final double sigmaYSq = p[5] * p[5];

            // The Gaussian factor is the derivative with respect to height and is reused below; at
            // the centre (dx = dy = 0) it is 1, so the value is baseline plus height.
            dyda[1] = Math.exp(-(dx * dx / (2 * sigmaXSq) + dy * dy / (2 * sigmaYSq)));

            final double peakDx = p[1] * dyda[1] * dx;
            final double peakDy = p[1] * dyda[1] * dy;

            dyda[0] = 1;
            // d/dx0 = height·g·dx/sigmaX² and d/dsigmaX = height·g·dx²/sigmaX³, likewise for y;
            // the sign is positive because dx is sample minus centre.
            dyda[2] = peakDx / sigmaXSq;
            dyda[3] = peakDy / sigmaYSq;
            dyda[4] = peakDx * dx / (sigmaXSq * p[4]);
            dyda[5] = peakDy * dy / (sigmaYSq * p[5]);

            return p[0] + p[1] * dyda[1];
        }
    };

    /**
     * Linear pixel offsets from a centre pixel, built in setup for the image width: inner disk
     * samples and outer ring samples.
     */
    private int[] innerOffsets;
    private int[] outerOffsets;

    private ResultsTable table;
    /**
     * Accumulates the spots of all slices; the final setup call hands it to a new image.
     */
    private float[] reconstructionPixels;
    private int reconstructionWidth;
    private int reconstructionHeight;

    /**
     * Multiplies a Gaussian sigma into full width at half maximum, about 2.3548.
     */
    public static final double SIGMA_TO_FWHM = 2 * Math.sqrt(2 * Math.log(2));
    public static final double RADIANS_TO_DEGREES = 180 / Math.PI;

    @Override
    public void run(ImageProcessor ip)
    {
        Rectangle roi = ip.getRoi();
        int slice = ip.getSliceNumber();

        // roiCount divides both mean and standard deviation, so pixels left at zero by the filter
        // count too.
        int roiCount = roi.width * roi.height;
        int count = ip.getPixelCount();
        int width = ip.getWidth();
        int height = ip.getHeight();

        // find bright peaks
        double mean = 0;
        // Each filtered value is the inner-disk mean minus the outer-ring mean, stored only when
        // positive; a spot brighter than its surroundings scores high, while flat background stays
        // at zero.
        ImageProcessor filteredIp = ip.createProcessor(width, height);
        for (int y = roi.y; y < roi.y + roi.height; y++)
        {
            int offset = roi.x + y * width;
            for (int x = roi.x; x < roi.x + roi.width; x++, offset++)
            {
                float innerMean = 0;
                float outerMean = 0;
                int innerCount = 0;
                int outerCount = 0;
                for (int circleOffset : innerOffsets)
                {
                    circleOffset += offset;
                    // Samples whose linear index falls outside the image are skipped, and the
                    // counts shrink accordingly.
                    if (circleOffset >= 0 && circleOffset < count)
                    {
                        innerMean += ip.getf(circleOffset);
                        innerCount++;
                    }

                }
                for (int circleOffset : outerOffsets)
                {
                    circleOffset += offset;
                    if (circleOffset >= 0 && circleOffset < count)
                    {
                        outerMean += ip.getf(circleOffset);
                        outerCount++;
                    }
                }

                innerMean /= innerCount;
                outerMean /= outerCount;

                innerMean -= outerMean;
                if (innerMean > 0)
                {
                    filteredIp.setf(offset, innerMean);
                    mean += innerMean;
                }
            }
        }
        mean /= roiCount;

        double stdDev = 0;
        for (int y = roi.y; y < roi.y + roi.height; y++)
        {
            for (int x = roi.x; x < roi.x + roi.width; x++)
            {
                double d = filteredIp.getf(x, y) - mean;
                stdDev += d * d;
            }
        }
        stdDev = Math.sqrt(stdDev / roiCount);
        // Example: filtered mean 2, standard deviation 1.5 and threshold 6 give 2 + 9 = 11; only
        // pixels at or above 11 become candidates.
        double thresholdValue = mean + stdDev * threshold;
        // Sized for the case where every ROI pixel is a candidate; peakCount tells how many
        // entries are filled.
        int[] peakOffsets = new int[roiCount];
        int peakCount = 0;
        for (int y = roi.y; y < roi.y + roi.height; y++)
        {
            int offset = roi.x + y * width;
            for (int x = roi.x; x < roi.x + roi.width; x++, offset++)
            {
                if (filteredIp.getf(offset) >= thresholdValue)
                {
                    peakOffsets[peakCount++] = offset;
                }
            }
        }

        // The fit window is a square of side 2·outerRadius+1, e.g. 7×7 = 49 samples for radius 3;
        // xs and ys are reused for each peak, and n tells the solver how many entries remain after
        // clipping at image borders.
        int fitWidth = outerRadius * 2 + 1;
        double[][] xs = new double[fitWidth * fitWidth][2];
        double[] ys = new double[xs.length];
        double[] p = new double[6];
        double[] e = new double[6];
        
        // Each pass takes the strongest remaining candidate, fits it and zeroes its window in the
        // filtered image, so that candidate and its neighbours inside the window drop out of later
        // passes.
        for (;;)
        {
            // find the brightest peak
            float max = Float.MIN_VALUE;
            int maxIndex = 0;
            for (int i = 0; i < peakCount; i++)
            {
                float f = filteredIp.getf(peakOffsets[i]);
                if (f > max)
                {
                    max = f;
                    maxIndex = i;
                }
            }
            // Also ends the loop when no candidate is above 0, because max stays at
            // Float.MIN_VALUE; a blank slice has threshold value 0, which zeroing never undercuts.
            if (max < thresholdValue || max == Float.MIN_VALUE)
            {
                break;
            }

            // fit the brightest peak
            int offset = peakOffsets[maxIndex];
            // Recovers coordinates from the linear offset, e.g. width 100 and offset 523 give x
            // 23, y 5.
            int cx = offset % width;
            int cy = offset / width;

            int n = 0;
            for (int y = cy - outerRadius; y <= cy + outerRadius; y++)
            {
                for (int x = cx - outerRadius; x <= cx + outerRadius; x++)
                {
                    if (x < 0 || x >= width || y < 0 || y >= height)
                        continue;

                    xs[n][0] = x;
                    xs[n][1] = y;
                    ys[n] = ip.getf(x, y);

                    // remove the peak from the filtered image
                    n++;
                    filteredIp.setf(x, y, 0);
                }
            }

            // ys[0] is the first in-bounds sample, the window's top-left corner when the window
            // lies fully inside the image.
            p[0] = ys[0]; // call this the baseline
            p[1] = ip.getf(cx, cy) - p[0]; // and this the height
            p[2] = cx;
            p[3] = cy;
            p[4] = initialSigmaX;
            p[5] = initialSigmaY;

            // p and e are read back after this call as the fitted parameters and their errors, in
            // the model's parameter order.
            lm.solve(xs, ys, null, n, p, null, e, 0.001);
            
            boolean valid = true;
            // A fit is kept only if no parameter or error is NaN and each absolute error is within
            // its bound; the loop stops at the first failure.
            for (int i = 0; i < maxError.length && valid; i++)
            {
                if (Double.isNaN(p[i])
                    || Double.isNaN(e[i])
                    || Math.abs(e[i]) > maxError[i])
                {
                    valid = false;
                }
            }

            if (valid)
            {
                // Slices may append concurrently, so the counter increment and all values of a row
                // go under one lock to stay on the same row.
                synchronized (table)
                {
                    table.incrementCounter();
                    table.addValue("baseline", p[0]);
                    table.addValue("error_baseline", e[0]);
                    table.addValue("height", p[1]);
                    table.addValue("error_height", e[1]);
                    table.addValue("x", p[2]);
                    table.addValue("error_x", e[2]);
                    table.addValue("y", p[3]);
                    table.addValue("error_y", e[3]);
                    table.addValue("sigma_x", p[4]);
                    table.addValue("error_sigma_x", e[4]);
                    table.addValue("sigma_y", p[5]);
                    table.addValue("error_sigma_y", e[5]);
                    table.addValue("fwhm_x", p[4] * SIGMA_TO_FWHM);
                    table.addValue("fwhm_y", p[5] * SIGMA_TO_FWHM);
                    table.addValue("slice", slice);
                }
                
                // Spot width is the mean of the x and y position errors in reconstruction pixels,
                // e.g. errors 0.1 and 0.2 at magnification 10 give sigma 1.5; normalization is the
                // 1D Gaussian factor 1/(sigma·√(2π)).
                double sigma = (e[2] + e[3]) / 2 * magnification;
                double sigmaSq = sigma * sigma;
                double normalization = 1d / (sigma * Math.sqrt(2 * Math.PI));
                // Shifts to the ROI origin and scales, e.g. x 23.4 with ROI x 20 and magnification
                // 10 lands at 34.
                double reconstructionX = (p[2] - roi.x) * magnification;
                double reconstructionY = (p[3] - roi.y) * magnification;
                // Covers ±outerRadius·magnification reconstruction pixels around the spot, e.g.
                // −30..30 for radius 3 and magnification 10; pixels outside the reconstruction are
                // skipped.
                for (int y = (int) (-outerRadius * magnification); y <= outerRadius * magnification; y++)
                {
                    for (int x = (int) (-outerRadius * magnification); x <= outerRadius * magnification; x++)
                    {
                        int xx = (int) (x + reconstructionX);
                        int yy = (int) (y + reconstructionY);
                        if (xx >= 0 && xx < reconstructionWidth && yy >= 0 && yy < reconstructionHeight)
                        {
                            double d = x * x + y * y;
                            double value = normalization * Math.exp(-0.5 * d / sigmaSq);
                            int index = xx + yy * reconstructionWidth;
                            // Slices may be processed in parallel and their spots may overlap.
                            synchronized (reconstructionPixels)
                            {
                                reconstructionPixels[index] += value;
                            }
                        }
                    }
                }
            }
        }
    }

    public int setup(String arg, ImagePlus imp)
    {
        // This ROI sets the reconstruction size on the first call and the calibration origin on
        // the final call.
        Rectangle roi = imp.getProcessor().getRoi();

        if (arg.equals("final"))
        {
            table.show("Results");

            ImagePlus reconstructionImp = IJ.createImage(title,
                "32-bit", reconstructionWidth, reconstructionHeight, 1);
            ImageProcessor ip = reconstructionImp.getProcessor();
            ip.setPixels(reconstructionPixels);

            Calibration calibration = reconstructionImp.getCalibration();
            // Maps reconstruction pixels back to source units: each pixel is 1/magnification wide,
            // and ROI x 20 at magnification 10 gives xOrigin −200, so pixel 0 reads as x 20.
            calibration.xOrigin = -roi.x * magnification;
            calibration.yOrigin = -roi.y * magnification;
            calibration.pixelWidth = 1 / magnification;
            calibration.pixelHeight = 1 / magnification;

            reconstructionImp.show();

            IJ.run("Red Hot");

            return DONE;
        }

        // capture user settings
        GenericDialog dialog = new GenericDialog("Palm");
        dialog.addNumericField("innerRadius", innerRadius, 0);
        dialog.addNumericField("outerRadius", outerRadius, 0);
        dialog.addNumericField("threshold", threshold, 2);
        dialog.addNumericField("initial_sigma_x", initialSigmaX, 2);
        dialog.addNumericField("initial_sigma_y", initialSigmaY, 2);
        dialog.addNumericField("max_error_baseline", maxError[0], 2);
        dialog.addNumericField("max_error_height", maxError[1], 2);
        dialog.addNumericField("max_error_x", maxError[2], 2);
        dialog.addNumericField("max_error_y", maxError[3], 2);
        dialog.addNumericField("max_error_sigma_x", maxError[4], 2);
        dialog.addNumericField("max_error_sigma_y", maxError[5], 2);
        dialog.addNumericField("magnification", magnification, 2);
        dialog.addStringField("title", title);
        // With the listener registered, ImageJ calls dialogItemChanged on edits and on OK, so the
        // fields hold the dialog values once showDialog returns.
        dialog.addDialogListener(this);
        dialog.showDialog();
        if (dialog.wasCanceled())
        {
            return DONE;
        }

        // Fits are appended to ImageJ's shared results table when one exists.
        table = Analyzer.getResultsTable();
        if (table == null)
        {
            table = new ResultsTable();
        }

        // create circular offsets which will be used to filter the image
        innerOffsets = new int[(2 * innerRadius + 1) * (2 * innerRadius + 1)];
        // Both arrays are oversized here and trimmed to their filled lengths n and m below.
        outerOffsets = new int[outerRadius * outerRadius * 9];
        int n = 0;
        int m = 0;
        for (int y = -outerRadius; y <= outerRadius; y++)
        {
            for (int x = -outerRadius; x <= outerRadius; x++)
            {
                // Membership uses the rounded distance: ring pixels round to exactly outerRadius,
                // disk pixels to at most innerRadius; e.g. (2,2) is about 2.83 and joins a ring of
                // radius 3.
                double d = Math.round(Math.sqrt(x * x + y * y));
                // Linear offsets are valid only for images of this width.
                int offset = x + y * imp.getWidth();
                if (d == outerRadius)
                {
                    outerOffsets[m++] = offset;
                }
                if (d <= innerRadius)
                {
                    innerOffsets[n++] = offset;
                }
            }
        }
        innerOffsets = Arrays.copyOf(innerOffsets, n);
        outerOffsets = Arrays.copyOf(outerOffsets, m);

        // create reconstruction image
        reconstructionWidth = (int) (roi.width * magnification);
        reconstructionHeight = (int) (roi.height * magnification);
        reconstructionPixels = new float[reconstructionWidth * reconstructionHeight];

        return flags;
    }

    /**
     * DialogListener callback
     */
    @Override
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e)
    {
        // Values must be read back in the same order the fields were added in setup.
        innerRadius = (int) gd.getNextNumber();
        outerRadius = (int) gd.getNextNumber();
        threshold = gd.getNextNumber();
        initialSigmaX = gd.getNextNumber();
        initialSigmaY = gd.getNextNumber();
        for (int i = 0; i < maxError.length; i++)
        {
            maxError[i] = gd.getNextNumber();
        }
        magnification = gd.getNextNumber();
        title = gd.getNextString();
        // Returning false disables OK, so innerRadius must be at least 0 and below outerRadius,
        // which keeps the disk inside the ring.
        return innerRadius >= 0 && innerRadius < outerRadius;
    }
}
