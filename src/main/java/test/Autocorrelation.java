package test;

import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;

import java.awt.Color;

import util.Plot;

/**
 * Autocorrelation plugin.
 */
public class Autocorrelation implements PlugIn {
    /**
     * Computes the autocorrelation of a column in the current ResultsTable.
     * 
     * @param arg String ignored
     */
    public void run(String arg) {
        ResultsTable table = Analyzer.getResultsTable();
        if (table == null)
            return;
        // Headings may be separated by commas or tabs, so both are split on; trimming drops the
        // blank row-number heading, so the first column is the default choice. An empty table
        // still yields one entry.
        String[] columns = table.getColumnHeadings().trim().split(",|\\t");
        GenericDialog dialog = new GenericDialog("autocorrelation");
        dialog.addChoice("column", columns, columns[0]);
        dialog.addStringField("result_column", "autocorrelation");
        dialog.showDialog();
        if (dialog.wasCanceled())
            return;
        int columnIndex = table.getColumnIndex(dialog.getNextChoice());
        String resultColumn = dialog.getNextString();
        double[] data = table.getColumnAsDoubles(columnIndex);
        double[] autocorrelation = autocorrelation(data);
        // Results are written one row per lag, starting at row 0, so lag i lands in row i next to
        // the source data.
        for (int i = 0; i < autocorrelation.length; i++)
            table.setValue(resultColumn, i, autocorrelation[i]);
        table.show("Results");
    }

    /**
     * Computes the autocorrelation of a dataset for every lag t, normalized by
     * the sum of squared deviations from the mean.
     *
     * @param data The data
     * @return The autocorrelation for each lag
     */
    public static double[] autocorrelation(double[] data) {
        // Lag 0 always gives 1 because its sum equals var; larger lags sum over fewer pairs, so
        // values shrink toward the end without any per-lag rescaling.
        double[] correlation = new double[data.length];
        double mean = 0;
        for (double d : data)
            mean += d;
        // An empty array divides 0 by 0 here, making the mean NaN and the result an empty array.
        mean /= data.length;
        double var = 0;
        for (double d : data)
            var += (d - mean) * (d - mean);
        // If every value is equal, var is zero and each lag becomes NaN or infinite.
        for (int t = 0; t < data.length; t++) {
            double r = 0;
            // Only n - t pairs exist at lag t, e.g. with 5 values lag 3 pairs indices 0-3 and 1-4.
            for (int i = 0; i < data.length - t; i++)
                r += (data[i] - mean) * (data[i + t] - mean);
            r /= var;
            correlation[t] = r;
        }
        return correlation;
    }

    /**
     * test main function
     */
    public static void main(String[] args) {
        // Sample series used only to print and plot its autocorrelation.
        double[] data = {-213, -564, -35, -15, 141, 115, -420, -360, 203, -338, -431, 194, -220, -513, 154, -125, -559, 
            92, -21, -579, -52, 99, -543, -175, 162, -457, -346, 204, -300, -474, 164, -107, -572, -8, 83, -541, -224, 
            180, -420, -374, 201, -236, -531, 83, 27, -564, -112, 131, -507, -254, 199, -311, -495, 143, -46, -579, -90, 
            136, -472, -338, 202, -287, -477, 169, -124, -568, 17, 48, -568, -135, 162, -430, -422, 172, -74, -577, -13,
            92, -534, -243, 194, -355, -465, 156, -81, -578, -64, 139, -449, -384, 193, -198, -538, 110, -44, -577, -6,
            66, -552, -164, 161, -460, -344, 205, -281, -504, 134, -28, -576, -118, 156, -437, -381, 200, -220, -540,
            83, 11, -568, -160, 172, -414, -408, 188, -125, -572, -32, 139, -492, -321, 205, -262, -504, 142, -83, -574,
            0, 48, -571, -106, 137, -501, -266, 190, -391, -406, 194, -186, -553, 83, -13, -577, -49, 103, -515, -280, 
            201, 300, -506, 131, -45, -578, -80, 138, -462, -361, 201, -211, -554, 32, 74, -533, -235, 187, -372, -442, 
            182, -147, -566, 25, 68, -535, -244, 194, -351, -463, 174, -125, -570, 15, 72, -550, -190, 172, -424, -385,
            198, -218, -536, 96};
        double[] x = new double[data.length];
        double[] y = autocorrelation(data);
        for (int i = 0; i < x.length; i++) {
            System.out.printf("%d, %1.2f\n", i, y[i]);
            x[i] = i;
        }
        Plot plot = new Plot();
        plot.addLinePlot(x, y, 0, x.length, Color.BLUE, 1.0f);
        plot.showPlot("autocorrelation");
    }
}
