/*
 * ImageJ plugin that lets the user pick an open results table and stacks several PlotPanel views
 * of it in one window, keeping their horizontal range in step. run reads the dialog choices,
 * builds the panels and buttons, and registers this object as bounds listener and button handler.
 * boundsChanged pushes one plot's x extent and left margin to every panel, actionPerformed
 * dispatches the buttons, and savePlots renders all panels into one PNG. The panel list, table and
 * number_of_plots are set in run and read by the handlers, so run must finish before any event is
 * handled.
 */
package analysis;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import table.ResultsTableUtil;

import util.BoundsChangedListener;
import util.PlotPanel;

public class MultiPlot implements PlugIn, ActionListener, BoundsChangedListener {

	private JFrame frame=new JFrame("Multi Plot");
	private ArrayList<PlotPanel> Plot_pan=new ArrayList<PlotPanel>();
	private JButton saveButton=new JButton ("Save");
	private JButton previous_b=new JButton ("Previous");
	private JButton next_b=new JButton ("Next");
	private JButton del_b=new JButton ("Delete");
	private JButton update_b=new JButton ("Update Table");
	private JButton plotUpdate_b=new JButton ("Update Plots");
	private JButton show=new JButton ("show");
	private JButton goTo=new JButton("Go To");
	private TextField trajSelection=new TextField(IJ.d2s(1, 0),8);

	
	private boolean single_traj_pos=false;
	private File cur_dir;
	private int number_of_plots=2;
	private ResultsTable table;

	private String table_title;
	/**
	 * Filled when the plugin object is built, so tables opened after that are not offered in the
	 * dialog.
	 */
	private String[] tableTitlesArray = ResultsTableUtil.getResultsTableTitles();
	
	@Override
	public void run(String arg) {


		
		
		// Guards the dialog below, which reads tableTitlesArray[0] and would throw on an empty
		// array.
		if (tableTitlesArray.length==0){
			IJ.showMessage("No results tables!");
			return;
		}

		
		
		GenericDialog dlg=new GenericDialog("Multi Plot");
		dlg.addChoice("Table", tableTitlesArray, tableTitlesArray[0]);
		dlg.addNumericField("Number_of_plots", number_of_plots, 0);
		dlg.addCheckbox("single trajectory position", single_traj_pos);
		dlg.showDialog();
		if (dlg.wasCanceled())
			return;
		
		table_title=dlg.getNextChoice();
		table=ResultsTableUtil.getResultsTable(table_title);
		// The cast truncates the field value, so entering 2.7 gives two plots.
		number_of_plots=(int)dlg.getNextNumber();
		single_traj_pos=dlg.getNextBoolean();
		
		Container cp=new Container();
		cp.setLayout(new GridLayout(number_of_plots,1));
			
		for (int i=0;i<number_of_plots; i++){
			PlotPanel panel_i=new PlotPanel(table,table_title, single_traj_pos);
			panel_i.getPlot().addBoundsChangedListener(this);
			cp.add(panel_i);
			Plot_pan.add(panel_i);
			
		}

		JPanel save_pan=new JPanel();
		save_pan.add(saveButton);
		saveButton.addActionListener(this);
		// Previous, Next and Delete are wired straight to every panel, so each panel reacts to
		// them itself; the other buttons come back to actionPerformed here.
		if (single_traj_pos){
			save_pan.add(previous_b);
			save_pan.add(next_b);
			save_pan.add(del_b);
			for (int i=0; i<Plot_pan.size(); i++){
				previous_b.addActionListener(Plot_pan.get(i));
				next_b.addActionListener(Plot_pan.get(i));
				del_b.addActionListener(Plot_pan.get(i));
			}

			save_pan.add(update_b);
			save_pan.add(plotUpdate_b);
			save_pan.add(show);
			plotUpdate_b.addActionListener(this);
			update_b.addActionListener(this);
			show.addActionListener(this);
			save_pan.add(goTo);
			goTo.addActionListener(this);
			save_pan.add(trajSelection);
		}
		
		
		Container GlobalcontentPane=frame.getContentPane();
		GlobalcontentPane.setLayout(new BorderLayout ());
		GlobalcontentPane.add(cp,"Center");
		GlobalcontentPane.add(save_pan,"South");
		
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(1000, 800);
		frame.setTitle("Multi Plot - "+table_title);
		frame.setVisible(true);

	}


