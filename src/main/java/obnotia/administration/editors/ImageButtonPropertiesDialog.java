/*
 * A modal Swing dialog that edits the attributes of an HTML picture element: source, form field
 * name, alternative text, style class, alignment, border, spacing and size. The caller first hands
 * in an HTMLEditor with setHtmlPanel and optionally a picture source (initFileDialog,
 * initRemoteFileDialog, setCustomImageBrowsable). It then loads an AttributeSet with
 * initDialogFields, shows the dialog, and reads the result with getNewAttributes. The dialog
 * shares two pieces of state between these steps. The stored attributes field is the base that
 * edits are copied onto. The cancel flag is set by every closing path and decides whether a result
 * or null comes back.
 */
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.extensions.BrowsableComponent;
import obnotia.administration.editors.filechooser.CustomFileChooser;

/**
 * The three tabs (form field, general, appearance) sit over an OK/Cancel row; edits stay in the
 * widgets until getNewAttributes reads them.
 */
public class ImageButtonPropertiesDialog extends JDialog {

  /**
   * When set, this source is tried before fileChooser and remoteFileDialog by the browse handler.
   */
  BrowsableComponent imageBrowsable;

  private JComboBox alignmentCombo;
  private JLabel layoutLabel;
  private JRadioButton heightPixelsRadioBtn;
  private JSeparator layoutSeparator;
  private JLabel fieldNameLabel;
  private JTextField borderThicknessTextField;
  private JLabel horizontalSpacingLabel;
  private JTextField pictureSrcTextField;
  private JTextField specifyHeightTextField;
  private JTextField fieldNameTextField;
  private JPanel jPanel1;
  private JLabel widthLabel;
  private JLabel borderThicknessLabel;
  private JSeparator sizeSeparator;
  private JLabel altTextLabel;
  private JRadioButton widthPercentsRadioBtn;
  private JComboBox styleClassComboBox;
  private JLabel styleClassLabel;
  private JPanel jPanel2;
  private JPanel formFieldPanel;
  private JTextField specifyWidthTextField;
  private ButtonGroup widthRadioBtnGroup;
  private JLabel verticalSpacingLabel;
  private JRadioButton widthPixelsRadioBtn;
  private JButton pictureSrcBrowseButton;
  private JButton cancelButton;
  private JLabel heightLabel;
  private JTextField verticalSpacingTextField;
  private JSeparator jSeparator1;
  private JTabbedPane mainTabPane;
  private JLabel pictureSrcLabel;
  private ButtonGroup heightRadioBtnGroup;
  private JLabel sizeLabel;
  private JLabel alignmentLabel;
  private JTextField altTextTextField;
  private JRadioButton heightPercentsRadioBtn;
  private JCheckBox sizeCheckBox;
  private JPanel generalTabBasePanel;
  private JPanel appearanceTabBasePanel;
  private JTextField horizontalSpacingTextField;
  private JButton okButton;

  /**
   * Set by initFileDialog; the browse handler tries it second, after imageBrowsable and before
   * remoteFileDialog.
   */
  JFileChooser fileChooser;
  /**
   * Kept from initDialogFields so getNewAttributes can copy it; keys this dialog never edits are
   * carried through unchanged.
   */
  AttributeSet attributes;

