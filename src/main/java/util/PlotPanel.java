/*
 * Swing panel that plots one group of rows from an ImageJ results table at a time and steps
 * between groups. update() reads the combo box choices, splits the table into runs of consecutive
 * rows sharing a group-column value and records where each run starts; showPlot() then draws the
 * run at the current index. Previous, Next and a button labelled Delete move that index or mark
 * it, and process() later removes every marked run's rows from the table. update() must run before
 * showPlot(), showRoi() or the buttons, since they read the run lists and column names it fills.
 */
package util;

import ij.IJ;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import table.ResultsTableUtil;

public class PlotPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private RoiManager roiManager;
	private ResultsTable table;
	private JComboBox xColumnComboBox;
	private JComboBox yColumnComboBox;
	private JComboBox groupColumnComboBox;
	private JComboBox typeComboBox = new JComboBox(new String[]{"Scatter","Line"});
	private JButton updateButton = new JButton("Update");
	private JButton previousButton = new JButton("Previous");
	private JLabel label = new JLabel();
	public String label_text = "";
	private JButton nextButton = new JButton("Next");
	public Plot plot = new Plot();
	private String caption = "";
	/**
	 * Run indexes, not group numbers, marked for deletion; update() clears it because it renumbers
	 * the runs.
	 */
	private ArrayList<Integer> deleteList = new ArrayList<Integer>();
	private int type = 0;

	private String xColumnName;
	private String yColumnName;
	private String groupColumn;
	private String tableName;
	/**
	 * Group-column value of each run in table order; a value that recurs after a different one
	 * gets a second run.
	 */
	private ArrayList<Integer> groupNumber = new ArrayList<Integer>();
	/**
	 * Index into groupNumber and groupOffsets of the run being shown.
	 */
	private int group = 0;	//choose track to display initially
	/**
	 * Start row of each run followed by the row count, so run g spans rows groupOffsets[g] to
	 * groupOffsets[g+1]-1 and the list holds one more entry than there are runs.
	 */
	private ArrayList<Integer> groupOffsets = new ArrayList<Integer>();
	/**
	 * When set, no group chooser or navigation buttons are built and update() groups by the
	 * trajectory column.
	 */
	private boolean singleTrajMode = false;

	public PlotPanel(ResultsTable table, String tableName, boolean trajMode) {
		singleTrajMode = trajMode;
		this.table = table;
		this.tableName = tableName;
		// Headings may be comma- or tab-separated; the same list feeds every column chooser.
		String[] columns = table.getColumnHeadings().split(",|\\t+");
		xColumnComboBox = new JComboBox(columns);
		xColumnComboBox.setSelectedItem("Time");
		yColumnComboBox = new JComboBox(columns);
		yColumnComboBox.setSelectedItem("corrected");

		JPanel panel = new JPanel(new GridLayout(0,2));
		panel.add(new JLabel("x column"));
		panel.add(xColumnComboBox);       
		panel.add(new JLabel("y column"));
		panel.add(yColumnComboBox);

		if (!singleTrajMode) {
			groupColumnComboBox = new JComboBox(columns);
			groupColumnComboBox.setSelectedItem("trajectory");
			panel.add(new JLabel("group by column"));
			panel.add(groupColumnComboBox);
		}

		panel.add(new JLabel("plot type"));
		typeComboBox.setSelectedItem("Line");
		panel.add(typeComboBox);
		if (!singleTrajMode) {
			panel.add(updateButton);
			panel.add(previousButton);
			panel.add(nextButton);
			updateButton.addActionListener(this);
			previousButton.addActionListener(this);
			nextButton.addActionListener(this);
		}
		panel.add(label);

		JPanel leftPanel = new JPanel();
		leftPanel.add(panel);

		setLayout(new BorderLayout());
		add(leftPanel, BorderLayout.WEST);
		add(plot);
	}

	/**
	 * @return the number of the currently shown group
	 */
	public int getGroupNumber()
	{
		return groupNumber.get(group);
	}

	/**
	 * @param trajNum the group number to show
	 */
	public void setGroupNumber(int trajNum) {
		// Maps a group number to its run index by first match, so it only means something after
		// update() has filled groupNumber.
		this.group = groupNumber.indexOf(trajNum);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == updateButton)
			update();

		else if (((JButton) e.getSource()).getText() == "Previous") {
			if (xColumnName.equals(" ") || yColumnName.equals(" "))
				IJ.showMessage("You must select x and y columns."+
						" Update the plot after making your selections.");
			else {
				if (group > 0)
					group -= 1;
			}
			showPlot();
		}
		else if (((JButton) e.getSource()).getText() == "Next") {
			if (xColumnName.equals(" ") || yColumnName.equals(" "))
				IJ.showMessage("You must select x and y columns."+
						" Update the plot after making your selections.");
			else {
				// The last valid run index is groupOffsets.size()-2, so Next stops at the final
				// run.
				if (group < groupOffsets.size()-2)
					group += 1;
			}
			showPlot();
		}
		else if (((JButton) e.getSource()).getText() == "Delete") {
			// Toggles the mark: a second press unmarks the run, while marking also advances to the
			// next run.
			if (deleteList.contains(group))
				deleteList.remove(deleteList.indexOf(group));
			else {
				deleteList.add(group);
				if (group < groupOffsets.size()-2)
					group += 1;
			}
			showPlot();
		}
	}

	/**
	 * Gathers the rows of every marked run from the run offsets, sorts them ascending for the
	 * single delete call, then redisplays the table while the spinner shows status.
	 */
	public void process() {
		Spinner spinner = new Spinner("Updating Table", 100);

		if (deleteList.size() > 0) {
			ArrayList<Integer> deleteRows = new ArrayList<Integer>(); 
			for (int i=0; i<deleteList.size(); i++)
				for (int j=groupOffsets.get(deleteList.get(i)); j<groupOffsets.get(deleteList.get(i)+1); j++)
					deleteRows.add(j);
			Collections.sort(deleteRows);
			int[] dRows = new int[deleteRows.size()];
			for (int i=0; i<dRows.length; i++)
				dRows[i] = deleteRows.get(i);
			ResultsTableUtil.delete(table, dRows);
			ResultsTableUtil.show(table, tableName);
		}
		spinner.close();
	}

	public void update() {
		deleteList.clear();
		int cur_traj_num = -1;
		// Remembers the shown group's number so the view can stay near it after the runs are
		// rebuilt.
		if (groupNumber.size() > 0)
			cur_traj_num = groupNumber.get(group);
		
		if (!singleTrajMode) groupColumn = (String) groupColumnComboBox.getSelectedItem();
		else groupColumn = "trajectory";

		groupOffsets.clear();
		groupNumber.clear();
		groupOffsets.add(0);
		// Without the group column only the 0 and row-count offsets are added, giving one run over
		// all rows.
		if (table.getColumnIndex(groupColumn) != ResultsTable.COLUMN_NOT_FOUND) {
			double[] group_num = table.getColumnAsDoubles(table.getColumnIndex(groupColumn));
			groupNumber.add((int) group_num[0]);
			for (int i=1; i<table.getCounter(); i++) {
				// Example: group values 3,3,5,5,5,7 give offsets 0,2,5,6 and numbers 3,5,7.
				if (group_num[i] != group_num[i-1]) {
					groupOffsets.add(i);
					groupNumber.add((int) group_num[i]);
				}
			}
		}
		groupOffsets.add(table.getCounter());
		group = 0;			//reset track number
		if (cur_traj_num != -1) {
			// Picks the last run whose number is at most the old one; with old number 6 and
			// numbers 3,5,7 the index becomes 1.
			for (int s=groupNumber.size()-1; s>=0; s--)
				if (groupNumber.get(s) <= cur_traj_num) {
					group = s;
					break;
				}
		}
		xColumnName = (String) xColumnComboBox.getSelectedItem();
		yColumnName = (String) yColumnComboBox.getSelectedItem();
		if (xColumnName.equals(" ") || yColumnName.equals(" "))
			IJ.showMessage("You must select x and y columns."+
					" Update the plot after making your selections.");
		plot.setxAxisLabel(xColumnName);
		plot.setyAxisLabel(yColumnName);
		type = typeComboBox.getSelectedIndex();
		showPlot();
	}

	public void showRoi()
	{
		roiManager = RoiManager.getInstance();
		if(roiManager == null)
			roiManager = new RoiManager();
		// add a roi at the first row of the current group
		for (int i=0; i<=table.getCounter()-1; i++) {
			int currentTrajectory = (int) table.getValue(groupColumn,i);
			if (groupNumber.get(group) != currentTrajectory)
				continue;
			int x_value = (int) table.getValue("x",i);
			int y_value = (int) table.getValue("y",i);
			Rectangle r = new Rectangle(x_value-6, y_value-6, 12, 12);
			Roi roi = new Roi(r);
			roi.setPosition((int)table.getValue("slice",i));
			roi.setName("trajectory_"+ groupNumber.get(group));
			roiManager.addRoi(roi);
			break;
		}
	}

	public void showPlot() {
		int from = groupOffsets.get(group);
		int to = groupOffsets.get(group+1);
		int size = to - from;

		if (!groupColumn.equals(" ")) {
			String columnHeading = groupColumn;
			caption = String.format("%s = %.0f", columnHeading, table.getValue(columnHeading, groupOffsets.get(group)));
			// Shows a 1-based position, so run index 1 of three runs reads "trajectory 2 of 3".
			label_text = String.format("%s %d of %d", columnHeading, group+1, groupOffsets.size()-1);
			label.setText(label_text);
			plot.setTrajectoryNum((int) table.getValue(groupColumn,groupOffsets.get(group)));
		}

		double[] x = new double[size];
		double[] y = new double[size];
		for (int i=0; i<size; i++) {
			x[i] = table.getValue(xColumnName, from+i);
			y[i] = table.getValue(yColumnName, from+i);
		}

		plot.clear();

		// type is the plot-type combo index: 0 is Scatter, 1 is Line.
		switch(type) {
		case 0:
			plot.addScatterPlot(x, y, 0, x.length, Color.BLACK, 1, tableName + " - "+
					xColumnName + " vs " + yColumnName);
			break;
		case 1:
			plot.addLinePlot(x, y, 0, x.length, Color.BLACK, 1, tableName + " - "+
					xColumnName + " vs " + yColumnName);
			break;
		}
		if (deleteList.contains(group))
			plot.setCaption("Marked for Deletion");
		else
			plot.setCaption(caption);
		plot.repaint();
	}

	public Plot getPlot() {
		return plot;
	}
}
