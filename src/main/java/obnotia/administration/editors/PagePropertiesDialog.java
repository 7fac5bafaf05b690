/*
 * Modal Swing dialog that edits page-wide HTML settings: the body's background picture and five
 * colors, the head's title and base location, and the document charset. It needs setHtmlPanel and
 * at least one browse source (initFileDialog, initRemoteFileDialog or setCustomImageBrowsable),
 * then takes current values through initDialogFields, initHeadFields and initCharsetElement before
 * it is shown. Ok and Cancel only set the cancel flag and dispose the window. Results are then
 * pulled from getNewAttributes and getHeadAttributes, which return null after a cancel. Colors are
 * held in the text and background of preview labels, and encoding names come from a classpath
 * properties table shared by all instances.
 */
package obnotia.administration.editors;

import java.awt.Frame;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.extensions.BrowsableComponent;

/** 
 * HTML Page general properties editor dialog.
 * Allows you to editg certain attributes that may occur inside an <body> tag.
 */

public class PagePropertiesDialog extends javax.swing.JDialog {
    
    /** Creates new form PagePropertiesDialog */
    public PagePropertiesDialog(java.awt.Frame parent, boolean modal) {
        // Always passes true, so the dialog is modal and setVisible(true) blocks until Ok, Cancel
        // or a window close hides it; components must exist before loadEncodings fills the combo
        // box.
        super(parent, true);
        initComponents();
        loadEncodings();
    }
    