  public ImageButtonPropertiesDialog(Frame parent, boolean modal) {
    // The dialog is always modal: the superclass gets true whatever the modal argument holds.
    super(parent, true);
    initComponents ();
    // The size fields start disabled, and giving them the dialog's background makes them look
    // inactive until sizeCheckBoxStateChanged turns them white.
    specifyHeightTextField.setBackground(getBackground());
    specifyWidthTextField.setBackground(getBackground());
  }
  public ImageButtonPropertiesDialog(java.awt.Dialog parent, boolean modal) {
    // Same setup as the Frame constructor, for a dialog opened over another dialog.
    super(parent,true);
    initComponents ();
    specifyHeightTextField.setBackground(getBackground());
    specifyWidthTextField.setBackground(getBackground());
  }
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents () {//GEN-BEGIN:initComponents
    widthRadioBtnGroup = new ButtonGroup()
    ;
    heightRadioBtnGroup = new ButtonGroup()
    ;
    mainTabPane = new JTabbedPane()
    ;
    formFieldPanel = new JPanel()
    ;
    fieldNameTextField = new JTextField()
    ;
    fieldNameLabel = new JLabel()
    ;
    generalTabBasePanel = new JPanel()
    ;
    pictureSrcTextField = new JTextField()
    ;
    pictureSrcBrowseButton = new JButton()
    ;
    pictureSrcLabel = new JLabel()
    ;
    altTextTextField = new JTextField()
    ;
    altTextLabel = new JLabel()
    ;
    jSeparator1 = new JSeparator()
    ;
    jPanel2 = new JPanel()
    ;
    styleClassComboBox = new JComboBox()
    ;
    styleClassLabel = new JLabel()
    ;
    appearanceTabBasePanel = new JPanel()
    ;
    sizeLabel = new JLabel()
    ;
    sizeSeparator = new JSeparator()
    ;
    layoutSeparator = new JSeparator()
    ;
    borderThicknessLabel = new JLabel()
    ;
    layoutLabel = new JLabel()
    ;
    verticalSpacingLabel = new JLabel()
    ;
    alignmentCombo = new JComboBox()
    ;
    verticalSpacingTextField = new JTextField()
    ;
    alignmentLabel = new JLabel()
    ;
    horizontalSpacingLabel = new JLabel()
    ;
    borderThicknessTextField = new JTextField()
    ;
    horizontalSpacingTextField = new JTextField()
    ;
    sizeCheckBox = new JCheckBox()
    ;
    specifyHeightTextField = new JTextField()
    ;
    specifyWidthTextField = new JTextField()
    ;
    heightLabel = new JLabel()
    ;
    widthLabel = new JLabel()
    ;
    heightPercentsRadioBtn = new JRadioButton()
    ;
    widthPixelsRadioBtn = new JRadioButton()
    ;
    heightPixelsRadioBtn = new JRadioButton()
    ;
    widthPercentsRadioBtn = new JRadioButton()
    ;
    jPanel1 = new JPanel()
    ;
    okButton = new JButton()
    ;
    cancelButton = new JButton()
    ;

    setTitle("Picture Properties");
    setResizable(false)
    ;
    // The listener is handed this dialog; closeDialog is the handler here for a window close and
    // records it as a cancel.
    addWindowListener(new ImageButtonPropertiesDialogWindowListener(this));

    // With a null layout, each child keeps a zero size unless setBounds is called, which is why
    // every add below is followed by setBounds.
    formFieldPanel.setLayout(null)
;

    formFieldPanel.add(fieldNameTextField)
;

    fieldNameTextField.setBounds(140, 75, 210, 24)
;

    fieldNameLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    fieldNameLabel.setText("Field Name:")
;
    formFieldPanel.add(fieldNameLabel)
;

    fieldNameLabel.setBounds(11, 80, 120, 16)
;

    mainTabPane.addTab("Form Field", formFieldPanel)
;

    generalTabBasePanel.setLayout(null)
;

    generalTabBasePanel.add(pictureSrcTextField)
;

    pictureSrcTextField.setBounds(20, 40, 230, 26)
;

    pictureSrcBrowseButton.setText("Browse..")
;
    // The browse button is left enabled here; initFileDialog, initRemoteFileDialog and
    // setCustomImageBrowsable later turn it on or off.
    pictureSrcBrowseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        pictureSrcBrowseButtonActionPerformed(evt);
      }
    });
    generalTabBasePanel.add(pictureSrcBrowseButton)
;

    pictureSrcBrowseButton.setBounds(260, 40, 120, 26)
;

    pictureSrcLabel.setHorizontalAlignment(SwingConstants.LEFT)
;
    pictureSrcLabel.setText("Picture source")
;
    generalTabBasePanel.add(pictureSrcLabel)
;

    pictureSrcLabel.setBounds(20, 20, 200, 16)
;

    generalTabBasePanel.add(altTextTextField)
;

    altTextTextField.setBounds(20, 120, 340, 24)
