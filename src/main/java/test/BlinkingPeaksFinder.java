/*
 * Builds or reads a real signal, pads it with zeros to a power-of-two length and passes it as
 * Complex values to FFT.fft. The test routine plots a noisy synthetic signal and its spectrum by
 * abs(), then zeroes the weak bins and plots the real part of FFT.ifft as a filtered signal. The
 * plugin instead takes a ResultsTable column chosen in a dialog and writes one row per transform
 * bin, holding that bin's angular frequency and the real part of the transform.
 */
package test;

import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;

import java.awt.Color;

import util.Plot;

/**
 * Performs a Fourier transform with the FFT class. The results is stored in an ImageJ ResultsTable.
 *
 */
public class BlinkingPeaksFinder implements PlugIn {
    /**
     * Test routine
     * @param args not used
     */
    public static void main(String[] args) {
        int n = 1024;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // Three sines completing 5, 12 and 14 cycles across the n samples, with noise added
            // that is uniform in [0, 8).
            double d1 = 2 * Math.PI * i / n * 5;
            double d2 = 2 * Math.PI * i / n * 12;
            double d3 = 2 * Math.PI * i / n * 14;
            x[i] = i;
            y[i] = Math.sin(d1) + Math.sin(d2) + Math.sin(d3) + (Math.random() * 8);
        }
        Plot plot = new Plot();
        plot.addLinePlot(x, y, 0, x.length, Color.BLUE, 1.0f);
        plot.showPlot("data");
        // Smallest power of two not below n; for n = 1024 this is 1024, so the padding loop below
        // does nothing.
        int m = (int) Math.pow(2,Math.ceil(Math.log(n)/Math.log(2)));
        Complex[] data = new Complex[m];
        for (int i = 0; i < n; i++) {
            data[i] = new Complex(y[i], 0);
        }
        for (int i = n; i < m; i++) {
            data[i] = new Complex(0, 0);
        }
        Complex[] fft = FFT.fft(data);
        double[] x2 = new double[fft.length];
        double[] y2 = new double[fft.length];
        for (int i = 0; i < fft.length; i++) {
            x2[i] = i;
            y2[i] = fft[i].abs();
        }
        plot = new Plot();
        plot.addLinePlot(x2, y2, 0, x2.length, Color.BLUE, 1.0f);
        plot.showPlot("fft result");
        for (int i = 0; i < fft.length; i++) {
            // Bins whose abs() is under 400 are set to zero, so the inverse transform keeps only
            // the stronger components.
            if (fft[i].abs() < 400.0)
                fft[i] = new Complex(0,0);
        }
        Complex[] ifft = FFT.ifft(fft);
        for (int i = 0; i < fft.length; i++) {
            x2[i] = i;
            y2[i] = ifft[i].re();
        }
        plot = new Plot();
        plot.addLinePlot(x2, y2, 0, x2.length, Color.BLUE, 1.0f);
        plot.showPlot("inverse fft result");
    }

    /**
     * Plugin method
     * 
     * @param arg not used
     */
    public void run(String arg) {
        ResultsTable table = Analyzer.getResultsTable();
        if (table == null)
            return;
        String[] columns = table.getColumnHeadings().trim().split(",|\\t");
        GenericDialog dialog = new GenericDialog("fft");
        dialog.addChoice("column", columns, columns[0]);
        dialog.addStringField("fft_bin_column", "fft_bin");
        dialog.addStringField("result_column", "fft");
        dialog.showDialog();
        if (dialog.wasCanceled())
            return;
        int columnIndex = table.getColumnIndex(dialog.getNextChoice());
        String xColumn = dialog.getNextString();
        String resultColumn = dialog.getNextString();
        double[] data = table.getColumnAsDoubles(columnIndex);
        // For example, 100 rows give log2 ≈ 6.64, which rounds up to 7, so m = 128 and inputs 100
        // to 127 are zeros.
        int m = (int) Math.pow(2,Math.ceil(Math.log(data.length)/Math.log(2)));
        Complex[] cdata = new Complex[m];
        for (int i = 0; i < data.length; i++) {
            cdata[i] = new Complex(data[i], 0);
        }
        for (int i = data.length; i < m; i++) {
            cdata[i] = new Complex(0, 0);
        }
        Complex[] fft = FFT.fft(cdata);
        for (int i = 0; i < fft.length; i++) {
            // The transform can be longer than the table, so rows are added before the padded bins
            // are written.
            if (i >= table.getCounter())
                table.incrementCounter();
            // Bin i maps to 2πi/m radians per sample.
            table.setValue(xColumn, i, 2 * Math.PI * i / fft.length);
            table.setValue(resultColumn, i, fft[i].re());
        }
        table.show("Results");
    }
}
