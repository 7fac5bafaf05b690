/*
 * Edits the layout attributes of an HTML paragraph in a fixed-layout Swing dialog: four margins,
 * line height, first-line indent, background colour, border colour and width, and a style class. A
 * caller passes in the editor and its HTMLDocument through setHtmlPanel and setDocument, then
 * fills the controls from the paragraph's current AttributeSet with initDialogFields. It then
 * shows the dialog, and after it closes calls getNewAttributes, which returns an edited copy of
 * that set, or null when Cancel was pressed. The two colour preview labels carry state between the
 * colour buttons and getNewAttributes: their opacity says whether a colour is chosen, their
 * background holds that colour, and their text is tested for emptiness. Colour picking reuses one
 * chooser dialog stored on the editor, created the first time it is needed.
 */
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Paragraph Properties Dialog
 * 
 */
public class ParagraphPropertiesDialog extends JDialog {
	   
    private JTextField borderWidthTextField;
    private JButton automaticBorderColorButton;
    private JTextField lineSpacingTextField;
    private JTextField bottomMarginTextField;
    private JTextField topMarginTextField;
    private JButton selectBackgroundColorButton;
    private JLabel bottomMarginLabel;
    private JLabel leftMarginLabel;
    private JPanel mainPanel;
    private JTextField indentFirstLineTextField;
    private JPanel backgroundPanel;
    private JComboBox styleClassComboBox;
    private JLabel borderWidthLabel;
    private JTextField rightMarginTextField;
    private JLabel styleClassLabel;
    private JLabel rightMarginLabel;
    private JLabel indentFirstLineLabel;
    private JLabel borderColorLabel;
    private JTextField leftMarginTextField;
    private JButton cancelButton;
    private JButton selectBorderColorButton;
    /**
     * Shows the chosen border colour. Once a colour is picked or read, it is opaque with that
     * colour as its background. After Automatic it is transparent with empty text, and
     * getNewAttributes treats empty text as no border colour.
     */
    private JLabel borderPreviewLabel;
    private JLabel colorLabel;
    private JLabel topMarginLabel;
    /**
     * Uses the same scheme for the background colour. getNewAttributes only checks that its text
     * is non-empty, then takes the colour from the label's background, not from the text.
     */
    private JLabel backgroundPreviewLabel;
    private JLabel lineSpacingLabel;
    private JPanel spacingPanel;
    private JPanel buttonsPanel;
    private JButton automaticBackgroundColorButton;
    private JButton okButton;

    /**
     * Holds the set passed to the last initDialogFields call. getNewAttributes starts from a copy
     * of it, so initDialogFields must run before getNewAttributes.
     */
    AttributeSet attributes;

    /**
     * Builds all controls with fixed bounds and then locks the size, because the null layouts
     * place children at absolute pixel positions and a resized window would not rearrange them.
     */
    public ParagraphPropertiesDialog( Frame parent, boolean modal )
    {
        super(parent, modal);
        initComponents();
        setResizable(false);
    }
    
    /**
     * Does the same as the frame constructor, but for an owner that is another dialog, so this
     * dialog can be opened from inside a dialog; setVisible centres it on whichever owner is
     * given.
     */
    public ParagraphPropertiesDialog( Dialog parent, boolean modal )
    {
        super(parent, modal);
        initComponents();
        setResizable(false);
    }
    
