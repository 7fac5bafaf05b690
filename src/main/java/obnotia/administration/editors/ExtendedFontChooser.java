/*
 * Runs a modal Swing dialog in which a user edits the character attributes of a run of HTML text:
 * font family, style and size, foreground color, underline and strike-through, sub- and
 * superscript, and a CSS class. The caller sets htmlPanel and the editor pane, then calls
 * initFontProperties with the current attributes. That call builds a fresh working
 * MutableAttributeSet and sets every control while the init flag holds back the list handlers.
 * Each control handler then edits that shared set and calls updatePreview, which copies it onto an
 * HTMLDocument shown in the preview pane. After the dialog closes, getNewAttributes returns the
 * set, or null when Cancel or the window close button set the cancel flag.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Dialog for selection of fonts, font properties, colors and other text properties.
 */
public class ExtendedFontChooser extends javax.swing.JDialog implements ListCellRenderer {

    /**
     * Creates a new instance of ExtendedFontChooser.
     */
    public ExtendedFontChooser(java.awt.Frame parent, boolean modal) {
        // Builds the widgets first, because every later line here works on fields that
        // initComponents assigns.
        super(parent, modal);
        initComponents();
        // The dialog renders the font list cells itself, so each shown family name passes through
        // htmlPanel's translation.
        this.fontList.setCellRenderer(this);
        // Switches the pane to the HTML editor kit, whose document updatePreview casts to
        // HTMLDocument; the sample text is then set on that document.
        previewTextPane.setContentType("text/html");
        previewTextPane.setText("AbBbCcDd");
        // The layout uses absolute bounds, so a fixed size keeps it intact; the next line puts a
        // "Default" entry at index 0 of the font list, which fontListValueChanged maps to removing
        // the family.
        setResizable(false);
        ((javax.swing.DefaultComboBoxModel) fontList.getModel()).insertElementAt("Default", 0); //NOI18N
    }