;

    altTextLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    altTextLabel.setText("Alternative text")
;
    generalTabBasePanel.add(altTextLabel)
;

    altTextLabel.setBounds(10, 100, 170, 16)
;

    generalTabBasePanel.add(jSeparator1)
;

    jSeparator1.setBounds(200, 108, 160, 1)
;

    generalTabBasePanel.add(jPanel2)
;

    jPanel2.setBounds(130, 240, 10, 10)
;

    // Editable, so a class name that getStyleClasses does not list can still be typed in.
    styleClassComboBox.setEditable(true)
;
    styleClassComboBox.setFocusCycleRoot(true)
;
    styleClassComboBox.setVerifyInputWhenFocusTarget(false)
;
    generalTabBasePanel.add(styleClassComboBox)
;

    styleClassComboBox.setBounds(110, 166, 130, 24)
;

    styleClassLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    styleClassLabel.setText("Style:")
;
    generalTabBasePanel.add(styleClassLabel)
;

    styleClassLabel.setBounds(10, 170, 90, 16)
;

    mainTabPane.addTab("General", generalTabBasePanel)
;

    appearanceTabBasePanel.setLayout(null)
;

    sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    sizeLabel.setText("Size")
;
    appearanceTabBasePanel.add(sizeLabel)
;

    sizeLabel.setBounds(10, 110, 100, 16)
;

    appearanceTabBasePanel.add(sizeSeparator)
;

    sizeSeparator.setBounds(120, 118, 210, 1)
;

    appearanceTabBasePanel.add(layoutSeparator)
;

    layoutSeparator.setBounds(130, 18, 200, 1)
;

    borderThicknessLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    borderThicknessLabel.setText("Border thickness:")
;
    appearanceTabBasePanel.add(borderThicknessLabel)
;

    borderThicknessLabel.setBounds(0, 70, 160, 16)
;

    layoutLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    layoutLabel.setText("Layout")
;
    appearanceTabBasePanel.add(layoutLabel)
;

    layoutLabel.setBounds(10, 10, 110, 16)
;

    verticalSpacingLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    verticalSpacingLabel.setText("Vertical spacing:")
;
    appearanceTabBasePanel.add(verticalSpacingLabel)
;

    verticalSpacingLabel.setBounds(230, 70, 150, 20)
;

    alignmentCombo.setEditable(true)
;
    // The list entries are lower case apart from "Default", which initDialogFields matches by
    // lower-casing the loaded value and getNewAttributes matches ignoring case.
    alignmentCombo.setModel(new DefaultComboBoxModel(new String[] { "Default", "left", "right", "top", "texttop", "middle", "absmiddle", "baseline", "bottom", "absbottom" })
);
    appearanceTabBasePanel.add(alignmentCombo)
;

    alignmentCombo.setBounds(150, 36, 80, 24)
;

    verticalSpacingTextField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        verticalSpacingTextFieldActionPerformed(evt);
      }
    });

    appearanceTabBasePanel.add(verticalSpacingTextField)
;

    verticalSpacingTextField.setBounds(390, 70, 20, 24)
;

    alignmentLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    alignmentLabel.setText("Alignment:")
;
    appearanceTabBasePanel.add(alignmentLabel)
;

    alignmentLabel.setBounds(0, 40, 140, 16)
;

    horizontalSpacingLabel.setHorizontalAlignment(SwingConstants.RIGHT)
;
    horizontalSpacingLabel.setText("Horizontal spacing:")
;
    appearanceTabBasePanel.add(horizontalSpacingLabel)
;

    horizontalSpacingLabel.setBounds(230, 40, 150, 16)
;

    borderThicknessTextField.setFont(new Font("Dialog", Font.PLAIN, 11))
;
    // This "0" only shows until initDialogFields runs, which replaces it with the loaded border or
    // an empty string.
    borderThicknessTextField.setText("0")
;
    appearanceTabBasePanel.add(borderThicknessTextField)
;

    borderThicknessTextField.setBounds(170, 70, 50, 24)
;

    appearanceTabBasePanel.add(horizontalSpacingTextField)
