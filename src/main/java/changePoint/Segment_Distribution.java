/*
 * An ImageJ plugin that loads two tables of segments, turns each row into a Segment, and walks
 * both series through time in steps of the integration time, pairing the segment current in each
 * at every step. Each pair adds a Gaussian to a shared list: a 2D one from both values and sigmas,
 * or a 1D lag-rate one when Lagging Rate is checked. The list is then spread over a bins-by-bins
 * grid (or a 1D grid for lag rates) into distZ, either by sampling the Gaussians or by counting
 * their centres as a histogram. Dialog values reach the fields only through dialogItemChanged.
 */
package changePoint;

import ij.IJ;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;

import table.ResultsTableUtil;

public class Segment_Distribution implements PlugIn, DialogListener, ActionListener {

	/**
	 * Next free row of scatterPoints; it and Apoint/Bpoint persist across batch files, so scatter
	 * rows accumulate.
	 */
	int rowIndex = 0;
	ResultsTable scatterPoints = new ResultsTable();
	
	double Apoint = 0;
	double Bpoint = 0;
	
	/**
	 * Grid indexed [X bin][Y bin], filled by generate_Distribution or generate_Histogram, and
	 * incremented by add_to_distribution.
	 */
	private double[][] distribution;
	
	private String[] tableTitles;
	private String table1;
	private double A_start = 0;
	private double A_end = 0;
	private String table2;
	private double B_start = 0;
	private double B_end = 0;
	private String A_title = "X";
	private String B_title = "Y";
	private double time = 0.5;
	private int bins = 20;
	private boolean isHistogram = false;
	private boolean LaggingRate = false;
	
	ArrayList<Segment> A_Data = new ArrayList<Segment>();
	ArrayList<Segment> B_Data = new ArrayList<Segment>();
	/**
	 * Never cleared, so in batch mode the final distribution sums the Gaussians from every file
	 * pair.
	 */
	ArrayList<Gaussian> Gaussians = new ArrayList<Gaussian>();
	ResultsTable distZ = new ResultsTable();
	
	ResultsTable LagEvents = new ResultsTable();
	ResultsTable OF_loopSize = new ResultsTable();
	private double TotalSynthesis_Reploop = 0;
	private double TotalSynthesis_Leading = 0;	
	
	private GenericDialog dialog;
	private boolean batch_mode = false;
	private int traj1 = 0;
	private int traj2 = 1;

	private Button input_button;
    private File input_path;
    private TextField input_text;	
	