    /**
     * Creates a new instance of ExtendedFontChooser.
     */
    public ExtendedFontChooser(java.awt.Dialog parent, boolean modal) {
        // Same setup as the Frame constructor, for a chooser owned by another dialog; the two
        // bodies must stay in step.
        super(parent, modal);
        initComponents();
        this.fontList.setCellRenderer(this);
        previewTextPane.setContentType("text/html");
        previewTextPane.setText("AbBbCcDd");
        setResizable(false);
        ((javax.swing.DefaultComboBoxModel) fontList.getModel()).insertElementAt("Default", 0); //NOI18N
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {
        fontsLabel = new javax.swing.JLabel();
        fontStyleScrollPane = new javax.swing.JScrollPane();
        fontStyleList = new javax.swing.JList();
        fontListScrollPane = new javax.swing.JScrollPane();
        fontList = new javax.swing.JList();
        fontSizeScrollPane = new javax.swing.JScrollPane();
        fontSizeList = new javax.swing.JList();
        fontStyleLabel = new javax.swing.JLabel();
        fontSizeLabel = new javax.swing.JLabel();
        colorLabel = new javax.swing.JLabel();
        colorPreviewLabel = new javax.swing.JLabel();
        selectColorButton = new javax.swing.JButton();
        decorationSeparator = new javax.swing.JSeparator();
        decorationsLabel = new javax.swing.JLabel();
        underlineCheckBox = new javax.swing.JCheckBox();
        strikethroughCheckBox = new javax.swing.JCheckBox();
        previewLabel = new javax.swing.JLabel();
        previewSeparator = new javax.swing.JSeparator();
        previewTextPane = new javax.swing.JTextPane();
        OkButton = new javax.swing.JButton();
        CancelButton = new javax.swing.JButton();
        superScriptCheckBox = new javax.swing.JCheckBox();
        subScriptCheckBox = new javax.swing.JCheckBox();
        styleClassComboBox = new javax.swing.JComboBox();
        styleClassLabel = new javax.swing.JLabel();

        // With no layout manager each component is placed only by its own setBounds call, and the
        // window size is set in setVisible.
        getContentPane().setLayout(null);

        setTitle("Font Properties"); //NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        fontsLabel.setText("Font:"); //NOI18N
        getContentPane().add(fontsLabel);
        fontsLabel.setBounds(10, 10, 150, 16);

        // fontStyleListValueChanged and initFontProperties compare against these exact four
        // strings, so renaming an entry breaks both.
        fontStyleList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Regular", "Bold", "Italic", "Bold & Italic" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        fontStyleList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                fontStyleListValueChanged(evt);
            }
        });

        fontStyleScrollPane.setViewportView(fontStyleList);

        getContentPane().add(fontStyleScrollPane);
        fontStyleScrollPane.setBounds(180, 30, 110, 130);

        fontListScrollPane.setEnabled(false);

        fontList.setBackground(new java.awt.Color(255, 255, 255));
        // A DefaultComboBoxModel is used because the constructors cast the model to that type to
        // insert "Default" at the top.
        fontList.setModel(new javax.swing.DefaultComboBoxModel(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        fontList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                fontListValueChanged(evt);
            }
        });

        fontListScrollPane.setViewportView(fontList);

        getContentPane().add(fontListScrollPane);
        fontListScrollPane.setBounds(10, 30, 160, 130);

        fontSizeList.setModel(new javax.swing.AbstractListModel() {
            // fontSizeListValueChanged reads the first space-separated token of an entry as points
            // and treats "(default size)" as clearing the size; initFontProperties selects by the
            // bare number string, so only an entry equal to it, such as "12", is matched that way.
            String[] strings = { "7 (smallest)", "8", "9", "10", "11", "12", "(default size)", "13 ", "14", "15", "16", "17", "18", "19", "20 (largest)" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        fontSizeList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                fontSizeListValueChanged(evt);
            }
        });

        fontSizeScrollPane.setViewportView(fontSizeList);

        getContentPane().add(fontSizeScrollPane);
        fontSizeScrollPane.setBounds(300, 30, 110, 130);

        fontStyleLabel.setText("Font style:"); //NOI18N
        getContentPane().add(fontStyleLabel);
        fontStyleLabel.setBounds(180, 10, 110, 16);

        fontSizeLabel.setText("Font size:"); //NOI18N
        getContentPane().add(fontSizeLabel);
        fontSizeLabel.setBounds(300, 10, 100, 16);

        colorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        colorLabel.setText("Color:"); //NOI18N
        getContentPane().add(colorLabel);
        colorLabel.setBounds(10, 180, 100, 16);

        // The opaque black swatch shows the current color; selectColorButtonActionPerformed passes
        // its background to the chooser only while it is opaque.
        colorPreviewLabel.setBackground(new java.awt.Color(0, 0, 0));
        colorPreviewLabel.setOpaque(true);
        getContentPane().add(colorPreviewLabel);
        colorPreviewLabel.setBounds(130, 180, 20, 20);

        selectColorButton.setText("Select..."); //NOI18N
        selectColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectColorButtonActionPerformed(evt);
            }
        });

        getContentPane().add(selectColorButton);
        selectColorButton.setBounds(160, 180, 90, 26);
        getContentPane().add(decorationSeparator);
        decorationSeparator.setBounds(120, 217, 300, 2);

        decorationsLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        decorationsLabel.setText("Decoration"); //NOI18N
        getContentPane().add(decorationsLabel);
        decorationsLabel.setBounds(10, 210, 100, 16);

        underlineCheckBox.setText("Underline"); //NOI18N
        underlineCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                underlineCheckBoxItemStateChanged(evt);
            }
        });

        getContentPane().add(underlineCheckBox);
        underlineCheckBox.setBounds(60, 230, 170, 24);

        strikethroughCheckBox.setText("Strikethrough"); //NOI18N
        strikethroughCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                strikethroughCheckBoxItemStateChanged(evt);
            }
        });

        getContentPane().add(strikethroughCheckBox);
        strikethroughCheckBox.setBounds(60, 250, 170, 24);

        previewLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        previewLabel.setText("Preview"); //NOI18N
        getContentPane().add(previewLabel);
        previewLabel.setBounds(10, 280, 100, 16);
        getContentPane().add(previewSeparator);
        previewSeparator.setBounds(120, 289, 300, 2);

        previewTextPane.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
        // The preview is read-only; its content changes only through updatePreview.
        previewTextPane.setEditable(false);
        previewTextPane.setText("AbBbCcDd");
        previewTextPane.setStyledDocument(new HTMLDocument());
        getContentPane().add(previewTextPane);
        previewTextPane.setBounds(40, 300, 350, 70);

        OkButton.setText("Ok"); //NOI18N
        OkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OkButtonActionPerformed(evt);
            }
        });
        // Pressing OK takes focus first, so focus leaves the other controls, such as the editable
        // style box, before the action runs.
        OkButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                OkButtonMousePressed(evt);
            }
        });

        getContentPane().add(OkButton);
        OkButton.setBounds(160, 420, 120, 26);

        CancelButton.setText("Cancel"); //NOI18N
        CancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelButtonActionPerformed(evt);
            }
        });

        getContentPane().add(CancelButton);
        CancelButton.setBounds(287, 420, 120, 26);

        superScriptCheckBox.setText("Superscript"); //NOI18N
        superScriptCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                superScriptCheckBoxItemStateChanged(evt);
            }
        });

        getContentPane().add(superScriptCheckBox);
        superScriptCheckBox.setBounds(230, 230, 180, 24);

        subScriptCheckBox.setText("Subscript"); //NOI18N
        subScriptCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                subScriptCheckBoxItemStateChanged(evt);
            }
        });

        getContentPane().add(subScriptCheckBox);
        subScriptCheckBox.setBounds(230, 250, 180, 24);

        styleClassComboBox.setEditable(true);
        // When the style box gains focus, the input verifier of the component losing focus is not
        // consulted.
        styleClassComboBox.setVerifyInputWhenFocusTarget(false);
        getContentPane().add(styleClassComboBox);
        styleClassComboBox.setBounds(110, 380, 160, 20);

        styleClassLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        styleClassLabel.setText("Style:"); //NOI18N
        getContentPane().add(styleClassLabel);
        styleClassLabel.setBounds(10, 380, 90, 16);

        // pack runs with no layout manager; setVisible later sets the fixed 430 by 490 size.
        pack();
    }//GEN-END:initComponents

    final void OkButtonMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_OkButtonMousePressed
        // Moves focus to OK as soon as the mouse goes down, ahead of the action event.
        OkButton.requestFocus();
    }//GEN-LAST:event_OkButtonMousePressed
    private void strikethroughCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_strikethroughCheckBoxItemStateChanged
        // Item listeners also fire when initFontProperties sets the box from code; init keeps
        // final_strike unset in that case.
        boolean selected = strikethroughCheckBox.isSelected();
        if (! init)
            final_strike = true;
        // setStrikeThrough keeps the CSS text-decoration value in step with the underline flag
        // already in the set.
        if (selected)
            setStrikeThrough(this.attributes, true);
        else
            setStrikeThrough(this.attributes, false);
        if (! adjusting)
            adjusting = true;
        adjusting = false;
        // Each decoration change is shown at once in the preview.
        updatePreview();
    }//GEN-LAST:event_strikethroughCheckBoxItemStateChanged

    private void subScriptCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_subScriptCheckBoxItemStateChanged
        // Subscript and superscript exclude each other: checking this box clears the superscript
        // box.
        boolean selected = subScriptCheckBox.isSelected();
        if (! init)
            final_sub = true;
        if (selected)
            javax.swing.text.StyleConstants.setSubscript(this.attributes, true);
        else
            javax.swing.text.StyleConstants.setSubscript(this.attributes, false);
        // Trace with superscript checked: the user checks Subscript, adjusting becomes true, and
        // unchecking Superscript runs its handler, which removes superscript but sees adjusting
        // and so leaves this box alone; both handlers then reset adjusting.
        if (! adjusting) {
            adjusting = true;
            if (superScriptCheckBox.isSelected())
                superScriptCheckBox.setSelected(false);
        }
        adjusting = false;
        updatePreview();
    }//GEN-LAST:event_subScriptCheckBoxItemStateChanged

    private void superScriptCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_superScriptCheckBoxItemStateChanged
        // Mirror of the subscript handler, with the roles swapped; during init it edits the set
        // and preview but leaves final_super false.
        boolean selected = superScriptCheckBox.isSelected();
        if (! init)
            final_super = true;
        if (selected)
            javax.swing.text.StyleConstants.setSuperscript(this.attributes, true);
        else
            javax.swing.text.StyleConstants.setSuperscript(this.attributes, false);
        // adjusting is true only while the subscript handler is already clearing this box, so the
        // two handlers do not keep clearing each other.
        if (! adjusting) {
            adjusting = true;
            if (subScriptCheckBox.isSelected())
                subScriptCheckBox.setSelected(false);
        }
        adjusting = false;
        updatePreview();
    }//GEN-LAST:event_superScriptCheckBoxItemStateChanged

    private void CancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CancelButtonActionPerformed
        // A cancelled dialog makes getNewAttributes return null.
        cancel = true;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_CancelButtonActionPerformed

    private void OkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OkButtonActionPerformed
        // Clearing the flag makes getNewAttributes return the working set after the dialog closes.
        cancel = false;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_OkButtonActionPerformed

    private void underlineCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_underlineCheckBoxItemStateChanged
        // Same pattern as the strike-through handler; final_underline is set only for a change
        // made by the user.
        boolean selected = underlineCheckBox.isSelected();
        if (! init)
            final_underline = true;
        if (selected)
            setUnderline(this.attributes, true);
        else
            setUnderline(this.attributes, false);
        if (! adjusting)
            adjusting = true;
        adjusting = false;
        updatePreview();
    }//GEN-LAST:event_underlineCheckBoxItemStateChanged

    /**
     * Underline and strike-through share the single CSS text-decoration property, so the value
     * written depends on the strike-through flag already in attr. For example, underline=true with
     * strike-through set writes "line-through underline", while underline=false with
     * strike-through set writes "line-through". The StyleConstants underline flag is set as well,
     * though updatePreview strips it and draws only from the CSS value.
     */
    void setUnderline(MutableAttributeSet attr, boolean underline) {
        // The stylesheet comes from htmlPanel's internal pane, so htmlPanel must be set before any
        // decoration box changes.
        EditorHTMLDocument htdoc = (EditorHTMLDocument)(htmlPanel.getInternalJEditorPane().getDocument());
        String style = "";   //NOI18N
        if (underline) {
            style = "underline";   //NOI18N
            if (StyleConstants.isStrikeThrough(attr))
                style = "line-through underline";    //NOI18N
            htdoc.getStyleSheet().addCSSAttribute(attr, CSS.Attribute.TEXT_DECORATION,style);
            StyleConstants.setUnderline(attr, underline);
        } else {
            style = "none";   //NOI18N
            // When removing underline, an existing strike-through must survive in the CSS value,
            // so it is written back alone.
            if (StyleConstants.isStrikeThrough(attr)) {
                style = "line-through";   //NOI18N
                StyleConstants.setUnderline(attr, underline);
                StyleConstants.setStrikeThrough(attr, true);
            } else {
                StyleConstants.setUnderline(attr, underline);
                style = "none"; //NOI18N
            }

            htdoc.getStyleSheet().addCSSAttribute(attr, CSS.Attribute.TEXT_DECORATION,style);
        }
    }

    /**
     * Mirror of setUnderline: strike=true with underline set writes "line-through underline",
     * strike=false with underline set writes "underline", and with neither decoration the value is
     * "none".
     */
    void setStrikeThrough(MutableAttributeSet attr, boolean strike) {
        EditorHTMLDocument htdoc = (EditorHTMLDocument)(htmlPanel.getInternalJEditorPane().getDocument());
        String style = "";   //NOI18N
        if (strike) {
            style = "line-through";   //NOI18N
            if (StyleConstants.isUnderline(attr))
                style = "line-through underline";   //NOI18N
            htdoc.getStyleSheet().addCSSAttribute(attr,CSS.Attribute.TEXT_DECORATION,style);
            StyleConstants.setStrikeThrough(attr, strike);

        } else {
            style = "none";  //NOI18N
            // The underline flag is set again so the StyleConstants form agrees with the
            // "underline" CSS value written below.
            if (StyleConstants.isUnderline(attr)) {
                style = "underline";   //NOI18N
                StyleConstants.setStrikeThrough(attr, strike);
                StyleConstants.setUnderline(attr, true);

            } else {
                StyleConstants.setStrikeThrough(attr, strike);
                style = "none";  //NOI18N
            }
            htdoc.getStyleSheet().addCSSAttribute(attr,CSS.Attribute.TEXT_DECORATION, style);
        }

    }
    private void fontSizeListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_fontSizeListValueChanged
        // While initFontProperties sets the selection from code, this returns early so the rebuilt
        // attributes are not overwritten. A selection cleared by a ctrl-click changes nothing.
        if (init || fontSizeList.getSelectedValue() == null) {
            return;
        }
        // The parsed number is stored as a CSS font-size in points, so "14" becomes "14pt"; a
        // first token that is not a number makes parseInt throw NumberFormatException and nothing
        // is stored.
        int fontSize;
        // Both the StyleConstants and the CSS size keys are removed, so no size remains in either
        // form and the text takes whatever size surrounds it.
        if (fontSizeList.getSelectedValue() != null && ((String) fontSizeList.getSelectedValue()).equalsIgnoreCase("(default size)")) {    //NOI18N
            attributes.removeAttribute(StyleConstants.FontSize);
            attributes.removeAttribute(CSS.Attribute.FONT_SIZE);
            updatePreview();
            return;
        }
        else if (fontSizeList.getSelectedValue() != null && ((String) fontSizeList.getSelectedValue()).equalsIgnoreCase("default")) {    //NOI18N
            // Same clearing for an entry reading "default" in any letter case, which a size list
            // from htmlPanel may hold.
            attributes.removeAttribute(StyleConstants.FontSize);
            attributes.removeAttribute(CSS.Attribute.FONT_SIZE);
            updatePreview();
            return;
        }
        // Built-in entries such as "13 " or "20 (largest)" carry more than the number, so only
        // the leading number is read.
        else fontSize = Integer.parseInt(((String)fontSizeList.getSelectedValue()).trim().split(" ")[0]);

        ((HTMLDocument)(editorPane.getDocument())).getStyleSheet().addCSSAttribute(attributes, javax.swing.text.html.CSS.Attribute.FONT_SIZE, fontSize + "pt");

        // The stylesheet of editorPane is used here, so setEditorPane must have been called first.
        updatePreview();

    }//GEN-LAST:event_fontSizeListValueChanged

    private void fontStyleListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_fontStyleListValueChanged

        // Skipped while initFontProperties is filling the controls, and when a selection is
        // cleared.
        if (init || fontStyleList.getSelectedValue() == null) {
            return;
        }
        // Every branch sets bold and italic both, so going from "Bold & Italic" to "Bold" also
        // clears italic.
        String selectedValue = (String) fontStyleList.getSelectedValue();
        if (selectedValue.equals("Bold")) {
            StyleConstants.setBold(attributes, true);
            StyleConstants.setItalic(attributes, false);
        } else if (selectedValue.equals("Italic")) {
            StyleConstants.setItalic(attributes, true);
            StyleConstants.setBold(attributes, false);
        } else if (selectedValue.equals("Bold & Italic")) {
            StyleConstants.setItalic(attributes, true);
            StyleConstants.setBold(attributes, true);
        } else {
            StyleConstants.setBold(attributes, false);
            StyleConstants.setItalic(attributes, false);
        }
        updatePreview();
    }//GEN-LAST:event_fontStyleListValueChanged

    private void fontListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_fontListValueChanged

        // Skipped during init and when the selection is cleared.
        if (init || fontList.getSelectedValue() == null) {
            return;
        }
        // Matches the "Default" entry case-insensitively; removing both the StyleConstants and CSS
        // family keys leaves no family in the set.
        if (fontList.getSelectedValue() != null && ((String) fontList.getSelectedValue()).equalsIgnoreCase("default")) {
            attributes.removeAttribute(StyleConstants.FontFamily);
            attributes.removeAttribute(CSS.Attribute.FONT_FAMILY);
        } else
            StyleConstants.setFontFamily(attributes, ((String) fontList.getSelectedValue()).trim());
        updatePreview();
    }//GEN-LAST:event_fontListValueChanged

    private void selectColorButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectColorButtonActionPerformed
        // The color chooser is created once and cached on htmlPanel. It is owned by the window
        // that owns this dialog, and its Frame or Dialog constructor is chosen by that window's
        // type.
        if (htmlPanel.colorChooserDialog == null) {
            Window parentDialog = SwingUtilities.windowForComponent(ExtendedFontChooser.this);
            if (parentDialog instanceof Frame)
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Frame) SwingUtilities.windowForComponent(ExtendedFontChooser.this), true, htmlPanel.getTranslatedString("Choose Foreground Color"));
            else
                htmlPanel.colorChooserDialog = new ColorChooserDialog((java.awt.Dialog) SwingUtilities.windowForComponent(ExtendedFontChooser.this), true, htmlPanel.getTranslatedString("Choose Foreground Color"));
        }

        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Foreground Color"));
        // An opaque swatch hands its color to the chooser as the starting selection; otherwise the
        // chooser starts with none.
        if (colorPreviewLabel.isOpaque())
            htmlPanel.colorChooserDialog.setSelectedColor(colorPreviewLabel.getBackground());
        else
            htmlPanel.colorChooserDialog.setSelectedColor(null);
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible(true);
        // The result is read after setVisible(true) returns, when the chooser has been closed.
        int result = htmlPanel.colorChooserDialog.getActionResult();
        if (result == ColorChooserDialog.OK_BUTTON) {
            Color newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            // OK with no color chosen leaves the set, the swatch and the preview unchanged.
            if (newColor == null) {
                return;
            }
            // The color is stored in StyleConstants form, and the swatch shows it too, so
            // reopening the chooser starts from it.
            StyleConstants.setForeground(attributes, newColor);
            colorPreviewLabel.setBackground(newColor);
            updatePreview();
        }

    }//GEN-LAST:event_selectColorButtonActionPerformed

    /**
     * Closes the dialog
     */
    final void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // Closing the window counts as Cancel, so getNewAttributes returns null.
        cancel = true;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_closeDialog

    /**
     * A single label is reused for every cell. It shows the translated name while the model keeps
     * the original string, and that original is what the list handlers compare. A non-String
     * element makes the cast throw ClassCastException.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        rendererLabel.setText(htmlPanel.getTranslatedString((String)value));
        rendererLabel.setOpaque(true);
        // A selected cell gets the system highlight background and white text; any other cell gets
        // the list background and black text.
        rendererLabel.setBackground(isSelected ? java.awt.SystemColor.textHighlight
                : list.getBackground());
        rendererLabel.setForeground(isSelected ? java.awt.Color.white
                : java.awt.Color.black);
        return rendererLabel;
    }

    /**
     * Initializes all the components with the properties for the currently selected text block in the EditoPane
     */
    public void initFontProperties(AttributeSet attribs) {
        // init stays true until the end, so the list handlers return at once and the box handlers
        // leave the final_* flags unset while the controls are filled from attribs.
        init = true;
        // Replacing the models with htmlPanel's arrays drops the "Default" entry the constructor
        // added, unless the array holds one itself.
        if (htmlPanel != null && htmlPanel.fontListArray != null)
            fontList.setModel(new javax.swing.DefaultComboBoxModel(htmlPanel.fontListArray));
        if (htmlPanel != null && htmlPanel.fontSizesListArray != null)
            fontSizeList.setModel(new javax.swing.DefaultComboBoxModel(htmlPanel.fontSizesListArray));
        previewTextPane.setText("AbBbCcDd");
        // Only changes the user makes after this call count; getNewAttributes relies on final_sub
        // and final_super being reset here.
        final_underline = false;
        final_strike = false;
        final_sub = false;
        final_super = false;

        try {

            Enumeration attributeNames = attribs.getAttributeNames();
            int fontSize = -1;
            String propertyString;
            String propertyValString;

            String fontName = null;
            boolean isBold = false;
            boolean isItalic = false;
            boolean isUnderline = false;
            boolean isStrikeThrough = false;
            boolean isSuperscript = false;
            boolean isSubscript = false;

            Color color = null;

            // Index 0 is selected before the scan as a fallback; the handlers ignore it because
            // init is set.
            fontSizeList.setSelectedIndex(0);
            fontList.setSelectedIndex(0);
            fontList.ensureIndexIsVisible(0);
            fontSizeList.ensureIndexIsVisible(0);
            // A new empty working set is created here, so anything from a previous use of the
            // dialog is dropped and only the attributes recognised below are copied.
            attributes = new SimpleAttributeSet();

            // Each recognised key is copied into the working set in the form the dialog edits. For
            // example, a CSS font-weight of "bold" becomes a StyleConstants bold flag, and a CSS
            // text-decoration containing "underline" becomes an underline flag plus a checked box.
            while (attributeNames.hasMoreElements()) {
                Object property = attributeNames.nextElement();

                Object value = attribs.getAttribute(property);
                propertyString = property.toString();
                propertyValString = value.toString();
                //font size
                if (propertyString.equals(CSS.Attribute.FONT_SIZE.toString())) {
                    try {
                        // The stylesheet resolves the font of the whole set; the pane uses no W3C
                        // length units, so its size is in points: 18pt gives 18, stored as "18pt".
                        fontSize = ((HTMLDocument) (htmlPanel.getInternalJEditorPane().getDocument())).getStyleSheet().getFont(attribs).getSize();
                        ((HTMLDocument)(editorPane.getDocument())).getStyleSheet().addCSSAttribute(attributes, javax.swing.text.html.CSS.Attribute.FONT_SIZE, fontSize + "pt");
                    } catch (Exception exc) {
                        // A failure here only loses the size; the scan goes on with the next
                        // attribute.
                        exc.printStackTrace();
                    }
                }

                //font family
                if (propertyString.equals(CSS.Attribute.FONT_FAMILY.toString())) {
                    // The CSS family string is kept as is, so it is selected in the list below
                    // only when it equals an entry exactly.
                    fontName = propertyValString;
                    StyleConstants.setFontFamily(attributes, fontName);
                }

                //is bold
                if (propertyString.equals(CSS.Attribute.FONT_WEIGHT.toString()) && propertyValString.equals("bold")) { //NOI18N
                    // Only the exact value "bold" counts; any other weight string leaves isBold
                    // false.
                    isBold = true;
                    StyleConstants.setBold(attributes, true);
                }

                //is italic
                if (propertyString.equals(CSS.Attribute.FONT_STYLE.toString()) && propertyValString.equals("italic")) { //NOI18N
                    isItalic = true;
                    StyleConstants.setItalic(attributes, true);
                }

                //foreground color
                if (propertyString.equals(CSS.Attribute.COLOR.toString())) {
                    // Parsed through the editorPane's stylesheet, so strings such as "#ff0000" or
                    // named colors become a Color.
                    color = convertStringToColor(propertyValString);
                    StyleConstants.setForeground(attributes, color);
                }

                //underline
                if (propertyString.equals(StyleConstants.Underline.toString()) && propertyValString.equals("true")) { //NOI18N
                    // StyleConstants flags arrive as Boolean values, so they are matched through
                    // their "true" string form.
                    isUnderline = true;
                    underlineCheckBox.setSelected(true);
                    StyleConstants.setUnderline(attributes, true);
                }

                    //strikethrough
                if (propertyString.equals(StyleConstants.StrikeThrough.toString()) && propertyValString.equals("true")) { //NOI18N
                    isStrikeThrough = true;
                    strikethroughCheckBox.setSelected(true);
                    StyleConstants.setStrikeThrough(attributes, true);
                }

                if (propertyString.equals(CSS.Attribute.TEXT_DECORATION.toString())) {
                    // The CSS value is searched for substrings, so "underline line-through" sets
                    // both decorations.
                    if (propertyValString.indexOf("line-through") != -1) { //NOI18N
                        isStrikeThrough = true;
                        StyleConstants.setStrikeThrough(attributes, true);
                        strikethroughCheckBox.setSelected(true);
                    }
                    if (propertyValString.indexOf(StyleConstants.Underline.toString()) != -1) {
                        isUnderline = true;
                        underlineCheckBox.setSelected(true);
                        StyleConstants.setUnderline(attributes, true);
                    }
                    // With both decorations present the combined CSS value is written back into
                    // the set; with only one, only its StyleConstants flag is copied.
                    if (isUnderline && isStrikeThrough) {
                        String style = "line-through underline";  //NOI18N
                        EditorHTMLDocument htdoc = (EditorHTMLDocument)(htmlPanel.getInternalJEditorPane().getDocument());
                        htdoc.getStyleSheet().addCSSAttribute(attributes,CSS.Attribute.TEXT_DECORATION,style);
                    }
                }

                    //superscript
                if (propertyString.equals(StyleConstants.Superscript.toString()) && propertyValString.equals("true")) {
                    isSuperscript = true;
                    superScriptCheckBox.setSelected(true);
                    StyleConstants.setSuperscript(attributes, true);
                }

                    //subscript
                if (propertyString.equals(StyleConstants.Subscript.toString()) && propertyValString.equals("true")) {
                    isSubscript = true;
                    subScriptCheckBox.setSelected(true);
                    StyleConstants.setSubscript(attributes, true);
                }

                    //vertical align
                if (propertyString.equals(CSS.Attribute.VERTICAL_ALIGN.toString())) {
                    // Only "sub" and "super" are mapped; any other vertical-align value is
                    // ignored.
                    if (propertyValString.equals("sub")) {  //subscript  //NOI18N
                        isSubscript = true;
                        StyleConstants.setSubscript(attributes, true);
                        subScriptCheckBox.setSelected(true);
                    } else if (propertyValString.equals("super")) { //superscript  //NOI18N
                        isSuperscript = true;
                        StyleConstants.setSuperscript(attributes, true);
                        superScriptCheckBox.setSelected(true);
                    }
                }

            }

            //color
            colorPreviewLabel.setBackground(color);

            //select the specified font
            fontList.setSelectedValue(fontName, true);
            // A family that is missing from the list, or no family at all, leaves no selection,
            // and the index check keeps -1 away from ensureIndexIsVisible.
            if (fontList.getSelectedIndex() >= 0) {
                fontList.ensureIndexIsVisible(fontList.getSelectedIndex());
            }
            //font size
            if (fontSize != -1) {
                // Converts the size to a bare number string, such as 12 to "12", and selects the
                // entry equal to it.
                fontSizeList.setSelectedValue(fontSize + "", true); //NOI18N
                if (fontSizeList.getSelectedIndex() >= 0) {
                    fontSizeList.ensureIndexIsVisible(fontSizeList.getSelectedIndex());
                }
            }
            // Non-short-circuit & on two booleans gives the same result as &&.
            if (isBold & isItalic) { // bold and italic
                fontStyleList.setSelectedValue("Bold & Italic", true); //NOI18N
            } else if (isBold) { // bold
                fontStyleList.setSelectedValue("Bold", true); //NOI18N
            } else if (isItalic) { // italic
                fontStyleList.setSelectedValue("Italic", true); //NOI18N
            } else { // regular
                fontStyleList.setSelectedValue("Regular", true); //NOI18N
            }
            // Boxes checked during the scan stay checked; boxes checked from an earlier use are
            // cleared only when their attribute is absent.
            if (! isSubscript)
                subScriptCheckBox.setSelected(false);
            if (! isSuperscript)
                superScriptCheckBox.setSelected(false);
            if (! isStrikeThrough)
                strikethroughCheckBox.setSelected(false);
            if (! isUnderline)
                underlineCheckBox.setSelected(false);

            //update preview
            updatePreview();
            //update style combobox
            styleClassComboBox.setModel(new javax.swing.DefaultComboBoxModel(htmlPanel.getStyleClasses()));
            // The span's own HTML attributes are looked up as a nested set stored under the SPAN
            // tag key.
            AttributeSet fontAttribute =(AttributeSet)(attribs.getAttribute(HTML.Tag.SPAN));

            if (fontAttribute != null) {
                String cssClass = (String)fontAttribute.getAttribute(HTML.Attribute.CLASS);
                // The class is selected only when the nested set holds that exact CLASS entry;
                // otherwise the style box shows no selection.
                if (cssClass != null && fontAttribute.containsAttribute(HTML.Attribute.CLASS,cssClass)) {
                    this.styleClassComboBox.setSelectedItem(cssClass);
                } else {
                    this.styleClassComboBox.setSelectedIndex(-1);
                }
            } else {
                this.styleClassComboBox.setSelectedIndex(-1);
            }
            styleClassComboBox.setRenderer(htmlPanel.getStyleClassRendererInstance());
            // Focus starts on OK when the dialog opens.
            this.OkButton.requestFocus();
        } catch (Exception exc) {
            // Any failure in the scan is printed and the controls keep whatever was set so far;
            // init is still cleared below.
            exc.printStackTrace();
        }
        // From here on, the handlers respond to the user.
        init = false;
        // Renderers for the style and size lists come from htmlPanel.
        htmlPanel.createGenericListRenderer(fontStyleList);
        htmlPanel.createGenericListRenderer(fontSizeList);
    }

    /**
     * Updates the preview textpane with the font properties currently selected in the dialog
     */
    public void updatePreview() {


        // Works on a copy, so the working set keeps its StyleConstants flags while the preview
        // draws decoration only from the CSS text-decoration value.
        HTMLDocument doc = (HTMLDocument) previewTextPane.getDocument();
        SimpleAttributeSet as = new SimpleAttributeSet(attributes);
        as.removeAttribute(StyleConstants.Underline);
        as.removeAttribute(StyleConstants.StrikeThrough);
        // The copy is marked with the CONTENT tag name, as for attributes of plain text in an HTML
        // document.
        as.addAttribute(StyleConstants.NameAttribute, HTML.Tag.CONTENT);
        // replace=true swaps every attribute over the whole sample, so a key removed from the
        // working set also disappears from the preview.
        doc.setCharacterAttributes(0, doc.getLength(), as, true);



    }

    /**
     * Returns index for the specified font size
     */
    public int getIndexForFontSize(int fontSize) {
        // Clamps the size into -1..6: for example -3 gives -1, 4 gives 4 and 9 gives 6.
        int index = fontSize;
        if (index < 0) {
            index = -1;
        } else if (index > 6) {
            index = 6;
        }
        return index;
    }

    /**
     * Returns the MutableAttributeSet containing all the selected (final) font properties,
     * or null if the dialog was cancelled
     * @return MutableAttributeSet attrs
     */
    public AttributeSet getNewAttributes() {
        // Returns null after Cancel or a window close.
        if (cancel) {
            return null;
        }
        //first remove any sub- or superscripts
        attributes.removeAttribute(StyleConstants.Superscript);
        attributes.removeAttribute(StyleConstants.Subscript);
        boolean sub = subScriptCheckBox.isSelected();
        boolean sup = superScriptCheckBox.isSelected();
        // A checked subscript box takes precedence, and the handlers keep only one of the two
        // boxes checked.
        if (sub) {
            if (final_sub)
                StyleConstants.setSubscript(attributes, sub);
        } else if (sup) {
            if (final_super)
                StyleConstants.setSuperscript(attributes, sup);
        } else {
            if (final_sub)
                StyleConstants.setSubscript(attributes, sub);
            if (final_super)
                StyleConstants.setSuperscript(attributes, sup);
        }
        // The style box is editable, so the item may be text the user typed; with no item the
        // class is removed.
        if (this.styleClassComboBox.getSelectedItem() != null) {
            attributes.addAttribute(HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem());
        } else {
            attributes.removeAttribute(HTML.Attribute.CLASS);
        }
        // Returns the dialog's own working set object.
        return attributes;

    }


    public Color convertStringToColor(String str) {

        // Uses the stylesheet of the pane given to setEditorPane, so that call must come first.
        return (((HTMLDocument) (editorPane.getDocument())).getStyleSheet().stringToColor(str));

    }

    public void setEditorPane(JEditorPane pane) {

        // This pane supplies the stylesheet for font-size values and color parsing.
        editorPane = pane;

    }


    public void setVisible(boolean b) {
        if (b) {
            // Fixed size and centered on the parent at each show, e.g. parent x 100 and width 800
            // gives x = 100 + 400 - 215 = 285. getLocationOnScreen throws if the parent is not
            // showing, so a parent not shown is not centred on.
            setSize(430, 490);
            if (getParent().isShowing())
                setLocation((int)(getParent().getLocationOnScreen().x + getParent().getBounds().getWidth()/2 - getBounds().getWidth()/2), (int)(getParent().getLocationOnScreen().y + getParent().getBounds().getHeight()/2-getBounds().getHeight()/2));
        }
        // OK, Cancel and window close call this with false before dispose.
        super.setVisible(b);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The renderer and the handlers need an editor and a working set, as HTMLEditor gives them.
        ExtendedFontChooser chooser = new ExtendedFontChooser(new javax.swing.JFrame(), true);
        chooser.htmlPanel = new HTMLEditor();
        chooser.setEditorPane(chooser.htmlPanel.getInternalJEditorPane());
        // An empty set leaves index 0 selected in the font and size lists, selects "Regular",
        // clears every box and sets a null swatch background.
        chooser.initFontProperties(new SimpleAttributeSet());
        chooser.setVisible(true);
    }
    // Variables declaration//GEN-BEGIN:variables
    boolean final_underline = false;
    boolean final_strike = false;
    boolean final_sub = false;
    boolean final_super = false;
    /**
     * True only while initFontProperties fills the controls.
     */
    boolean init = false;
    /**
     * Set by a sub- or superscript handler while it clears the other box, so that box's handler
     * does not clear back.
     */
    boolean adjusting = false;
    /**
     * Source of the stylesheet used for font sizes and colors; set through setEditorPane.
     */
    JEditorPane editorPane;
    /**
     * Set by Cancel and window close and cleared by OK; getNewAttributes returns null while it is
     * set.
     */
    boolean cancel = false;
    /**
     * The working set that every handler edits; it is null until initFontProperties creates it, so
     * that call must come before the dialog is used.
     */
    MutableAttributeSet attributes;
    /**
     * The one label that getListCellRendererComponent returns for every font list cell.
     */
    javax.swing.JLabel rendererLabel = new javax.swing.JLabel();
    Font currentSelectedFont;
    /**
     * Must be set before initFontProperties. It supplies the decoration stylesheet, translations,
     * font and size arrays, style classes, renderers and the cached color chooser.
     */
    HTMLEditor htmlPanel;
    private javax.swing.JList fontSizeList;
    private javax.swing.JScrollPane fontSizeScrollPane;
    private javax.swing.JSeparator decorationSeparator;
    private javax.swing.JSeparator previewSeparator;
    private javax.swing.JCheckBox strikethroughCheckBox;
    private javax.swing.JList fontStyleList;
    private javax.swing.JLabel decorationsLabel;
    private javax.swing.JButton selectColorButton;
    private javax.swing.JLabel previewLabel;
    private javax.swing.JComboBox styleClassComboBox;
    private javax.swing.JLabel styleClassLabel;
    private javax.swing.JScrollPane fontStyleScrollPane;
    private javax.swing.JLabel fontSizeLabel;
    private javax.swing.JCheckBox subScriptCheckBox;
    private javax.swing.JButton OkButton;
    private javax.swing.JLabel colorLabel;
    private javax.swing.JTextPane previewTextPane;
    private javax.swing.JCheckBox underlineCheckBox;
    private javax.swing.JLabel colorPreviewLabel;
    private javax.swing.JList fontList;
    private javax.swing.JLabel fontsLabel;
    private javax.swing.JLabel fontStyleLabel;
    private javax.swing.JButton CancelButton;
    private javax.swing.JCheckBox superScriptCheckBox;
    private javax.swing.JScrollPane fontListScrollPane;
    // End of variables declaration//GEN-END:variables
}