;

    horizontalSpacingTextField.setBounds(390, 40, 20, 24)
;

    sizeCheckBox.setText("Specify Size")
;
    // Only the change listener below does work; this action hook is empty.
    sizeCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        sizeCheckBoxActionPerformed(evt);
      }
    });
    sizeCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        sizeCheckBoxStateChanged(evt);
      }
    });
    appearanceTabBasePanel.add(sizeCheckBox)
;

    sizeCheckBox.setBounds(30, 150, 130, 24)
;

    // The size text fields and all four unit radio buttons start disabled and are switched
    // together by sizeCheckBoxStateChanged.
    specifyHeightTextField.setEnabled(false)
;
    appearanceTabBasePanel.add(specifyHeightTextField)
;

    specifyHeightTextField.setBounds(310, 148, 70, 24)
;

    specifyWidthTextField.setEnabled(false)
;
    appearanceTabBasePanel.add(specifyWidthTextField)
;

    specifyWidthTextField.setBounds(190, 148, 70, 24)
;

    heightLabel.setText("Height:")
;
    appearanceTabBasePanel.add(heightLabel)
;

    heightLabel.setBounds(310, 130, 80, 16)
;

    widthLabel.setText("Width:")
;
    appearanceTabBasePanel.add(widthLabel)
;

    widthLabel.setBounds(190, 130, 70, 16)
;

    heightPercentsRadioBtn.setText("In percents")
;
    heightRadioBtnGroup.add(heightPercentsRadioBtn)
;
    heightPercentsRadioBtn.setEnabled(false)
;
    heightPercentsRadioBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        heightPercentsRadioBtnActionPerformed(evt);
      }
    });

    appearanceTabBasePanel.add(heightPercentsRadioBtn)
;

    heightPercentsRadioBtn.setBounds(310, 190, 104, 24)
;

    // Pixels is the default unit in each group; a percent sign is added only when the percents
    // button is picked.
    widthPixelsRadioBtn.setSelected(true)
;
    widthPixelsRadioBtn.setText("In pixels")
;
    widthRadioBtnGroup.add(widthPixelsRadioBtn)
;
    widthPixelsRadioBtn.setEnabled(false)
;
    appearanceTabBasePanel.add(widthPixelsRadioBtn)
;

    widthPixelsRadioBtn.setBounds(190, 170, 110, 24)
;

    heightPixelsRadioBtn.setSelected(true)
;
    heightPixelsRadioBtn.setText("In pixels")
;
    heightRadioBtnGroup.add(heightPixelsRadioBtn)
;
    heightPixelsRadioBtn.setEnabled(false)
;
    appearanceTabBasePanel.add(heightPixelsRadioBtn)
;

    heightPixelsRadioBtn.setBounds(310, 170, 104, 24)
;

    widthPercentsRadioBtn.setText("In percents")
;
    widthRadioBtnGroup.add(widthPercentsRadioBtn)
;
    widthPercentsRadioBtn.setEnabled(false)
;
    appearanceTabBasePanel.add(widthPercentsRadioBtn)
;

    widthPercentsRadioBtn.setBounds(190, 190, 110, 24)
;

    mainTabPane.addTab("Appearance", appearanceTabBasePanel)
;

    getContentPane().add(mainTabPane, BorderLayout.CENTER)
;

    jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT))
;

    okButton.setText("Ok")
;
    okButton.setPreferredSize(new Dimension(120, 24))
;
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });
    // The mouse listener is handed this dialog; okButtonMousePressed moves focus to this button on
    // a press.
    okButton.addMouseListener(new ImageButtonPropertiesDialogOkButtonMouseListener(this));

    jPanel1.add(okButton)
;

    cancelButton.setText("Cancel")
;
    cancelButton.setPreferredSize(new Dimension(120, 24))
;
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jPanel1.add(cancelButton)
;

    getContentPane().add(jPanel1, BorderLayout.SOUTH)
;

    // Packs to preferred sizes, but setVisible always resizes to 450 by 350 before showing.
    pack()
