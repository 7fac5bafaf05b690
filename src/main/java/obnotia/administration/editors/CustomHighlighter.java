/*
 * Draws document highlights like DefaultHighlighter, but swallows any error raised while painting
 * and can pause layered painting through suspendPainting. When a highlight's start or end falls
 * inside a table cell in the document's selectedCells, the highlight is not drawn and the editor's
 * selected-text color is set to black for the moment. Otherwise the text color saved at install is
 * put back. The editor must hold an EditorHTMLDocument, and for the cell case it must be a
 * CustomEditorPane.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * This class implements highlighting of a document.
 *
 * @see javax.swing.text.DefaultHighlighter
 */
public class CustomHighlighter extends DefaultHighlighter {

    public boolean suspendPainting = false;
    JTextComponent editor;
    Color originalColor;

    public CustomHighlighter() {
        super();
    }

    public void install(JTextComponent c) {
      editor = c;
      // Saved before installing so paintLayeredHighlights can put this color back; if it is null,
      // white is used instead.
      originalColor = editor.getSelectedTextColor();
      super.install(c);
    }

    public void setSuspendPainting(boolean b) {
      suspendPainting = b;
    }

    public void paint(Graphics g) {
      try {
        super.paint(g);
      } catch (Throwable thr) {

      }
    }

    /**
     * Removes the spelling highlights that start at or after fromPosition.
     */
    public void cleanSpellingHighlights(int fromPosition) {
      // Matches the painter by identity with SpellCheckDialog.SPELLING_PAINTER and compares only
      // start offsets. With fromPosition 100, highlights starting at 100 and at 250 are removed,
      // while one starting at 40 stays even if it runs past 100.
      Vector spellingHighlights = new Vector();
      Highlight[] highlights = super.getHighlights();
      for (int i=0; i < highlights.length; i++) {
          if (highlights[i].getPainter() == SpellCheckDialog.SPELLING_PAINTER && highlights[i].getStartOffset() >= fromPosition)
              spellingHighlights.addElement(highlights[i]);
      }

      for (int i=0; i < spellingHighlights.size(); i++) {
          removeHighlight(spellingHighlights.elementAt(i));
      }

    }

    public void cleanSpellingHighlights(int fromPosition, int toPosition) {
    }

    public void cleanSpellingHighlights() {

    }

  public void paintLayeredHighlights(Graphics g, int p0, int p1, Shape viewBounds, JTextComponent editor, View view) {

    EditorHTMLDocument htdoc = (EditorHTMLDocument) editor.getDocument();

    // Only the cell at either end of the range is checked. The highlight stays undrawn even when
    // suspendPainting is false.
    if  (!htdoc.selectedCells.isEmpty()  && htdoc.getTableCellElement(p0) != null && htdoc.selectedCells.contains(htdoc.getTableCellElement(p0))) {
      ((CustomEditorPane)editor).setTempSelectedTextColor(Color.black);
      return;
    } else if (!htdoc.selectedCells.isEmpty() && htdoc.getTableCellElement(p1) != null && htdoc.selectedCells.contains(htdoc.getTableCellElement(p1))) {

      ((CustomEditorPane)editor).setTempSelectedTextColor(Color.black);
      return;
    }
 
    if (this.originalColor != null) {
      editor.setSelectedTextColor(originalColor);
    } else {
      editor.setSelectedTextColor(Color.white);
    }

    
     // Checked after the color is restored, so the color is reset even while painting is paused.
     if (suspendPainting) {
       return;
     }
    try {
      super.paintLayeredHighlights(g, p0, p1, viewBounds, editor, view);
    } catch (Throwable thr) {
    }
  }

  boolean viewInSelectedTable(View view, int startPosition, int endPosition, JTextComponent editor) {

    Element cellElement = ((EditorHTMLDocument)editor.getDocument()).getTableCellElement(startPosition);

    // The result depends only on the cell containing startPosition.
    if (cellElement != null && ((EditorHTMLDocument)editor.getDocument()).selectedCells.contains(cellElement))

        return true;
    else
        return false;
    }


    public Highlight[] getHighlights() {
        // Returns a new array holding the superclass's highlights in the same order.
        Highlight[] originalHighlights = super.getHighlights();
        Vector realHighlightsVector = new Vector();
        
        for (int i=0; i < originalHighlights.length; i++) {
            realHighlightsVector.addElement(originalHighlights[i]);
        }
        
        Highlight[] realHighlights = new Highlight[realHighlightsVector.size()];
        realHighlightsVector.copyInto(realHighlights);
        return realHighlights;
    }

}
