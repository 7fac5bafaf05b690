/*
 * Implements a modal dialog that edits the HTML attributes of a check box form field: name, value,
 * initial checked state and style class. A caller sets htmlPanel, passes the element's attributes
 * to initDialogFields, shows the dialog, and then calls getNewAttributes. The cancel flag links
 * those steps. Ok clears it, while Cancel and closeDialog set it, and each of these paths hides
 * and disposes the window. A set flag makes getNewAttributes return null; otherwise it returns a
 * copy of the initial attributes with the edited values applied. Components are positioned by
 * fixed pixel bounds on a layout-free panel.
 */
package obnotia.administration.editors;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFileChooser;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Dialog for editing the properties of a check box form field.
 */
public class CheckBoxFormFieldPropertiesDialog extends javax.swing.JDialog {
    /**
     * Creates a new instance of CheckBoxFormFieldPropertiesDialog
     *
     * @param parent parent window
     * @param modal ignored, the dialog is always modal
     */
    public CheckBoxFormFieldPropertiesDialog(Frame parent, boolean modal) {
        super(parent, true);
        initComponents();
    }
    /**
     * Creates a new instance of CheckBoxFormFieldPropertiesDialog
     *
     * @param parent parent window
     * @param modal ignored, the dialog is always modal
     */
    public CheckBoxFormFieldPropertiesDialog(Dialog parent, boolean modal) {
        super(parent, true);
        initComponents();
    }
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        fieldPropertiesLabel = new javax.swing.JLabel();
        layoutSeparator = new javax.swing.JSeparator();
        fieldTypeLabel = new javax.swing.JLabel();
        fieldTypeComboBox = new javax.swing.JComboBox();
        fieldValueTextField = new javax.swing.JTextField();
        fieldNameTextField = new javax.swing.JTextField();
        fieldValueLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        buttonsSeparator = new javax.swing.JSeparator();
        fieldNameLabel = new javax.swing.JLabel();
        styleClassComboBox = new javax.swing.JComboBox();
        styleClassLabel = new javax.swing.JLabel();
        setTitle("Check Box Properties");
        setResizable(false);
        addWindowListener(new CheckBoxFormFieldPropertiesDialogWindowListener(this));
        jPanel1.setLayout(null);
        
        fieldPropertiesLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldPropertiesLabel.setText("Form Field Properties");
        jPanel1.add(fieldPropertiesLabel);
        fieldPropertiesLabel.setBounds(10, 10, 230, 16);
        
        jPanel1.add(layoutSeparator);
        layoutSeparator.setBounds(250, 20, 170, 1);
        
        fieldTypeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldTypeLabel.setText("Initial state:");
        jPanel1.add(fieldTypeLabel);
        fieldTypeLabel.setBounds(10, 100, 140, 16);
        
