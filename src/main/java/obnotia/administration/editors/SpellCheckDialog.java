/*
 * Finds the words a text component's evaluator does not know and lets the user replace, ignore or
 * add each one. setTargetTextComponent and setEvaluator feed setVisible(true), which resets the
 * scan offset and selects the first unknown word through findNextUnknownWord. Each button in
 * actionPerformed then moves pos past the current word and searches again. The static helpers
 * nextWord, SPELLING_PAINTER and underlineUnknownWords share the same word rules to underline
 * unknown words in any component, with the caller keeping the highlight tags between calls.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

import obnotia.administration.editors.extensions.DictionarySpellingWordsEvaluatorAndSuggestor;
import obnotia.administration.editors.extensions.SpellingWordsEvaluatorAndSuggestor;

/**
 * Walks the unknown words of a text component one by one, offering suggestions to replace each,
 * to ignore it or to add it to the dictionary. Adding a word fires the property "dictionary".
 */
public class SpellCheckDialog extends JDialog implements ActionListener, ListSelectionListener {

   public SpellCheckDialog(Frame parent, boolean modal) {
      super(parent, modal);
      initComponents();
   }

   public SpellCheckDialog(Dialog parent, boolean modal) {
      super(parent, modal);
      initComponents();
   }

   JTextField notInDictionaryField = new JTextField();
   JTextField changeToField = new JTextField();
   JList suggestionsList = new JList();
   JButton replaceButton = new JButton("Replace");
   JButton ignoreButton = new JButton("Ignore");
   JButton addButton = new JButton("Add");
   JButton closeButton = new JButton("Close");
   JLabel statusLabel = new JLabel();

   JTextComponent textComponent;
   DictionarySpellingWordsEvaluatorAndSuggestor evaluator;

   /** Offset where the next search starts, and the bounds of the word shown. */
   int pos = 0;
   int wordStart = -1;
   int wordEnd = -1;

   private void initComponents() {
      // With a null layout every component is placed by setBounds in absolute pixels, so a new
      // component needs its own bounds, and the fixed 475x295 size with resizing off keeps them
      // all in view.
      getContentPane().setLayout(null);
      setTitle("Spelling");
      setResizable(false);

      addLabel("Not in dictionary:", 10, 14);
      notInDictionaryField.setEditable(false);
      getContentPane().add(notInDictionaryField);
      notInDictionaryField.setBounds(140, 10, 190, 24);

      addLabel("Change to:", 10, 44);
      getContentPane().add(changeToField);
      changeToField.setBounds(140, 40, 190, 24);

      addLabel("Suggestions:", 10, 74);
      suggestionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      suggestionsList.addListSelectionListener(this);
      JScrollPane scroll = new JScrollPane(suggestionsList);
      getContentPane().add(scroll);
      scroll.setBounds(10, 94, 320, 130);

      JButton[] buttons = {replaceButton, ignoreButton, addButton, closeButton};
      for (int i = 0; i < buttons.length; i++) {
         buttons[i].addActionListener(this);
         getContentPane().add(buttons[i]);
         // Buttons stack at x 345 every 32 pixels, so their tops are at y 10, 42, 74 and 106.
         buttons[i].setBounds(345, 10 + i * 32, 110, 26);
      }

      getContentPane().add(statusLabel);
      statusLabel.setBounds(10, 232, 445, 20);
      setSize(475, 295);
   }

   private void addLabel(String text, int x, int y) {
      JLabel label = new JLabel(text);
      getContentPane().add(label);
      label.setBounds(x, y, 130, 16);
   }

   public void setTargetTextComponent(JTextComponent textComponent) {
      this.textComponent = textComponent;
   }

   public void setEvaluator(DictionarySpellingWordsEvaluatorAndSuggestor evaluator) {
      this.evaluator = evaluator;
   }

   /** Each opening walks the text from its start. */
   public void setVisible(boolean b) {
      // The search runs before super.setVisible because, for a modal dialog, that call blocks
      // until the dialog is hidden again.
      if (b) {
         pos = 0;
         findNextUnknownWord();
         setLocationRelativeTo(getOwner());
      }
      super.setVisible(b);
      // This runs only after super.setVisible returns, and only while wordStart marks a selected
      // word.
      if (b && wordStart >= 0)
         textComponent.getCaret().setSelectionVisible(true);
   }

   /**
    * Selects the next unknown word from pos and shows it with its suggestions. Returns false, and
    * shows that the check is complete, when none is left.
    */
   public boolean findNextUnknownWord() {
      // The text is read again on each call, so offsets after a replacement match the current
      // document.
      String text = getText(textComponent);
      int[] word;
      while ((word = nextWord(text, pos)) != null) {
         String w = text.substring(word[0], word[1]);
         if (!evaluator.isKnownWord(w)) {
            wordStart = word[0];
            wordEnd = word[1];
            textComponent.select(wordStart, wordEnd);
            textComponent.getCaret().setSelectionVisible(true);
            notInDictionaryField.setText(w);
            Vector suggestions = evaluator.getSuggestionsForWord(w);
            suggestionsList.setListData(suggestions);
            changeToField.setText(w);
            // Selecting the first suggestion fires valueChanged, which puts that suggestion into
            // changeToField; with no suggestions the field keeps the word itself.
            if (suggestions.size() > 0)
               suggestionsList.setSelectedIndex(0);
            statusLabel.setText("");
            setButtonsEnabled(true);
            return true;
         }
         // Only known words move pos; an unknown word leaves pos before it until a button moves it
         // on.
         pos = word[1];
      }
      // wordStart of -1 makes actionPerformed ignore Replace, Ignore and Add until the next
      // opening.
      wordStart = wordEnd = -1;
      notInDictionaryField.setText("");
      changeToField.setText("");
      suggestionsList.setListData(new Vector());
      statusLabel.setText(getTranslatedString("The spelling check is complete."));
      setButtonsEnabled(false);
      return false;
   }