    /**
     * Same setup for a dialog owner; setVisible later centers on whichever window is the parent.
     */
    public PagePropertiesDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, true);
        initComponents();
        loadEncodings();
    }
    
    /**
     * Builds three tabs with null layouts, so every control is placed by absolute pixel bounds and
     * moving one means editing its setBounds numbers by hand. Each button's listener delegates to
     * a private handler below. The size chosen by pack here is replaced by the fixed size that
     * setVisible applies.
     */
    private void initComponents() {
        widthRadioBtnGroup = new javax.swing.ButtonGroup();
        heightRadioBtnGroup = new javax.swing.ButtonGroup();
        mainTabPane = new javax.swing.JTabbedPane();
        generalTabBasePanel = new javax.swing.JPanel();
        backgroundSoundTextField = new javax.swing.JTextField();
        backgroundSoundLabel = new javax.swing.JLabel();
        backgroundPictureTextField = new javax.swing.JTextField();
        pictureSrcBrowseButton = new javax.swing.JButton();
        backgroundPictureLabel = new javax.swing.JLabel();
        baseLocationTextField = new javax.swing.JTextField();
        baseLocationLabel = new javax.swing.JLabel();
        backgroundSoundBrowseButton = new javax.swing.JButton();
        baseLocationSeparator = new javax.swing.JSeparator();
        backgroundSoundSeparator = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        pageTitleTextField = new javax.swing.JTextField();
        pageTitleLabel = new javax.swing.JLabel();
        pageTitleSeparator = new javax.swing.JSeparator();
        backgroundPictureSeparator = new javax.swing.JSeparator();
        appearanceTabBasePanel = new javax.swing.JPanel();
        visitedHyperlinkColorLabel = new javax.swing.JLabel();
        colorsSeparator = new javax.swing.JSeparator();
        textColorLabel = new javax.swing.JLabel();
        colorsLabel = new javax.swing.JLabel();
        sizeSeparator = new javax.swing.JSeparator();
        hyperlinkColorLabel = new javax.swing.JLabel();
        backgroundLabel = new javax.swing.JLabel();
        activeHyperlinkColorLabel = new javax.swing.JLabel();
        hyperlinkColorPreviewLabel = new javax.swing.JLabel();
        selectHyperlinkColorButton = new javax.swing.JButton();
        textColorPreviewLabel = new javax.swing.JLabel();
        selectTextColorButton = new javax.swing.JButton();
        activeHyperlinkColorPreviewLabel = new javax.swing.JLabel();
        selectActiveHyperlinkColorButton = new javax.swing.JButton();
        visitedHyperlinkColorPreviewLabel = new javax.swing.JLabel();
        selectVisitedHyperlinkColorButton = new javax.swing.JButton();
        backgroundColorPreviewLabel = new javax.swing.JLabel();
        selectBackgroundColorButton = new javax.swing.JButton();
        visitedHypColorAutomatic = new javax.swing.JButton();
        backgroundColorAutomatic = new javax.swing.JButton();
        hyperlinkColorAutomatic = new javax.swing.JButton();
        textColorAutomatic = new javax.swing.JButton();
        activeHypColorAutomatic = new javax.swing.JButton();
        languageTabBasePanel = new javax.swing.JPanel();
        encodingLabel = new javax.swing.JLabel();
        encodingSeparator = new javax.swing.JSeparator();
        encodingsComboBox = new javax.swing.JComboBox();
        jPanel1 = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        
        setTitle("Page Properties");
        setResizable(false);
        addWindowListener(new PagePropertiesDialogWindowListener(this));
        
        // With absolute bounds y grows downward, so the title row (y 20 to 40) sits above base
        // location (70 to 100), picture (140 to 160) and sound (200 to 220), whatever order they
        // are added in.
        generalTabBasePanel.setLayout(null);
        
        backgroundSoundTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backgroundSoundTextFieldActionPerformed(evt);
            }
        });
        
        generalTabBasePanel.add(backgroundSoundTextField);
        backgroundSoundTextField.setBounds(20, 220, 240, 26);
        
        backgroundSoundLabel.setText("Backgound sound:");
        generalTabBasePanel.add(backgroundSoundLabel);
        backgroundSoundLabel.setBounds(20, 200, 140, 16);
        
        generalTabBasePanel.add(backgroundPictureTextField);
        backgroundPictureTextField.setBounds(20, 160, 240, 28);
        
        pictureSrcBrowseButton.setText("Browse..");
        pictureSrcBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pictureSrcBrowseButtonActionPerformed(evt);
            }
        });
        
        generalTabBasePanel.add(pictureSrcBrowseButton);
        pictureSrcBrowseButton.setBounds(270, 160, 120, 26);
        
        backgroundPictureLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        backgroundPictureLabel.setText("Background picture");
        generalTabBasePanel.add(backgroundPictureLabel);
        backgroundPictureLabel.setBounds(0, 140, 140, 16);
        
        generalTabBasePanel.add(baseLocationTextField);
        baseLocationTextField.setBounds(20, 100, 340, 28);
        
        baseLocationLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        baseLocationLabel.setText("Base location:");
        generalTabBasePanel.add(baseLocationLabel);
        baseLocationLabel.setBounds(0, 70, 120, 16);
        
        backgroundSoundBrowseButton.setText("Browse..");
        backgroundSoundBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backgroundSoundBrowseButtonActionPerformed(evt);
            }
        });
        
        generalTabBasePanel.add(backgroundSoundBrowseButton);
        backgroundSoundBrowseButton.setBounds(270, 220, 120, 26);
        
        generalTabBasePanel.add(baseLocationSeparator);
        baseLocationSeparator.setBounds(130, 77, 230, 1);
        
        generalTabBasePanel.add(backgroundSoundSeparator);
        backgroundSoundSeparator.setBounds(160, 207, 200, 0);
        
        generalTabBasePanel.add(jPanel2);
        jPanel2.setBounds(130, 240, 10, 10);
        
        generalTabBasePanel.add(pageTitleTextField);
        pageTitleTextField.setBounds(20, 40, 340, 28);
        
        pageTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        pageTitleLabel.setText("Page title:");
        generalTabBasePanel.add(pageTitleLabel);
        pageTitleLabel.setBounds(0, 20, 120, 16);
        
        generalTabBasePanel.add(pageTitleSeparator);
        pageTitleSeparator.setBounds(130, 27, 230, 1);
        
        generalTabBasePanel.add(backgroundPictureSeparator);
        backgroundPictureSeparator.setBounds(150, 145, 210, 1);
        
        // Tabs appear in the order added: General, Appearance, Language.
        mainTabPane.addTab("General", generalTabBasePanel);
        
        // Rows at y 40, 70, 100, 130 and 160 each hold a label at x 0, a preview at x 160, a
        // Select button at x 220 and an Automatic button at x 330.
        appearanceTabBasePanel.setLayout(null);
        
        visitedHyperlinkColorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        visitedHyperlinkColorLabel.setText("Visited hyperlink:");
        appearanceTabBasePanel.add(visitedHyperlinkColorLabel);
        visitedHyperlinkColorLabel.setBounds(0, 160, 150, 16);
        
        appearanceTabBasePanel.add(colorsSeparator);
        colorsSeparator.setBounds(100, 22, 270, 1);
        
        textColorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        textColorLabel.setText("Text:");
        appearanceTabBasePanel.add(textColorLabel);
        textColorLabel.setBounds(0, 70, 150, 16);
        
        colorsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        colorsLabel.setText("Colors");
        appearanceTabBasePanel.add(colorsLabel);
        colorsLabel.setBounds(0, 10, 90, 16);
        
        appearanceTabBasePanel.add(sizeSeparator);
        sizeSeparator.setBounds(70, 200, 300, 2);
        
        hyperlinkColorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        hyperlinkColorLabel.setText("Hyperlink:");
        appearanceTabBasePanel.add(hyperlinkColorLabel);
        hyperlinkColorLabel.setBounds(0, 100, 150, 16);
        
        backgroundLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        backgroundLabel.setText("Background:");
        appearanceTabBasePanel.add(backgroundLabel);
        backgroundLabel.setBounds(0, 40, 150, 16);
        
        activeHyperlinkColorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        activeHyperlinkColorLabel.setText("Active hyperlink:");
        appearanceTabBasePanel.add(activeHyperlinkColorLabel);
        activeHyperlinkColorLabel.setBounds(0, 130, 150, 16);
        
        hyperlinkColorPreviewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        hyperlinkColorPreviewLabel.setMinimumSize(new java.awt.Dimension(30, 16));
        hyperlinkColorPreviewLabel.setPreferredSize(new java.awt.Dimension(30, 16));
        // A JLabel paints its background only when opaque, and the background is what shows the
        // color; the Select handlers also test isOpaque before preselecting that color.
        hyperlinkColorPreviewLabel.setOpaque(true);
        appearanceTabBasePanel.add(hyperlinkColorPreviewLabel);
        hyperlinkColorPreviewLabel.setBounds(160, 100, 50, 16);
        
        selectHyperlinkColorButton.setText("Select ...");
        selectHyperlinkColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectHyperlinkColorButtonActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(selectHyperlinkColorButton);
        selectHyperlinkColorButton.setBounds(220, 100, 100, 20);
        
        textColorPreviewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        textColorPreviewLabel.setMinimumSize(new java.awt.Dimension(30, 16));
        textColorPreviewLabel.setPreferredSize(new java.awt.Dimension(30, 16));
        textColorPreviewLabel.setOpaque(true);
        appearanceTabBasePanel.add(textColorPreviewLabel);
        textColorPreviewLabel.setBounds(160, 70, 50, 16);
        
        selectTextColorButton.setText("Select ...");
        selectTextColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectTextColorButtonActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(selectTextColorButton);
        selectTextColorButton.setBounds(220, 70, 100, 20);
        
        activeHyperlinkColorPreviewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        activeHyperlinkColorPreviewLabel.setMinimumSize(new java.awt.Dimension(30, 16));
        activeHyperlinkColorPreviewLabel.setPreferredSize(new java.awt.Dimension(30, 16));
        activeHyperlinkColorPreviewLabel.setOpaque(true);
        appearanceTabBasePanel.add(activeHyperlinkColorPreviewLabel);
        activeHyperlinkColorPreviewLabel.setBounds(160, 130, 50, 16);
        
        selectActiveHyperlinkColorButton.setText("Select ...");
        selectActiveHyperlinkColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectActiveHyperlinkColorButtonActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(selectActiveHyperlinkColorButton);
        selectActiveHyperlinkColorButton.setBounds(220, 130, 100, 20);
        
        visitedHyperlinkColorPreviewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        visitedHyperlinkColorPreviewLabel.setMinimumSize(new java.awt.Dimension(30, 16));
        visitedHyperlinkColorPreviewLabel.setPreferredSize(new java.awt.Dimension(30, 16));
        visitedHyperlinkColorPreviewLabel.setOpaque(true);
        appearanceTabBasePanel.add(visitedHyperlinkColorPreviewLabel);
        visitedHyperlinkColorPreviewLabel.setBounds(160, 160, 50, 16);
        
        selectVisitedHyperlinkColorButton.setText("Select ...");
        selectVisitedHyperlinkColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectVisitedHyperlinkColorButtonActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(selectVisitedHyperlinkColorButton);
        selectVisitedHyperlinkColorButton.setBounds(220, 160, 100, 20);
        
        // This gray shows only until initDialogFields sets either the page's color or the dialog's
        // own background.
        backgroundColorPreviewLabel.setBackground(new java.awt.Color(204, 204, 204));
        backgroundColorPreviewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        backgroundColorPreviewLabel.setMaximumSize(new java.awt.Dimension(30, 16));
        backgroundColorPreviewLabel.setMinimumSize(new java.awt.Dimension(30, 16));
        backgroundColorPreviewLabel.setPreferredSize(new java.awt.Dimension(30, 16));
        backgroundColorPreviewLabel.setOpaque(true);
        appearanceTabBasePanel.add(backgroundColorPreviewLabel);
        backgroundColorPreviewLabel.setBounds(160, 40, 50, 16);
        
        selectBackgroundColorButton.setText("Select ...");
        selectBackgroundColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectBackgroundColorButtonActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(selectBackgroundColorButton);
        selectBackgroundColorButton.setBounds(220, 40, 100, 20);
        
        visitedHypColorAutomatic.setText("Automatic");
        visitedHypColorAutomatic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                visitedHypColorAutomaticActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(visitedHypColorAutomatic);
        visitedHypColorAutomatic.setBounds(330, 160, 100, 20);
        
        backgroundColorAutomatic.setText("Automatic");
        backgroundColorAutomatic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backgroundColorAutomaticActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(backgroundColorAutomatic);
        backgroundColorAutomatic.setBounds(330, 40, 100, 20);
        
        hyperlinkColorAutomatic.setText("Automatic");
        hyperlinkColorAutomatic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hyperlinkColorAutomaticActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(hyperlinkColorAutomatic);
        hyperlinkColorAutomatic.setBounds(330, 100, 100, 20);
        
        textColorAutomatic.setText("Automatic");
        textColorAutomatic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                textColorAutomaticActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(textColorAutomatic);
        textColorAutomatic.setBounds(330, 70, 100, 20);
        
        activeHypColorAutomatic.setText("Automatic");
        activeHypColorAutomatic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                activeHypColorAutomaticActionPerformed(evt);
            }
        });
        
        appearanceTabBasePanel.add(activeHypColorAutomatic);
        activeHypColorAutomatic.setBounds(330, 130, 100, 20);
        
        mainTabPane.addTab("Appearance", appearanceTabBasePanel);
        
        // The language tab holds only the encoding combo, which loadEncodings fills after
        // initComponents returns.
        languageTabBasePanel.setLayout(null);
        
        encodingLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        encodingLabel.setText("Document Encoding:");
        languageTabBasePanel.add(encodingLabel);
        encodingLabel.setBounds(10, 30, 180, 16);
        
        languageTabBasePanel.add(encodingSeparator);
        encodingSeparator.setBounds(200, 37, 200, 1);
        
        languageTabBasePanel.add(encodingsComboBox);
        encodingsComboBox.setBounds(40, 70, 320, 25);
        
        mainTabPane.addTab("Language", languageTabBasePanel);
        
        // BorderLayout center gives the tabs all the space left by the button strip in the south.
        getContentPane().add(mainTabPane, java.awt.BorderLayout.CENTER);
        
        // Ok and Cancel sit right-aligned in the south strip below the tabs.
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        
        okButton.setText("Ok");
        okButton.setPreferredSize(new java.awt.Dimension(120, 24));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        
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
    
    /**
     * Each Automatic handler clears its color the same way: empty preview text makes
     * getNewAttributes remove the matching attribute, and the dialog's background only serves as a
     * neutral swatch.
     */
    private void activeHypColorAutomaticActionPerformed (java.awt.event.ActionEvent evt) {
        activeHyperlinkColorPreviewLabel.setText("");
        activeHyperlinkColorPreviewLabel.setBackground(this.getBackground());
    }
    
    private void hyperlinkColorAutomaticActionPerformed (java.awt.event.ActionEvent evt) {
        hyperlinkColorPreviewLabel.setText("");
        hyperlinkColorPreviewLabel.setBackground(this.getBackground());
    }
    
    private void textColorAutomaticActionPerformed (java.awt.event.ActionEvent evt) {
        textColorPreviewLabel.setText("");
        textColorPreviewLabel.setBackground(this.getBackground());
    }
    
    private void backgroundColorAutomaticActionPerformed (java.awt.event.ActionEvent evt) {
        backgroundColorPreviewLabel.setText("");
        backgroundColorPreviewLabel.setBackground(this.getBackground());
    }
    
    private void visitedHypColorAutomaticActionPerformed (java.awt.event.ActionEvent evt) {
        visitedHyperlinkColorPreviewLabel.setText("");
        visitedHyperlinkColorPreviewLabel.setBackground(this.getBackground());
    }
    
    /**
     * Each Select handler follows these steps: reuse or lazily create the color chooser kept on
     * htmlPanel, retitle it, preselect the preview's current background, translate its labels,
     * show it and, on OK with a non-null color, copy the color into the preview.
     */
    private void selectVisitedHyperlinkColorButtonActionPerformed (java.awt.event.ActionEvent evt) {
        java.awt.Color newColor;
        // The chooser lives on htmlPanel, so it is created once and reused by all five buttons;
        // htmlPanel must be set before any Select button is pressed.
        if (htmlPanel.colorChooserDialog == null) {
            // windowForComponent climbs from this dialog's parent, so the chooser gets the window
            // that owns this dialog; the cast picks the constructor matching a Frame or a Dialog
            // owner.
            if (SwingUtilities.windowForComponent(this) instanceof Frame) {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(this),true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            } else {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(this),true,  htmlPanel.getTranslatedString("Choose Foreground Color"));
            }
        }
        // The title is reset on every use because the shared chooser may still carry the
        // background title from an earlier background pick.
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Foreground Color"));
        if (visitedHyperlinkColorPreviewLabel.isOpaque()) {
            htmlPanel.colorChooserDialog.setSelectedColor(visitedHyperlinkColorPreviewLabel.getBackground());
        } else {
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        }
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        // The result is read right after setVisible returns, so this relies on the chooser
        // blocking until it is closed.
        htmlPanel.colorChooserDialog.setVisible(true);
        if (htmlPanel.colorChooserDialog.getActionResult() == ColorChooserDialog.OK_BUTTON) {
            newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null) {
                return ;
            }
            visitedHyperlinkColorPreviewLabel.setBackground(newColor);
            // getRGB packs alpha into the top byte, so an opaque color gives eight hex digits:
            // Color(255, 128, 0) is 0xFFFF8000, shown as "ffff8000"; getNewAttributes later drops
            // the leading "ff".
            visitedHyperlinkColorPreviewLabel.setText(Integer.toHexString(newColor.getRGB()));
        }
    }
    
    /**
     * Same flow as the visited-link handler, applied to the active-link preview.
     */
    private void selectActiveHyperlinkColorButtonActionPerformed (java.awt.event.ActionEvent evt) {
        java.awt.Color newColor;
        if (htmlPanel.colorChooserDialog == null) {
            if (SwingUtilities.windowForComponent(this) instanceof Frame) {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(this),true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            } else {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(this),true,  htmlPanel.getTranslatedString("Choose Foreground Color"));
            }
        }
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Foreground Color"));
        if (activeHyperlinkColorPreviewLabel.isOpaque()) {
            htmlPanel.colorChooserDialog.setSelectedColor(activeHyperlinkColorPreviewLabel.getBackground());
        } else {
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        }
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible(true);
        if (htmlPanel.colorChooserDialog.getActionResult() == ColorChooserDialog.OK_BUTTON) {
            newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null) {
                return ;
            }
            activeHyperlinkColorPreviewLabel.setBackground(newColor);
            activeHyperlinkColorPreviewLabel.setText(Integer.toHexString(newColor.getRGB()));
        }
    }
    
    private void selectHyperlinkColorButtonActionPerformed (java.awt.event.ActionEvent evt) {
        java.awt.Color newColor;
        if (htmlPanel.colorChooserDialog == null) {
            if (SwingUtilities.windowForComponent(this) instanceof Frame) {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(this),true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            } else {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(this),true,  htmlPanel.getTranslatedString("Choose Foreground Color"));
            }
        }
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Foreground Color"));
        if (hyperlinkColorPreviewLabel.isOpaque()) {
            htmlPanel.colorChooserDialog.setSelectedColor(hyperlinkColorPreviewLabel.getBackground());
        } else {
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        }
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible(true);
        if (htmlPanel.colorChooserDialog.getActionResult() == ColorChooserDialog.OK_BUTTON) {
            newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null) {
                return ;
            }
            hyperlinkColorPreviewLabel.setBackground(newColor);
            hyperlinkColorPreviewLabel.setText(Integer.toHexString(newColor.getRGB()));
        }
    }
    
    private void selectTextColorButtonActionPerformed (java.awt.event.ActionEvent evt) {
        java.awt.Color newColor;
        if (htmlPanel.colorChooserDialog == null) {
            if (SwingUtilities.windowForComponent(this) instanceof Frame) {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(this),true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            } else {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(this),true,  htmlPanel.getTranslatedString("Choose Foreground Color"));
            }
        }
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Foreground Color"));
        if (textColorPreviewLabel.isOpaque()) {
            htmlPanel.colorChooserDialog.setSelectedColor(textColorPreviewLabel.getBackground());
        } else {
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        }
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible(true);
        if (htmlPanel.colorChooserDialog.getActionResult() == ColorChooserDialog.OK_BUTTON) {
            newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null) {
                return ;
            }
            textColorPreviewLabel.setBackground(newColor);
            textColorPreviewLabel.setText(Integer.toHexString(newColor.getRGB()));
        }
    }
    
    private void selectBackgroundColorButtonActionPerformed (java.awt.event.ActionEvent evt) {
        java.awt.Color newColor;
        if (htmlPanel.colorChooserDialog == null) {
            if (SwingUtilities.windowForComponent(this) instanceof Frame) {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(this),true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            } else {
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(this),true,  htmlPanel.getTranslatedString("Choose Foreground Color"));
            }
        }
        // This replaces the foreground title given to the constructor, so the background pick
        // shows its own title even when it creates the chooser.
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Background Color"));
        if (backgroundColorPreviewLabel.isOpaque()) {
            htmlPanel.colorChooserDialog.setSelectedColor(backgroundColorPreviewLabel.getBackground());
        } else {
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        }
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible(true);
        if (htmlPanel.colorChooserDialog.getActionResult() == ColorChooserDialog.OK_BUTTON) {
            newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null) {
                return ;
            }
            backgroundColorPreviewLabel.setBackground(newColor);
            backgroundColorPreviewLabel.setText(Integer.toHexString(newColor.getRGB()));
        }
    }
    
    /**
     * Cancel and Ok differ only in the flag: both hide and dispose, and the getters read cancel
     * afterwards to decide whether to return null.
     */
    private void cancelButtonActionPerformed (java.awt.event.ActionEvent evt) {
        cancel = true;
        setVisible(false);
        dispose();
    }
    
    private void okButtonActionPerformed (java.awt.event.ActionEvent evt) {
        cancel = false;
        setVisible(false);
        dispose();
    }
    
    /**
     * Picks a source in a fixed order: a custom browsable first, then the local file chooser, then
     * the remote dialog; only the first one present is used.
     */
    private void backgroundSoundBrowseButtonActionPerformed (java.awt.event.ActionEvent evt) {
        if (imageBrowsable != null) {
            imageBrowsable.show();
            // A cancelled browse leaves the text field untouched.
            if (imageBrowsable.isActionCancelled()) {
                return ;
            }
            try {
                backgroundSoundTextField.setText(imageBrowsable.getResultingURL());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ;
        }
        if (this.fileChooser != null) {
            this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            // showOpenDialog blocks and returns APPROVE_OPTION only when a file was chosen; cancel
            // or an error leaves the field as it was.
            int returnVal = this.fileChooser.showOpenDialog(this);
            
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    // The chosen file is turned into a URL string and passed through
                    // htmlPanel.getRelativePath before it is stored.
                    backgroundSoundTextField.setText(htmlPanel.getRelativePath(this.fileChooser.getSelectedFile().toURL().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (remoteFileDialog != null) {
            try {
                remoteFileDialog.setVisible(true);
                // A null result leaves the field unchanged; the remote string is stored as
                // returned, without the getRelativePath step that the picture handler applies.
                String soundURL = remoteFileDialog.getSelectedFile();
                if (soundURL != null)
                    backgroundSoundTextField.setText(soundURL);
            } catch (Exception e) {
                // Any exception from the remote dialog is printed and the field keeps its earlier
                // text.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A custom browsable takes priority over both file dialogs in the browse handlers, so both
     * Browse buttons are enabled whatever initFileDialog or initRemoteFileDialog set before.
     */
    public void setCustomImageBrowsable(BrowsableComponent browsable) {
        imageBrowsable = browsable;
        pictureSrcBrowseButton.setEnabled(true);
        backgroundSoundBrowseButton.setEnabled(true);
    }
    
    /**
     * Same source order as the sound handler; the result fills the picture field that
     * getNewAttributes writes as BACKGROUND.
     */
    private void pictureSrcBrowseButtonActionPerformed (java.awt.event.ActionEvent evt) {
        if (imageBrowsable != null) {
            imageBrowsable.show();
            if (imageBrowsable.isActionCancelled()) {
                return ;
            }
            try {
                backgroundPictureTextField.setText(imageBrowsable.getResultingURL());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ;
        }
        if (this.fileChooser != null) {
            this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            int returnVal = this.fileChooser.showOpenDialog(this);
            
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    backgroundPictureTextField.setText(htmlPanel.getRelativePath(this.fileChooser.getSelectedFile().toURL().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (remoteFileDialog != null) {
            try {
                remoteFileDialog.setVisible(true);
                String imageURL = remoteFileDialog.getSelectedFile();
                // Here the remote string also passes through getRelativePath.
                if (imageURL != null)
                    backgroundPictureTextField.setText(htmlPanel.getRelativePath(imageURL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void backgroundSoundTextFieldActionPerformed (java.awt.event.ActionEvent evt) {
    }
    
    /** Closes the dialog */
    final void closeDialog (java.awt.event.WindowEvent evt) {
        // Closing the window counts as Cancel, so getNewAttributes and getHeadAttributes return
        // null afterwards.
        cancel = true;
        setVisible(false);
        dispose();
    }
    
    /**
     * Every call, hiding included, forces a 450 by 400 size. When showing, the dialog is centered
     * on its parent: a parent at x 100 that is 800 wide gives x = 100 + 400 - 225 = 275.
     * getLocationOnScreen needs the parent showing on screen, or AWT throws
     * IllegalComponentStateException.
     */
    public void setVisible(boolean visible) {
        setSize(450, 400);
        if (visible) {
            setLocation(
                    (int) (getParent().getLocationOnScreen().x + getParent().getBounds().getWidth() / 2.0 - getBounds().getWidth() / 2.0),
                    (int) (getParent().getLocationOnScreen().y + getParent().getBounds().getHeight() / 2.0 - getBounds().getHeight() / 2.0));
        }
        // Because the dialog is modal, super.setVisible(true) blocks here until Ok, Cancel or a
        // close hides it.
        super.setVisible(visible);
    }
    
    /**
     * False until Ok, Cancel or a close runs; the getters return null while it is true, and a
     * reused instance keeps the last value until the next button press.
     */
    boolean cancel = false;
    /**
     * Editor whose getTranslatedString, translateContainer, convertStringToColor, getRelativePath,
     * colorChooserDialog and newCharset this dialog uses; set it through setHtmlPanel before
     * loading fields or choosing colors.
     */
    HTMLEditor htmlPanel;
    /**
     * Head element whose CONTENT attribute carries the charset; null when the page has none, which
     * setNewCharset handles by adding a "charset" entry instead.
     */
    javax.swing.text.Element charsetElement;
    /**
     * Static, so the properties file is read once and every instance builds its combo box from the
     * same table; keys are display descriptions and values are charset names.
     */
    static Properties encodingProperties;
    /**
     * Third browse source, used only when neither a custom browsable nor a file chooser is set.
     */
    RemoteFileDialog remoteFileDialog;
    
    /**
     * Selects the combo entry for the page's current charset. The CONTENT value is lower-cased,
     * the text after "charset=" is taken by skipping its 8 characters, and that is mapped back to
     * a description through encodingDecoding: "text/html; charset=utf-8" yields "utf-8". Because
     * the lookup uses lower-cased text, only a properties value written in lower case is found.
     * The constructors have already run loadEncodings.
     */
    public void initCharsetElement(javax.swing.text.Element charsetElement) {
        this.charsetElement = charsetElement;
        if (charsetElement != null) {
            javax.swing.text.AttributeSet attribs = charsetElement.getAttributes();
            String content = (String) attribs.getAttribute(HTML.Attribute.CONTENT);
            content = content.toLowerCase();
            int indexOfCharset = content.indexOf("charset=");
            // Without "charset=" in the content, the combo keeps its current selection.
            if (indexOfCharset != -1) {
                String charset = content.substring(indexOfCharset + 8);
                encodingsComboBox.setSelectedItem(encodingDecoding.get(charset));
            }
        } else {
            // With no element, the "None" entry that loadEncodings puts first is selected.
            encodingsComboBox.setSelectedItem("None");
        }
    }
    
    /**
     * Applies the combo choice to the document and records it in htmlPanel.newCharset. Choosing
     * "None" while an element exists deletes that element's text from the document. Otherwise the
     * chosen charset goes into the existing element's CONTENT, or into newAttribs under a plain
     * "charset" key when there is no element.
     */
    public void setNewCharset(SimpleAttributeSet newAttribs) {
        String selectedCharsetDescr = (String) encodingsComboBox.getSelectedItem();
        // With no selection, nothing changes.
        if (selectedCharsetDescr == null) {
            return ;
        }
        if (charsetElement != null && selectedCharsetDescr.equals("None")) {
            try {
                // Removing the range between the element's start and end offsets deletes it from
                // the document; a failure here is swallowed, yet newCharset is still cleared.
                charsetElement.getDocument().remove(charsetElement.getStartOffset(), charsetElement.getEndOffset() - charsetElement.getStartOffset());
            } catch (Exception exc) {
            }
            htmlPanel.newCharset = null;
            return ;
        }
        // Maps the description back to its charset name; "None" with no existing element reaches
        // here and returns unless the properties hold a "None" key, leaving newCharset unchanged.
        String charsetMimeString = encodingProperties.getProperty(selectedCharsetDescr);
        if (charsetMimeString == null) {
            return ;
        }
        if (charsetElement != null) {
            javax.swing.text.AttributeSet attribs = charsetElement.getAttributes();
            ((MutableAttributeSet)attribs).addAttribute(HTML.Attribute.CONTENT, "text/html; charset=" + charsetMimeString);
        } else {
            // A content string such as "text/html; charset=utf-8" is put into the head set that
            // getHeadAttributes returns.
            newAttribs.addAttribute("charset", "text/html; charset=" + charsetMimeString);
        }
    
        htmlPanel.newCharset = charsetMimeString;
    }
    
    /**
     * Reads the title and the base location back.
     */
    public void initHeadFields(javax.swing.text.AttributeSet attribs) {
        // A null set blanks both fields.
        headAttributes = attribs;
        if (headAttributes == null) {
            baseLocationTextField.setText("");
            pageTitleTextField.setText("");
        } else {
            // Title and base are keyed by HTML.Tag constants, not attributes; getHeadAttributes
            // writes them back under the same keys.
            String title = (String) headAttributes.getAttribute(HTML.Tag.TITLE);
            if (title != null && headAttributes.containsAttribute(HTML.Tag.TITLE, title)) {
                pageTitleTextField.setText(title);
            } else {
                pageTitleTextField.setText("");
            }
            String base = (String) headAttributes.getAttribute(HTML.Tag.BASE);
            baseLocationTextField.setText(base != null ? base : "");
        }
    }
    
    /**
     * Loads body attributes into the picture field and the five color previews, and keeps the set
     * as the base that getNewAttributes copies. attribs must not be null, and htmlPanel must be
     * set so colors can be parsed.
     */
    public void initDialogFields(javax.swing.text.AttributeSet attribs) {
        attributes = attribs;
        
        String pic = (String) attribs.getAttribute(HTML.Attribute.BACKGROUND);
        if (pic != null && attributes.containsAttribute(HTML.Attribute.BACKGROUND, pic)) {
            backgroundPictureTextField.setText(pic);
        } else {
            backgroundPictureTextField.setText("");
        }
        
        // For each color the raw attribute string goes into the preview text and the parsed color
        // into its background. The text is set first, so if parsing throws, the text stays and is
        // written back unchanged while the background keeps its earlier color.
        String bgColor = (String) attribs.getAttribute(HTML.Attribute.BGCOLOR);
        if (bgColor != null && attribs.containsAttribute(HTML.Attribute.BGCOLOR, bgColor)) {
            try {
                backgroundColorPreviewLabel.setText(bgColor);
                backgroundColorPreviewLabel.setBackground(htmlPanel.convertStringToColor(bgColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // An absent color shows as empty text on the dialog's background, the same state an
            // Automatic button produces.
            backgroundColorPreviewLabel.setText("");
            backgroundColorPreviewLabel.setBackground(this.getBackground());
        }
        String txtColor = (String) attribs.getAttribute(HTML.Attribute.TEXT);
        if (txtColor != null && attributes.containsAttribute(HTML.Attribute.TEXT, txtColor)) {
            try {
                textColorPreviewLabel.setText(txtColor);
                textColorPreviewLabel.setBackground(htmlPanel.convertStringToColor(txtColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textColorPreviewLabel.setText("");
            textColorPreviewLabel.setBackground(this.getBackground());
        }
        String hypColor = (String) attribs.getAttribute(HTML.Attribute.LINK);
        if (hypColor != null && attributes.containsAttribute(HTML.Attribute.LINK, hypColor)) {
            try {
                hyperlinkColorPreviewLabel.setText(hypColor);
                hyperlinkColorPreviewLabel.setBackground(htmlPanel.convertStringToColor(hypColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hyperlinkColorPreviewLabel.setText("");
            hyperlinkColorPreviewLabel.setBackground(this.getBackground());
        }
        String aHypColor = (String) attribs.getAttribute(HTML.Attribute.ALINK);
        if (aHypColor != null && attributes.containsAttribute(HTML.Attribute.ALINK, aHypColor)) {
            try {
                activeHyperlinkColorPreviewLabel.setText(aHypColor);
                activeHyperlinkColorPreviewLabel.setBackground(htmlPanel.convertStringToColor(aHypColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            activeHyperlinkColorPreviewLabel.setText("");
            activeHyperlinkColorPreviewLabel.setBackground(this.getBackground());
        }
        String vHypLink = (String) attribs.getAttribute(HTML.Attribute.VLINK);
        if (vHypLink != null && attributes.containsAttribute(HTML.Attribute.VLINK, vHypLink)) {
            try {
                visitedHyperlinkColorPreviewLabel.setText(vHypLink);
                visitedHyperlinkColorPreviewLabel.setBackground(htmlPanel.convertStringToColor(vHypLink));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            visitedHyperlinkColorPreviewLabel.setText("");
            visitedHyperlinkColorPreviewLabel.setBackground(this.getBackground());
        }
    }
    
    /**
     * Builds the body attributes from the previews and the picture field on top of a copy of the
     * set given to initDialogFields, so other body attributes carry over; initDialogFields must
     * have run first. Each color is added when its preview text is non-empty and removed
     * otherwise.
     */
    public AttributeSet getNewAttributes() {
        if (cancel) {
            return null;
        }
        // prepare the new body attributes
        SimpleAttributeSet newAttribs = new SimpleAttributeSet(attributes);
        String bgcolor = backgroundColorPreviewLabel.getText();
        // an 8-digit hex value carries the alpha byte first; drop it
        if (bgcolor.matches("[0-9a-fA-F]{8}")) {
            // Only exactly eight hex digits are trimmed: "ffff8000" becomes "ff8000", while text
            // read from the page such as "#ff8000" or "red" is written back as it stands.
            bgcolor = bgcolor.substring(2);
        }
        if (!bgcolor.equals("")) {
            newAttribs.addAttribute(HTML.Attribute.BGCOLOR, bgcolor);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.BGCOLOR);
        }
        String txtcolor = textColorPreviewLabel.getText();
        if (txtcolor.matches("[0-9a-fA-F]{8}")) {
            txtcolor = txtcolor.substring(2);
        }
        if (!txtcolor.equals("")) {
            newAttribs.addAttribute(HTML.Attribute.TEXT, txtcolor);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.TEXT);
        }
        String hypColor = hyperlinkColorPreviewLabel.getText();
        if (hypColor.matches("[0-9a-fA-F]{8}")) {
            hypColor = hypColor.substring(2);
        }
        if (!hypColor.equals("")) {
            newAttribs.addAttribute(HTML.Attribute.LINK, hypColor);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.LINK);
        }
        String aHypLinks = activeHyperlinkColorPreviewLabel.getText();
        if (aHypLinks.matches("[0-9a-fA-F]{8}")) {
            aHypLinks = aHypLinks.substring(2);
        }
        if (!aHypLinks.equals("")) {
            newAttribs.addAttribute(HTML.Attribute.ALINK, aHypLinks);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.ALINK);
        }
        String vHypLink = visitedHyperlinkColorPreviewLabel.getText();
        if (vHypLink.matches("[0-9a-fA-F]{8}")) {
            vHypLink = vHypLink.substring(2);
        }
        if (!vHypLink.equals("")) {
            newAttribs.addAttribute(HTML.Attribute.VLINK, vHypLink);
        } else {
            newAttribs.removeAttribute(HTML.Attribute.VLINK);
        }
        // The picture path is tested untrimmed, so text of spaces alone still sets BACKGROUND.
        if (!backgroundPictureTextField.getText().equals("")) {
            newAttribs.addAttribute(HTML.Attribute.BACKGROUND, backgroundPictureTextField.getText());
        } else {
            newAttribs.removeAttribute(HTML.Attribute.BACKGROUND);
        }
        return newAttribs;
    }
    
    /**
     * Builds a fresh head set with title, base and possibly a "charset" entry. It calls
     * setNewCharset, which may change the document and htmlPanel.newCharset, so each call repeats
     * those effects; after Cancel it returns null before any change.
     */
    public AttributeSet getHeadAttributes() {
        if (cancel) {
            return null;
        }
        SimpleAttributeSet headAttribs = new SimpleAttributeSet();
        setNewCharset(headAttribs);
        
        // Blank or whitespace-only titles are left out, but a kept title is stored untrimmed.
        if (!pageTitleTextField.getText().trim().equals("")) {
             headAttribs.addAttribute(HTML.Tag.TITLE, pageTitleTextField.getText());
             
        } else {
             headAttribs.removeAttribute(HTML.Tag.TITLE);
        }
        
        // Unlike the title, the base is tested untrimmed, so spaces alone still produce a BASE
        // entry.
        if (!baseLocationTextField.getText().equals("")) {
            headAttribs.addAttribute(HTML.Tag.BASE, baseLocationTextField.getText());
        } else {
            headAttribs.removeAttribute(HTML.Tag.BASE);
        }
        return headAttribs;    
    }
    
    /**
     * Custom picker that, when set, replaces the file dialogs for both Browse buttons.
     */
    BrowsableComponent imageBrowsable;
    /**
     * Body attributes from initDialogFields; getNewAttributes copies them as its base.
     */
    AttributeSet attributes;
    AttributeSet headAttributes;
    /**
     * Local file source, checked before remoteFileDialog.
     */
    JFileChooser fileChooser;
    
    /**
     * Enables both Browse buttons exactly when a chooser is given. Call it before
     * initRemoteFileDialog, which tests fileChooser; a later initFileDialog(null) disables the
     * buttons even when a remote dialog is set.
     */
    public void initFileDialog(JFileChooser chooser) {
        if (chooser == null) {
            pictureSrcBrowseButton.setEnabled(false);
            backgroundSoundBrowseButton.setEnabled(false);
        } else {
            pictureSrcBrowseButton.setEnabled(true);
            backgroundSoundBrowseButton.setEnabled(true);
        }
        fileChooser = chooser;
    }
    
    /**
     * Leaves the buttons enabled if either file source exists. A custom browsable is not checked,
     * so with no file sources this disables buttons that setCustomImageBrowsable had enabled.
     */
    public void initRemoteFileDialog(RemoteFileDialog remoteDialog) {
        if (remoteDialog == null && fileChooser == null) {
            pictureSrcBrowseButton.setEnabled(false);
            backgroundSoundBrowseButton.setEnabled(false);
        } else {
            pictureSrcBrowseButton.setEnabled(true);
            backgroundSoundBrowseButton.setEnabled(true);
        }
        remoteFileDialog = remoteDialog;
    }
    
    public void setHtmlPanel(HTMLEditor htmlEditor) {
        htmlPanel = htmlEditor;
    }
    
    /**
     * Reverse of encodingProperties, mapping charset name to description; built per instance by
     * loadEncodings and read by initCharsetElement.
     */
    Hashtable encodingDecoding = new Hashtable();
    
    /**
     * Fills the combo box with "None" followed by every description in the properties, in the
     * table's iteration order, and builds the reverse map. Both constructors call it, so a further
     * call appends the entries again.
     */
    public void loadEncodings() {
        try {
            if (encodingProperties == null) {
                // The field is assigned before loading, so if the resource is missing or
                // unreadable the error is printed and later instances reuse an empty table without
                // reading the file again.
                encodingProperties = new Properties();
                encodingProperties.load(this.getClass().getResourceAsStream("/obnotia/administration/editors/encodings.properties"));
            }
            Enumeration names = encodingProperties.propertyNames();
            encodingsComboBox.addItem("None");
            while (names.hasMoreElements()) {
                Object encodingDescription = names.nextElement();
                Object encodingValue = encodingProperties.getProperty((String) encodingDescription);
                // When two descriptions share a charset value, the one enumerated last wins the
                // reverse lookup.
                encodingDecoding.put(encodingValue, encodingDescription);
                encodingsComboBox.addItem(encodingDescription);
            
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    
        private javax.swing.JLabel activeHyperlinkColorLabel;
        private javax.swing.JLabel colorsLabel;
        private javax.swing.JTextField baseLocationTextField;
        private javax.swing.JPanel languageTabBasePanel;
        private javax.swing.JLabel textColorLabel;
        private javax.swing.JLabel encodingLabel;
        /**
         * Like the other four previews, its text holds the value getNewAttributes writes and its
         * background shows the swatch.
         */
        private javax.swing.JLabel backgroundColorPreviewLabel;
        private javax.swing.JButton pictureSrcBrowseButton;
        private javax.swing.JPanel jPanel2;
        private javax.swing.JLabel backgroundLabel;
        private javax.swing.JSeparator baseLocationSeparator;
        private javax.swing.JButton selectVisitedHyperlinkColorButton;
        private javax.swing.JTextField backgroundPictureTextField;
        private javax.swing.JButton hyperlinkColorAutomatic;
        private javax.swing.JButton activeHypColorAutomatic;
        private javax.swing.JLabel activeHyperlinkColorPreviewLabel;
        private javax.swing.JLabel pageTitleLabel;
        private javax.swing.JButton selectHyperlinkColorButton;
        private javax.swing.JButton selectActiveHyperlinkColorButton;
        private javax.swing.JLabel backgroundSoundLabel;
        private javax.swing.JTextField backgroundSoundTextField;
        private javax.swing.JSeparator backgroundPictureSeparator;
        private javax.swing.ButtonGroup heightRadioBtnGroup;
        private javax.swing.JLabel textColorPreviewLabel;
        private javax.swing.JButton backgroundColorAutomatic;
        private javax.swing.JTabbedPane mainTabPane;
        private javax.swing.JTextField pageTitleTextField;
        private javax.swing.JPanel appearanceTabBasePanel;
        private javax.swing.JButton textColorAutomatic;
        private javax.swing.JSeparator pageTitleSeparator;
        private javax.swing.JLabel visitedHyperlinkColorLabel;
        private javax.swing.JButton cancelButton;
        private javax.swing.JButton backgroundSoundBrowseButton;
        private javax.swing.JLabel backgroundPictureLabel;
        private javax.swing.ButtonGroup widthRadioBtnGroup;
        private javax.swing.JButton visitedHypColorAutomatic;
        private javax.swing.JLabel baseLocationLabel;
        private javax.swing.JLabel hyperlinkColorPreviewLabel;
        private javax.swing.JButton okButton;
        /**
         * Holds "None" plus the property descriptions; its selection drives setNewCharset.
         */
        private javax.swing.JComboBox encodingsComboBox;
        private javax.swing.JButton selectBackgroundColorButton;
        private javax.swing.JPanel jPanel1;
        private javax.swing.JSeparator colorsSeparator;
        private javax.swing.JLabel hyperlinkColorLabel;
        private javax.swing.JButton selectTextColorButton;
        private javax.swing.JLabel visitedHyperlinkColorPreviewLabel;
        private javax.swing.JSeparator encodingSeparator;
        private javax.swing.JSeparator backgroundSoundSeparator;
        private javax.swing.JSeparator sizeSeparator;
        private javax.swing.JPanel generalTabBasePanel;
        
    
}