	public void run(String arg) {
		scatterPoints.setPrecision(5);
		tableTitles = ResultsTableUtil.getResultsTableTitles();
		distZ.setPrecision(10);
		
		dialog = new GenericDialog("2D Segment Distribution Builder");
		dialog.addChoice("X_Data",tableTitles, "Results");
		dialog.addNumericField("start", A_start,0);
		dialog.addNumericField("end", A_end,0);
		dialog.addStringField("title", A_title);
		dialog.addChoice("Y_Data",tableTitles, "Results");
		dialog.addNumericField("start", B_start,0);
		dialog.addNumericField("end", B_end,0);
		dialog.addStringField("title", B_title);
		dialog.addNumericField("bins", bins,0);
		dialog.addNumericField("Integration Time", time, 3);
		dialog.addCheckbox("Batch mode",batch_mode);
		Panel panIn = new Panel();
        input_button = new Button("Input Path");
        input_button.addActionListener(this);
        panIn.add(input_button);
        input_text = new TextField("", 20);
        panIn.add(input_text);
        dialog.addPanel(panIn);
        dialog.addNumericField("trajectory 1 ",traj1,0);
        dialog.addNumericField("vs trajectory 2 ", traj2, 0);
        dialog.addCheckbox("Histogram",isHistogram);
        dialog.addCheckbox("Lagging Rate", LaggingRate);
		dialog.addDialogListener(this);
		dialog.showDialog();
		if (dialog.wasCanceled()) {
			return;
		}
		
		if (batch_mode) {
			// Only the trajectory-0 file of each set is listed; its partner is derived from the
			// same prefix.
			FilenameFilter textFilter = new FilenameFilter() {
			      public boolean accept(File dir, String name)  {
			        if (name.endsWith("traj0.xls"))        
			          return true;
			        else       
			          return false;
			      }
			    };
			  // list returns null when the path is not a readable folder, which is reported and
			  // ends the run.
			  String[] filenames = new File(input_text.getText()).list(textFilter);
			  if (filenames == null) {
				  IJ.error("Couldn't read the folder \"" + input_text.getText() + "\".");
				  return;
			  }

			  for (int i=0; i < filenames.length; i++) {
			
  				//to clean up numbered strings without affecting other funky names
  				filenames[i] = filenames[i].replace("0.xls", "");
				ResultsTable cur_segments_A;
				try {
				// does file for traj 1 exist?
					cur_segments_A = ResultsTable.open(input_text.getText()+"/" + filenames[i] + traj1 + ".xls");
				} catch (IOException e) {
					GenericDialog ErrorDialog = new GenericDialog("Error");
					ErrorDialog.addMessage("Couldn't open the trajectory file " + filenames[i] + traj1 + ".xls" + ".");
					ErrorDialog.showDialog();
					// A missing partner file stops the whole batch, so no tables are shown for
					// files already processed.
					return;
				}
				
				ResultsTable cur_segments_B;
				try {
					// does file for traj 2 exist?
					cur_segments_B = ResultsTable.open(input_text.getText()+"/" + filenames[i] + traj2+ ".xls");
				} catch (IOException e) {
					GenericDialog ErrorDialog = new GenericDialog("Error");
					ErrorDialog.addMessage("Couldn't open the trajectory file " + filenames[i] +traj2+".xls" + ".");
					ErrorDialog.showDialog();
					return;
				}
				// Segments are rebuilt per file pair, while Gaussians and LagEvents keep growing.
				A_Data.clear();
				B_Data.clear();
				for (int q = 0; q < cur_segments_A.getCounter(); q++) {
					A_Data.add(new Segment(cur_segments_A, q));
				}

				for (int q = 0; q < cur_segments_B.getCounter(); q++) {
					B_Data.add(new Segment(cur_segments_B, q));
				}	
				if (LaggingRate){
					generate_Lag_Gaussians(filenames[i]);					
				}
				else {
					generate_Gaussians();
				}
			}
			LagEvents.show("Lagging-rates");
		}
		else {
			// The table is looked up by title from the dialog choice on every pass of the loop.
			for (int i = 0; i < ResultsTableUtil.getResultsTable(table1).getCounter(); i++) {
				A_Data.add(new Segment(ResultsTableUtil.getResultsTable(table1), i));
			}
			for (int i = 0; i < ResultsTableUtil.getResultsTable(table2).getCounter(); i++) {
				B_Data.add(new Segment(ResultsTableUtil.getResultsTable(table2), i));
			}		
			if (LaggingRate){
				generate_Lag_Gaussians(table1);
			}
			else {
				generate_Gaussians();
			}
		}
		 // Lag mode builds a 1D rate distribution; otherwise a 2D grid is built, sampled or
		 // counted depending on the Histogram box.
		 if (LaggingRate){
		  generate_Lag_Distribution();
		  ResultsTableUtil.show(distZ, "Lagg Distribution");
		}
		 else {
		IJ.showStatus("Generating Distribution..."); 
		if (isHistogram == false) {
			generate_Distribution();
		}
		else {
			generate_Histogram();
		}
		ResultsTableUtil.show(distZ, "ZDist");
		 }
		ResultsTableUtil.show(scatterPoints, "scatter points");
	}
	
	private void generate_Gaussians() {
		// Time runs from the first X segment's x1 to the last X segment's x2; the Y list is
		// indexed alongside with its own counter.
		double start = A_Data.get(0).x1;
		double end = A_Data.get((A_Data.size()-1)).x2;
		int A_Data_index = 0;
		int B_Data_index = 0;
		
		for (double t = start; t < end; t = t + time) {
			// An index advances only when its segment's x2 equals t exactly, and by at most one
			// per step.
			if (A_Data.get(A_Data_index).x2 == t) {
				A_Data_index++;
			}
			if (B_Data.get(B_Data_index).x2 == t) {
				B_Data_index++;
			}
		    Gaussians.add(new Gaussian(A_Data.get(A_Data_index).B, A_Data.get(A_Data_index).B_sigma, B_Data.get(B_Data_index).B, B_Data.get(B_Data_index).B_sigma));
		    // A scatter row is written only when either value differs from the last written pair,
		    // so a run of steps inside the same two segments gives one row; a first pair of (0, 0)
		    // is never written.
		    if(A_Data.get(A_Data_index).B != Apoint || B_Data.get(B_Data_index).B != Bpoint){
		    	scatterPoints.setValue("A", rowIndex, A_Data.get(A_Data_index).B);
		    	scatterPoints.setValue("B", rowIndex, B_Data.get(B_Data_index).B);
		    	Apoint = A_Data.get(A_Data_index).B;
		    	Bpoint = B_Data.get(B_Data_index).B;
		    	rowIndex++;
		    }
		}
	}
	
