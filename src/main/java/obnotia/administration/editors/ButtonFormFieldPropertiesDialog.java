/*
 * Implements a modal dialog that edits the HTML attributes of a push button form field: name,
 * value, button type, style class and onclick handler. A caller sets htmlPanel, passes the
 * element's attributes to initDialogFields, shows the dialog, and after it is hidden calls
 * getNewAttributes. The cancel flag carries the outcome between those steps. Ok clears it, while
 * Cancel and closeDialog set it. A set flag makes getNewAttributes return null; otherwise it
 * returns a copy of the initial attributes with the edited values written over them. Components
 * sit at fixed pixel bounds on a panel with no layout manager.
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
 * Dialog for editing the properties of a push button form field.
 */
public class ButtonFormFieldPropertiesDialog extends javax.swing.JDialog {
    /**
     * Creates a new instance of ButtonFormFieldPropertiesDialog
     *
     * @param parent the parent frame
     */
    public ButtonFormFieldPropertiesDialog(Frame parent, boolean modal) {
        // The modal argument is ignored and true is always passed, so setVisible(true) blocks the
        // caller until Ok, Cancel or a window close hides the dialog.
        super(parent, true);
        initComponents();
    }

    /**
     * Creates a new instance of ButtonFormFieldPropertiesDialog
     *
     * @param parent the parent dialog
     */
    public ButtonFormFieldPropertiesDialog(Dialog parent, boolean modal) {
        super(parent, true);
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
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
        styleClassLabel = new javax.swing.JLabel();
        styleClassComboBox = new javax.swing.JComboBox();
        onClickLabel =  new javax.swing.JLabel();
        onClickTextField = new javax.swing.JTextField();
        setTitle("Push Button Properties");
        setResizable(false);
        addWindowListener(new ButtonFormFieldPropertiesDialogWindowListener(this));
                // With a null layout, every component below is placed only by its own setBounds
                // call, so a component added without bounds would not appear.
                jPanel1.setLayout(null);
                
                fieldPropertiesLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                fieldPropertiesLabel.setText("Form Field Properties");
                jPanel1.add(fieldPropertiesLabel);
                fieldPropertiesLabel.setBounds(10, 10, 240, 16);
                
                jPanel1.add(layoutSeparator);
                layoutSeparator.setBounds(255, 18, 165, 2);
                
                fieldTypeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                fieldTypeLabel.setText("Button type:");
                jPanel1.add(fieldTypeLabel);
                fieldTypeLabel.setBounds(0, 100, 120, 15);
                
                // The box is editable, so the user can type a type other than the three listed,
                // and getNewAttributes writes whatever item ends up selected.
                fieldTypeComboBox.setEditable(true);
                fieldTypeComboBox.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
                fieldTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "submit", "reset", "button" }));
                fieldTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            fieldTypeComboBoxActionPerformed(evt);
                        }
                    });
                
                jPanel1.add(fieldTypeComboBox);
                fieldTypeComboBox.setBounds(130, 96, 100, 24);
                
                fieldValueTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
                jPanel1.add(fieldValueTextField);
                fieldValueTextField.setBounds(150, 65, 270, 24);
                
                fieldNameTextField.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
                jPanel1.add(fieldNameTextField);
                fieldNameTextField.setBounds(150, 35, 270, 24);
                
                fieldValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                fieldValueLabel.setText("Value/label:");
                jPanel1.add(fieldValueLabel);
                fieldValueLabel.setBounds(10, 70, 130, 16);
                
                okButton.setText("Ok");
                okButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        okButtonActionPerformed(evt);
                    }
                });
                
                okButton.addMouseListener(new ButtonFormFieldPropertiesDialogOkButtonMouseListener(this));
        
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
                fieldNameLabel.setBounds(10, 40, 130, 16);
                
        styleClassLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        styleClassLabel.setText("Style:");
                jPanel1.add(styleClassLabel);
        styleClassLabel.setBounds(10, 130, 110, 16);
                
        styleClassComboBox.setEditable(true);
        styleClassComboBox.setFocusCycleRoot(true);
        styleClassComboBox.setVerifyInputWhenFocusTarget(false);
        jPanel1.add(styleClassComboBox);
        styleClassComboBox.setBounds(130, 126, 130, 24);
		onClickLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		onClickLabel.setText("OnClick:");
										  
		jPanel1.add(onClickLabel);
                
        onClickLabel.setBounds(240, 100, 80, 16);
        
                jPanel1.add(onClickTextField);
                onClickTextField.setBounds(330, 96, 90, 24);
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
    final void okButtonMouseReleased(MouseEvent evt) {
        ;
    }
    private void fieldTypeComboBoxActionPerformed(ActionEvent evt) {
        ;
    }
    /**
     * Marks the dialog as cancelled, so a later getNewAttributes returns null and the edits are
     * discarded.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        cancel = true;
    }
    /**
     * Clears the flag explicitly, so a dialog reused after an earlier cancel again yields
     * attributes.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        cancel = false;
        setVisible(false);
    }
    /**
     * Closing the window is treated exactly like Cancel.
     */
    final void closeDialog(WindowEvent evt) {
        cancel = true;
        setVisible(false);
    }
    /**
     * Forces a fixed 440x270 size on every call, then centres the dialog on its parent when
     * showing it. Example: a parent at screen (100, 50) sized 800x600 gives x = 100 + 400 - 220 =
     * 280 and y = 50 + 300 - 135 = 215. The parent must be showing, because getLocationOnScreen
     * throws otherwise.
     */
    public void setVisible(boolean b) {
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
     * Stays false until Cancel or a window close sets it. getNewAttributes reads it to decide
     * between null and a new attribute set.
     */
    boolean cancel = false;
    /**
     * Must be set before initDialogFields, which calls it for both the style class list and the
     * combo box renderer.
     */
    public HTMLEditor htmlPanel;
    
    /**
     * Stores the set for getNewAttributes to copy, then fills each field. A string attribute is
     * shown only when it is non-null and containsAttribute confirms that exact name/value pair;
     * otherwise the field is blanked. A value that is not a String fails the cast with a
     * ClassCastException.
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
        
        String fieldType = (String)attribs.getAttribute(HTML.Attribute.TYPE);
        if ((fieldType != null) && (attributes.containsAttribute(HTML.Attribute.TYPE, fieldType))){
            // Lowercasing lets a stored "SUBMIT" match the "submit" entry. A missing type falls
            // back to "button".
            fieldTypeComboBox.setSelectedItem(fieldType.toLowerCase());
        }else
            fieldTypeComboBox.setSelectedItem("button");
        
        // The model is rebuilt on every call, so the list reflects htmlPanel's style classes at
        // that moment.
        styleClassComboBox.setModel(new javax.swing.DefaultComboBoxModel(htmlPanel.getStyleClasses()));
        
        String styleClass = (String)attribs.getAttribute(HTML.Attribute.CLASS);
        if ((styleClass != null) && (attributes.containsAttribute(HTML.Attribute.CLASS, styleClass))){
            styleClassComboBox.setSelectedItem(styleClass);
        }else{
            // Index -1 leaves nothing selected, so getNewAttributes removes the class unless the
            // user picks or types one.
            styleClassComboBox.setSelectedIndex(-1);
        }
        
        styleClassComboBox.setRenderer(htmlPanel.getStyleClassRendererInstance());
        
        // A null result leaves the text field empty; any other value is shown through its
        // toString.
        Object onClickAttribute = ObnotiaUtilities.getIgnoreCaseAttributeName("onclick",attribs);
        
        if (onClickAttribute != null)
            onClickTextField.setText(onClickAttribute.toString());
        else
            onClickTextField.setText("");
        
            okButton.requestFocus();
    }
    /**
     * Must follow initDialogFields, since it copies the attributes stored there. TYPE, NAME and
     * VALUE are always written, even as empty strings, while CLASS and onclick are removed when
     * left blank.
     */
    public javax.swing.text.AttributeSet getNewAttributes(){
        if (cancel)
            return null;
        SimpleAttributeSet newAttribs = new SimpleAttributeSet(attributes);
        
        // On the editable box this can be text the user typed, not just one of the three listed
        // types.
        newAttribs.addAttribute(HTML.Attribute.TYPE, fieldTypeComboBox.getSelectedItem());
        newAttribs.addAttribute(HTML.Attribute.NAME, fieldNameTextField.getText());
        newAttribs.addAttribute(HTML.Attribute.VALUE, fieldValueTextField.getText());
        
        
        // An empty or null selection removes CLASS, so a class copied from the original does not
        // survive. For example, clearing the box to "" drops the attribute.
        if ((styleClassComboBox.getSelectedItem() !=null) && (!styleClassComboBox.getSelectedItem().equals(""))){
            newAttribs.addAttribute(HTML.Attribute.CLASS,styleClassComboBox.getSelectedItem());
         }else{
            newAttribs.removeAttribute(HTML.Attribute.CLASS);
        }
        // The copied onclick may be stored under any casing; it is dropped first, so the field's
        // value is the only handler written.
        java.util.Enumeration names = attributes.getAttributeNames();
        // Names come from the original set rather than the copy being changed, so removing entries
        // from the copy does not affect this enumeration.
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            if (name.toString().equalsIgnoreCase("onclick"))
                newAttribs.removeAttribute(name);
        }
        // The handler is stored under the plain string key "onclick", not an HTML.Attribute. Text
        // of only spaces trims to "" and leaves no handler.
        if ((onClickTextField.getText() != null) && (!onClickTextField.getText().trim().equals("")))
            newAttribs.addAttribute("onclick",onClickTextField.getText());
        else
            newAttribs.removeAttribute("onclick");
        
        return newAttribs;
    }
    public void initFileDialog(JFileChooser fileCh){
        fileChooser = fileCh;
    }
   private javax.swing.JTextField onClickTextField;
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
    private javax.swing.JLabel onClickLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField fieldValueTextField;
    JFileChooser fileChooser;
    /**
     * Set by initDialogFields and used only as the source of getNewAttributes' copy. It is never
     * changed in place.
     */
    AttributeSet attributes;
}
