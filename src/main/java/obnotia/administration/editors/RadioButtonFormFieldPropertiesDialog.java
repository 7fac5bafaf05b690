/*
 * Modal dialog that edits the HTML attributes of a radio button form field: group name,
 * value/label, initial checked state and style class. A caller assigns htmlPanel, calls
 * initDialogFields with the element's attributes to fill the controls, shows the dialog, and after
 * it closes calls getNewAttributes. The cancel flag, set by the Ok, Cancel and window-close
 * handlers, carries the outcome from closing to reading. getNewAttributes returns null after
 * Cancel or close, and otherwise returns a copy of the original attributes with the edited values
 * applied.
 */
package obnotia.administration.editors;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

/** this dialog is used to set the form radio buttons properties. */

public class RadioButtonFormFieldPropertiesDialog extends JDialog
{
	private JSeparator layoutSeparator;
	private JLabel fieldNameLabel;
	private JTextField fieldNameTextField;
	private JPanel jPanel1;
	private JComboBox fieldTypeComboBox;
	private JComboBox styleClassComboBox;
	private JLabel styleClassLabel;
	private JLabel fieldTypeLabel;
	private JButton cancelButton;
	private JLabel fieldPropertiesLabel;
	private JSeparator buttonsSeparator;
	private JLabel fieldValueLabel;
	private JButton okButton;
	private JTextField fieldValueTextField;

	JFileChooser fileChooser;
	/**
	 * The attribute set last passed to initDialogFields; getNewAttributes copies it so that
	 * attributes the dialog does not edit are kept.
	 */
	AttributeSet attributes;

	public RadioButtonFormFieldPropertiesDialog(java.awt.Frame parent, boolean modal)
	{
		// Passes true, so the dialog is modal and setVisible(true) blocks the caller until Ok,
		// Cancel or the window close hides it.
		super(parent, true);
		initComponents();
	}