	@Override
	public void boundsChanged(Rectangle2D.Double bounds, int leftMargin) {
		
		// Only x and width are overwritten, so each plot keeps its own vertical range; copying
		// leftMargin lines up the plot areas. If one panel is zoomed to x from 10 to 50, every
		// panel gets x=10 and width=40.
		for (int i=0;i<number_of_plots; i++){
			Rectangle2D.Double original_bounds=Plot_pan.get(i).getPlot().getPlotBounds();
			original_bounds.x=bounds.x;
			original_bounds.width=bounds.width;
			Plot_pan.get(i).getPlot().setPlotBounds(original_bounds);
			Plot_pan.get(i).getPlot().leftMargin=leftMargin;
			
		}
			
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource()==saveButton)
			savePlots();
		else if (e.getSource()==update_b){
			// process is run on the first panel only, then every panel is redrawn and the table is
			// shown again.
			Plot_pan.get(0).process();
			for (int i=0;i<number_of_plots; i++)
				Plot_pan.get(i).update();
			ResultsTableUtil.show(table,table_title);
		}else if (e.getSource()==plotUpdate_b){
			for (int i=0;i<number_of_plots; i++)
				Plot_pan.get(i).update();
			if (single_traj_pos)	{
				// Starts at 1 because panel 0 is the source: the others take its group number, so
				// stepping panel 0 moves all of them.
				for (int i=1;i<number_of_plots; i++){
					Plot_pan.get(i).setGroupNumber(Plot_pan.get(0).getGroupNumber());
					Plot_pan.get(i).showPlot();
				}
			}
		}else if (e.getSource()==show){
			Plot_pan.get(0).showRoi();
		}else if (e.getSource()==goTo){
			String theText=trajSelection.getText();
			// getValue returns null for text that is not a number, and the click is then ignored.
			// The cast below truncates, so "3.9" selects group 3.
			Double value=getValue(theText);
			if (value!=null){
				double pos=value.doubleValue();
				
				for (int i=0;i<number_of_plots; i++){
					Plot_pan.get(i).setGroupNumber((int) pos);
					Plot_pan.get(i).showPlot();
					}
				
			}
			
		}
	}
	
	public void savePlots(){
		/*
		* Save all plots, stacked vertically, to one image file
		*/
		
		
		JFileChooser fc = new JFileChooser(cur_dir);
		fc.setFileFilter(new FileNameExtensionFilter(
				"Portable Network Graphics (*.png)", "png"));
		
		if (fc.showSaveDialog(Plot_pan.get(0).plot ) == JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();
			// Remembered so the next save dialog opens in the same folder.
			cur_dir = file.getParentFile();
			
			// The check ignores case: "plots" becomes "plots.png", while "a.PNG" is kept as it is.
			if (!file.getName().toLowerCase().endsWith(".png")) {
				file = new File(file.getPath() + ".png");
			}

			if (file.exists()) {
				if (JOptionPane.showConfirmDialog(Plot_pan.get(0).plot ,
						String.format("Overwrite existing file: %s ?",
								file.getName())) != JOptionPane.OK_OPTION)
					return;
			}
			
			// Size is taken from the first panel and its height is multiplied by the count, which
			// assumes equal-sized panels as the single-column grid gives; two 1000x350 panels give
			// a 1000x700 image.
			BufferedImage All_plots=new BufferedImage(Plot_pan.get(0).plot.getWidth(), Plot_pan.get(0).plot.getHeight()*number_of_plots, BufferedImage.TYPE_INT_ARGB);
			Graphics g=All_plots.getGraphics();
			
			
			for (int i=0; i<number_of_plots; i++){
				BufferedImage image=new BufferedImage(Plot_pan.get(i).plot.getWidth(),Plot_pan.get(i).plot.getHeight(),BufferedImage.TYPE_INT_ARGB);
				Plot_pan.get(i).plot.paint(image.createGraphics());
				
				// Each plot is drawn below the previous one, at a y offset of i times its height.
				g.drawImage(image, 0, i*Plot_pan.get(i).plot.getHeight(),Plot_pan.get(i).plot.getWidth(),Plot_pan.get(i).plot.getHeight(), null, null);
			}
			
		
			try {
				ImageIO.write(All_plots,"png", file);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(Plot_pan.get(0).plot ,
						String.format("could not save image : %s",
								e.getMessage()), "Exception",
						JOptionPane.ERROR_MESSAGE);
			}
			
			
		}

			
	}
				
 
	/**
	 * Convert string text to a double value or null.
	 * 
	 * @param text
	 *            text to be converted
	 * @return text as value or null
	 */
	protected Double getValue(String text) {
		Double val;
		try {
			// Any text that Double cannot parse, such as an empty field, ends in the catch and
			// yields null instead of an exception.
			val = new Double(text);
		} catch (NumberFormatException e) {
			val = null;
		}
		return val;
	}
}
