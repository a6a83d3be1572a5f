/*
 * ImageJ plugin that builds a histogram table from a chosen results table column. run() shows a
 * dialog for the table, an Events or Mean mode, the x and y columns and the bin count, while
 * dialogItemChanged() refills the column choices when the table changes and enables component 7
 * only in Mean mode. After the dialog, the table is sorted by the x column and split into
 * equal-width bins spanning its first to last value. Each bin gets a row with its centre and
 * count, plus the y mean and standard deviation in Mean mode, and the result opens as a new table
 * view.
 */
package util;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.util.ArrayList;
import java.util.Vector;

import table.ResultsTableSorter;
import table.ResultsTableUtil;
import table.ResultsTableView;

public class histogramBuilder implements PlugIn, DialogListener {

    private String xColumn = "x";
    private String yColumn = "y";
    private String[] columns; 
    private String[] tableTitles;
    private String tableName;
    ResultsTable data_table;
    /**
     * Mirrors the radio choice; run() reads it after the dialog to decide whether a y column is
     * used.
     */
    boolean events = true;
    private int bins = 100;

    public void run(String arg) {

		tableTitles = ResultsTableUtil.getResultsTableTitles();
        if (tableTitles.length == 0) {
            IJ.showMessage("No results tables!");
            return;
        }
        
        // instantiate GUI dialog box and get table and histogram settings
        tableName = tableTitles[0];
        data_table = ResultsTableUtil.getResultsTable(tableName);
        GenericDialog dialog = new GenericDialog("Kinesin track processor");
        columns = data_table.getColumnHeadings().split("\\t");
        dialog.addChoice("Data Table", tableTitles, tableTitles[0]);
        dialog.addRadioButtonGroup(null, new String[] {"Events", "Mean"}, 1, 2, "Events");
        dialog.addMessage("");
        dialog.addChoice("x_column", columns, xColumn);
        dialog.addChoice("y_column", columns, yColumn);
        
        dialog.addNumericField("bins", bins, 0);
        dialog.getComponent(7).setEnabled(false);
        dialog.addDialogListener(this);
        dialog.showDialog();
        
        if (dialog.wasCanceled())
            return;
        
        tableName = dialog.getNextChoice();
        data_table = ResultsTableUtil.getResultsTable(tableName);
        xColumn = dialog.getNextChoice();
        // In Events mode only counts are written, so yColumn just repeats xColumn.
        if (events) yColumn = xColumn;
        else yColumn = dialog.getNextChoice();
        bins = (int) dialog.getNextNumber();
        
        ResultsTable outputHist = new ResultsTable();
        
        // sort, then convert results into histogram table
        ResultsTableSorter.sort(data_table, true, xColumn);
        ResultsTableUtil.show(data_table, tableName);
        
        // The sort makes the first and last rows the range ends; abs keeps binSize positive in
        // either direction.
        double startValue = data_table.getValue(xColumn,0);
        double endValue = data_table.getValue(xColumn,data_table.getCounter()-1);
        // Example: x from 0 to 10 with 100 bins gives binSize 0.1, bin q covering (0.1q, 0.1q+0.1]
        // with centre 0.1q+0.05.
        double binSize = Math.abs(endValue-startValue)/bins;
        
        
        for(int q=0; q<bins; q++) {
            double binSum = 0;
            ArrayList<Double> values = new ArrayList<Double>();
            // Each bin rescans every row, so work grows with bins times rows.
            for(int i=0; i<data_table.getCounter(); i++) {
                double x = data_table.getValue(xColumn,i);
                // Bins are open on the left, but the first also holds the row equal to startValue
                // and the last every row up to endValue, which rounding may put past its edge.
                if(((startValue+q*binSize)<x || q==0) && (x<=(startValue+(q+1)*binSize) || q==bins-1)) {
                    values.add(data_table.getValue(yColumn,i));
                    binSum+=data_table.getValue(yColumn,i);
                }
            }
            outputHist.incrementCounter();
            outputHist.setValue(xColumn,q,startValue+(q+0.5)*binSize);
            if (events)
                outputHist.setValue("Events", q, values.size());
            else {
                if (values.size() != 0) {
                    outputHist.setValue("Events", q, values.size());
                    outputHist.setValue(yColumn+"_mean",q, binSum/values.size());
                    double sumSqDiffs = 0;
                    for(int s=0; s<values.size(); s++) {
                        sumSqDiffs += (values.get(s)-binSum/values.size())*(values.get(s)-binSum/values.size());
                    }
                    // Sample deviation divides by n-1, so a bin holding one value gives 0/0, which
                    // is NaN in Java.
                    outputHist.setValue(yColumn+"_STD",q,Math.sqrt(sumSqDiffs/(values.size()-1)));
                }
                else {
                    // Empty bins get zero mean and deviation instead of a division by zero.
                    outputHist.setValue("Events", q, values.size());
                    outputHist.setValue(yColumn+"_mean", q, 0.0);
                    outputHist.setValue(yColumn+"_STD", q, 0.0);
                }
            }
        }
        new ResultsTableView(outputHist, "Histogram Table");
    }
    
    @Override
    public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
        String newTable = dialog.getNextChoice();
        if (newTable != tableName) {
            tableName = newTable;
            // Headings are re-split on commas or tabs and copied into choices 1 and 2, the x and y
            // column boxes, replacing their old entries.
            columns = ResultsTableUtil.getResultsTable(tableName).getColumnHeadings().split(",|\\t+");
            Vector choice_boxes = dialog.getChoices();
            ((Choice)choice_boxes.get(1)).removeAll();
            ((Choice)choice_boxes.get(2)).removeAll();
            for(int i=0; i<columns.length; i++) {
                ((Choice)choice_boxes.get(1)).add(columns[i]);
                ((Choice)choice_boxes.get(2)).add(columns[i]);
            }
        }
        
        if ("Events".equals(dialog.getNextRadioButton())) {
            dialog.getComponent(7).setEnabled(false);
            events = true;
        }
        else {
            dialog.getComponent(7).setEnabled(true);
            events = false;
        }
        // Returning true keeps the dialog's inputs accepted.
        return true;
    }
}
