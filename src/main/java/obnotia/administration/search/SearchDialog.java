/*
 * Provides a find dialog that selects occurrences of a typed string in a target text component and
 * can mark every occurrence with yellow highlights. setTargetTextComponent must be called before
 * searching: it stores the component and listens both to its current document and to its
 * "document" property, so edits and document swaps re-run highlightSearchedText. Find, or Enter in
 * the text field, resets pos to -1 and calls findNext, which picks one of four searches from the
 * Up button and the whole-words box. The two plain searches keep their progress in the pos field,
 * while the two whole-word searches use a local pos. Reaching either end of the document is
 * reported with a message whose text passes through getTranslatedString.
 */
package obnotia.administration.search;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

import obnotia.administration.editors.HTMLEditor;
import obnotia.administration.editors.ObnotiaUtilities;

/** Code to handle the simple search/highlight functions even though the
 * source document is changing at the same time.
 */
public class SearchDialog extends JDialog implements
       DocumentListener, PropertyChangeListener {

   /** Creates new form SearchDialog */
   public SearchDialog(Frame parent, boolean modal) {
      super(parent, modal);
      initComponents();
   }

   /**
    * Same as the Frame constructor but owned by a dialog; setVisible later centres the dialog over
    * whichever owner was given.
    */
   public SearchDialog(Dialog parent, boolean modal) {
      super(parent, modal);
      initComponents();
   }

    // DocumentListener implemntation
    public void insertUpdate(DocumentEvent ev) {
        // Each insertion recomputes every highlight from the full text, since an insertion can
        // create or break occurrences anywhere; with the box unchecked the call only clears the
        // tracked highlights.
        highlightSearchedText(highlightSearchCheckbox.isSelected());
    }

    // DocumentListener implemntation
    public void removeUpdate(DocumentEvent ev) {
        // Removals are handled like insertions: all tracked highlights are dropped and then
        // recomputed.
        highlightSearchedText(highlightSearchCheckbox.isSelected());
      
        
    }

    // DocumentListener implemntation
    public void changedUpdate(DocumentEvent ev) {
          // ignore
    }
    
   /**
    * Builds the controls under a null layout, so each one is placed only by its setBounds pixel
    * rectangle, and every listener forwards to a private handler below. Down is selected by
    * default, so findNext searches forward until Up is chosen.
    */
   private void initComponents() {
      searchDirectionRadioButtonGroup = new javax.swing.ButtonGroup();
      searchedWordTextField = new javax.swing.JTextField();
      findWhatLabel = new javax.swing.JLabel();
      searchOptionsTitle = new javax.swing.JLabel();
      jSeparator1 = new javax.swing.JSeparator();
      cancelButton = new javax.swing.JButton();
      findButton = new javax.swing.JButton();
      upRadioButton = new javax.swing.JRadioButton();
      downRadioButton = new javax.swing.JRadioButton();
      searchOptionsLabel = new javax.swing.JLabel();
      searchDirectionLabel = new javax.swing.JLabel();
      matchCaseCheckBox = new javax.swing.JCheckBox();
      wholeWordsCheckBox = new javax.swing.JCheckBox();
      highlightSearchCheckbox = new javax.swing.JCheckBox();
      
      getContentPane().setLayout(null);
      setTitle("Find");
      setResizable(false);
      addWindowListener(new java.awt.event.WindowAdapter() {
         public void windowClosing(java.awt.event.WindowEvent evt) {
            closeDialog(evt);
         }
      });
      
      searchedWordTextField.setFont(new Font("Dialog", Font.PLAIN, 11));
      // Pressing Enter in the field starts a search like the Find button does, but does not
      // refresh the highlights afterwards.
      searchedWordTextField.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            searchedWordTextFieldActionPerformed(evt);
         }
      });
      
      getContentPane().add(searchedWordTextField);
      searchedWordTextField.setBounds(120, 10, 280, 30);
      
      findWhatLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      findWhatLabel.setText("Find what:");
      getContentPane().add(findWhatLabel);
      findWhatLabel.setBounds(10, 20, 100, 16);
      
      searchOptionsTitle.setHorizontalAlignment(SwingConstants.RIGHT);
      searchOptionsTitle.setText("Search options:");
      getContentPane().add(searchOptionsTitle);
      searchOptionsTitle.setBounds(10, 50, 130, 16);
      
      getContentPane().add(jSeparator1);
      jSeparator1.setBounds(150, 60, 250, 2);
      
      cancelButton.setText("Cancel");
      cancelButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            cancelButtonActionPerformed(evt);
         }
      });
      
      getContentPane().add(cancelButton);
      cancelButton.setBounds(430, 50, 120, 26);
      
      findButton.setText("Find");
      findButton.setToolTipText("Find");
      findButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            findButtonActionPerformed(evt);
         }
      });
      
      getContentPane().add(findButton);
      findButton.setBounds(430, 20, 120, 26);
      
      upRadioButton.setText("Up");
      // Up and Down share one ButtonGroup, so exactly one of them is selected; findNext reads only
      // upRadioButton.
      searchDirectionRadioButtonGroup.add(upRadioButton);
      upRadioButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            upRadioButtonActionPerformed(evt);
         }
      });
      
      upRadioButton.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            upRadioButtonStateChanged(evt);
         }
      });
      
      getContentPane().add(upRadioButton);
      upRadioButton.setBounds(120, 100, 130, 24);
      
      downRadioButton.setSelected(true);
      downRadioButton.setText("Down");
      searchDirectionRadioButtonGroup.add(downRadioButton);
      downRadioButton.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            downRadioButtonStateChanged(evt);
         }
      });
      
      getContentPane().add(downRadioButton);
      downRadioButton.setBounds(120, 120, 130, 24);
      
      searchOptionsLabel.setText("Options:");
      getContentPane().add(searchOptionsLabel);
      searchOptionsLabel.setBounds(250, 80, 180, 16);
      
      searchDirectionLabel.setText("Direction:");
      getContentPane().add(searchDirectionLabel);
      searchDirectionLabel.setBounds(100, 80, 130, 16);
      
      matchCaseCheckBox.setText("Match case");
      matchCaseCheckBox.setMargin(new Insets(0, 0, 0, 0));
      matchCaseCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            matchCaseCheckBoxStateChanged(evt);
         }
      });
      
      getContentPane().add(matchCaseCheckBox);
      matchCaseCheckBox.setBounds(260, 100, 290, 20);
      
      wholeWordsCheckBox.setText("Whole words only");
      wholeWordsCheckBox.setMargin(new Insets(0, 0, 0, 0));
      wholeWordsCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            wholeWordsCheckBoxStateChanged(evt);
         }
      });
      
      getContentPane().add(wholeWordsCheckBox);
      wholeWordsCheckBox.setBounds(260, 120, 290, 20);
      
      highlightSearchCheckbox.setText("Highlight search");
      highlightSearchCheckbox.setMargin(new Insets(0, 0, 0, 0));
      highlightSearchCheckbox.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            highlightSearchCheckboxStateChanged(evt);
         }
      });
      
      getContentPane().add(highlightSearchCheckbox);
      highlightSearchCheckbox.setBounds(260, 140, 290, 20);
      
        // The size pack computes here is replaced by the fixed size setVisible sets each time the
        // dialog is opened.
        pack();
   }
   
   private void highlightSearchCheckboxStateChanged(ChangeEvent evt) {
      
   }

   
   private void searchedWordTextFieldActionPerformed(ActionEvent evt) {
      // Resetting pos makes the plain searches start from the caret or selection start instead of
      // continuing from an earlier result.
      pos = -1;
      findNext();
      
      
   }

   
   private void downRadioButtonStateChanged(ChangeEvent evt) {
      
   }

   
   private void upRadioButtonStateChanged(ChangeEvent evt) {
      
   }

   
   private void wholeWordsCheckBoxStateChanged(ChangeEvent evt) {
      
   }

   
   private void matchCaseCheckBoxStateChanged(ChangeEvent evt) {
      
   }

   
   private void upRadioButtonActionPerformed(ActionEvent evt) {
      
   }

   
   private void cancelButtonActionPerformed(ActionEvent evt) {
      
         // Cancel only hides the dialog, so its settings and target stay for the next opening;
         // closing the window also disposes it.
         setVisible(false);
   }

   
   private void findButtonActionPerformed(ActionEvent evt) {
      
      // Each click starts from the current caret rather than the last result, then refreshes the
      // highlights so they match the current search text, or removes them when the box is
      // unchecked.
      pos = -1;
      findNext();
      highlightSearchedText(highlightSearchCheckbox.isSelected());
   }

   
   /** Closes the dialog */
   final void closeDialog(WindowEvent evt) {
      
      // Goes through the overridden setVisible, which skips its sizing and focus work when hiding.
      setVisible(false);
      dispose();
   }
   
   /** A DefaultHighlightPainter instance */
   DefaultHighlighter.DefaultHighlightPainter painter = new
      DefaultHighlighter.DefaultHighlightPainter(Color.yellow);
   
   /** Collection of all highlfight entries for the Highlighter. Valid for only one document */
   HashSet allHighlights = new HashSet();
   
   /** Component (editor) for which this dialog is working */
   JTextComponent textComponent;
   
   /** Highlights  or removes highlights for the searched word in the editor window. */
   void highlightSearchedText(boolean highlight) {
      
      
      // we need an explict cast to DefaultHighlighter from the Highlighter
      // interface used by the JTextComponent.  This should always succeed when using the
      // default highlighter instance, but just as a precaution, we wrap it all with
      // an exception handler.
      
      
      try {
         // The cast fails for any highlighter that isn't a DefaultHighlighter; the Throwable
         // handler below then prints it and nothing is highlighted.
         hilit = (DefaultHighlighter)textComponent.getHighlighter();
         
         // remove previous highlighting
         for (Iterator  iter = allHighlights.iterator(); iter.hasNext(); )
            hilit.removeHighlight(iter.next());
         // Tags returned by addHighlight are the only handle for removing a highlight, so every
         // one added below is kept in allHighlights and removed here before the next pass.
         allHighlights.clear();
         
         // if the user doesnt want highlighting, we are done
         if (!highlight)
            return;
         
         String s = searchedWordTextField.getText();
         // An empty search string leaves the document unmarked after clearing; indexOf with an
         // empty string never returns -1, so the loop below would not end.
         if (s.length() <= 0) return;
         
         
         String content;
         
         
         // paint all occurrences of the text
         content = textComponent.getText(0,textComponent.getDocument().getLength());
         
         
         
         
         int start = 0;
         int end = -1;
         // Matching here is a case-sensitive indexOf on the whole text; the match-case and
         // whole-words boxes are not consulted. The next search starts one character after each
         // match, so overlapping matches are all marked: "aa" in "aaa" gives the ranges 0..2 and
         // 1..3.
         int index = content.indexOf(s,0);
         
         
         while (index >= 0)
         {
            
            if (index >= 0)
            {
               try
               {
                  end = index + s.length();
                  allHighlights.add(hilit.addHighlight(index, end, painter));
               }
               catch (BadLocationException e)
               {
                  
                  // A bad offset skips only that occurrence; the loop still moves on to the next
                  // one.
                  e.printStackTrace();
               }
               
               start = index + 1;
               index = content.indexOf(s,start);
            }
         }
      }
      catch(Throwable thr)
      {
         // Any other failure is printed; highlights already added stay in allHighlights, so the
         // next call still removes them.
         thr.printStackTrace();
      }
   }
   
   /** Overridden show dialog method to resize the dialog each time it is opened and to
    * set the cursor in the first text field.
    */
   public void setVisible(boolean b) {
      
      
      if (b)
      {
         // The size is set before the centring below, because the centring reads this dialog's
         // width and height from getBounds. Example: an owner at x 100 that is 1000 wide gives x =
         // 100 + 500 - 285 = 315.
         setSize(570, 195);
         
         setLocation((int)(getParent().getBounds().getX() + (getParent().getBounds().getWidth() / 2) - (getBounds().getWidth() / 2)),
         (int)(getParent().getBounds().getY() + (getParent().getBounds().getHeight() / 2) - (getBounds().getHeight() / 2)));
         
      }
      
      super.setVisible(b);
      
      // Focus goes to the text field so the search text can be typed at once.
      if (b)
         searchedWordTextField.requestFocus();
      
      
   }
   
   /** Property change listener used to detect document change and update the hightlighted search. */
   public void propertyChange(PropertyChangeEvent evt) {
      
      // The document listener moves to the new document, so later edits there refresh the
      // highlights.
      if (evt.getOldValue() != null)
         ((javax.swing.text.Document)evt.getOldValue()).removeDocumentListener(this);
      if (evt.getNewValue() != null)
         ((javax.swing.text.Document)evt.getNewValue()).addDocumentListener(this);
      
      // if we are highlighting the search and the document changes the highlights are gone
      if (highlightSearchCheckbox.isSelected())
         SwingUtilities.invokeLater(new Runnable() {
         // Deferred with invokeLater, so the highlighting runs after this property change has been
         // delivered and reads the component's new document.
         public void run() {
            highlightSearchedText(highlightSearchCheckbox.isSelected());
         }
      });
   }
   
   /** Sets the text component to search in and listens for its document changes */
   public void setTargetTextComponent(JTextComponent textComponent) {
      
      // The document listener is attached to the document current at this call. The "document"
      // property listener moves it when the component later gets a different one.
      this.textComponent = textComponent;
      this.textComponent.getDocument().addDocumentListener(this);
      // Only the "document" property is listened to, which propertyChange relies on when it casts
      // the old and new values to Document.
      this.textComponent.addPropertyChangeListener("document", this);
      
   }
   
   /** Finds the next occurenece of the word specified */
   public void findNext()
   {
      // Focus moves to the editor, where the search places its selection.
      if (textComponent != null)
         textComponent.grabFocus();
      // Four searches: whole words or any substring, each run backward when Up is selected; Down,
      // the default, is the forward case.
      if (wholeWordsCheckBox.isSelected())
      {
         if (upRadioButton.isSelected())
            findNextWordBackward();
         else
            findNextWord();
      }
      else
      {
         if (upRadioButton.isSelected())
            findNextOccuranceBackward();
         else
            findNextOccurance();
      }
   }
   
   /**
    * Offset the plain searches continue from; -1 means start at the caret for the forward search
    * or at the selection start for the backward one. Find and Enter reset it, so only direct calls
    * to findNext continue from a previous result.
    */
   int pos = -1;
   
   private javax.swing.ButtonGroup searchDirectionRadioButtonGroup;
   private javax.swing.JTextField searchedWordTextField;
   private javax.swing.JLabel findWhatLabel;
   private javax.swing.JLabel searchOptionsTitle;
   private javax.swing.JSeparator jSeparator1;
   private javax.swing.JButton cancelButton;
   private javax.swing.JButton findButton;
   private javax.swing.JRadioButton upRadioButton;
   private javax.swing.JRadioButton downRadioButton;
   private javax.swing.JLabel searchOptionsLabel;
   private javax.swing.JLabel searchDirectionLabel;
   private javax.swing.JCheckBox matchCaseCheckBox;
   private javax.swing.JCheckBox wholeWordsCheckBox;
   private javax.swing.JCheckBox highlightSearchCheckbox;
   /**
    * Highlighter of the target component, read again and cast on every highlightSearchedText call.
    */
   DefaultHighlighter hilit;
   
   /** Finds the next occurance for the searched word.
    */
   public void findNextOccurance()
      
   {
      
      // Scans one paragraph element at a time: it searches the paragraph's text from pos, and on a
      // miss moves pos to the paragraph's end offset, which is where the next paragraph starts.
      // Example: in a paragraph starting at 0 with text "hello world", caret 3 and search "world",
      // indexOf from 3 gives 6, so 6..11 is selected and pos becomes 11.
      int index = -1;
      
      try
      {
         while (index == -1)
         {
            if (pos == -1)
               
               pos = textComponent.getCaretPosition();
            else
            {
               // Once pos reaches the document's end position no paragraph is left, so the search
               // stops with a message instead of looping.
               if (pos >= textComponent.getDocument().getEndPosition().getOffset()) {
                  
                  JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                  getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                  
                  return;
               }
               
            }
            
            
            
            Element paragraph = Utilities.getParagraphElement(textComponent, pos);
            
            int start = paragraph.getStartOffset();
            int end = paragraph.getEndOffset();
            
            String text = textComponent.getText(start, end - start);
            // Without match case both strings are lowercased first, so "World" is found for
            // "world".
            if (matchCaseCheckBox.isSelected())
               index = text.indexOf(searchedWordTextField.getText(), pos - start);
            else
               index = text.toLowerCase().indexOf(searchedWordTextField.getText().toLowerCase(), pos - start);
            
            if (index == -1)
            {
               // go to the next element
               pos = end;
            }
            else
            {
               // select
               textComponent.select(start + index, start + index + searchedWordTextField.getText().length());
               // pos moves past the match, so a continued call doesn't find the same one again.
               pos = start + index + searchedWordTextField.getText().length();
            }
         }
      }
      catch (Exception exc)
      {
         // A bad offset is printed and ends the search without a message.
         exc.printStackTrace();
      }
   }
   
   /** Finds the previous occurance for the searched word.
    */
   public void findNextOccuranceBackward()
      
   {
      
      // Works on the part of the current paragraph from its start up to and including the
      // character at pos, and takes the last match in that part; on a miss pos moves to start - 1,
      // the last character of the previous paragraph.
      int index = -1;
      
      try
      {
         while (index == -1)
         {
            
            if (pos == -1)
            {
               
               // The slice below ends at pos inclusive, so a match of two or more characters that
               // starts at the selection start is cut short and not found again: "ab" selected at
               // 10..12 leaves only "a" at 10. A one-character match would fit whole, hence the
               // decrement.
               pos = textComponent.getSelectionStart();
               // this is necessary to avoid multiple finds the same occurence
               if (searchedWordTextField.getText().length() == 1)
                  pos --;
            }
            else
            {
               if (pos <= textComponent.getDocument().getStartPosition().getOffset()) {
                  
                  JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
                  getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                  
                  return;
               }
               
            }
            
            
            
            Element paragraph = Utilities.getParagraphElement(textComponent, pos);
            
            int start = paragraph.getStartOffset();
            int end = paragraph.getEndOffset();
            
            // pos - start + 1 is the length of the slice; at zero or below there is nothing to
            // search, as when a one-character search begins with the selection at offset 0 and pos
            // has become -1.
            if (pos - start + 1<= textComponent.getDocument().getStartPosition().getOffset()) {
               
               JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
               getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
               
               return;
            }
            
            
            String text = textComponent.getText(start, pos - start + 1);
            
            if (matchCaseCheckBox.isSelected())
               index = text.lastIndexOf(searchedWordTextField.getText());
            else
               index = text.toLowerCase().lastIndexOf(searchedWordTextField.getText().toLowerCase());
            
            if (index == -1)
            {
               // go to the prev element
               pos = start - 1;
               
               if (pos <= textComponent.getDocument().getStartPosition().getOffset()) {
                  
                  JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
                  getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                  
                  return;
               }
            }
            else
            {
               // select
               textComponent.select(start + index, start + index + searchedWordTextField.getText().length());
               // A continued call then searches only up to this offset: a match "ab" at 20 gives
               // pos 18.
               pos = start + index - searchedWordTextField.getText().length();
            }
         }
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }
   
   /** Finds the next occurance for the searched word as one word only.
    */
   public void findNextWord()
      
   {
      
      // Compares whole words at pos with the search text, moving word by word toward the end.
      // Because each word is compared as a whole, a search string that spans a word break, such as
      // two words with a space between them, never matches.
      int index = -1;
      // This local pos shadows the field, so each call starts at the caret and leaves the field
      // unchanged.
      int pos = -1;
      
      try
      {
         while (index == -1)
         {
            // After a match is selected the caret sits at its end, where the word found is the
            // following whitespace run, so the next Find moves past it: with "bar baz bar" and
            // 0..3 selected, pos 3 gives " " at 3..4 and the search goes on from 4.
            if (pos == -1)
               pos = textComponent.getCaretPosition();
            
            if (pos >= textComponent.getDocument().getEndPosition().getOffset()) {
               
               JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
               getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
               
               return;
            }
            
            // Word boundaries around pos. A run of whitespace also counts as a word here, and each
            // word not matched is skipped to its end, but at least one character: at the
            // document's length the word found is the last one, which ends there.
            int start = Utilities.getWordStart(textComponent, pos);
            int end   = Utilities.getWordEnd  (textComponent, pos);
            
            
            
            String selectedText = textComponent.getText(start, end - start);
            if (selectedText == null)
               return;
            
            
            // selected  text ends with the end of the document and is empty, stop the search
            if (end == textComponent.getDocument().getLength() && selectedText.trim().equals(""))
            {
               JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
               getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
               
               return;
            }
            
            if (start == textComponent.getDocument().getLength())
            {
               JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
               getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
               
               return;
            }
            
            if (textComponent.getDocument().getLength() >= textComponent.getCaretPosition())
            {
               if (selectedText.trim().equals(""))
               {
                  pos = end;
                  
                  // be sure we move forward
                  if (selectedText.equals(""))
                     pos++;
                  
                  // check if we are at the end
                  if (pos >= textComponent.getDocument().getEndPosition().getOffset())
                  {
                     JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                     getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                     
                     return;
                  }
                  
               }
               else if (matchCaseCheckBox.isSelected())
               {
                  if (!selectedText.equals(searchedWordTextField.getText()))
                  {
                     // In "foo bar", pos 1 gives the word 0..3 and pos moves to 3; only when end
                     // is not past pos does pos + 1 win.
                     pos = Math.max(end, pos + 1);
                     if (pos >= textComponent.getDocument().getEndPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
                  else
                  {
                     textComponent.select(Math.min(start,end), Math.max(start,end));
                     pos = end;
                     // index is only a flag here that ends the loop, not an offset.
                     index = 1;
                     
                     if (pos >= textComponent.getDocument().getEndPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
               }
               else
               {
                  // Without match case, equalsIgnoreCase accepts "Bar" for "bar"; otherwise the
                  // steps are the same as above.
                  if (!selectedText.equalsIgnoreCase(searchedWordTextField.getText()))
                  {
                     pos = Math.max(end, pos + 1);
                     if (pos >= textComponent.getDocument().getEndPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
                  else
                  {
                     textComponent.select(Math.min(start,end), Math.max(start,end));
                     pos = end;
                     index = 1;
                     
                     if (pos >= textComponent.getDocument().getEndPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the end of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
               }
            }
         }
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }
   
   
   /** Finds the previous occurance for the searched word that matches one word only. */
   public void findNextWordBackward()
      
   {
      
      // Walks word by word toward the document start from the character before the selection,
      // skipping whitespace runs and stopping at the first word equal to the search text. Starting
      // one before the selection keeps a selected match from being found again: with "foo bar" and
      // 4..7 selected, pos 3 is the space.
      int index = -1;
      // As in findNextWord, this local pos shadows the field.
      int pos = -1;
      
      try
      {
         while (index == -1)
         {
            
            if (pos == -1)
            {
               pos = textComponent.getSelectionStart() - 1;
            }
            
            // Offsets at or before the document start end the search with a message; the check
            // runs again at the top of every step.
            if (pos <= textComponent.getDocument().getStartPosition().getOffset())
            {
               
               JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
               getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
               
               return;
            }
            
            int start = Utilities.getWordStart(textComponent, pos);
            int end   = Utilities.getWordEnd  (textComponent, pos);
            
            
            
            String selectedText = textComponent.getText(start, end - start);
            if (selectedText == null)
               return;
            
            
            if (textComponent.getDocument().getLength() >= textComponent.getCaretPosition())
            {
               if (selectedText.trim().equals(""))
               {
                  // pos sits on the run's last character when it lands just before a word, so
                  // subtracting the run's length reaches the character before the run: in "foo
                  // bar", pos 3 minus 1 gives 2, inside "foo".
                  pos -= selectedText.length();
               }
               else if (matchCaseCheckBox.isSelected())
               {
                  if (!selectedText.equals(searchedWordTextField.getText()))
                  {
                     // Steps back to the character just before the word checked.
                     pos = start - 1;
                     if (pos <= textComponent.getDocument().getStartPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
                  else
                  {
                     textComponent.select(Math.min(start,end), Math.max(start,end));
                     pos = pos - selectedText.length() - 1;
                     index = 1;
                  }
               }
               else
               {
                  if (!selectedText.equalsIgnoreCase(searchedWordTextField.getText()))
                  {
                     pos = start - 1;
                     if (pos <= textComponent.getDocument().getStartPosition().getOffset())
                     {
                        JOptionPane.showMessageDialog(getParent(), getTranslatedString("Search reached the beginning of the document"),
                        getTranslatedString("Search"), JOptionPane.INFORMATION_MESSAGE);
                        
                        return;
                     }
                  }
                  else
                  {
                     textComponent.select(Math.min(start,end), Math.max(start,end));
                     pos = pos - selectedText.length() - 1;
                     index = 1;
                  }
               }
            }
         }
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
      }
   }
   
   
   /** Returns a translated string.
    */
   String getTranslatedString(String s)
   {
      // Message texts go through the editor hosting the target component when getHostHTMLEditor
      // finds one; otherwise the English text is returned unchanged, and null passes straight
      // through.
      if (s == null)
         return  s;
      
      HTMLEditor editor = ObnotiaUtilities.getHostHTMLEditor(textComponent);
      
      if (editor != null)
         return editor.getTranslatedString(s);
      
      return s;
   }
   
   
   /**
    * Opens a modal dialog with no target component, so it only shows the layout; Find then has no
    * text to search in.
    */
   public static void main(String args[]) {
      // The owner is put at the screen's centre, so the dialog centred over it is on screen.
      JFrame frame = new JFrame();
      frame.setLocationRelativeTo(null);
      new SearchDialog(frame, true).setVisible(true);
   }
   
}
