/*
 * Modal Swing dialog for editing an HTML image's source, alternative text, link, style class,
 * alignment, border, spacing and size. A caller wires in the editor with setHtmlPanel and the
 * browse sources with the init and custom-browsable setters, loads an attribute set with
 * initDialogFields, shows the dialog, then reads the result from getNewAttributes, which is null
 * when the dialog was cancelled or closed. The cancel flag is the state shared between the button
 * handlers, the window close path and getNewAttributes. When editing an image already placed,
 * aspectRatio is taken from the rendered image and links the width and height fields through
 * document listeners, so typing one rewrites the other.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.extensions.BrowsableComponent;
import obnotia.administration.editors.filechooser.CustomFileChooser;

/**
 * initDialogFields fills the widgets from an attribute set and getNewAttributes reads them back
 * into a new set; between those two calls the widgets change only through the user's edits, the
 * browse buttons and the ratio listeners.
 */
public class ImagePropertiesDialog extends JDialog {
        
    /**
     * Both size fields start disabled, so here they take the dialog background to look inactive
     * until Specify Size turns them white; the listeners then make each field drive the other
     * through updateSize.
     */
    public ImagePropertiesDialog(java.awt.Frame parent, boolean modal) {
        super(parent, true);
        initComponents();
        specifyHeightTextField.setBackground(getBackground());
        specifyWidthTextField.setBackground(getBackground());
        addListeners(specifyHeightTextField);
        addListeners(specifyWidthTextField);
    }