;
  }//GEN-END:initComponents

  /**
   * Ignores the event and only asks for keyboard focus on the OK button.
   */
  final void okButtonMousePressed (MouseEvent evt) {
    okButton.requestFocus ();
  }

  /**
   * Enables browsing whatever the earlier setup was, so call it after initFileDialog and
   * initRemoteFileDialog. Both of them set the button state again, and initFileDialog(null) would
   * disable it.
   */
  public void setCustomImageBrowsable(BrowsableComponent browsable){
    imageBrowsable=browsable;
    pictureSrcBrowseButton.setEnabled(true);
  }

  /**
   * A ChangeListener also fires on arm, press and rollover, not only on selection. Because every
   * state is recomputed from isSelected, repeated firings do no harm. The listener also fires when
   * initDialogFields calls setSelected, so the enabled state follows the loaded width and height.
   */
  private void sizeCheckBoxStateChanged (ChangeEvent evt) {//GEN-FIRST:event_sizeCheckBoxStateChanged
    if (evt.getSource () == sizeCheckBox) {//GEN-END:event_sizeCheckBoxStateChanged
      specifyWidthTextField.setEnabled (sizeCheckBox.isSelected ());
      specifyHeightTextField.setEnabled (sizeCheckBox.isSelected ());
      if (!sizeCheckBox.isSelected ()) {
        specifyHeightTextField.setBackground(getBackground ());
        specifyWidthTextField.setBackground(getBackground ());
      } else {
        specifyHeightTextField.setBackground(Color.white);
        specifyWidthTextField.setBackground(Color.white);
      }
      widthPixelsRadioBtn.setEnabled (sizeCheckBox.isSelected ());
      widthPercentsRadioBtn.setEnabled (sizeCheckBox.isSelected ());
      heightPixelsRadioBtn.setEnabled (sizeCheckBox.isSelected ());
      heightPercentsRadioBtn.setEnabled (sizeCheckBox.isSelected ());
    }
  }//GEN-LAST:event_sizeCheckBoxStateChanged

  /**
   * Marks the edit as abandoned so getNewAttributes returns null, then frees the window.
   */
  private void cancelButtonActionPerformed (ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    setVisible (false);
    cancel = true;
    dispose ();
  }//GEN-LAST:event_cancelButtonActionPerformed

  /**
   * Clears cancel so getNewAttributes builds a result from the current widget values.
   */
  private void okButtonActionPerformed (ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
    cancel = false;
    setVisible (false);
    dispose ();
  }//GEN-LAST:event_okButtonActionPerformed

  /**
   * Sources are tried in a fixed order: imageBrowsable, then fileChooser, then remoteFileDialog. A
   * cancelled choice or a thrown exception leaves the source field as it was. Both chooser paths
   * pass the result through htmlPanel.getRelativePath, so they need setHtmlPanel first. Otherwise
   * the resulting exception is caught and only printed.
   */
  private void pictureSrcBrowseButtonActionPerformed (ActionEvent evt) {//GEN-FIRST:event_pictureSrcBrowseButtonActionPerformed
    if (imageBrowsable!=null){
      imageBrowsable.show();
      // A cancelled custom browse returns without touching the field and without falling back to
      // the other sources.
      if (imageBrowsable.isActionCancelled()){
        return;
      }
      try {
        pictureSrcTextField.setText (imageBrowsable.getResultingURL());
      }catch (Exception e){
        e.printStackTrace();
      }
      // Returning here keeps the file chooser and remote dialog from opening after a custom
      // browse.
      return;
    }
    if (fileChooser != null) {
      // The type is forced to an open dialog, because a shared chooser may have been left as a
      // save dialog elsewhere.
      fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
      // Only a CustomFileChooser gets the picture filter; a plain JFileChooser keeps whatever
      // filter it already has.
      if (fileChooser instanceof CustomFileChooser) {
        ((CustomFileChooser) fileChooser).setImageFilter();
      }
      int returnVal = fileChooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        try {
          // For example, a chosen local file becomes a file URL string, and getRelativePath maps
          // it before it lands in the source field.
          pictureSrcTextField.setText (htmlPanel.getRelativePath (fileChooser.getSelectedFile ().toURL().toString ()));
        } catch (Exception e) {
          e.printStackTrace ();
        }
      }
    } else if (remoteFileDialog != null) {
      try {
        // The remote dialog is shown first and then asked for its selection; a null selection
        // means nothing was chosen and the field is kept.
        remoteFileDialog.setVisible (true);
        String imageURL = remoteFileDialog.getSelectedFile ();
        if (imageURL != null){
          pictureSrcTextField.setText (htmlPanel.getRelativePath (imageURL));
        }
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }
  }//GEN-LAST:event_pictureSrcBrowseButtonActionPerformed

  /**
   * Empty; the size controls are switched in sizeCheckBoxStateChanged, which sees every change.
   */
  private void sizeCheckBoxActionPerformed (ActionEvent evt) {//GEN-FIRST:event_sizeCheckBoxActionPerformed
  }//GEN-LAST:event_sizeCheckBoxActionPerformed

  /**
   * Empty; the chosen unit is read only in getNewAttributes.
   */
  private void heightPercentsRadioBtnActionPerformed (ActionEvent evt) {//GEN-FIRST:event_heightPercentsRadioBtnActionPerformed
  }//GEN-LAST:event_heightPercentsRadioBtnActionPerformed

  /**
   * Empty; the spacing text is read only in getNewAttributes.
   */
  private void verticalSpacingTextFieldActionPerformed (ActionEvent evt) {//GEN-FIRST:event_verticalSpacingTextFieldActionPerformed
  }//GEN-LAST:event_verticalSpacingTextFieldActionPerformed

  /**
   * Treats closing the window like Cancel, so getNewAttributes returns null afterwards.
   */
  final void closeDialog (WindowEvent evt) {//GEN-FIRST:event_closeDialog
    cancel = true;
    setVisible (false);
    dispose ();
  }//GEN-LAST:event_closeDialog

  /**
   * Resizes to 450 by 350 on every call, hiding included, and when showing centres the dialog over
   * its parent. For example, a parent at x 100 and 800 wide gives 100 + 400 − 225 = 275. The
   * parent must be showing on screen, since getLocationOnScreen throws
   * IllegalComponentStateException otherwise.
   */
  public void setVisible(boolean b) {
    setSize (450, 350);
    if (b){
      setLocation((int)(getParent().getLocationOnScreen ().x+getParent ().getBounds ().getWidth ()/2-getBounds ().getWidth ()/2),
                  (int)(getParent().getLocationOnScreen ().y+getParent ().getBounds ().getHeight ()/2-getBounds ().getHeight ()/2));
    }
    super.setVisible (b);
  }

  /**
   * Starts false, so a getNewAttributes call before any button is pressed returns the edits.
   */
  boolean cancel = false;

  /**
   * Needed before initDialogFields, which fetches style classes and a renderer from it, and before
   * any file or remote browse.
   */
  HTMLEditor htmlPanel;
  RemoteFileDialog remoteFileDialog;

  /**
   * Fills every widget from the given attributes. Each field is set when the attribute is present
   * as a String with that value and is blanked otherwise, so text left from an earlier use of the
   * dialog is wiped. A non-String value fails the cast with a ClassCastException. Call it after
   * setHtmlPanel and before showing.
   */
  public void initDialogFields (AttributeSet attribs) {
    attributes = attribs;

    String src = (String) attribs.getAttribute (HTML.Attribute.SRC);
    if (src != null && attributes.containsAttribute (HTML.Attribute.SRC, src)) {
      pictureSrcTextField.setText (src);
    } else {
      pictureSrcTextField.setText ("");
    }

    String fieldName = (String) attribs.getAttribute (HTML.Attribute.NAME);
    if (fieldName != null && attributes.containsAttribute (HTML.Attribute.NAME, fieldName)) {
      fieldNameTextField.setText (fieldName);
    } else {
      fieldNameTextField.setText ("");
    }

    String altText = (String) attribs.getAttribute (HTML.Attribute.ALT);
    if (altText != null && attributes.containsAttribute (HTML.Attribute.ALT, altText)) {
      altTextTextField.setText (altText);
    } else {
      altTextTextField.setText ("");
    }

    String align = (String) attribs.getAttribute (HTML.Attribute.ALIGN);
    if (align != null && attributes.containsAttribute (HTML.Attribute.ALIGN, align)) {
      // Lower-cased so that, for example, "LEFT" matches the list entry "left"; a value not in the
      // list still shows, because the combo is editable.
      alignmentCombo.setSelectedItem (align.toLowerCase ());
    } else {
      // Shown as typed text in the editable combo; getNewAttributes treats it like "Default" by
      // ignoring case.
      alignmentCombo.setSelectedItem ("default");
    }

    String border = (String) attribs.getAttribute (HTML.Attribute.BORDER);
    if (border != null && attributes.containsAttribute (HTML.Attribute.BORDER, border)) {
      borderThicknessTextField.setText (border);
    } else {
      borderThicknessTextField.setText ("");
    }

    String width = (String) attribs.getAttribute (HTML.Attribute.WIDTH);
    // An empty width counts as absent. Setting the check box here fires sizeCheckBoxStateChanged,
    // which enables or disables the size controls.
    if (width != null && !width.equals("") && attributes.containsAttribute (HTML.Attribute.WIDTH, width)) {
      // The unit buttons are not set from the loaded value, so "50%" loads with pixels still
      // chosen; getNewAttributes keeps it because it already ends in "%".
      specifyWidthTextField.setText (width);
      sizeCheckBox.setSelected (true);
    } else {
      specifyWidthTextField.setText ("");
      sizeCheckBox.setSelected (false);
    }

    // Height can only switch the check box on. For example, no width and a height of "50" leaves
    // the box ticked with a blank width.
    String height = (String) attribs.getAttribute (HTML.Attribute.HEIGHT);
    if (height != null && !height.equals("") && attributes.containsAttribute (HTML.Attribute.HEIGHT, height)) {
      specifyHeightTextField.setText (height);
      sizeCheckBox.setSelected (true);
    } else {
      // keep the size check box as set by the width
      specifyHeightTextField.setText ("");
    }

    String vspace = (String) attribs.getAttribute (HTML.Attribute.VSPACE);
    if (vspace != null && attributes.containsAttribute (HTML.Attribute.VSPACE, vspace)) {
      verticalSpacingTextField.setText (vspace);
    } else {
      verticalSpacingTextField.setText ("");
    }

    String hspace = (String) attribs.getAttribute (HTML.Attribute.HSPACE);
    if (hspace != null && attributes.containsAttribute (HTML.Attribute.HSPACE, hspace)) {
      horizontalSpacingTextField.setText (hspace);
    } else {
      horizontalSpacingTextField.setText ("");
    }

    // The list is rebuilt from htmlPanel on each call, so classes added to the document since the
    // last use appear.
    styleClassComboBox.setModel (new DefaultComboBoxModel (htmlPanel.getStyleClasses ()));
    String styleClass = (String) attribs.getAttribute (HTML.Attribute.CLASS);
    if (styleClass != null && attributes.containsAttribute (HTML.Attribute.CLASS, styleClass)) {
      styleClassComboBox.setSelectedItem (styleClass);
    } else {
      // Index −1 clears the selection, so getNewAttributes sees null and removes CLASS.
      styleClassComboBox.setSelectedIndex (-1);
    }
    styleClassComboBox.setRenderer (htmlPanel.getStyleClassRendererInstance ());

    okButton.requestFocus ();
  }

  /**
   * Returns null after any cancel. Otherwise it copies the stored attributes and writes each
   * edited field back: non-empty text sets the attribute and empty text removes it. BORDER is the
   * exception and is always written, even as an empty string. initDialogFields must have run first
   * so the stored attributes exist.
   */
  public javax.swing.text.AttributeSet getNewAttributes () {
    if (cancel) {
      return null;
    } else {
      SimpleAttributeSet newAttribs = new SimpleAttributeSet (attributes);

      newAttribs.addAttribute (HTML.Attribute.BORDER, borderThicknessTextField.getText ());
      // "Default" in any letter case removes both the HTML align and the CSS float, so no
      // alignment is left behind.
      if (!((String)alignmentCombo.getSelectedItem()).equalsIgnoreCase ("default")) {
        newAttribs.addAttribute (HTML.Attribute.ALIGN, alignmentCombo.getSelectedItem());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.ALIGN);
        newAttribs.removeAttribute (CSS.Attribute.FLOAT);
      }
      // Width is written only when the box is ticked and the text is non-empty. Unticking the box
      // removes width and height even if their text remains.
      if (sizeCheckBox.isSelected () && !specifyWidthTextField.getText ().equals ("")) {
        String imageWidth = specifyWidthTextField.getText ();
        // For example, "50" with percents chosen becomes "50%", while "50%" is kept as is.
        if (widthPercentsRadioBtn.isSelected () && !imageWidth.endsWith ("%")) {
          imageWidth += "%";
        }
        newAttribs.addAttribute (HTML.Attribute.WIDTH, imageWidth);
      } else {
        newAttribs.removeAttribute (HTML.Attribute.WIDTH);
      }
      if (sizeCheckBox.isSelected () && !specifyHeightTextField.getText ().equals ("")) {
        String imageHeight = specifyHeightTextField.getText ();
        // Same rule as width: "30" with percents chosen becomes "30%".
        if (heightPercentsRadioBtn.isSelected () && !imageHeight.endsWith ("%")) {
          imageHeight += "%";
        }
        newAttribs.addAttribute (HTML.Attribute.HEIGHT, imageHeight);
      } else {
        newAttribs.removeAttribute (HTML.Attribute.HEIGHT);
      }
      if (!fieldNameTextField.getText ().equals ("")) {
        newAttribs.addAttribute (HTML.Attribute.NAME, fieldNameTextField.getText ());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.NAME);
      }
      if (!altTextTextField.getText ().equals ("")) {
        newAttribs.addAttribute (HTML.Attribute.ALT, altTextTextField.getText ());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.ALT);
      }
      if (!verticalSpacingTextField.getText ().equals ("")) {
        newAttribs.addAttribute (HTML.Attribute.VSPACE, verticalSpacingTextField.getText ());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.VSPACE);
      }
      if (!horizontalSpacingTextField.getText ().equals ("")) {
        newAttribs.addAttribute (HTML.Attribute.HSPACE, horizontalSpacingTextField.getText ());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.HSPACE);
      }
      if (!pictureSrcTextField.getText ().equals ("")) {
        newAttribs.addAttribute (HTML.Attribute.SRC, pictureSrcTextField.getText ());
      } else {
        newAttribs.removeAttribute (HTML.Attribute.SRC);
      }
      // A cleared selection (null) or blank typed text both drop CLASS; anything else, including
      // text not in the list, is written.
      if (styleClassComboBox.getSelectedItem () == null || styleClassComboBox.getSelectedItem ().equals ("")) {
        newAttribs.removeAttribute (HTML.Attribute.CLASS);
      } else {
        newAttribs.addAttribute (HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem ());
      }
      return newAttribs;
    }
  }

  /**
   * Enables browsing exactly when a chooser is given, whatever remote dialog or custom source was
   * set before. Call it before initRemoteFileDialog, which checks fileChooser when deciding.
   */
  public void initFileDialog (JFileChooser fileCh) {
    if (fileCh == null) {
      pictureSrcBrowseButton.setEnabled (false);
    } else {
      pictureSrcBrowseButton.setEnabled (true);
    }
    fileChooser = fileCh;
  }

  /**
   * Enables browsing when either this dialog or an already set fileChooser is present. For
   * example, a null remote dialog with a chooser set keeps the button on.
   */
  public void initRemoteFileDialog (RemoteFileDialog remoteFD) {
    if (remoteFD == null && fileChooser == null) {
      pictureSrcBrowseButton.setEnabled (false);
    } else {
      pictureSrcBrowseButton.setEnabled (true);
    }
    remoteFileDialog = remoteFD;
  }

  /**
   * Stored for initDialogFields and the browse handler; none of the other methods use it.
   */
  public void setHtmlPanel (HTMLEditor htmlEditor) {
    htmlPanel = htmlEditor;
  }
}