    /**
     * Creates every control, places it at absolute bounds inside two titled panels and the main
     * panel, and wires the buttons and three of the text fields to the handler methods below. It
     * must run before any other method touches the fields, which is why both constructors call it
     * first.
     */
    private void initComponents()
    {
        mainPanel = new JPanel();
        spacingPanel = new JPanel();
        bottomMarginLabel = new JLabel();
        bottomMarginTextField = new JTextField();
        indentFirstLineLabel = new JLabel();
        leftMarginTextField = new JTextField();
        rightMarginLabel = new JLabel();
        rightMarginTextField = new JTextField();
        topMarginLabel = new JLabel();
        topMarginTextField = new JTextField();
        leftMarginLabel = new JLabel();
        indentFirstLineTextField = new JTextField();
        lineSpacingLabel = new JLabel();
        lineSpacingTextField = new JTextField();
        backgroundPanel = new JPanel();
        selectBackgroundColorButton = new JButton();
        automaticBackgroundColorButton = new JButton();
        colorLabel = new JLabel();
        backgroundPreviewLabel = new JLabel();
        borderColorLabel = new JLabel();
        borderPreviewLabel = new JLabel();
        selectBorderColorButton = new JButton();
        automaticBorderColorButton = new JButton();
        borderWidthLabel = new JLabel();
        borderWidthTextField = new JTextField();
        styleClassLabel = new JLabel();
        styleClassComboBox = new JComboBox();
        buttonsPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        setTitle("Paragraph Properties");
        // Window events such as the close box go to a separate listener object that is given this
        // dialog.
        addWindowListener(new ParagraphPropertiesDialogWindowListener(this));
        // With a null layout each child is positioned only by its setBounds call, so a control
        // added without bounds keeps a zero size and does not appear.
        mainPanel.setLayout(null);
        
        spacingPanel.setLayout(null);
        
        spacingPanel.setBorder(new TitledBorder("Indentation & Spacing"));
        bottomMarginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        bottomMarginLabel.setText("Bottom margin");
        spacingPanel.add(bottomMarginLabel);
        bottomMarginLabel.setBounds(10, 110, 100, 16);
        
        bottomMarginTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bottomMarginTextFieldActionPerformed(evt);
            }
        });
        
        spacingPanel.add(bottomMarginTextField);
        bottomMarginTextField.setBounds(120, 106, 60, 26);
        indentFirstLineLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        indentFirstLineLabel.setText("Indent first line");
        spacingPanel.add(indentFirstLineLabel);
        indentFirstLineLabel.setBounds(180, 80, 130, 16);
        
        leftMarginTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                leftMarginTextFieldActionPerformed(evt);
            }
        });
        
        spacingPanel.add(leftMarginTextField);
        leftMarginTextField.setBounds(120, 16, 60, 26);
        rightMarginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rightMarginLabel.setText("Right margin");
        spacingPanel.add(rightMarginLabel);
        rightMarginLabel.setBounds(10, 50, 100, 16);
        spacingPanel.add(rightMarginTextField);
        rightMarginTextField.setBounds(120, 46, 60, 26);
        topMarginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        topMarginLabel.setText("Top margin");
        spacingPanel.add(topMarginLabel);
        topMarginLabel.setBounds(10, 80, 100, 16);
        spacingPanel.add(topMarginTextField);
        topMarginTextField.setBounds(120, 76, 60, 26);
        leftMarginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        leftMarginLabel.setText("Left margin");
        spacingPanel.add(leftMarginLabel);
        leftMarginLabel.setBounds(10, 20, 100, 16);
        spacingPanel.add(indentFirstLineTextField);
        indentFirstLineTextField.setBounds(320, 80, 60, 26);
        lineSpacingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        lineSpacingLabel.setText("Line spacing");
        spacingPanel.add(lineSpacingLabel);
        lineSpacingLabel.setBounds(200, 50, 110, 16);
        spacingPanel.add(lineSpacingTextField);
        lineSpacingTextField.setBounds(320, 46, 60, 26);
        mainPanel.add(spacingPanel);
        // The spacing panel fills the top 140 pixels of the main panel. The background panel below
        // starts at y 150 and the style row at y 310, so growing one block means shifting the
        // bounds of every block after it.
        spacingPanel.setBounds(10, 10, 410, 140);
        
        backgroundPanel.setLayout(null);
        backgroundPanel.setBorder(new TitledBorder("Borders & Background"));
        selectBackgroundColorButton.setText("Select");
        selectBackgroundColorButton.setMargin(new Insets(0, 0, 0, 0));
        // The preferred size does not position the button under the null layout; the setBounds
        // call below sets its actual size of 100 by 26.
        selectBackgroundColorButton.setPreferredSize(new Dimension(80, 26));
        selectBackgroundColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectBackgroundColorButtonActionPerformed(evt);
            }
        });
        
        backgroundPanel.add(selectBackgroundColorButton);
        selectBackgroundColorButton.setBounds(190, 30, 100, 26);
        automaticBackgroundColorButton.setText("Automatic");
        automaticBackgroundColorButton.setMargin(new Insets(0, 0, 0, 0));
        automaticBackgroundColorButton.setPreferredSize(new Dimension(80, 26));
        automaticBackgroundColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                automaticBackgroundColorButtonActionPerformed(evt);
            }
        });
        
        backgroundPanel.add(automaticBackgroundColorButton);
        automaticBackgroundColorButton.setBounds(300, 30, 100, 26);
        colorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        colorLabel.setText("Background color:");
        backgroundPanel.add(colorLabel);
        colorLabel.setBounds(-10, 30, 140, 16);
        backgroundPanel.add(backgroundPreviewLabel);
        backgroundPreviewLabel.setBounds(140, 30, 50, 20);
        borderColorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        borderColorLabel.setText("Border color:");
        backgroundPanel.add(borderColorLabel);
        borderColorLabel.setBounds(10, 70, 120, 16);
        backgroundPanel.add(borderPreviewLabel);
        borderPreviewLabel.setBounds(140, 70, 50, 20);
        selectBorderColorButton.setText("Select");
        selectBorderColorButton.setMargin(new Insets(0, 0, 0, 0));
        selectBorderColorButton.setPreferredSize(new Dimension(80, 26));
        selectBorderColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectBorderColorButtonActionPerformed(evt);
            }
        });
        
        backgroundPanel.add(selectBorderColorButton);
        selectBorderColorButton.setBounds(190, 70, 100, 26);
        automaticBorderColorButton.setText("Automatic");
        automaticBorderColorButton.setMargin(new Insets(0, 0, 0, 0));
        automaticBorderColorButton.setPreferredSize(new Dimension(80, 26));
        automaticBorderColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                automaticBorderColorButtonActionPerformed(evt);
            }
        });
        
        backgroundPanel.add(automaticBorderColorButton);
        automaticBorderColorButton.setBounds(300, 70, 100, 26);
        borderWidthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        borderWidthLabel.setText("Border width:");
        backgroundPanel.add(borderWidthLabel);
        borderWidthLabel.setBounds(10, 110, 120, 16);
        
        borderWidthTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                borderWidthTextFieldActionPerformed(evt);
            }
        });
        
        backgroundPanel.add(borderWidthTextField);
        borderWidthTextField.setBounds(192, 104, 80, 28);
        mainPanel.add(backgroundPanel);
        backgroundPanel.setBounds(10, 150, 410, 150);
        styleClassLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        styleClassLabel.setText("Style:");
        mainPanel.add(styleClassLabel);
        styleClassLabel.setBounds(10, 310, 90, 16);
        // Editable, so a class name the editor does not offer can be typed; getNewAttributes
        // accepts whatever non-blank text ends up selected.
        styleClassComboBox.setEditable(true);
        // Focus can move into the combo box without first running the current focus owner's
        // InputVerifier.
        styleClassComboBox.setVerifyInputWhenFocusTarget(false);
        mainPanel.add(styleClassComboBox);
        styleClassComboBox.setBounds(110, 310, 180, 24);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        okButton.setText("Ok");
        okButton.setMargin(new Insets(0, 0, 0, 0));
        okButton.setPreferredSize(new Dimension(120, 26));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        buttonsPanel.add(okButton);
        cancelButton.setText("Cancel");
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setPreferredSize(new Dimension(120, 26));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        buttonsPanel.add(cancelButton);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        pack();
    }
    
    private void borderWidthTextFieldActionPerformed(ActionEvent evt)
    {
    }
    
    /**
     * Resets the border to no colour: the preview becomes transparent with empty text and the
     * width is cleared, so getNewAttributes takes its no-colour branch.
     */
    private void automaticBorderColorButtonActionPerformed(ActionEvent evt)
    {
        borderPreviewLabel.setText("");
        borderPreviewLabel.setOpaque(false);
        borderWidthTextField.setText("");
    }
    
    /**
     * Opens the shared colour chooser, starting on the current border colour. On OK with a colour,
     * it stores that colour in the border preview label.
     */
    private void selectBorderColorButtonActionPerformed(ActionEvent evt)
    {
        // The chooser lives on the editor and is created only on first use, then reused by both
        // colour buttons and by any other code holding the editor, so htmlPanel must be set before
        // this button is pressed.
        if ( htmlPanel.colorChooserDialog == null )
        {
            // windowForComponent starts from this dialog's parent, which for a dialog is its
            // owner, so the chooser is parented to the frame or dialog that owns this one; the
            // cast picks the matching ColorChooserDialog constructor.
            if ( SwingUtilities.windowForComponent(this) instanceof Frame )
            {
                htmlPanel.colorChooserDialog = new ColorChooserDialog( (Frame)SwingUtilities.windowForComponent( this ), true, htmlPanel.getTranslatedString("Choose Foreground Color") );
            }
            else
            {
                htmlPanel.colorChooserDialog = new ColorChooserDialog( (Dialog)SwingUtilities.windowForComponent( this ), true, htmlPanel.getTranslatedString("Choose Foreground Color") );
            }
        }
        // Replaces the title given at construction on every use, so the shared chooser always
        // shows the title for the button that opened it.
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Border Color"));
        
        // An opaque preview means a colour is currently set, so the chooser starts on it.
        // Otherwise null is passed, because a transparent label's background is not a chosen
        // colour.
        if ( borderPreviewLabel.isOpaque() )
        {
            htmlPanel.colorChooserDialog.setSelectedColor( borderPreviewLabel.getBackground() );
        }
        else
        {
            htmlPanel.colorChooserDialog.setSelectedColor( null );
        }
        
        // Passes the chooser's labels through the editor's translation before it is shown.
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        // The result is read as soon as this call returns, so this relies on the chooser blocking
        // until it closes, as a modal dialog does.
        htmlPanel.colorChooserDialog.setVisible( true );
        
        int result = htmlPanel.colorChooserDialog.getActionResult();
        
        // Any result other than OK, and an OK without a colour, leaves the preview and the width
        // field untouched.
        if ( result == ColorChooserDialog.OK_BUTTON )
        {
            Color newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null)
            {
                return;
            }
            borderPreviewLabel.setBackground( newColor );
            borderPreviewLabel.setOpaque(true);
            // The text is the ARGB value in hex. For opaque red, getRGB gives 0xFFFF0000 and the
            // text is "ffff0000"; getNewAttributes strips the leading alpha pair to get "ff0000".
            borderPreviewLabel.setText( Integer.toHexString( newColor.getRGB( ) ) );
            // An empty width becomes 1, so getNewAttributes writes a border width of 1 alongside
            // the colour. Text already present, even "0", is left as typed.
            if (borderWidthTextField.getText().trim().equals(""))
            {
                borderWidthTextField.setText("1");
            }
        }
        
        
        
    }
    
    private void leftMarginTextFieldActionPerformed(ActionEvent evt)
    {
    }
    
    private void bottomMarginTextFieldActionPerformed(ActionEvent evt)
    {
    }
    
    /**
     * Clears the background choice; getNewAttributes then sees empty text and removes the CSS
     * background colour.
     */
    private void automaticBackgroundColorButtonActionPerformed(ActionEvent evt)
    {
        backgroundPreviewLabel.setText("");
        backgroundPreviewLabel.setOpaque(false);

    }
    
    /**
     * Mirrors the border colour button for the background: it uses the same shared chooser, starts
     * on the background preview's colour, and has no width field to fill.
     */
    private void selectBackgroundColorButtonActionPerformed(ActionEvent evt)
    {
        if ( htmlPanel.colorChooserDialog == null )
        {
            if ( SwingUtilities.windowForComponent(this) instanceof Frame )
            {
                htmlPanel.colorChooserDialog = new ColorChooserDialog( (Frame)SwingUtilities.windowForComponent( this ), true, htmlPanel.getTranslatedString("Choose Foreground Color") );
            }
            else
            {
                htmlPanel.colorChooserDialog = new ColorChooserDialog( (Dialog)SwingUtilities.windowForComponent( this ), true, htmlPanel.getTranslatedString("Choose Foreground Color") );
            }
        }
        htmlPanel.colorChooserDialog.setTitle(htmlPanel.getTranslatedString("Choose Background Color"));

        if ( backgroundPreviewLabel.isOpaque() )
        {
            htmlPanel.colorChooserDialog.setSelectedColor( backgroundPreviewLabel.getBackground() );
        }
        else
        {
            htmlPanel.colorChooserDialog.setSelectedColor( null );
        }
        
        htmlPanel.translateContainer(htmlPanel.colorChooserDialog);
        htmlPanel.colorChooserDialog.setVisible( true );
        
        int result = htmlPanel.colorChooserDialog.getActionResult();
        
        if ( result == ColorChooserDialog.OK_BUTTON )
        {
            Color newColor = htmlPanel.colorChooserDialog.getSelectedColor();
            if (newColor == null)
            {
                return;
            }
            backgroundPreviewLabel.setBackground( newColor );
            backgroundPreviewLabel.setOpaque(true);
            // Produces the same eight-digit hex text as for the border. For the background only
            // its emptiness matters later; the colour itself is read back from the label's
            // background.
            backgroundPreviewLabel.setText( Integer.toHexString( newColor.getRGB( ) ) );
        }
        
        
    }
    
    /**
     * Marks the dialog cancelled before hiding it, so a later getNewAttributes returns null.
     */
    private void cancelButtonActionPerformed(ActionEvent evt)
    {
        cancel = true;
        setVisible( false );
        dispose( );
    }
    
    /**
     * Clears the cancel flag, which also undoes an earlier Cancel if the same dialog object is
     * shown again, then hides and disposes the dialog.
     */
    private void okButtonActionPerformed(ActionEvent evt)
    {
        cancel = false;
        setVisible( false );
        dispose( );
    }
    
    /**
     * Hides and disposes without touching cancel, so after a close this way getNewAttributes acts
     * on the flag's previous value, which is false for a dialog never cancelled.
     */
    final void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }
    
    /**
     * Shows the dialog standalone under a new JFrame that is never made visible, so the centring
     * in setVisible is skipped.
     */
    public static void main( String args[] )
    {
        new ParagraphPropertiesDialog( new JFrame(), true ).setVisible( true );
    }
    
    public void setVisible( boolean b )
    {
        // The size is forced to 440x440 on every call, which overrides the size chosen by pack().
        // The dialog is then centred on its parent. getLocationOnScreen requires the parent to be
        // showing on screen, otherwise AWT throws, so a parent not shown is not centred on.
        this.setSize( 440, 440 );
        if ( b && this.getParent().isShowing() )
        {
            // For example, a parent at screen position (100, 50) sized 800 by 600, with this
            // dialog at 440 by 440, gives x = 100 + 400 - 220 = 280 and y = 50 + 300 - 220 = 130.
            // The bounds read here are the 440 by 440 just set, which is why setSize comes first.
            this.setLocation(
            (int) (this.getParent().getLocationOnScreen().x + ( this.getParent().getBounds().getWidth() / 2 ) - ( this.getBounds().getWidth() / 2) ),
            (int) (this.getParent().getLocationOnScreen().y + ( this.getParent().getBounds().getHeight() / 2 ) - ( this.getBounds().getHeight() / 2) ) );
        }
        
        // super is called for both true and false, so hiding also passes through the size reset
        // above.
        super.setVisible( b );
    }

    /**
     * Set by the Ok and Cancel handlers and read only by getNewAttributes; it starts false.
     */
    boolean cancel = false;
    /**
     * Document whose style sheet converts the margin and line-height text in getNewAttributes; it
     * is set through setDocument.
     */
    HTMLDocument doc;
    /**
     * Editor that supplies the colour chooser, translations, colour parsing, the style class list
     * and renderer, and the document whose style sheet converts border values. initDialogFields
     * always uses it, and getNewAttributes uses it whenever it writes a border colour or width.
     */
    HTMLEditor htmlPanel;
    
    /**
     * Fills every control from attribs, so the dialog can be reused; each branch below assigns its
     * field, blanking it when the attribute is missing. A value is shown only when getAttribute
     * returns it and containsAttribute confirms the set holds that exact name and value.
     * setHtmlPanel must have been called first.
     */
    public void initDialogFields( AttributeSet attribs )
    {
        // Kept for getNewAttributes, which builds its result from a copy of this set.
        attributes = attribs;
        
        // Each margin is read from the standard CSS key first; when that is absent, it is read
        // from the AlternativeCSSAttribute key for the same side. If neither holds a value the
        // field is blanked. The same two-step lookup repeats for right, top and bottom.
        Object margin_left = attribs.getAttribute( CSS.Attribute.MARGIN_LEFT  );
        if ( (margin_left != null) && attributes.containsAttribute( CSS.Attribute.MARGIN_LEFT, margin_left ) )
        {
            leftMarginTextField.setText( margin_left.toString() );
        }
        else
        {
            if ( ( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_LEFT ) != null ) && attributes.containsAttribute( AlternativeCSSAttribute.MARGIN_LEFT, attribs.getAttribute( AlternativeCSSAttribute.MARGIN_LEFT ) ) )
            {
                leftMarginTextField.setText( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_LEFT ).toString() );
            }
            else
            {
                leftMarginTextField.setText( "" );
            }
            
        }
        
        Object margin_right = attribs.getAttribute( CSS.Attribute.MARGIN_RIGHT  );
        if ( (margin_right != null) && attributes.containsAttribute( CSS.Attribute.MARGIN_RIGHT, margin_right ) )
        {
            rightMarginTextField.setText(margin_right.toString());
        }
        else
        {
            if ( ( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_RIGHT ) != null ) && attributes.containsAttribute( AlternativeCSSAttribute.MARGIN_RIGHT, attribs.getAttribute( AlternativeCSSAttribute.MARGIN_RIGHT ) ) )
            {
                rightMarginTextField.setText( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_RIGHT ).toString() );
            }
            else
            {
                rightMarginTextField.setText( "" );
            }
        }
        
        
        Object margin_top = attribs.getAttribute( CSS.Attribute.MARGIN_TOP  );
        if ( (margin_top != null) && attributes.containsAttribute( CSS.Attribute.MARGIN_TOP, margin_top ) )
        {
            topMarginTextField.setText(margin_top.toString());
        }
        else
        {
            if ( ( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_TOP ) != null ) && attributes.containsAttribute( AlternativeCSSAttribute.MARGIN_TOP, attribs.getAttribute( AlternativeCSSAttribute.MARGIN_TOP ) ) )
            {
                topMarginTextField.setText( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_TOP ).toString() );
            }
            else
            {
                topMarginTextField.setText( "" );
            }
            
        }

        Object margin_bottom = attribs.getAttribute( CSS.Attribute.MARGIN_BOTTOM  );
        if ( (margin_bottom != null) && attributes.containsAttribute( CSS.Attribute.MARGIN_BOTTOM, margin_bottom ) )
        {
            bottomMarginTextField.setText(margin_bottom.toString());
        }
        else
        {
            if ( ( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_BOTTOM ) != null ) && attributes.containsAttribute( AlternativeCSSAttribute.MARGIN_BOTTOM, attribs.getAttribute( AlternativeCSSAttribute.MARGIN_BOTTOM ) ) )
            {
                bottomMarginTextField.setText( attribs.getAttribute( AlternativeCSSAttribute.MARGIN_BOTTOM ).toString() );
            }
            else
            {
                bottomMarginTextField.setText( "" );
            }
            
        }

        // Line height and text indent have no alternate key, so only the CSS attribute is
        // consulted.
        Object line_spacing = attribs.getAttribute( CSS.Attribute.LINE_HEIGHT  );
        if ( (line_spacing != null) && attributes.containsAttribute( CSS.Attribute.LINE_HEIGHT, line_spacing ) )
        {
            lineSpacingTextField.setText(line_spacing.toString());
        }
        else
        {
            lineSpacingTextField.setText( "" );
        }
        
        Object text_indent = attribs.getAttribute( CSS.Attribute.TEXT_INDENT  );
        if ( (text_indent != null) && attributes.containsAttribute( CSS.Attribute.TEXT_INDENT, text_indent ) )
        {
            indentFirstLineTextField.setText(text_indent.toString());
        }
        else
        {
            indentFirstLineTextField.setText( "");
        }

        // The background preview gets both the raw CSS text and the colour parsed by the editor.
        // If parsing throws, the stack trace is printed and the label keeps its earlier opacity
        // and background, with only the text updated.
        Object  bgColor = attribs.getAttribute( CSS.Attribute.BACKGROUND_COLOR  );
        if ( (bgColor != null) && attributes.containsAttribute( CSS.Attribute.BACKGROUND_COLOR, bgColor ) )
        {
            try
            {
                backgroundPreviewLabel.setText(bgColor.toString());
                backgroundPreviewLabel.setBackground( htmlPanel.convertStringToColor(bgColor.toString()));
                backgroundPreviewLabel.setOpaque(true);
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            backgroundPreviewLabel.setText( "" );
            backgroundPreviewLabel.setOpaque(false);
        }

        // The border colour is taken from the top side alone; the other three sides are not
        // consulted.
        Object  borderColor = attribs.getAttribute( CSS.Attribute.BORDER_TOP_COLOR  );
        if ( (borderColor != null) && attributes.containsAttribute( CSS.Attribute.BORDER_TOP_COLOR, borderColor ) )
        {
            try
            {
                borderPreviewLabel.setText(borderColor.toString());
                borderPreviewLabel.setBackground( htmlPanel.convertStringToColor(borderColor.toString()));
                borderPreviewLabel.setOpaque(true);
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            borderPreviewLabel.setText( "" );
            borderPreviewLabel.setOpaque(false);
        }
        
        // Rebuilds the list from the editor on each call, so newly defined classes appear without
        // recreating the dialog.
        styleClassComboBox.setModel(new DefaultComboBoxModel(htmlPanel.getStyleClasses()));

        // Because the combo box is editable, setSelectedItem shows this class even when the name
        // is not among the listed ones.
        String styleClass = (String)attribs.getAttribute( HTML.Attribute.CLASS  );
        if ( ( styleClass != null ) && attributes.containsAttribute( HTML.Attribute.CLASS, styleClass ) )
        {
            styleClassComboBox.setSelectedItem( styleClass );
        }
        else
        {
            // Index -1 clears the selection, which getNewAttributes reads as no class.
            styleClassComboBox.setSelectedIndex(-1);
        }
        
        styleClassComboBox.setRenderer( htmlPanel.getStyleClassRendererInstance() );
        
        // When all four side widths exist, the bottom one stands for all of them; otherwise the
        // BORDER_WIDTH shorthand is tried. The number from getNumberFromCSString is truncated by
        // the int cast, so 2.5 would show as 2.
        if (
        ( attributes.getAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH ) != null ) &&
        ( attributes.getAttribute( CSS.Attribute.BORDER_TOP_WIDTH) != null ) &&
        ( attributes.getAttribute( CSS.Attribute.BORDER_LEFT_WIDTH) != null ) &&
        ( attributes.getAttribute( CSS.Attribute.BORDER_RIGHT_WIDTH) != null )
        )
        {
            if ( attributes.containsAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH, attributes.getAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH ) ) )
            {
                borderWidthTextField.setText("" + (int)ObnotiaUtilities.getNumberFromCSString(attributes.getAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH ).toString() ) );
            } else
            {
                borderWidthTextField.setText("");
            }
        }
        else
        {
            if ( attributes.getAttribute( CSS.Attribute.BORDER_WIDTH ) != null )
            {
                if ( attributes.containsAttribute( CSS.Attribute.BORDER_WIDTH, attributes.getAttribute( CSS.Attribute.BORDER_WIDTH ) ) )
                {
                    borderWidthTextField.setText( "" + (int)ObnotiaUtilities.getNumberFromCSString( attributes.getAttribute( CSS.Attribute.BORDER_WIDTH ).toString() ));
                }
                else
                {
                    borderWidthTextField.setText( "" );
                }
            }
            else
            {
                borderWidthTextField.setText( "" );
            }
        }
        okButton.requestFocus( );
    }
    
    /**
     * Builds the result from a copy of the stored attributes, so the set handed to
     * initDialogFields is not modified; each control either writes its attribute or removes it. It
     * needs initDialogFields and setDocument to have run, plus setHtmlPanel whenever a border
     * colour or width is written.
     */
    public AttributeSet getNewAttributes()
    {
        
        if ( cancel )
        {
            return null;
        }
        
        SimpleAttributeSet newAttribs = new SimpleAttributeSet( attributes );
        // The style sheet keeps margins under its own keys too; drop them, each set field adds them back.
        Object[] margins = { AlternativeCSSAttribute.MARGIN_LEFT, AlternativeCSSAttribute.MARGIN_RIGHT, AlternativeCSSAttribute.MARGIN_TOP, AlternativeCSSAttribute.MARGIN_BOTTOM,
            HiddenValue.MARGIN_LEFT, HiddenValue.MARGIN_RIGHT, HiddenValue.MARGIN_TOP, HiddenValue.MARGIN_BOTTOM };
        for ( int i = 0; i < margins.length; i++ )
            newAttribs.removeAttribute( margins[i] );
        
        // A numeric entry becomes pixels: "10" parses to 10.0 and is written as "10.0px". Text
        // that does not parse, such as "2em", throws, and the text is passed on unchanged instead.
        // An empty field removes the margin. The same pattern serves right, top and bottom.
        if (!leftMarginTextField.getText().equals(""))
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_LEFT );
            try
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_LEFT, "" + Float.parseFloat( leftMarginTextField.getText() ) + "px");
            }
            catch ( Throwable thr )
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_LEFT, leftMarginTextField.getText());
            }
        }
        else
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_LEFT );
        }
        
        if (!rightMarginTextField.getText().equals(""))
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_RIGHT );
            try
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_RIGHT, "" + Float.parseFloat( rightMarginTextField.getText() ) + "px");
            }
            catch ( Throwable thr )
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_RIGHT, rightMarginTextField.getText());
            }
        }
        else
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_RIGHT );
        }
        
        if (!topMarginTextField.getText().equals(""))
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_TOP );
            try
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_TOP, "" + Float.parseFloat( topMarginTextField.getText() ) + "px");
            }
            catch ( Throwable thr )
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_TOP, topMarginTextField.getText());
            }
        }
        else
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_TOP );
        }
        
        if (!bottomMarginTextField.getText().equals(""))
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_BOTTOM );
            try
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_BOTTOM, "" + Float.parseFloat( bottomMarginTextField.getText() ) + "px");
            }
            catch ( Throwable thr )
            {
                doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.MARGIN_BOTTOM, bottomMarginTextField.getText());
            }
        }
        else
        {
            newAttribs.removeAttribute(CSS.Attribute.MARGIN_BOTTOM );
        }
        
        // Unlike the margin checks, this check trims, so a field of spaces removes the line
        // height. Otherwise the text goes to the style sheet as typed, with no unit appended.
        if (!lineSpacingTextField.getText().trim().equals(""))
        {
            doc.getStyleSheet().addCSSAttribute(newAttribs, CSS.Attribute.LINE_HEIGHT, lineSpacingTextField.getText());
        }
        else
        {
            newAttribs.removeAttribute( CSS.Attribute.LINE_HEIGHT );
        }
        
        // Uses the same pixel conversion as the margins, but puts the value into the set directly
        // as a String instead of going through the style sheet's addCSSAttribute.
        if (!indentFirstLineTextField.getText().equals(""))
        {
            newAttribs.removeAttribute(CSS.Attribute.TEXT_INDENT );
            try
            {
                newAttribs.addAttribute( CSS.Attribute.TEXT_INDENT, "" + Float.parseFloat( indentFirstLineTextField.getText() ) + "px" );
            }
            catch ( Throwable thr )
            {
                newAttribs.addAttribute( CSS.Attribute.TEXT_INDENT, indentFirstLineTextField.getText());
            }
        } else
        {
            newAttribs.removeAttribute(CSS.Attribute.TEXT_INDENT );
        }
        
        
        
        // The preview text is either eight hex digits from the chooser, shortened here by dropping
        // the alpha pair, or a CSS string set by initDialogFields. Only whether it ends up empty
        // is used.
        String bgcolor = backgroundPreviewLabel.getText();
        if  (bgcolor.length() == 8)
        {
            bgcolor = bgcolor.substring(2);
        }
        
        if ( !bgcolor.equals( "" ) )
        {
            newAttribs.removeAttribute( CSS.Attribute.BACKGROUND_COLOR );
            // Stores the label's background as a Color under the StyleConstants background key,
            // after the CSS background key has been removed.
            StyleConstants.setBackground( newAttribs , backgroundPreviewLabel.getBackground() );
        }
        else
        {
            newAttribs.removeAttribute( CSS.Attribute.BACKGROUND_COLOR );
        }
        
        // Chooser text "ffff0000" loses its alpha pair to become "ff0000", and CSS text "#ff0000"
        // loses its hash; either way "#" is added back below, giving "#ff0000".
        String bordercolor = borderPreviewLabel.getText();
        if  (bordercolor.length() == 8)
        {
            bordercolor = bordercolor.substring(2);
        }
        if (bordercolor.startsWith("#"))
        {
            bordercolor = bordercolor.substring(1);
        }
        
        // Parsed before the branch because both branches use it; the int cast drops any fraction.
        int borderWidth = (int) ObnotiaUtilities.getNumberFromCSString( borderWidthTextField.getText() );
        
        // With a colour, the border gets that colour and a solid style, written through the style
        // sheet of the editor pane's document rather than doc. A width of 0 or more is written, so
        // "0" is kept here, while a negative width removes all widths and all per-side styles.
        if ( !bordercolor.equals( "" ) )
        {
            
            (  ( HTMLDocument ) htmlPanel.getInternalJEditorPane().getDocument() ).getStyleSheet().addCSSAttribute( newAttribs, CSS.Attribute.BORDER_COLOR, "#" +  bordercolor );
            (  ( HTMLDocument ) htmlPanel.getInternalJEditorPane().getDocument() ).getStyleSheet().addCSSAttribute( newAttribs, CSS.Attribute.BORDER_STYLE, "solid" );
            if ( borderWidth >= 0 )
            {
                
                (  ( HTMLDocument ) htmlPanel.getInternalJEditorPane().getDocument() ).getStyleSheet().addCSSAttribute( newAttribs, CSS.Attribute.BORDER_WIDTH, borderWidth + "" );
            }
            else
            if ( borderWidth < 0 )
            {
                newAttribs.removeAttribute( CSS.Attribute.BORDER_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_LEFT_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_RIGHT_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_TOP_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_TOP_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_RIGHT_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_BOTTOM_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_LEFT_STYLE );
            }
            
            
        }
        else
        {
            // Without a colour, all four side colours are removed. A width above 0 is still
            // written on its own, while 0 or less removes all widths and per-side styles, so "0"
            // clears the border here, unlike in the colour branch.
            newAttribs.removeAttribute( CSS.Attribute.BORDER_TOP_COLOR );
            newAttribs.removeAttribute( CSS.Attribute.BORDER_RIGHT_COLOR );
            newAttribs.removeAttribute( CSS.Attribute.BORDER_BOTTOM_COLOR );
            newAttribs.removeAttribute( CSS.Attribute.BORDER_LEFT_COLOR );

            if ( borderWidth > 0 )
            {
                (  ( HTMLDocument ) htmlPanel.getInternalJEditorPane().getDocument() ).getStyleSheet().addCSSAttribute( newAttribs, CSS.Attribute.BORDER_WIDTH, borderWidth + "" );
            }
            else
            if ( borderWidth <= 0 )
            {
                newAttribs.removeAttribute( CSS.Attribute.BORDER_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_LEFT_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_RIGHT_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_TOP_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_TOP_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_RIGHT_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_BOTTOM_STYLE );
                newAttribs.removeAttribute( CSS.Attribute.BORDER_LEFT_STYLE );
            }
        }
        
        
        // A null or blank selection removes the class; otherwise the selected item, whether typed
        // or picked, becomes the class attribute.
        if ( ( styleClassComboBox.getSelectedItem() != null ) && (!((String)styleClassComboBox.getSelectedItem()).trim().equals("")) )
        {
            newAttribs.addAttribute(HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem() );
        }
        else
            newAttribs.removeAttribute(HTML.Attribute.CLASS );
        
        
        return newAttribs;
    }
    
    /**
     * The style sheet of this document converts margin and line-height text in getNewAttributes,
     * so it must be set before that call.
     */
    public void setDocument( HTMLDocument doc )
    {
        this.doc = doc;
    }
    
    /**
     * Supplies the editor used by initDialogFields and by both colour buttons, so it must be
     * called before either.
     */
    public void setHtmlPanel( HTMLEditor htmlEditor )
    {
        this.htmlPanel = htmlEditor;
    }
}