    /**
     * Builds the same widgets for a dialog owner and hooks the width and height fields to
     * updateSize.
     */
    public ImagePropertiesDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, true);
        initComponents();
        addListeners(specifyHeightTextField);
        addListeners(specifyWidthTextField);
    }

    /**
     * Any change to the field's text, typed or set by code, calls updateSize with that field as
     * the source; the parameter is final so the anonymous listener can keep the reference.
     */
    void addListeners(final JTextField textField) {
        textField.getDocument().addDocumentListener(new DocumentListener(){
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSize(textField);
            } 

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSize(textField);
            } 

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSize(textField);
            } 
        });
    }
    
    /**
     * Rewrites the opposite size field from the edited one when Keep aspect ratio is checked and a
     * ratio is known, with -1 meaning unknown. aspectRatio is width divided by height, so with 1.5
     * a height of 100 gives a width of round(150) = 150, and a width of 90 gives a height of
     * round(60) = 60. Setting the other field fires that field's own listener in turn. Any
     * exception, as from an empty or non-numeric field, is caught, and the fields stay as they
     * are.
     */
    public void updateSize(JTextField textField){
        if(aspectRatioCheckBox.isSelected() && aspectRatio>0){
            try {
                if(textField == specifyHeightTextField){
                    specifyWidthTextField.setText(Math.round(Float.parseFloat(specifyHeightTextField.getText())*aspectRatio)+"");
                } else if(textField == specifyWidthTextField){
                    specifyHeightTextField.setText(Math.round(Float.parseFloat(specifyWidthTextField.getText())/aspectRatio)+"");
                }
            } catch (Throwable t){}
        }
    }
    
    /**
     * Width over height of the rendered image, or -1 when no image is known; updateSize acts only
     * while this is above zero. For a 640 by 480 image it is 640/480, about 1.333.
     */
    float aspectRatio = -1;
    /**
     * When set, these replace the file chooser and the remote dialogs for the picture and link
     * browse buttons respectively.
     */
    BrowsableComponent imageBrowsable;
    BrowsableComponent hyperlinkBrowsable;
    
    private javax.swing.JComboBox alignmentCombo;
    private javax.swing.JLabel layoutLabel;
    private javax.swing.JRadioButton heightPixelsRadioBtn;
    private javax.swing.JSeparator layoutSeparator;
    private javax.swing.JTextField borderThicknessTextField;
    private javax.swing.JLabel horizontalSpacingLabel;
    private javax.swing.JTextField pictureSrcTextField;
    private javax.swing.JTextField specifyHeightTextField;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel widthLabel;
    private javax.swing.JLabel borderThicknessLabel;
    private javax.swing.JSeparator sizeSeparator;
    private javax.swing.JLabel altTextLabel;
    private javax.swing.JRadioButton widthPercentsRadioBtn;
    private javax.swing.JSeparator jSeparator11;
    private javax.swing.JComboBox styleClassComboBox;
    private javax.swing.JButton defaultHyperlinkBrowseButton;
    private javax.swing.JLabel styleClassLabel;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTextField defaultHyperlinkTextField;
    private javax.swing.JTextField specifyWidthTextField;
    private javax.swing.ButtonGroup widthRadioBtnGroup;
    private javax.swing.JLabel verticalSpacingLabel;
    private javax.swing.JRadioButton widthPixelsRadioBtn;
    private javax.swing.JButton pictureSrcBrowseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel heightLabel;
    private javax.swing.JTextField verticalSpacingTextField;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel defaultHyperlinkLabel;
    private javax.swing.JTabbedPane mainTabPane;
    private javax.swing.JLabel pictureSrcLabel;
    private javax.swing.ButtonGroup heightRadioBtnGroup;
    private javax.swing.JLabel sizeLabel;
    private javax.swing.JLabel alignmentLabel;
    private javax.swing.JTextField altTextTextField;
    private javax.swing.JRadioButton heightPercentsRadioBtn;
    private javax.swing.JCheckBox sizeCheckBox;
    private javax.swing.JCheckBox aspectRatioCheckBox;
    private javax.swing.JPanel generalTabBasePanel;
    private javax.swing.JPanel appearanceTabBasePanel;
    private javax.swing.JTextField horizontalSpacingTextField;
    private javax.swing.JButton okButton;

    /**
     * Builds two tabs with absolute positioning, using null layouts and setBounds: General holds
     * source, alternative text, hyperlink and style, and Appearance holds alignment, border,
     * spacing and size. The OK and Cancel row goes below them. pack runs here, but setVisible
     * later forces a fixed size.
     */
    private void initComponents() {
        widthRadioBtnGroup = new javax.swing.ButtonGroup();
        heightRadioBtnGroup = new javax.swing.ButtonGroup();
        mainTabPane = new javax.swing.JTabbedPane();
        generalTabBasePanel = new javax.swing.JPanel();
        defaultHyperlinkTextField = new javax.swing.JTextField();
        defaultHyperlinkLabel = new javax.swing.JLabel();
        pictureSrcTextField = new javax.swing.JTextField();
        pictureSrcBrowseButton = new javax.swing.JButton();
        pictureSrcLabel = new javax.swing.JLabel();
        altTextTextField = new javax.swing.JTextField();
        altTextLabel = new javax.swing.JLabel();
        defaultHyperlinkBrowseButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator11 = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        styleClassLabel = new javax.swing.JLabel();
        styleClassComboBox = new javax.swing.JComboBox();
        appearanceTabBasePanel = new javax.swing.JPanel();
        sizeLabel = new javax.swing.JLabel();
        sizeSeparator = new javax.swing.JSeparator();
        layoutSeparator = new javax.swing.JSeparator();
        borderThicknessLabel = new javax.swing.JLabel();
        layoutLabel = new javax.swing.JLabel();
        verticalSpacingLabel = new javax.swing.JLabel();
        alignmentCombo = new javax.swing.JComboBox();
        verticalSpacingTextField = new javax.swing.JTextField();
        alignmentLabel = new javax.swing.JLabel();
        horizontalSpacingLabel = new javax.swing.JLabel();
        borderThicknessTextField = new javax.swing.JTextField();
        horizontalSpacingTextField = new javax.swing.JTextField();
        sizeCheckBox = new javax.swing.JCheckBox();
        specifyHeightTextField = new javax.swing.JTextField();
        specifyWidthTextField = new javax.swing.JTextField();
        heightLabel = new javax.swing.JLabel();
        widthLabel = new javax.swing.JLabel();
        heightPercentsRadioBtn = new javax.swing.JRadioButton();
        widthPixelsRadioBtn = new javax.swing.JRadioButton();
        heightPixelsRadioBtn = new javax.swing.JRadioButton();
        widthPercentsRadioBtn = new javax.swing.JRadioButton();
        aspectRatioCheckBox = new javax.swing.JCheckBox();
        jPanel1 = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setTitle("Picture Properties");
        setResizable(false);
        // Window events are handled by a separate listener class that is given this dialog.
        addWindowListener(new ImagePropertiesDialogWindowListener(this));

        generalTabBasePanel.setLayout(null);

        defaultHyperlinkTextField.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    defaultHyperlinkTextFieldActionPerformed(evt);
                }
            });

        generalTabBasePanel.add(defaultHyperlinkTextField);
        defaultHyperlinkTextField.setBounds(20, 170, 240, 24);

        defaultHyperlinkLabel.setText("Default hyperlink");
        generalTabBasePanel.add(defaultHyperlinkLabel);
        defaultHyperlinkLabel.setBounds(20, 150, 160, 16);

        generalTabBasePanel.add(pictureSrcTextField);
        pictureSrcTextField.setBounds(20, 40, 240, 24);

        pictureSrcBrowseButton.setText("Browse..");
        pictureSrcBrowseButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    pictureSrcBrowseButtonActionPerformed(evt);
                }
            });

        generalTabBasePanel.add(pictureSrcBrowseButton);
        pictureSrcBrowseButton.setBounds(270, 40, 120, 26);

        pictureSrcLabel.setText("Picture source");
        generalTabBasePanel.add(pictureSrcLabel);
        pictureSrcLabel.setBounds(20, 20, 170, 16);

        generalTabBasePanel.add(altTextTextField);
        altTextTextField.setBounds(20, 120, 340, 24);

        altTextLabel.setText("Alternative text");
        generalTabBasePanel.add(altTextLabel);
        altTextLabel.setBounds(20, 100, 160, 16);

        defaultHyperlinkBrowseButton.setText("Browse..");
        defaultHyperlinkBrowseButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    defaultHyperlinkBrowseButtonActionPerformed(evt);
                }
            });

        generalTabBasePanel.add(defaultHyperlinkBrowseButton);
        defaultHyperlinkBrowseButton.setBounds(270, 170, 120, 26);

        generalTabBasePanel.add(jSeparator1);
        jSeparator1.setBounds(180, 112, 180, 2);

        generalTabBasePanel.add(jSeparator11);
        jSeparator11.setBounds(180, 155, 180, 2);

        generalTabBasePanel.add(jPanel2);
        jPanel2.setBounds(130, 240, 10, 10);

        styleClassLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        styleClassLabel.setText("Style:");
        generalTabBasePanel.add(styleClassLabel);
        styleClassLabel.setBounds(20, 210, 90, 20);

        // The style combo is editable, so a class name that is not in the editor's list can be
        // typed, and it is written out as typed.
        styleClassComboBox.setEditable(true);
        styleClassComboBox.setFocusCycleRoot(true);
        styleClassComboBox.setVerifyInputWhenFocusTarget(false);
        generalTabBasePanel.add(styleClassComboBox);
        styleClassComboBox.setBounds(120, 206, 120, 24);

        mainTabPane.addTab("General", generalTabBasePanel);

        appearanceTabBasePanel.setLayout(null);

        sizeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        sizeLabel.setText("Size");
        appearanceTabBasePanel.add(sizeLabel);
        sizeLabel.setBounds(0, 110, 60, 16);

        appearanceTabBasePanel.add(sizeSeparator);
        sizeSeparator.setBounds(80, 120, 250, 2);

        appearanceTabBasePanel.add(layoutSeparator);
        layoutSeparator.setBounds(80, 20, 250, 2);

        borderThicknessLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        borderThicknessLabel.setText("Border thickness:");
        appearanceTabBasePanel.add(borderThicknessLabel);
        borderThicknessLabel.setBounds(10, 70, 160, 16);

        layoutLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        layoutLabel.setText("Layout");
        appearanceTabBasePanel.add(layoutLabel);
        layoutLabel.setBounds(8, 10, 60, 16);

        verticalSpacingLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        verticalSpacingLabel.setText("Vertical spacing:");
        appearanceTabBasePanel.add(verticalSpacingLabel);
        verticalSpacingLabel.setBounds(220, 70, 160, 16);

        alignmentCombo.setEditable(true);
        // Editable, so align values outside this list can be typed; getNewAttributes compares the
        // first entry without regard to case and treats it as no alignment.
        alignmentCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Default", "left", "right", "top", "texttop", "middle", "absmiddle", "baseline", "bottom", "absbottom" }));
        appearanceTabBasePanel.add(alignmentCombo);
        alignmentCombo.setBounds(120, 38, 80, 22);

        verticalSpacingTextField.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    verticalSpacingTextFieldActionPerformed(evt);
                }
            });

        appearanceTabBasePanel.add(verticalSpacingTextField);
        verticalSpacingTextField.setBounds(390, 67, 20, 24);

        alignmentLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        alignmentLabel.setText("Alignment:");
        appearanceTabBasePanel.add(alignmentLabel);
        alignmentLabel.setBounds(0, 40, 110, 16);

        horizontalSpacingLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        horizontalSpacingLabel.setText("Horizontal spacing:");
        appearanceTabBasePanel.add(horizontalSpacingLabel);
        horizontalSpacingLabel.setBounds(220, 40, 160, 16);

        // This 0 shows only until initDialogFields, which sets the field to the BORDER value or to
        // empty.
        borderThicknessTextField.setText("0");
        appearanceTabBasePanel.add(borderThicknessTextField);
        borderThicknessTextField.setBounds(180, 70, 20, 22);

        appearanceTabBasePanel.add(horizontalSpacingTextField);
        horizontalSpacingTextField.setBounds(390, 37, 20, 22);

        sizeCheckBox.setText("Specify Size");
        // The enabling logic sits on the change listener, which also fires when initDialogFields
        // calls setSelected, so loading a sized image enables the fields without a click.
        sizeCheckBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    sizeCheckBoxActionPerformed(evt);
                }
            });
        sizeCheckBox.addChangeListener(new ChangeListener(){
            
            public void stateChanged(ChangeEvent evt){
                sizeCheckBoxStateChanged(evt);
            }
        });

        appearanceTabBasePanel.add(sizeCheckBox);
        sizeCheckBox.setBounds(10, 150, 160, 24);

        // The size fields and the unit radio buttons start disabled and are enabled only together
        // with Specify Size.
        specifyHeightTextField.setEnabled(false);
        appearanceTabBasePanel.add(specifyHeightTextField);
        specifyHeightTextField.setBounds(290, 147, 70, 22);

        specifyWidthTextField.setEnabled(false);
        appearanceTabBasePanel.add(specifyWidthTextField);
        specifyWidthTextField.setBounds(180, 147, 70, 22);

        heightLabel.setText("Height:");
        appearanceTabBasePanel.add(heightLabel);
        heightLabel.setBounds(290, 130, 80, 16);

        widthLabel.setText("Width:");
        appearanceTabBasePanel.add(widthLabel);
        widthLabel.setBounds(180, 130, 70, 16);

        heightPercentsRadioBtn.setText("In percents");
        heightRadioBtnGroup.add(heightPercentsRadioBtn);
        heightPercentsRadioBtn.setEnabled(false);
        heightPercentsRadioBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    heightPercentsRadioBtnActionPerformed(evt);
                }
            });

        appearanceTabBasePanel.add(heightPercentsRadioBtn);
        heightPercentsRadioBtn.setBounds(290, 190, 104, 24);

        // Pixels is the default unit for both dimensions; choosing percents only adds a % suffix
        // in getNewAttributes.
        widthPixelsRadioBtn.setSelected(true);
        widthPixelsRadioBtn.setText("In pixels");
        widthRadioBtnGroup.add(widthPixelsRadioBtn);
        widthPixelsRadioBtn.setEnabled(false);
        appearanceTabBasePanel.add(widthPixelsRadioBtn);
        widthPixelsRadioBtn.setBounds(180, 170, 110, 24);

        heightPixelsRadioBtn.setSelected(true);
        heightPixelsRadioBtn.setText("In pixels");
        heightRadioBtnGroup.add(heightPixelsRadioBtn);
        heightPixelsRadioBtn.setEnabled(false);
        appearanceTabBasePanel.add(heightPixelsRadioBtn);
        heightPixelsRadioBtn.setBounds(290, 170, 104, 24);

        widthPercentsRadioBtn.setText("In percents");
        widthRadioBtnGroup.add(widthPercentsRadioBtn);
        widthPercentsRadioBtn.setEnabled(false);
        appearanceTabBasePanel.add(widthPercentsRadioBtn);
        widthPercentsRadioBtn.setBounds(180, 190, 110, 24);

        aspectRatioCheckBox.setText("Keep aspect ratio");
        aspectRatioCheckBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    aspectRatioCheckBoxActionPerformed(evt);
                }
            });

        appearanceTabBasePanel.add(aspectRatioCheckBox);
        aspectRatioCheckBox.setBounds(10, 214, 264, 24);

        mainTabPane.addTab("Appearance", appearanceTabBasePanel);

        // The tabs fill the centre and the button row sits at the bottom, right-aligned.
        getContentPane().add(mainTabPane, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        okButton.setText("Ok");
        okButton.setPreferredSize(new java.awt.Dimension(120, 24));
        okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    okButtonActionPerformed(evt);
                }
            });

        okButton.addMouseListener(new ImagePropertiesDialogOkButtonMouseListener(this));

        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.setPreferredSize(new java.awt.Dimension(120, 24));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cancelButtonActionPerformed(evt);
                }
            });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void aspectRatioCheckBoxActionPerformed(ActionEvent evt) {
    }

    /**
     * Takes focus on press, before the click completes and the action fires, so an editable combo
     * box being typed in loses focus first; Swing's combo box commits the typed editor text as its
     * selected item when the editor loses focus.
     */
    final void okButtonMousePressed(MouseEvent evt) {
        okButton.requestFocus();
    }

    /**
     * The source check ignores events from any other component. Enabled fields get a white
     * background and disabled ones the dialog background, matching the look set in the
     * constructor; the four unit radio buttons follow the same selected state.
     */
    private void sizeCheckBoxStateChanged(ChangeEvent evt) {
        if(evt.getSource()==sizeCheckBox){
            specifyWidthTextField.setEnabled(sizeCheckBox.isSelected());
            specifyHeightTextField.setEnabled(sizeCheckBox.isSelected());
            if(!sizeCheckBox.isSelected()){
                specifyHeightTextField.setBackground(getBackground());
                specifyWidthTextField.setBackground(getBackground());
            } else {
                specifyHeightTextField.setBackground(Color.white);
                specifyWidthTextField.setBackground(Color.white);
            }
            widthPixelsRadioBtn.setEnabled(sizeCheckBox.isSelected());
            widthPercentsRadioBtn.setEnabled(sizeCheckBox.isSelected());
            heightPixelsRadioBtn.setEnabled(sizeCheckBox.isSelected());
            heightPercentsRadioBtn.setEnabled(sizeCheckBox.isSelected());
        }
    }

    /**
     * Marks the dialog cancelled so getNewAttributes returns null; because the dialog is modal,
     * the caller's setVisible(true) returns once it is hidden.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        cancel = true;
        dispose();
    }

    /**
     * Clears cancel so getNewAttributes builds a result, which also drops any cancel left over
     * from an earlier showing.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        cancel = false;
        setVisible(false);
        dispose();
    }

    /**
     * The button is enabled here because initFileDialog or initRemoteFileDialog may have disabled
     * it when neither source was given.
     */
    public void setCustomImageBrowsable(BrowsableComponent browsable){
        this.imageBrowsable = browsable;
        pictureSrcBrowseButton.setEnabled(true);
    }
    
    public void setCustomHyperlinkBrowsable(BrowsableComponent browsable){
        this.hyperlinkBrowsable = browsable;
        defaultHyperlinkBrowseButton.setEnabled(true);
    }
    
    /**
     * Browse sources are tried in a fixed order: the custom browsable, then the local file
     * chooser, then the links remote dialog, and only the first one present is used. A cancelled
     * browsable, or a chooser closed without approval, leaves the field untouched. Chosen local
     * files and remote paths pass through htmlPanel.getRelativePath, so setHtmlPanel must have
     * been called; the browsable's URL is used as returned.
     */
    private void defaultHyperlinkBrowseButtonActionPerformed(ActionEvent evt) {
        if(hyperlinkBrowsable!=null){
            hyperlinkBrowsable.show();
            if(hyperlinkBrowsable.isActionCancelled()) return;
            
            try {
                defaultHyperlinkTextField.setText(hyperlinkBrowsable.getResultingURL());
            } catch (Exception e){e.printStackTrace();}
            
            return;
        }
        if(fileChooser!=null){
            this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            if(fileChooser instanceof CustomFileChooser){
                ((CustomFileChooser)fileChooser).resetFilter();
            }
            int returnVal = fileChooser.showOpenDialog(this);

            if(returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    // The file is turned into a URL string before getRelativePath; any failure is
                    // printed and leaves the field as it was.
                    defaultHyperlinkTextField.setText(htmlPanel.getRelativePath(fileChooser.getSelectedFile().toURL().toString()));
                }catch (Exception e){e.printStackTrace();}
            }
        } else if(linksRemoteFileDialog!=null){
            try {
                linksRemoteFileDialog.setVisible(true);
                String hyperlinkURL = linksRemoteFileDialog.getSelectedFile();
                // A null selection means nothing was chosen, and the field keeps its text.
                if (hyperlinkURL != null) {
                    defaultHyperlinkTextField.setText(htmlPanel.getRelativePath(hyperlinkURL));
                }
            }catch (Exception e){e.printStackTrace();}
        }
    }
    
    /**
     * Uses the same order as the hyperlink button, except that the last fallback is
     * remoteFileDialog, the picture's own remote dialog, rather than the links one.
     */
    private void pictureSrcBrowseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if(imageBrowsable!=null){
            imageBrowsable.show();
            if(imageBrowsable.isActionCancelled()) return;
            
            try {
                pictureSrcTextField.setText(imageBrowsable.getResultingURL());
            } catch (Exception e){e.printStackTrace();}
            return;
        }
        if(fileChooser!=null){
            this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            // Here the CustomFileChooser gets its image filter, where the hyperlink browse resets
            // it instead.
            if(this.fileChooser instanceof CustomFileChooser){
                ((CustomFileChooser)this.fileChooser).setImageFilter();
            }
            int returnVal = fileChooser.showOpenDialog(this);

            if(returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    pictureSrcTextField.setText(htmlPanel.getRelativePath(fileChooser.getSelectedFile().toURL().toString()));
                }catch (Exception e){e.printStackTrace();}
            }
        } else if(remoteFileDialog!=null){
            try {
                remoteFileDialog.setVisible(true);
                String imageURL = remoteFileDialog.getSelectedFile();
                if (imageURL != null) {
                    pictureSrcTextField.setText(htmlPanel.getRelativePath(imageURL));
                }
            }catch (Exception e){e.printStackTrace();}            
        }
    }

    private void sizeCheckBoxActionPerformed(ActionEvent evt) {
    }

    private void heightPercentsRadioBtnActionPerformed(ActionEvent evt) {
    }

    private void verticalSpacingTextFieldActionPerformed(ActionEvent evt) {
    }

    private void defaultHyperlinkTextFieldActionPerformed(ActionEvent evt) {
    }

    /**
     * Window-close path: it counts as a cancel and hides the dialog without calling dispose.
     */
    final void closeDialog(java.awt.event.WindowEvent evt) {
        cancel = true;
        setVisible(false);
    }
    
    /**
     * Every call, hiding included, resets the size to 430 by 350 and so overrides pack. On show
     * the dialog is centred over its parent: a parent at x 100 with width 800 gives x = 100 + 400
     * - 215 = 285, and y is found the same way. getLocationOnScreen needs the parent to be
     * showing, so the owner must be visible before the dialog is shown.
     */
    public void setVisible(boolean visible){
        setSize(430,350);
        if(visible)
            setLocation((int)(getParent().getLocationOnScreen().x+getParent().getBounds().getWidth()/2-getBounds().getWidth()/2),(int)(getParent().getLocationOnScreen().y+getParent().getBounds().getHeight()/2-getBounds().getHeight()/2));
        super.setVisible(visible);
    }
    
    /**
     * Set by Cancel, OK and window close; getNewAttributes returns null while it is true.
     */
    boolean cancel = false;
    /**
     * Editor that supplies relative paths, the selected element, its rendered view and the style
     * classes; it is set through setHtmlPanel before initDialogFields.
     */
    HTMLEditor htmlPanel;
    JFileChooser fileChooser;
    /**
     * The picture and link remote dialogs are kept apart so each browse button can use its own.
     */
    RemoteFileDialog remoteFileDialog;
    RemoteFileDialog linksRemoteFileDialog;
    /**
     * The set passed to initDialogFields, copied as the base of getNewAttributes.
     */
    AttributeSet attributes;
    boolean useAsProperties = false;// true when editing an already inserted image, false when inserting a new one
    
    /**
     * Loads every widget from attribs and clears any field whose attribute is missing, so values
     * from an earlier showing don't carry over. Set useAsProperties and call setHtmlPanel first:
     * useAsProperties decides the ratio check box and whether the rendered image is consulted, and
     * the style class list is read from htmlPanel.
     */
    public void initDialogFields(AttributeSet attribs){
        // Reset before any field text is set, so the listeners can't apply a ratio left over from
        // a previous image.
        aspectRatio = -1;

        // Only an image already in the document has a rendered size whose ratio can be kept, so
        // for a new image the check box is off and disabled.
        if(useAsProperties){
            aspectRatioCheckBox.setEnabled(true);
            aspectRatioCheckBox.setSelected(true);
        } else {
            aspectRatioCheckBox.setEnabled(false);
            aspectRatioCheckBox.setSelected(false);
        }
        
        this.attributes = attribs;
        
        String src = (String)attribs.getAttribute(HTML.Attribute.SRC);
        if(src!=null && attributes.containsAttribute(HTML.Attribute.SRC, src)){
            pictureSrcTextField.setText(src);
        } else 
            pictureSrcTextField.setText("");

        // The link is held as a nested attribute set under the A tag, with the address in its HREF
        // entry.
        SimpleAttributeSet href = (SimpleAttributeSet)attribs.getAttribute(HTML.Tag.A);
        if(href!=null && attributes.containsAttribute(HTML.Tag.A, href)){
            defaultHyperlinkTextField.setText((String)href.getAttribute(HTML.Attribute.HREF));
        } else 
            defaultHyperlinkTextField.setText("");

        String altText = (String)attribs.getAttribute(HTML.Attribute.ALT);
        if(altText!=null && attributes.containsAttribute(HTML.Attribute.ALT, altText)){
            altTextTextField.setText(altText);
        } else 
            altTextTextField.setText("");

        String align = (String)attribs.getAttribute(HTML.Attribute.ALIGN);
        if(align!=null && attributes.containsAttribute(HTML.Attribute.ALIGN, align)){
            // Lower-cased to match the combo entries, so ALIGN="LEFT" selects left. With no ALIGN,
            // the text default is set, which getNewAttributes treats like the Default entry
            // because it compares without regard to case.
            alignmentCombo.setSelectedItem(align.toLowerCase());
        } else 
            alignmentCombo.setSelectedItem("default");

        // A missing BORDER leaves this field empty, and getNewAttributes then writes BORDER as an
        // empty string.
        String border = (String)attribs.getAttribute(HTML.Attribute.BORDER);
        if(border!=null && attributes.containsAttribute(HTML.Attribute.BORDER, border)){
            borderThicknessTextField.setText(border);
        } else 
            borderThicknessTextField.setText("");
                
        View imageView = null;
        // The ratio is worked out before the size fields are filled, so with the ratio check box
        // on, writing a width below also fills the height through updateSize.
        if(useAsProperties && htmlPanel.selectedElement != null){
            imageView = ObnotiaUtilities.getViewForElement(htmlPanel.selectedElement, htmlPanel.getInternalJEditorPane());
            if(imageView!=null && imageView instanceof CustomImageView && ((CustomImageView)imageView).getImage()!=null){
                aspectRatio = (float)((CustomImageView)imageView).getImage().getWidth(null)/(float)((CustomImageView)imageView).getImage().getHeight(null);
            }
        }
        
        String width = (String)attribs.getAttribute(HTML.Attribute.WIDTH);
        // An empty WIDTH counts as absent. An explicit width ticks Specify Size; otherwise the
        // field shows the rendered width and Specify Size stays off, so getNewAttributes drops
        // WIDTH unless the user ticks it.
        if(width!=null && !width.equals("") && attributes.containsAttribute(HTML.Attribute.WIDTH, width)){
            specifyWidthTextField.setText(width);
            sizeCheckBox.setSelected(true);
        } else {
            specifyWidthTextField.setText("");
            // Setting the rendered width here, with the ratio already known, makes updateSize
            // write the matching height when the ratio check box is on: 640 wide at 640/480 gives
            // a height of 480.
            if(imageView!=null && imageView instanceof CustomImageView && ((CustomImageView)imageView).getImage()!=null){
                specifyWidthTextField.setText(((CustomImageView)imageView).getImage().getWidth(null)+"");
                aspectRatio = (float)((CustomImageView)imageView).getImage().getWidth(null)/(float)((CustomImageView)imageView).getImage().getHeight(null);
            }
            sizeCheckBox.setSelected(false);
        }

        String height = (String)attribs.getAttribute(HTML.Attribute.HEIGHT);
        if(height!=null && !height.equals("") && attributes.containsAttribute(HTML.Attribute.HEIGHT, height)){
            // An explicit WIDTH shown above is not rewritten from this height through the ratio.
            float ratio = aspectRatio;
            if(sizeCheckBox.isSelected())
                aspectRatio = -1;
            specifyHeightTextField.setText(height);
            // Restored afterwards, so once the dialog is open, typing in either field follows the
            // ratio again.
            aspectRatio = ratio;
            sizeCheckBox.setSelected(true);
        } else {
            specifyHeightTextField.setText("");            
            // The height fallback repeats the view checks, since imageView is only non-null when
            // editing a selected element anyway. An explicit WIDTH leaves the height to follow it,
            // so the fallback is skipped then.
            if(!sizeCheckBox.isSelected() && useAsProperties && htmlPanel.selectedElement != null && imageView!=null && imageView instanceof CustomImageView && ((CustomImageView)imageView).getImage()!=null){
                specifyHeightTextField.setText(((CustomImageView)imageView).getImage().getHeight(null)+"");
            }
            // keep the size check box as set by the width
        }

        String vspace = (String)attribs.getAttribute(HTML.Attribute.VSPACE);
        if(vspace!=null && attributes.containsAttribute(HTML.Attribute.VSPACE, vspace)){
            verticalSpacingTextField.setText(vspace);
        } else 
            verticalSpacingTextField.setText("");

        String hspace = (String)attribs.getAttribute(HTML.Attribute.HSPACE);
        if(hspace!=null && attributes.containsAttribute(HTML.Attribute.HSPACE, hspace)){
            horizontalSpacingTextField.setText(hspace);
        } else 
            horizontalSpacingTextField.setText("");

        // The style list is rebuilt on each call from the editor's current classes; a missing
        // CLASS clears the selection with index -1, so getNewAttributes drops it.
        styleClassComboBox.setModel(new DefaultComboBoxModel(htmlPanel.getStyleClasses()));
        String styleClass = (String)attribs.getAttribute(HTML.Attribute.CLASS);
        if(styleClass!=null && attributes.containsAttribute(HTML.Attribute.CLASS, styleClass)){
            styleClassComboBox.setSelectedItem(styleClass);
        } else 
            styleClassComboBox.setSelectedIndex(-1);
        
        styleClassComboBox.setRenderer(htmlPanel.getStyleClassRendererInstance());
        okButton.requestFocus();
    }
    
    /**
     * Builds the result on a copy of the loaded attributes, so entries that have no field in the
     * dialog carry over. Each field either sets its attribute or, when empty or switched off,
     * removes it; BORDER is the one entry always written, even as an empty string. Returns null
     * after Cancel or window close.
     */
    public AttributeSet getNewAttributes(){
        if(cancel) return null;

        SimpleAttributeSet newAttribs = new SimpleAttributeSet(attributes);
        
        newAttribs.addAttribute(HTML.Attribute.BORDER, borderThicknessTextField.getText());

        // Choosing Default drops the CSS float entry as well as ALIGN.
        if(!((String)alignmentCombo.getSelectedItem()).equalsIgnoreCase("default")){
            newAttribs.addAttribute(HTML.Attribute.ALIGN, alignmentCombo.getSelectedItem());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.ALIGN);
            newAttribs.removeAttribute(CSS.Attribute.FLOAT);
        }
        
        // Sizes are written only when Specify Size is ticked and the field is not empty. With
        // percents chosen, 50 becomes 50% and 50% stays as it is; the pixel choice writes the text
        // unchanged.
        if(sizeCheckBox.isSelected() && !specifyWidthTextField.getText().equals("")){
            String imageWidth = specifyWidthTextField.getText();
            if(widthPercentsRadioBtn.isSelected() && !imageWidth.endsWith("%"))
                imageWidth += "%";            
            newAttribs.addAttribute(HTML.Attribute.WIDTH, imageWidth);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.WIDTH);
        }
        
        if(sizeCheckBox.isSelected() && !specifyHeightTextField.getText().equals("")){
            String imageHeight = specifyHeightTextField.getText();
            if(heightPercentsRadioBtn.isSelected() && !imageHeight.endsWith("%"))
                imageHeight += "%";
            newAttribs.addAttribute(HTML.Attribute.HEIGHT, imageHeight);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.HEIGHT);
        }
        
        if(!altTextTextField.getText().equals("")){
            newAttribs.addAttribute(HTML.Attribute.ALT, altTextTextField.getText());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.ALT);
        }

        if(!verticalSpacingTextField.getText().equals("")){
            newAttribs.addAttribute(HTML.Attribute.VSPACE, verticalSpacingTextField.getText());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.VSPACE);
        }

        if(!horizontalSpacingTextField.getText().equals("")){
            newAttribs.addAttribute(HTML.Attribute.HSPACE, horizontalSpacingTextField.getText());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.HSPACE);
        }
        
        if(!pictureSrcTextField.getText().equals("")){
            newAttribs.addAttribute(HTML.Attribute.SRC, pictureSrcTextField.getText());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.SRC);
        }

        // The A set already held by the loaded attributes is reused and its HREF replaced, keeping
        // its other entries; a new set is made only when there is none. An empty field removes the
        // link entirely.
        if(defaultHyperlinkTextField.getText()!=null && !defaultHyperlinkTextField.getText().equals("")){
            MutableAttributeSet hrefSet = (MutableAttributeSet)attributes.getAttribute(HTML.Tag.A);
            if(hrefSet == null){
                hrefSet = new SimpleAttributeSet();
            }
            hrefSet.addAttribute(HTML.Attribute.HREF, defaultHyperlinkTextField.getText());
            newAttribs.addAttribute(HTML.Tag.A, hrefSet);
        } else {
            newAttribs.removeAttribute(HTML.Tag.A);
        }

        // A cleared selection, which is null, or empty typed text removes CLASS.
        if(styleClassComboBox.getSelectedItem()!=null && !styleClassComboBox.getSelectedItem().equals("")){
            newAttribs.addAttribute(HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.CLASS);
        }
        
        return newAttribs;
    }
    
    /**
     * Call this before initRemoteFileDialog and initLinksRemoteFileDialog, which read fileChooser
     * to decide the buttons' state. A null chooser disables both browse buttons, even if a custom
     * browsable was set earlier.
     */
    public void initFileDialog(JFileChooser chooser){
        if(chooser==null){
            pictureSrcBrowseButton.setEnabled(false);
            defaultHyperlinkBrowseButton.setEnabled(false);
        } else {
            pictureSrcBrowseButton.setEnabled(true);
            defaultHyperlinkBrowseButton.setEnabled(true);
        }
        this.fileChooser = chooser;
    }

    /**
     * Both buttons stay usable if either a chooser or this dialog is present; when browsing, the
     * chooser takes priority over the remote dialog.
     */
    public void initRemoteFileDialog(RemoteFileDialog dialog){
        if(dialog==null && fileChooser==null){
            pictureSrcBrowseButton.setEnabled(false);
            defaultHyperlinkBrowseButton.setEnabled(false);
        } else {
            pictureSrcBrowseButton.setEnabled(true);
            defaultHyperlinkBrowseButton.setEnabled(true);
        }
        this.remoteFileDialog = dialog;        
    }
    
    /**
     * Call this after initRemoteFileDialog, since the picture button's state is recomputed here
     * from remoteFileDialog and fileChooser.
     */
    public void initLinksRemoteFileDialog(RemoteFileDialog dialog){
        if(dialog==null && fileChooser==null){
            defaultHyperlinkBrowseButton.setEnabled(false);
        } else {
            defaultHyperlinkBrowseButton.setEnabled(true);
        }
        // The picture button browses through the picture's own remote dialog.
        pictureSrcBrowseButton.setEnabled(remoteFileDialog!=null || fileChooser!=null);
        this.linksRemoteFileDialog = dialog;        
    }

    /**
     * Also lets the editor set up the alignment combo through createGenericListRenderer; this must
     * run before initDialogFields and before any browse that needs relative paths.
     */
    public void setHtmlPanel(HTMLEditor htmlEditor) {
        this.htmlPanel = htmlEditor;
        htmlPanel.createGenericListRenderer(alignmentCombo);
    }

    /**
     * Index 0 is the General tab and 1 the Appearance tab, in the order they are added.
     */
    public void selectTabbedPaneIndex(int index) {
        mainTabPane.setSelectedIndex(index);
    }
}
