/*
 * Provides a find-and-replace dialog for a target Swing text component, which is given through
 * setTargetTextComponent. Find, Enter in either text field, and Replace all call findNext, which
 * picks one of four searches from the whole-words box and the direction buttons. Each search
 * starts from the caret or selection, walks the document by paragraph or by word, selects the
 * first match, and shows a message and sets outOfRange when it reaches an end. Replace swaps the
 * current selection, searching first if there is none, then selects the next match. Replace All
 * moves the caret to the start and repeats Replace until outOfRange turns true.
 */
package obnotia.administration.searchreplace;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

import obnotia.administration.editors.EditorHTMLDocument;
import obnotia.administration.editors.HTMLEditor;
import obnotia.administration.editors.ObnotiaUtilities;

/**
 * Controls are placed at fixed pixel positions, and Cancel or the window's close box only hides
 * the dialog, so one instance and its field contents can be shown again.
 */
public class ReplaceDialog extends JDialog {
	
    /**
     * Target of every search and replace; it starts null and must be set with
     * setTargetTextComponent before any search or replace runs.
     */
    JTextComponent textComponent;
	
    /**
     * Both constructors only build the controls; size and position are set each time
     * setVisible(true) runs.
     */
    public ReplaceDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

    }

   
    public ReplaceDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    /**
     * Creates every control, then sets each one's text, listener and bounds in turn; each listener
     * forwards to a private handler method further down.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        searchDirectionRadioButtonGroup = new ButtonGroup();
        replaceWithTextField = new JTextField();
        replaceWithLabel = new JLabel();
        searchOptionsTitle = new JLabel();
        jSeparator1 = new JSeparator();
        cancelButton = new JButton();
        findButton = new JButton();
        upRadioButton = new JRadioButton();
        downRadioButton = new JRadioButton();
        searchOptionsLabel = new JLabel();
        searchDirectionLabel = new JLabel();
        matchCaseCheckBox = new JCheckBox();
        wholeWordsCheckBox = new JCheckBox();
        findWhatLabel = new JLabel();
        searchedWordTextField = new JTextField();
        replaceButton = new JButton();
        replaceButtonAll = new JButton();

        // With no layout manager, every control shows only where its setBounds call puts it, so
        // moving or adding a control means editing pixel coordinates.
        getContentPane().setLayout(null);

        setTitle("Search & Replace");
        setResizable(false);
        // Closing the window goes to closeDialog, which hides the dialog instead of disposing it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        replaceWithTextField.setFont(new Font("Dialog", Font.PLAIN, 11));
        // Enter in the replacement field runs a fresh find from the caret, as the Find button
        // does.
        replaceWithTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                replaceWithTextFieldActionPerformed(evt);
            }
        });

        getContentPane().add(replaceWithTextField);
        replaceWithTextField.setBounds(130, 50, 270, 30);

        replaceWithLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        replaceWithLabel.setText("Replace with:");
        getContentPane().add(replaceWithLabel);
        replaceWithLabel.setBounds(0, 50, 120, 20);

        searchOptionsTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        searchOptionsTitle.setText("Search options:");
        getContentPane().add(searchOptionsTitle);
        searchOptionsTitle.setBounds(10, 100, 130, 16);

        getContentPane().add(jSeparator1);
        jSeparator1.setBounds(150, 110, 250, 2);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        getContentPane().add(cancelButton);
        cancelButton.setBounds(430, 50, 120, 26);

        findButton.setText("Find");
        findButton.setToolTipText("Find");
        findButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                findButtonActionPerformed(evt);
            }
        });

        getContentPane().add(findButton);
        findButton.setBounds(430, 20, 120, 26);

        upRadioButton.setText("Up");
        // Both direction buttons share one ButtonGroup, so exactly one is selected, and findNext
        // tests only whether Up is selected.
        searchDirectionRadioButtonGroup.add(upRadioButton);
        upRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                upRadioButtonActionPerformed(evt);
            }
        });
        upRadioButton.addChangeListener(new ChangeListener() {
           	public void stateChanged(ChangeEvent evt) {
                upRadioButtonStateChanged(evt);
            }
        });

        getContentPane().add(upRadioButton);
        upRadioButton.setBounds(120, 140, 130, 24);

        // Down is selected at start, so a new dialog searches forward.
        downRadioButton.setSelected(true);
        downRadioButton.setText("Down");
        searchDirectionRadioButtonGroup.add(downRadioButton);
        downRadioButton.addChangeListener(new ChangeListener() {
        	public void stateChanged(ChangeEvent evt) {
                downRadioButtonStateChanged(evt);
            }
        }
        );

        
        
        
        getContentPane().add(downRadioButton);
        downRadioButton.setBounds(120, 160, 130, 24);

        searchOptionsLabel.setText("Options:");
        getContentPane().add(searchOptionsLabel);
        searchOptionsLabel.setBounds(250, 120, 110, 16);

        searchDirectionLabel.setText("Direction:");
        getContentPane().add(searchDirectionLabel);
        searchDirectionLabel.setBounds(110, 120, 130, 16);

        matchCaseCheckBox.setText("Match case");
        matchCaseCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                matchCaseCheckBoxStateChanged(evt);
            }
        });

        getContentPane().add(matchCaseCheckBox);
        matchCaseCheckBox.setBounds(260, 140, 340, 24);

        wholeWordsCheckBox.setText("Whole words only");
        wholeWordsCheckBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                wholeWordsCheckBoxStateChanged(evt);
            }
        });

        getContentPane().add(wholeWordsCheckBox);
        wholeWordsCheckBox.setBounds(260, 160, 340, 24);

        findWhatLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        findWhatLabel.setText("Find what:");
        getContentPane().add(findWhatLabel);
        findWhatLabel.setBounds(10, 20, 110, 20);

        searchedWordTextField.setFont(new Font("Dialog", Font.PLAIN, 11));
        // Enter in the search field also starts a fresh find from the caret.
        searchedWordTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                searchedWordTextFieldActionPerformed(evt);
            }
        });

        getContentPane().add(searchedWordTextField);
        searchedWordTextField.setBounds(130, 14, 270, 30);

        replaceButton.setText("Replace");
        replaceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                replaceButtonActionPerformed(evt);
            }
        });

        getContentPane().add(replaceButton);
        replaceButton.setBounds(430, 80, 120, 26);

        replaceButtonAll.setText("Replace All");
        replaceButtonAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                replaceButtonAllActionPerformed(evt);
            }
        });

        getContentPane().add(replaceButtonAll);
        replaceButtonAll.setBounds(430, 110, 120, 26);

        // The size pack computes is overridden, because setVisible sets a fixed size every time
        // the dialog is shown.
        pack();
    }//GEN-END:initComponents

    /**
     * Resetting pos to -1 makes the next search start from the caret or selection, not from where
     * an earlier search stopped.
     */
    private void replaceWithTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_replaceWithTextFieldActionPerformed
        pos = -1;
        findNext();
    }//GEN-LAST:event_replaceWithTextFieldActionPerformed

    private void searchedWordTextFieldActionPerformed(ActionEvent evt) {//GEN-FIRST:event_searchedWordTextFieldActionPerformed
        pos = -1;
        findNext();
    }//GEN-LAST:event_searchedWordTextFieldActionPerformed

    private void replaceButtonAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_replaceButtonAllActionPerformed
        // An empty search text would match at once at every position, so the call ends here.
        if (searchedWordTextField.getText()==null || searchedWordTextField.getText().equals("")) {
            return;
        }
        Document doc=textComponent.getDocument();
        // A body element that spans one offset (end equals start plus one) counts as an empty HTML
        // document and ends the call, as a document of length 0 does below.
        if (doc instanceof EditorHTMLDocument) {
            EditorHTMLDocument htdoc=(EditorHTMLDocument)doc;
            if (htdoc.getBodyElement().getStartOffset()+1==htdoc.getBodyElement().getEndOffset()) {
                return;
            }
        }
        if (textComponent.getDocument().getLength()==0) {
            return;
        }
        
        // Moving the caret to 0 clears any selection, so the first Replace pass searches from the
        // very start. Forcing Down makes each pass search forward, toward the end that sets
        // outOfRange.
        textComponent.setCaretPosition(0);
        downRadioButton.setSelected(true);
        outOfRange=false;
        // Each pass replaces the match the previous pass selected and then selects the next one.
        // For "a b a", search "a" and replacement "x": pass one finds 0..1, replaces it and
        // selects 4..5; pass two replaces that, its search reaches the end, and outOfRange stops
        // the loop.
        while (!outOfRange) {
            replaceButtonActionPerformed(evt);
        }
    }//GEN-LAST:event_replaceButtonAllActionPerformed

    private void replaceButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_replaceButtonActionPerformed
        if (searchedWordTextField.getText()==null || searchedWordTextField.getText().equals("")) {
            return;
        }
        // With nothing selected, search first and replace that match. Any other non-empty
        // selection is replaced as it stands, whether or not it matches, whatever an earlier
        // search reached.
        outOfRange=false;
        if (textComponent.getSelectedText()==null || textComponent.getSelectedText().equals("")) {
            pos=-1;
            findNext();
        }
        // The search found nothing, so the selection is left unchanged and nothing is replaced.
        if (outOfRange) {
            return;
        }
        // For styled documents, the attributes of the character run at the selection start are
        // read before replacing. After replacing, they are set again, overwriting the old ones,
        // from that start to the end of the run now found there. The new text thus carries the
        // formatting of the text it replaced.
        if (textComponent.getDocument() instanceof DefaultStyledDocument) {
            DefaultStyledDocument doc=(DefaultStyledDocument)textComponent.getDocument();
            int start=textComponent.getSelectionStart();
            Element e=doc.getCharacterElement(start);
            AttributeSet attribs=e.getAttributes();
            textComponent.replaceSelection(replaceWithTextField.getText());
            Element e2=doc.getCharacterElement(start);
            // A run whose attribute set has one entry or none is left as replaceSelection made it.
            if (attribs.getAttributeCount()>1) {
                doc.setCharacterAttributes(start, e2.getEndOffset()-start, attribs, true);
            }
        }
        else
            textComponent.replaceSelection(replaceWithTextField.getText());
            
        // After replaceSelection the caret sits just past the inserted text, so this search
        // selects the next match after it. Replace All relies on that selection, and on outOfRange
        // being set when no match is left.
        pos=-1;
        findNext();
    }//GEN-LAST:event_replaceButtonActionPerformed

    /**
     * Direction and option changes need no handling here, because findNext reads the radio buttons
     * and check boxes each time it runs.
     */
    private void downRadioButtonStateChanged(ChangeEvent evt) {//GEN-FIRST:event_downRadioButtonStateChanged
    }//GEN-LAST:event_downRadioButtonStateChanged

    private void upRadioButtonStateChanged(ChangeEvent evt) {//GEN-FIRST:event_upRadioButtonStateChanged
    }//GEN-LAST:event_upRadioButtonStateChanged

    private void wholeWordsCheckBoxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_wholeWordsCheckBoxStateChanged
    }//GEN-LAST:event_wholeWordsCheckBoxStateChanged

    private void matchCaseCheckBoxStateChanged(ChangeEvent evt) {//GEN-FIRST:event_matchCaseCheckBoxStateChanged
    }//GEN-LAST:event_matchCaseCheckBoxStateChanged

    private void upRadioButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_upRadioButtonActionPerformed
    }//GEN-LAST:event_upRadioButtonActionPerformed

    /**
     * Hides only; the dialog and its field contents are kept for the next showing.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }
    
    private void findButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_findButtonActionPerformed
        pos=-1;
        findNext();
    }//GEN-LAST:event_findButtonActionPerformed

    
    final void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        setVisible(false);
    }//GEN-LAST:event_closeDialog

	/**
	 * The overriden <code>setVisible</code> method, which centers the dialog over
	 * its parent before showing it.
	 */
    public void setVisible(boolean b) {
        // The dialog is centred over its parent's bounds: for a parent at x 100 and width 800, the
        // dialog's 570 width gives x = 100 + 400 - 285 = 215.
        if (b) {
            setSize(570,220);
            setLocation((int) (getParent().getBounds().getX() + getParent().getBounds().getWidth()/2.0 -
                    getBounds().getWidth()/2.0),(int) (getParent().getBounds().getY() +
                    getParent().getBounds().getHeight()/2.0 - getBounds().getHeight()/2.0));
        }
        super.setVisible(b);
        
        if (b){
            // The search field gets the focus, so typing goes straight into it.
            searchedWordTextField.requestFocus();
        }
    }

	/**
	 * Sets the new target text component for the search/replace operations.
	 * @param textComponent The new target for the "Find" and "Replace" operations, e.g. a TextArea.
	 */
    public void setTargetTextComponent(JTextComponent textComponent) {
        this.textComponent=textComponent;
    }

	/**
	 * Seeks for the next occurance of the searched text in the selected direction,
	 * optionally matching whole words only. If an occurrance is found, it is selected,
	 * otherwise a message tells that the end or the beginning of the document was reached.
	 */
    public void findNext() {
        // Focus moves to the target first, so the match a search selects is highlighted in a
        // focused component.
        if (textComponent!=null)
            textComponent.grabFocus();
        
                
        // Whole words with Up uses findNextWordBackward, whole words with Down uses findNextWord,
        // and otherwise Up or Down choose between the two substring searches.
        if (wholeWordsCheckBox.isSelected()) {
            if (upRadioButton.isSelected()) {
                findNextWordBackward();
            }
            else {
                findNextWord();
            }            
        }
        else {
            if (upRadioButton.isSelected()) {
                findNextOccuranceBackward();
            }
            else {
                findNextOccurance();
            }
        }
    }
    
    /**
     * Position the two substring searches work from; -1 means to start from the caret or
     * selection. Every handler here resets it to -1 before calling findNext. The word searches
     * declare their own local pos and never read this field.
     */
    int pos=-1;
    /**
     * Set by every search method when it hits the start or end of the document, and cleared at the
     * top of each loop pass and by Replace. Replace All loops until it turns true, and Replace skips
     * the replacement when its own search turns it true.
     */
    boolean outOfRange=false;
    /**
     * Controls built by initComponents; the handlers and searches read the text fields, check
     * boxes and radio buttons directly.
     */
    private JLabel findWhatLabel;
    private JLabel searchDirectionLabel;
    private JRadioButton upRadioButton;
    private JButton replaceButtonAll;
    private JTextField replaceWithTextField;
    private JButton replaceButton;
    private JCheckBox matchCaseCheckBox;
    private JButton findButton;
    private JLabel searchOptionsTitle;
    private JLabel replaceWithLabel;
    private JButton cancelButton;
    private JSeparator jSeparator1;
    private JLabel searchOptionsLabel;
    private JRadioButton downRadioButton;
    private ButtonGroup searchDirectionRadioButtonGroup;
    private JTextField searchedWordTextField;
    private JCheckBox wholeWordsCheckBox;
    
    
  
	/**
	 * Find next occurance of the text in the "Find what" field in the 
	 * target TextComponent.
	 */

    public void findNextOccurance() {
       
      
     	
        // The loop runs one paragraph per pass, and a found match ends it by making index
        // non-negative.
        int index=-1;
        
        
        try {
            while (index==-1) {
                // The flag is cleared at the start of each pass, so only the pass that meets the
                // end leaves it set.
                outOfRange=false;
                
                if (pos==-1) {
                    // After an earlier match, select leaves the caret at the match's end, so
                    // pressing Find again moves on past it.
                    pos=textComponent.getCaretPosition();
                }
                else {
                  
                    // The end position's offset is one past the last character, so pos reaching it
                    // means the whole document has been searched.
                    if (pos < (textComponent.getDocument().getEndPosition()).getOffset())
                    {
                        
                    }
                    else {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        outOfRange=true;
                        return;
                    }
                }
                
                // extract paragrah attributes
                Element paragraph = Utilities.getParagraphElement(textComponent,pos);
                // The paragraph's end offset is the start of the next one, which becomes pos when
                // this paragraph holds no match.
                int start = paragraph.getStartOffset();
                int end = paragraph.getEndOffset();
                
                // extract prgraph text
                String text = textComponent.getText(start,end-start);
                
                // look for the search phrase				
                if (matchCaseCheckBox.isSelected()) {
                    // The search starts at pos - start, so text in the paragraph before pos is
                    // skipped.
                    index = text.indexOf(searchedWordTextField.getText(),pos-start);                          
                }
                else {
                    // Both sides are lowercased, so the match ignores case while the offsets still
                    // refer to the document text.
                    index = text.toLowerCase().indexOf(searchedWordTextField.getText().toLowerCase(),pos-start);
                }
                
                if (index==-1) {
                    pos=end;
                }
                else {
                    // The paragraph-relative index is turned back into document offsets: a
                    // paragraph starting at 10 with a match of "ab" at index 8 selects 18..20 and
                    // sets pos to 20.
                    textComponent.select(start+index,start+index+searchedWordTextField.getText().length());
                    pos=start+index+searchedWordTextField.getText().length();
               }
                
            }
        } catch (Exception exc) {
            // A failing call, such as a bad offset, ends the search here with no new selection and
            // outOfRange false.
            exc.printStackTrace();
        }
    }

	/**
	 * Find next occurance of the text in the "Find what" field in the 
	 * target TextComponent, to the direction "Up".
	 */
    
    public void findNextOccuranceBackward() {
        
        int index=-1;
        
        try {
            while (index==-1) {
                outOfRange=false;
                // analyze current paragraph
                if (pos==-1){
                    // Starting at the selection start goes before the current match. The text read
                    // below includes the character at pos, so a one-character match at the
                    // selection start would be found again. Stepping back one avoids this; a
                    // longer match cannot fit in that text.
                    pos=textComponent.getSelectionStart();
                    
                    if (searchedWordTextField.getText().length()==1) {
                        pos--;
                    }
                } 
                else {
                    // pos at or before the document's start position means nothing is left to
                    // search backward.
                    if (pos > (textComponent.getDocument().getStartPosition()).getOffset())
                    {
                        
                    }
                    else {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        outOfRange=true;
                        return;
                    }
                }
                
                // extract prgraph attributes
                Element paragraph = Utilities.getParagraphElement(textComponent,pos);
                
                int start = paragraph.getStartOffset();
                int end = paragraph.getEndOffset();
                
                // This catches pos having gone below the paragraph start, such as -1 after the
                // one-character step back from a selection at offset 0.
                if (((pos-start+1) > (textComponent.getDocument().getStartPosition()).getOffset())==false)
                {
                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                    outOfRange=true;
                    return;
                }
                
                
                // Only the paragraph's text up to and including pos is read, so lastIndexOf
                // returns the nearest match that ends at or before pos.
                String text = textComponent.getText(start,pos-start+1);
                
                
                // look for the search phrase 
                if (matchCaseCheckBox.isSelected()) {
                    index = text.lastIndexOf(searchedWordTextField.getText());
                }
                else {
                    index = text.toLowerCase().lastIndexOf(searchedWordTextField.getText().toLowerCase());
                }
             
                if (index==-1) {
                    // No match here moves pos to the last character of the previous paragraph.
                    // Reaching the document start ends the search.
                    pos=(start-1);
                    if (pos <= (textComponent.getDocument().getStartPosition()).getOffset())
                    {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        outOfRange=true;
                        return;
                    }
                }
                else {
                    // The nearest earlier match is selected, and the loop ends because index is no
                    // longer -1.
                    textComponent.select(start+index,start+index+searchedWordTextField.getText().length());
                    pos=start+index-searchedWordTextField.getText().length();
                }
            }
        } 
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    public void findNextWord() {
       
    
        
        int index=-1;
        // A local pos hides the field, so each call starts from the caret, whatever an earlier
        // search left in the field.
        int pos=-1;
        
        try {
            while (index==-1) {
                outOfRange=false;
                if (pos==-1) {
                    pos=textComponent.getCaretPosition();
                }
                
                // The same end test as in the substring search: pos must stay below the end
                // position's offset.
                if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                {
                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                    outOfRange=true;
                    return;
                }
                
                // find the boundaries of the word at the current position; a word not matched is
                // skipped to its end, but at least one character, as at the document's length the
                // word found is the last one, which ends there
                int start = Utilities.getWordStart(textComponent,pos);
                int end   = Utilities.getWordEnd(textComponent,pos);
                
                String word=textComponent.getText(start, end-start);
                if (word==null)
                    return;
                
                // A blank word that ends at the document's length is the trailing whitespace, so
                // no word is left to test.
                if ((end==(textComponent.getDocument().getLength())) && word.trim().equals(""))
                {
                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                    outOfRange=true;
                    return;
                }
                
                // A word starting at the document's length is empty, so the search ends.
                if (start==textComponent.getDocument().getLength())
                {
                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                    outOfRange=true;
                    return;
                }
                
                if (textComponent.getDocument().getLength() >= textComponent.getCaretPosition())
                    if (word.trim().equals("")) {
                        pos=end;
                        if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                        {
                            JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                            outOfRange=true;
                            return;
                        }
                    }
                    else {
                        if (matchCaseCheckBox.isSelected()) {
                            // The whole word must equal the search text, so a search text that
                            // spans more than one word is never found by this method.
                            if (!word.equals(searchedWordTextField.getText())) {
                                pos=Math.max(end, pos+1);
                                if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                            }
                            else {
                                // The matched word is selected and index is set to 1, which ends
                                // the loop. The caret is left after the word, so the next forward
                                // search begins past it.
                                textComponent.select(Math.min(start, end),Math.max(start, end));
                                pos=end;
                                index=1;
                                if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                            }
                        }
                        else {
                            // Like the branch above, but the comparison ignores case.
                            if (!word.equalsIgnoreCase(searchedWordTextField.getText())) {
                                pos=Math.max(end, pos+1);
                                if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                            }
                            else {
                                textComponent.select(Math.min(start, end),Math.max(start, end));
                                pos=end;
                                index=1;
                                if (!(pos < (textComponent.getDocument().getEndPosition()).getOffset()))
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                            }
                        
                        }
                    }
            }
        } catch (Exception exc) { 
            // A failing call ends the search here with no new selection, and outOfRange stays as
            // the current pass set it.
            exc.printStackTrace();
        }
    }
    /**
     * Like findNextWord, but it walks words toward the document start and keeps its own local pos.
     */
    public void findNextWordBackward() {
   
        int index=-1;
        int pos=-1;
        
        try {
            while (index==-1) {
                outOfRange=false;
                if (pos==-1) {
                    // Starting one character before the selection start keeps the currently
                    // selected word from being found again.
                    pos=textComponent.getSelectionStart()-1;
                }
                
                // A pos at or before the document's start position ends the search.
                if ((pos > (textComponent.getDocument().getStartPosition()).getOffset())==false)
                {
                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                    outOfRange=true;
                    return;
                }
                
                // find the boundaries of the word at the current position
                int start = Utilities.getWordStart(textComponent,pos);
                int end   = Utilities.getWordEnd(textComponent,pos);
                String word=textComponent.getText(start,end-start);
                if (word==null)
                    return; 
                if (textComponent.getDocument().getLength() >= textComponent.getCaretPosition())
                    if (word.trim().equals("")) {
                        // Whitespace is stepped over by its length. For "cat dog cat" with 8..11
                        // selected, pos 7 is the blank 7..8 and becomes 6. "dog" at 4..7 then
                        // sends pos to 3. The blank at 3..4 sends it to 2, and "cat" at 0..3 is
                        // selected.
                        pos-=word.length();
                    }
                    else {
                        if (matchCaseCheckBox.isSelected()) {
                            if (!word.equals(searchedWordTextField.getText())) {
                                // A word that doesn't match sends pos to the character just before
                                // it, so the next pass examines the word to its left.
                                pos=start-1;
                                
                                if ((pos > (textComponent.getDocument().getStartPosition()).getOffset())==false)
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                                
                            }
                            else {
                                // The matched word is selected and index is set to 1, which ends
                                // the loop.
                                textComponent.select(Math.min(start, end),Math.max(start, end));
                                pos-=word.length()+1;
                                index=1;
                            }
                        }
                        else {
                            // Like the branch above, but the comparison ignores case.
                            if (!word.equalsIgnoreCase(searchedWordTextField.getText())) {
                                pos=start-1;
                                
                                if ((pos > (textComponent.getDocument().getStartPosition()).getOffset())==false)
                                {
                                    JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"), getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                                    outOfRange=true;
                                    return;
                                }
                            }
                            else {
                                textComponent.select(Math.min(start, end),Math.max(start, end));
                                pos-=word.length()+1;
                                index=1;

                                                                                           
                            }
                        
                        }
                    }
            }
        } catch (Exception exc) { 
            exc.printStackTrace();
        }
    }
    
    String getTranslatedString(String s) {
        // A null text is returned unchanged.
        if (s==null)
            return s;
        // Messages go through the HTML editor that hosts the target when there is one. Otherwise
        // the English text is shown as it stands.
        HTMLEditor editor=ObnotiaUtilities.getHostHTMLEditor(textComponent);
        if (editor!=null)
            return editor.getTranslatedString(s);
        else
            return s;
    }
    
    public static void main(String[] args) {
        // Standalone launch with a throwaway frame and no target component. The frame is put at
        // the screen's centre, so the dialog centred over it is on screen. The dialog is modal,
        // so this call blocks until the dialog is hidden.
        JFrame frame = new JFrame();
        frame.setLocationRelativeTo(null);
        new ReplaceDialog(frame, true).setVisible(true);
    }
    
}