        fieldTypeComboBox.setEditable(true);
        fieldTypeComboBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        // The two entries map to the CHECKED attribute only through an exact match on "checked" in
        // getNewAttributes. A typed "Checked" or any other text removes the attribute.
        fieldTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "checked", "not checked" }));
        fieldTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
                                                public void actionPerformed(java.awt.event.ActionEvent evt) {
                                                    fieldTypeComboBoxActionPerformed(evt);
                                                }
                                            });
        
        jPanel1.add(fieldTypeComboBox);
        fieldTypeComboBox.setBounds(160, 96, 100, 24);
        
        fieldValueTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        jPanel1.add(fieldValueTextField);
        fieldValueTextField.setBounds(160, 65, 260, 24);
        
        fieldNameTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        jPanel1.add(fieldNameTextField);
        fieldNameTextField.setBounds(160, 35, 260, 24);
        
        fieldValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldValueLabel.setText("Value:");
        jPanel1.add(fieldValueLabel);
        fieldValueLabel.setBounds(10, 70, 140, 16);
        
        okButton.setText("Ok");
        okButton.addActionListener(new java.awt.event.ActionListener() {
                                       public void actionPerformed(java.awt.event.ActionEvent evt) {
                                           okButtonActionPerformed(evt);
                                       }
                                   });
        
        okButton.addMouseListener(new CheckBoxFormFieldPropertiesDialogOkButtonMouseListener(this));
        
        jPanel1.add(okButton);
        okButton.setBounds(170, 190, 120, 26);
        
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                                           public void actionPerformed(java.awt.event.ActionEvent evt) {
                                               cancelButtonActionPerformed(evt);
                                           }
                                       });
        
        jPanel1.add(cancelButton);
        cancelButton.setBounds(300, 190, 120, 26);
        
        jPanel1.add(buttonsSeparator);
        buttonsSeparator.setBounds(20, 170, 400, 2);
        
        fieldNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        fieldNameLabel.setText("Field name:");
        jPanel1.add(fieldNameLabel);
        fieldNameLabel.setBounds(10, 40, 140, 16);
        
        styleClassComboBox.setEditable(true);
        styleClassComboBox.setFocusCycleRoot(true);
        styleClassComboBox.setVerifyInputWhenFocusTarget(false);
        jPanel1.add(styleClassComboBox);
        styleClassComboBox.setBounds(160, 126, 130, 24);
        
        styleClassLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        styleClassLabel.setText("Style:");
        jPanel1.add(styleClassLabel);
        styleClassLabel.setBounds(10, 130, 140, 16);
        
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
        
        pack();
    }
    
    /**
     * Moves keyboard focus to Ok on a mouse press. It is package-private, so other classes in this
     * package can call it.
     */
    final void okButtonMousePressed(MouseEvent evt) {
        okButton.requestFocus();
    }
    private void fieldTypeComboBoxActionPerformed(ActionEvent evt) {
        ;
    }
    /**
     * Dispose releases the window's native resources, but the flag and the field contents stay
     * readable, so getNewAttributes still works after the dialog closes.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        cancel = true;
        dispose();
    }
    private void okButtonActionPerformed(ActionEvent evt) {
        // Clearing the flag lets a dialog that was cancelled before return attributes this time.
        cancel = false;
        setVisible(false);
        dispose();
    }
    /**
     * Closing the window counts as a cancel, so edits are discarded.
     */
    final void closeDialog(WindowEvent evt) {
        cancel = true;
        setVisible(false);
        dispose();
    }
    /**
     * Resizes the dialog and, when showing it, centers it over its parent.
     *
     * @param b true to show the dialog, false to hide it
     */
    public void setVisible(boolean b) {
        // The size is fixed before centring, so the offsets use the final size. Example: a parent
        // at (0, 0) sized 1000x700 places the dialog at (500 - 220, 350 - 135) = (280, 215). The
        // parent must be showing, because getLocationOnScreen throws otherwise.
        setSize(440,270);
        
        if (b) {
            setLocation(
                (int)(getParent().getLocationOnScreen().x+(getParent().getBounds().getWidth()/2)-(getBounds().getWidth()/2)),
                (int)(getParent().getLocationOnScreen().y+(getParent().getBounds().getHeight()/2)-(getBounds().getHeight()/2))
            );
        }
        super.setVisible(b);
    }
    /**
     * False until Cancel or a window close sets it. getNewAttributes returns null while it is
     * true.
     */
    boolean cancel = false;
    /**
     * Must be set before initDialogFields, which asks it for the style class list.
     */
    HTMLEditor htmlPanel;
    
    /**
     * Stores the set for getNewAttributes and fills the fields. A string attribute is shown only
     * when it is non-null and containsAttribute confirms that exact pair; otherwise the field is
     * blanked. A value that is not a String fails the cast.
     */
    public void initDialogFields(javax.swing.text.AttributeSet attribs){
        attributes = attribs;
        
        String formFieldName = (String)attribs.getAttribute(HTML.Attribute.NAME);
        if ((formFieldName != null) && (attributes.containsAttribute(HTML.Attribute.NAME, formFieldName))){
            fieldNameTextField.setText(formFieldName);
        }else
            fieldNameTextField.setText("");
        
        String formFieldValue = (String)attribs.getAttribute(HTML.Attribute.VALUE);
        if ((formFieldValue != null) && (attributes.containsAttribute(HTML.Attribute.VALUE, formFieldValue))){
            fieldValueTextField.setText(formFieldValue);
        }else
            fieldValueTextField.setText("");
        
        // A stored "CHECKED" lowercases to "checked" and selects that entry. Any other value
        // appears as typed text, and unless it equals "checked", getNewAttributes will drop the
        // attribute. A missing attribute selects "not checked".
        String checkedValue = (String)attribs.getAttribute(HTML.Attribute.CHECKED);
        if ((checkedValue != null) && (attributes.containsAttribute(HTML.Attribute.CHECKED, checkedValue))){
            fieldTypeComboBox.setSelectedItem(checkedValue.toLowerCase());
        }else
            fieldTypeComboBox.setSelectedItem("not checked");
        
        // The list is rebuilt on each call from htmlPanel's current style classes.
        styleClassComboBox.setModel(new javax.swing.DefaultComboBoxModel(htmlPanel.getStyleClasses()));
        
        String styleClass = (String)attribs.getAttribute(HTML.Attribute.CLASS);
        if ((styleClass != null) && (attributes.containsAttribute(HTML.Attribute.CLASS, styleClass))){
            styleClassComboBox.setSelectedItem(styleClass);
        }else{
            // Index -1 clears the selection, and getNewAttributes then removes CLASS unless the
            // user picks or types one.
            styleClassComboBox.setSelectedIndex(-1);
        }
        
    }
    
    /**
     * Method getNewAttributes
     *
     * @return returns the new attributes, or null if the dialog was cancelled
     */
    public javax.swing.text.AttributeSet getNewAttributes(){
        if (cancel)
            return null;
        
        // Starting from a copy keeps every attribute this dialog does not edit, and leaves the
        // original set unchanged.
        SimpleAttributeSet newAttribs = new SimpleAttributeSet(attributes);
        
        if (fieldTypeComboBox.getSelectedItem().equals("checked"))
            newAttribs.addAttribute(HTML.Attribute.CHECKED, "checked");
        else
            newAttribs.removeAttribute(HTML.Attribute.CHECKED);
        // Name and value are always written, as empty strings when the fields are blank, and are
        // never removed.
        newAttribs.addAttribute(HTML.Attribute.NAME, fieldNameTextField.getText());
        newAttribs.addAttribute(HTML.Attribute.VALUE, fieldValueTextField.getText());
        
        // Only a null selection removes CLASS. Text typed into the editable box, even an empty
        // string, is written as the class value.
        if (styleClassComboBox.getSelectedItem() != null){
            newAttribs.addAttribute(HTML.Attribute.CLASS,styleClassComboBox.getSelectedItem());
        }else{
            newAttribs.removeAttribute(HTML.Attribute.CLASS);
        }
        
        return newAttribs;
    }
    public void initFileDialog(JFileChooser fileCh){
        fileChooser = fileCh;
    }
    private javax.swing.JSeparator layoutSeparator;
    private javax.swing.JLabel fieldNameLabel;
    private javax.swing.JTextField fieldNameTextField;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JComboBox fieldTypeComboBox;
    private javax.swing.JComboBox styleClassComboBox;
    private javax.swing.JLabel styleClassLabel;
    private javax.swing.JLabel fieldTypeLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel fieldPropertiesLabel;
    private javax.swing.JSeparator buttonsSeparator;
    private javax.swing.JLabel fieldValueLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField fieldValueTextField;
    JFileChooser fileChooser;
    /**
     * Set by initDialogFields and read only as the base of getNewAttributes' copy.
     */
    AttributeSet attributes;
}