	/**
	 * Same time walk as generate_Gaussians, but keeps only steps that pass the lag test, records
	 * each one in LagEvents under trajName, and stores a 1D Gaussian of the negated sum.
	 */
	private void generate_Lag_Gaussians(String trajName) {
	double start = A_Data.get(0).x1;
	double end = A_Data.get((A_Data.size()-1)).x2;
	int A_Data_index = 0;
	int B_Data_index = 0;
	double previousLeadLag = 0;
	
	for (double t = start; t < end; t = t + time) {
		if (A_Data.get(A_Data_index).x2 == t) {
			A_Data_index++;
		}
		if (B_Data.get(B_Data_index).x2 == t) {
			B_Data_index++;
		}

    // The two values are added, not subtracted; negating the sum gives a positive lag rate for
    // kept events.
    double rateDiff = A_Data.get(A_Data_index).B + B_Data.get(B_Data_index).B;
    double rateDiff_STD = Math.sqrt((A_Data.get(A_Data_index).B_sigma * A_Data.get(A_Data_index).B_sigma) + (B_Data.get(B_Data_index).B_sigma * B_Data.get(B_Data_index).B_sigma));//squares & sqrts keep things positive
    if (rateDiff < 0 && rateDiff + rateDiff_STD + A_Data.get(A_Data_index).B_sigma < 0 && B_Data.get(B_Data_index).B < -175) { //must have the diff to be less than 0+noise
	    LagEvents.incrementCounter();
		LagEvents.setValue("trajectory", LagEvents.getCounter()-1,trajName);
		LagEvents.setValue("Time", LagEvents.getCounter()-1,t);
		LagEvents.setValue("Lag-rate",LagEvents.getCounter()-1,rateDiff * -1);
		LagEvents.setValue("Lag-rate-STD",LagEvents.getCounter()-1, rateDiff_STD);
		LagEvents.setValue("Lead-rate",LagEvents.getCounter()-1, A_Data.get(A_Data_index).B);
		LagEvents.setValue("Lead-rate-STD",LagEvents.getCounter()-1, A_Data.get(A_Data_index).B_sigma);
		Gaussians.add(new Gaussian(rateDiff * -1, rateDiff_STD)); 
	    }
	
	}
  }
	/**
	 * Integrates each 1D Gaussian over every bin of the X range with a Riemann sum of 1000
	 * sub-steps; for example a range of 0..100 with 20 bins gives a width of 5 and a step of
	 * 0.005.
	 */
	private void generate_Lag_Distribution() {
		double integration_resolution = 1000;
		double binWidth = (A_end - A_start)/bins;
		double[] distribution = new double[bins];
		
		for (int a = 0; a < bins; a++) {
			for (double q = A_start + a*binWidth; q < A_start + (a + 1) * binWidth; q = q + binWidth / integration_resolution) {
				for (int i = 0; i < Gaussians.size(); i++) {
					distribution[a] = distribution[a] + Gaussians.get(i).getValue(q) * (binWidth / integration_resolution);
				}
			}
		}
		double norm = 0;
		for (int a = 0; a < bins; a++) {
					norm = norm + distribution[a];
		}
		// Dividing by the sum gives probabilities that add to 1; dividing also by the bin width
		// gives a density whose area is 1.
		double prob_den_norm = norm * binWidth;
		for (int a = 0; a < bins ; a++) {
				// Rows are labelled by bin centre, e.g. bin 2 of 0..100 with 20 bins is 12.5.
				distZ.setValue("rate", a,A_start + (a+0.5) * binWidth);
				distZ.setValue("Probability", a, distribution[a] / norm);
				distZ.setValue("Probability Density", a, distribution[a] / prob_den_norm);
		}
	}
	
