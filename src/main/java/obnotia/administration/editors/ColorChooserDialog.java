/*
 * Shows a JColorChooser above Ok, Automatic and Cancel buttons, and records which one closed the
 * dialog in actionResult. Every change in the chooser's selection model reaches stateChanged,
 * which copies the chosen color into selectedColor. Call setSelectedColor, then setVisible(true),
 * and after that read getActionResult and getSelectedColor. When the dialog is modal,
 * setVisible(true) blocks until a button or the window close hides it. setVisible(true) clears
 * selectedColor, so getSelectedColor returns null unless the user changed the color while the
 * dialog was shown.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorChooserDialog
	extends JDialog implements ChangeListener
{

	public ColorChooserDialog(Frame parent, boolean modal, String title)
	{
		super(parent, modal);
		setTitle(title);
		initComponents();
		colorChooserPanel.getSelectionModel().addChangeListener(this);
		// Seeds initialColor with the chooser's background. The setVisible reset branch can then
		// only run if a caller later passes null to setSelectedColor.
		setSelectedColor(colorChooserPanel.getBackground());

	}

	public ColorChooserDialog(Dialog parent, boolean modal, String title)
	{
		super(parent, modal);
		setTitle(title);
		initComponents();
		colorChooserPanel.getSelectionModel().addChangeListener(this);
		setSelectedColor(colorChooserPanel.getBackground());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		colorChooserPanel = new javax.swing.JColorChooser();
		buttonsPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		autoButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// Closing the window counts as Cancel, through closeDialog.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		getContentPane().add(colorChooserPanel, java.awt.BorderLayout.CENTER);

		okButton.setText("Ok");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		buttonsPanel.add(okButton);

		autoButton.setText("Automatic");
		autoButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				autoButtonActionPerformed(evt);
			}
		});

		buttonsPanel.add(autoButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		buttonsPanel.add(cancelButton);

		getContentPane().add(buttonsPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The result is stored before hiding, because hiding a modal dialog returns control to the
		// caller, which reads getActionResult right away.
		actionResult = CANCEL_BUTTON;
		setVisible(false);
		dispose();
	}

	private void autoButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		actionResult = AUTOMATIC_BUTTON;
		setVisible(false);
		dispose();
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		actionResult = OK_BUTTON;
		setVisible(false);
		dispose();
	}
	Color selectedColor = null;
	Color initialColor = null;

	public void setSelectedColor(Color color)
	{
		// initialColor is recorded even when it is null. A null leaves the chooser's current color
		// as it is and makes the next setVisible(true) reset the chooser to its background.
		initialColor = color;
		if (color != null)
		{
			colorChooserPanel.setColor(color);
		}
	}

	public Color getSelectedColor()
	{
		return selectedColor;
	}

	/** Closes the dialog */
	final void closeDialog(java.awt.event.WindowEvent evt) {
		actionResult = CANCEL_BUTTON;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton autoButton;
	private javax.swing.JColorChooser colorChooserPanel;
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel buttonsPanel;
	private javax.swing.JButton okButton;
	public static int OK_BUTTON = 0;
	public static int AUTOMATIC_BUTTON = 1;
	public static int CANCEL_BUTTON = 2;
	/**
	 * Starts as OK_BUTTON and is not reset when the dialog is shown again, so only a button or a
	 * window close changes it.
	 */
	int actionResult = OK_BUTTON;

	/**
	 * @return the actionResult
	 */
	public int getActionResult()
	{
		return actionResult;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JDialog#setVisible(boolean)
	 */
	public void setVisible(boolean b)
	{
		if (b)
		{
			if (initialColor == null)
			{
				colorChooserPanel.setColor(colorChooserPanel.getBackground());
			}
			// This comes after the reset on the line above, so a color change fired by that reset
			// is discarded and does not count as a user choice.
			selectedColor = null;
		}
		// The fixed 440 by 440 size replaces the packed size on every show or hide.
		setSize(440, 440);
		// Example: a parent at screen x 100 and 800 wide gives 100 + 400 - 220 = 280.
		// getLocationOnScreen requires the parent to be showing on screen.
		if (b)
		{
			// center the dialog over its parent
			setLocation((int) (getParent().getLocationOnScreen().x + getParent().getBounds().getWidth() / 2.0 - getBounds().getWidth() / 2.0), (int) (getParent().getLocationOnScreen().y + getParent().getBounds().getHeight() / 2.0 - getBounds().getHeight() / 2.0));
		}
		super.setVisible(b);
	}

	public static void main(String[] args)
	{
	}

	public void stateChanged(ChangeEvent e)
	{
		// Reads the chooser rather than the event source, so selectedColor always holds the
		// chooser's current color.
		selectedColor = colorChooserPanel.getColor();
	}
}