	public RadioButtonFormFieldPropertiesDialog(Dialog parent, boolean modal)
	{
		super(parent, true);
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		jPanel1 = new JPanel();
		fieldPropertiesLabel = new JLabel();
		layoutSeparator = new JSeparator();
		fieldTypeLabel = new JLabel();
		fieldTypeComboBox = new JComboBox();
		fieldValueTextField = new JTextField();
		fieldNameTextField = new JTextField();
		fieldValueLabel = new JLabel();
		okButton = new JButton();
		cancelButton = new JButton();
		buttonsSeparator = new JSeparator();
		fieldNameLabel = new JLabel();
		styleClassComboBox = new JComboBox();
		styleClassLabel = new JLabel();

		setTitle("Radio Button Properties");
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		// With a null layout, each component is placed by its own setBounds call, and the working
		// size is set in setVisible rather than by pack.
		jPanel1.setLayout(null);

		fieldPropertiesLabel.setHorizontalAlignment(JLabel.RIGHT);
		fieldPropertiesLabel.setText("Form Field Properties");
		jPanel1.add(fieldPropertiesLabel);
		fieldPropertiesLabel.setBounds(10,10,250,16);

		jPanel1.add(layoutSeparator);
		layoutSeparator.setBounds(270,20,150,1);

		fieldTypeLabel.setHorizontalAlignment(JLabel.RIGHT);
		fieldTypeLabel.setText("Initial state:");
		jPanel1.add(fieldTypeLabel);
		fieldTypeLabel.setBounds(10,100,140,16);

		fieldTypeComboBox.setEditable(true);
		// Editable, so the user may type other text; getNewAttributes adds CHECKED only when the
		// selection equals exactly "checked".
		fieldTypeComboBox.setModel(new DefaultComboBoxModel(new String[] { "checked", "not checked" }));
		fieldTypeComboBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				fieldTypeComboBoxActionPerformed(evt);
			}
		});

		jPanel1.add(fieldTypeComboBox);
		fieldTypeComboBox.setBounds(160,96,100,28);

		jPanel1.add(fieldValueTextField);
		fieldValueTextField.setBounds(160,65,260,26);

		jPanel1.add(fieldNameTextField);
		fieldNameTextField.setBounds(160,33,260,26);

		fieldValueLabel.setHorizontalAlignment(JLabel.RIGHT);
		fieldValueLabel.setText("Value/label:");
		jPanel1.add(fieldValueLabel);
		fieldValueLabel.setBounds(10,70,140,16);

		okButton.setText("Ok");
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				okButtonActionPerformed(evt);
			}
		});

		okButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(MouseEvent evt)
			{
				okButtonMousePressed(evt);
			}
		});

		jPanel1.add(okButton);
		okButton.setBounds(170,190,120,26);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel1.add(cancelButton);
		cancelButton.setBounds(300,190,120,26);

		jPanel1.add(buttonsSeparator);
		buttonsSeparator.setBounds(20,170,400,2);

		fieldNameLabel.setHorizontalAlignment(JLabel.RIGHT);
		fieldNameLabel.setText("Group name:");
		jPanel1.add(fieldNameLabel);
		fieldNameLabel.setBounds(10,40,140,16);

		styleClassComboBox.setEditable(true);
		styleClassComboBox.setFocusCycleRoot(true);
		styleClassComboBox.setVerifyInputWhenFocusTarget(false);
		styleClassComboBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				styleClassComboBoxActionPerformed(evt);
			}
		});

		jPanel1.add(styleClassComboBox);
		styleClassComboBox.setBounds(160,130,130,28);

		styleClassLabel.setHorizontalAlignment(JLabel.RIGHT);
		styleClassLabel.setText("Style:");
		jPanel1.add(styleClassLabel);
		styleClassLabel.setBounds(10,130,140,16);

		getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

		pack();
	}

	private void styleClassComboBoxActionPerformed(ActionEvent evt)
	{
	}

	final void okButtonMousePressed(MouseEvent evt)
	{
		// Runs on mouse press, so focus moves to Ok before the action event that fires on release.
		okButton.requestFocus();
	}

	private void fieldTypeComboBoxActionPerformed(ActionEvent evt)
	{
	}

	private void cancelButtonActionPerformed(ActionEvent evt)
	{
		setVisible(false);
		// Marks the result as cancelled so that getNewAttributes returns null.
		cancel = true;
		dispose();
	}

	private void okButtonActionPerformed(ActionEvent evt)
	{
		// Clearing the flag lets getNewAttributes build a result even if an earlier close had set
		// it.
		cancel = false;
		setVisible(false);
		dispose();
	}

	/** Closes the dialog */
	final void closeDialog(java.awt.event.WindowEvent evt)
	{
		// Closing the window with its frame button counts as a cancel.
		cancel = true;
		setVisible(false);
		dispose();
	}

	public void setVisible(boolean visible)
	{
		// The size is fixed at 440 by 270 on every call, which gives the centering below the final
		// dimensions.
		setSize(440, 270);
		// Example: a parent at x 100 that is 800 wide puts the 440-wide dialog at 100 + 400 - 220
		// = 280; getLocationOnScreen needs the parent to be showing.
		if (visible)
		{
			// center in the parent editor, not in the screen
			setLocation((int) (getParent().getLocationOnScreen().x + getParent().getBounds().getWidth() / 2
					- getBounds().getWidth() / 2),
					(int) (getParent().getLocationOnScreen().y + getParent().getBounds().getHeight() / 2 - getBounds().getHeight() / 2));
		}

		super.setVisible(visible);
	}

	/**
	 * Read by getNewAttributes; it is false until one of the closing handlers sets it.
	 */
	boolean cancel = false;

	/**
	 * Must be assigned before initDialogFields, which reads its style classes and renderer.
	 */
	HTMLEditor htmlPanel;

	/** initializes the form fields to values loaded from the document. */

	public void initDialogFields(AttributeSet attributeSet)
	{
		attributes = attributeSet;

		// Each attribute is copied into its control only when present with that value; otherwise
		// the control is reset, so values from an earlier use of the dialog don't linger.
		String formFieldName = (String) attributeSet.getAttribute(HTML.Attribute.NAME);

		if (formFieldName != null && attributes.containsAttribute(HTML.Attribute.NAME, formFieldName))
			fieldNameTextField.setText(formFieldName);

		else
			fieldNameTextField.setText("");

		String formFieldValue = (String) attributeSet.getAttribute(HTML.Attribute.VALUE);

		if (formFieldValue != null && attributes.containsAttribute(HTML.Attribute.VALUE, formFieldValue))
			fieldValueTextField.setText(formFieldValue);

		else
			fieldValueTextField.setText("");

		String checkedValue = (String) attributeSet.getAttribute(HTML.Attribute.CHECKED);

		// The document's value is lowercased so that CHECKED or Checked matches the "checked"
		// entry.
		if (checkedValue != null && attributes.containsAttribute(HTML.Attribute.CHECKED, checkedValue))
			fieldTypeComboBox.setSelectedItem(checkedValue.toLowerCase());

		else
			fieldTypeComboBox.setSelectedItem("not checked");

		// The class list is rebuilt from the editor on each call, replacing the previous model.
		styleClassComboBox.setModel(new DefaultComboBoxModel(htmlPanel.getStyleClasses()));

		String styleClass = (String) attributeSet.getAttribute(HTML.Attribute.CLASS);

		// A class missing from the attributes leaves no selection (index -1), which
		// getNewAttributes turns into removing CLASS.
		if (styleClass != null && attributes.containsAttribute(HTML.Attribute.CLASS, styleClass))
			styleClassComboBox.setSelectedItem(styleClass);

		else
			styleClassComboBox.setSelectedIndex(-1);

		styleClassComboBox.setRenderer(htmlPanel.getStyleClassRendererInstance());

		okButton.requestFocus();
	}

	/** @return the new set of attributes. */

	public AttributeSet getNewAttributes()
	{
		// Null tells the caller the dialog was cancelled or closed.
		if (cancel)
			return null;

		// Starts from a copy of the loaded attributes so unedited ones carry over;
		// initDialogFields must run first to set them.
		SimpleAttributeSet newAttribs = new SimpleAttributeSet(attributes);

		if (fieldTypeComboBox.getSelectedItem().equals("checked"))
			newAttribs.addAttribute(HTML.Attribute.CHECKED, "checked");

		else
			newAttribs.removeAttribute(HTML.Attribute.CHECKED);

		// Name and value are always written, even as empty strings.
		newAttribs.addAttribute(HTML.Attribute.NAME, fieldNameTextField.getText());
		newAttribs.addAttribute(HTML.Attribute.VALUE, fieldValueTextField.getText());

		// An empty or cleared style selection removes CLASS instead of writing an empty class.
		if (styleClassComboBox.getSelectedItem() == null || styleClassComboBox.getSelectedItem().equals(""))
			newAttribs.removeAttribute(HTML.Attribute.CLASS);

		else
			newAttribs.addAttribute(HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem());

		return newAttribs;
	}

	public void initFileDialog(JFileChooser chooser)
	{
		fileChooser = chooser;
	}
}