	private void generate_Distribution() {
		
		// Two samples per axis per bin, so each grid cell adds each Gaussian at four points.
		double integration_resolution = 2;
		distribution = new double[bins][bins];
		IJ.showProgress(0, bins);
		
		for (int a = 0; a < bins; a++) {
			for (int b = 0; b < bins; b++) {
				for (double sub_a = a; sub_a < a+1; sub_a += 1/integration_resolution) {
					for (double sub_b = b; sub_b < b+1; sub_b += 1/integration_resolution) {
						for (int i = 0; i < Gaussians.size(); i++) {	
							// The sample position is offset by half a bin; with 0..100 and 20
							// bins, cell a=2 samples X at 12.5 and 15.
							distribution[a][b] += Gaussians.get(i).getValue(A_start + sub_a*((A_end-A_start)/bins)+((A_end-A_start)/(2*bins)),B_start + sub_b*((B_end-B_start)/bins)+((B_end-B_start)/(2*bins)));
						}
					}
				}
			}
			IJ.showProgress(a, bins);
		}
		//normalization
		double norm = 0;
			
		for (int a = 0; a < bins; a++) {
			for (int b = 0; b < bins; b++) {
				norm = norm + distribution[a][b];			
			}
		}
		double binSize = (((A_end - A_start)/bins) * ((B_end - B_start)/bins));
		// Scaling the cell sum by the bin area makes Z a density, so the sum of Z times bin area
		// is 1.
		norm = norm * binSize;
		for (int a = 0; a < bins; a++) {
			for (int b = 0; b < bins; b++) {
				distribution[a][b] = distribution[a][b] / norm;
				// The grid is flattened row-major: with 20 bins, cell a=2, b=3 goes to row 43,
				// labelled with both bin centres.
				distZ.setValue(A_title, a*bins + b,A_start + a*(A_end - A_start)/bins + (A_end - A_start)/(2*bins));
				distZ.setValue(B_title, a*bins + b,B_start + b*(B_end - B_start)/bins + (B_end - B_start)/(2*bins));
				distZ.setValue("Z", a*bins + b, distribution[a][b]);
			}
		}
	}
	
	private void generate_Histogram() {
		// Counts only the centre of each Gaussian, ignoring its sigmas, so Z holds raw counts with
		// no normalization.
		distribution = new double[bins][bins];
		for (int i = 0; i < Gaussians.size(); i++) {
			add_to_distribution(Gaussians.get(i).x0, Gaussians.get(i).y0);
		}
		for (int a = 0; a < bins; a++) {
			for (int b = 0; b < bins; b++) {
				distZ.setValue(A_title, a*bins + b,A_start + a*(A_end - A_start)/bins + (A_end - A_start)/(2*bins));
				distZ.setValue(B_title, a*bins + b,B_start + b*(B_end - B_start)/bins + (B_end - B_start)/(2*bins));
				distZ.setValue("Z", a*bins + b, distribution[a][b]);
			}
		}
		
	}	 
	
	private void add_to_distribution(double a_pos,double b_pos) {
		// Bin a runs from A_start + a*width up to the next bin and is labelled by its centre. For
		// example, range 0..100, 20 bins and a value of 7 give floor(1.4), which is bin 1.
		int a = (int)Math.floor((bins*(a_pos-A_start))/(A_end-A_start));
		int b =  (int)Math.floor((bins*(b_pos-B_start))/(B_end-B_start));
		
		// Values outside the range are dropped; a value exactly at A_end or B_end gives index bins
		// and is dropped too.
		if (a >= 0 & b >= 0 & a < bins & b < bins) {
			distribution[a][b]++;
		}
	}

	
	/**
	 * Fills the text field that batch mode reads as the input folder; a cancelled chooser leaves
	 * the text unchanged.
	 */
	public void actionPerformed(ActionEvent e) {
	if (e.getSource() == input_button) {
        JFileChooser fileChooser = new JFileChooser(input_text.getText());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fileChooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
            input_path = fileChooser.getSelectedFile();
            input_text.setText(input_path.getPath());
        	}
		}		
	}
	
	/**
	 * The getNext calls must follow the same order as the add calls in run, as GenericDialog hands
	 * values back in order of creation; returning true keeps the dialog accepting input.
	 */
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent e) {
		table1 = dialog.getNextChoice();
		A_start = dialog.getNextNumber();
		A_end = dialog.getNextNumber();
		A_title = dialog.getNextString();
		table2 = dialog.getNextChoice();
		B_start = dialog.getNextNumber();
		B_end = dialog.getNextNumber();
		B_title = dialog.getNextString();
		bins = (int) dialog.getNextNumber();
		time = dialog.getNextNumber();
		batch_mode = dialog.getNextBoolean();
		traj1 = (int) dialog.getNextNumber();
		traj2 = (int) dialog.getNextNumber();
		isHistogram = dialog.getNextBoolean();
		LaggingRate = dialog.getNextBoolean();
		return true;
	}
}