   private void setButtonsEnabled(boolean enabled) {
      replaceButton.setEnabled(enabled);
      ignoreButton.setEnabled(enabled);
      addButton.setEnabled(enabled);
   }

   public void valueChanged(ListSelectionEvent e) {
      if (suggestionsList.getSelectedValue() != null)
         changeToField.setText((String) suggestionsList.getSelectedValue());
   }

   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == closeButton) {
         setVisible(false);
         return;
      }
      if (wordStart < 0)
         return;
      if (source == replaceButton) {
         String replacement = changeToField.getText();
         textComponent.select(wordStart, wordEnd);
         textComponent.replaceSelection(replacement);
         // The scan resumes right after the inserted text, so the replacement is not checked
         // again: replacing "wrk" at 0..3 with "work" sets pos to 4.
         pos = wordStart + replacement.length();
      } else {
         if (source == addButton) {
            evaluator.addWord(notInDictionaryField.getText());
            // With a null old value the event fires even when the same word is added twice.
            firePropertyChange("dictionary", null, notInDictionaryField.getText());
         }
         // Ignore skips only this occurrence; the same word later in the text stops the scan
         // again.
         pos = wordEnd;
      }
      findNextUnknownWord();
   }

   String getTranslatedString(String s) {
      HTMLEditor editor = ObnotiaUtilities.getHostHTMLEditor(textComponent);
      // Without a host editor the English text is shown as is.
      return editor != null ? editor.getTranslatedString(s) : s;
   }

   static String getText(JTextComponent c) {
      try {
         return c.getDocument().getText(0, c.getDocument().getLength());
      } catch (BadLocationException ex) {
         // An unreadable document counts as empty, so nothing is found or underlined.
         return "";
      }
   }

   /**
    * Start and end of the first word at or after from: letters with apostrophes inside. Runs that
    * hold digits are passed over. Null when there is none.
    */
   static int[] nextWord(String text, int from) {
      int i = from;
      int n = text.length();
      // For "it's 3rd ok" from 0 this returns {0,4}; a call from 4 passes over "3rd" because it
      // holds a digit and returns {9,11}.
      while (i < n) {
         while (i < n && !Character.isLetterOrDigit(text.charAt(i)))
            i++;
         int start = i;
         boolean digits = false;
         while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || isApostrophe(text, i))) {
            digits |= Character.isDigit(text.charAt(i));
            i++;
         }
         // At the end of the text i equals start, so nothing is returned and the loop ends.
         if (i > start && !digits)
            return new int[] {start, i};
      }
      return null;
   }

   private static boolean isApostrophe(String text, int i) {
      char c = text.charAt(i);
      // An apostrophe counts only between two letters, so in "dogs'" the word ends before it.
      return (c == '\'' || c == '\u2019') && i > 0 && i + 1 < text.length()
            && Character.isLetter(text.charAt(i - 1)) && Character.isLetter(text.charAt(i + 1));
   }

   /** Paints the wavy red line under a misspelled word. */
   public static final LayeredHighlighter.LayerPainter SPELLING_PAINTER = new LayeredHighlighter.LayerPainter() {
      public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
         try {
            Rectangle r0 = c.modelToView(p0);
            Rectangle r1 = c.modelToView(p1);
            // A word wrapped onto two lines has ends at different y values and gets no wave here.
            if (r0 != null && r1 != null && r0.y == r1.y)
               drawWave(g, r0.x, r1.x, r0.y + r0.height - 3);
         } catch (BadLocationException ex) {
         }
      }

      public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds, JTextComponent c, View view) {
         try {
            // The view gives the span's shape within itself, so a word split across views is drawn
            // piece by piece; the rectangle returned is the area painted.
            Shape s = view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds);
            Rectangle r = s instanceof Rectangle ? (Rectangle) s : s.getBounds();
            drawWave(g, r.x, r.x + r.width, r.y + r.height - 3);
            return r;
         } catch (BadLocationException ex) {
            return null;
         }
      }
   };

   static void drawWave(Graphics g, int x0, int x1, int y) {
      g.setColor(Color.red);
      for (int x = x0; x < x1; x += 2) {
         // Two pixel segments alternate direction to make a zigzag: from x0 = 10, the segment at
         // 10 runs from y+2 up to y and the one at 12 runs from y down to y+2, and the last one is
         // clipped at x1.
         int a = ((x - x0) / 2) % 2 == 0 ? 2 : 0;
         g.drawLine(x, y + a, Math.min(x + 2, x1), y + 2 - a);
      }
   }

   /**
    * Removes the highlights in tags from c, then underlines every word of c that the evaluator
    * does not know, keeping the new highlight tags in tags.
    */
   public static void underlineUnknownWords(JTextComponent c, SpellingWordsEvaluatorAndSuggestor evaluator, Vector tags) {
      Highlighter highlighter = c.getHighlighter();
      // Tags from the previous call are removed first so underlines do not pile up; with a null
      // evaluator the method only clears them.
      for (int i = 0; i < tags.size(); i++)
         highlighter.removeHighlight(tags.elementAt(i));
      tags.removeAllElements();
      if (evaluator == null)
         return;
      String text = getText(c);
      int[] word;
      int from = 0;
      while ((word = nextWord(text, from)) != null) {
         if (!evaluator.isKnownWord(text.substring(word[0], word[1]))) {
            try {
               // A word whose offsets are rejected is left without an underline.
               tags.addElement(highlighter.addHighlight(word[0], word[1], SPELLING_PAINTER));
            } catch (BadLocationException ex) {
            }
         }
         from = word[1];
      }
   }
}
