/*
 * Extends the ImageJ dialog so that numeric fields are filled from ImageJ preferences and saved
 * back to them. addNumericField records each label with spaces turned to underscores. setup adds
 * any extra buttons and a Save Values button, then loads the stored values. Keys join the title
 * and the label, so title "Fit Params" and label "max sigma" give Fit_Params.max_sigma.
 */
package util;

import ij.Prefs;

import java.awt.Button;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

/**
 *
 * Implements a version of the ImageJ Dialog with preferences
 */
public class GenericDialog extends ij.gui.GenericDialog {

	private static final long serialVersionUID = 1L;

	public GenericDialog(String title) {
		super(title);
	}

	private ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * Labels pair with getNumericFields by index, so each numeric field must be added through the
	 * override below.
	 */
	private ArrayList<String> labels = new ArrayList<String>();
	
	@Override
	public void addNumericField(String label, double defaultValue, int digits, int columns, String units) {
		labels.add(label.replace(' ', '_'));
		super.addNumericField(label, defaultValue, digits, columns, units);
	}

	public void addButton(Button button) {
		buttons.add(button);
	}

	@Override
	protected void setup() {
		int count = getComponentCount();
		// The last component is taken to be the button panel; a component of another type would
		// throw ClassCastException.
		Panel buttonPanel = (Panel) getComponent(count-1);
		for (Button button : buttons) {
			buttonPanel.add(button);
		}

		Button saveButton = new Button("Save Values");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				savePreferences();
			}
		});
		buttonPanel.add(saveButton);

		// Loaded after the fields exist, so each stored value overwrites its field default.
		loadPreferences();
		
		pack();
		super.setup();
	}

	@SuppressWarnings("unchecked")
	public void loadPreferences() {
		Vector<TextField> numericFields = (Vector<TextField>) getNumericFields();
		String title = getTitle().replace(' ', '_');
		for (int i=0; i<numericFields.size(); i++) {
			TextField tf = numericFields.get(i);
			String defaultValue = tf.getText();
			
			// The field's current text is the fallback, so a label that was never saved keeps its
			// default.
			numericFields.get(i).setText(Prefs.get(title + '.' + labels.get(i), defaultValue));
		}
	}

	@SuppressWarnings("unchecked")
	public void savePreferences() {
		Vector<TextField> numericFields = (Vector<TextField>) getNumericFields();
		String title = getTitle().replace(' ', '_');
		for (int i=0; i<numericFields.size(); i++) {
			
			TextField tf = numericFields.get(i);
			
			// A field holding non-numeric text is skipped and keeps its saved value; the others are
			// stored.
			double value;
			try {
				value = Double.parseDouble(tf.getText());
			} catch (NumberFormatException e) {
				continue;
			}
			Prefs.set(title + '.' + labels.get(i), Double.toString(value));
		}
	}
	
}
