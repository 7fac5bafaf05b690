/*
 * Exercises the HTML editor's spell checking through its bean and editor: word lookup across the
 * default and external word lists, suggestions, as-you-type underlines, selecting and replacing
 * the word at the caret, and the spellcheck dialog. Edits to the Swing pane run on the event
 * dispatch thread through onEDT. Checks on underlines first sleep 800 ms so background checking
 * can finish, and underlines keeps only spelling highlights. Each test builds its own bean or
 * editor, and word lists are written to a per-test temporary directory.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import obnotia.administration.editors.extensions.DictionarySpellingWordsEvaluatorAndSuggestor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SpellCheckTest {

    @TempDir
    File dir;

    /**
     * invokeAndWait blocks until r has run on the event dispatch thread, so assertions after it
     * see its edits; it throws if called from that thread itself.
     */
    static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Writes the words in the given encoding, so the bean must be told the same encoding; in
     * ISO-8859-1 the accented letter of "café" is a single byte and would not read back as the
     * same word under UTF-8.
     */
    File list(String name, String encoding, String words) throws Exception {
        File f = new File(dir, name);
        Writer w = new OutputStreamWriter(new FileOutputStream(f), encoding);
        w.write(words);
        // Closing flushes the writer; without it the file could still be empty when the dictionary
        // reads it.
        w.close();
        return f;
    }

    /** Spelling highlights on the visual pane, as "start-end" strings. */
    static Vector underlines(JEditorPane pane) {
        Vector v = new Vector();
        Highlighter.Highlight[] h = pane.getHighlighter().getHighlights();
        // Painter identity separates spelling underlines from other highlights on the pane, such
        // as the selection.
        for (int i = 0; i < h.length; i++)
            if (h[i].getPainter() == SpellCheckDialog.SPELLING_PAINTER)
                v.addElement(h[i].getStartOffset() + "-" + h[i].getEndOffset());
        return v;
    }

    @Test
    public void dictionarySources() throws Exception {
        File latin = list("latin.txt", "ISO-8859-1", "zorblat\ncaf\u00e9\n");
        File extra = list("extra.txt", "UTF-8", "quuxish\n");
        HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        HTMLEditor editor = bean.getHTMLEditorInstance();

        // default list, loaded on first use
        DictionarySpellingWordsEvaluatorAndSuggestor d = editor.getSpellChecker();
        // Known words match exactly or with a capital first letter, but not with mixed capitals,
        // as the next two lines show.
        assertTrue(d.isKnownWord("house"));
        assertTrue(d.isKnownWord("House"));
        assertFalse(d.isKnownWord("hOUSE"));
        assertFalse(d.isKnownWord("zorblat"));

        // external list replacing the default one, read in its encoding
        bean.setExternalDictionaryEncoding("ISO-8859-1");
        // Without the append flag the new list replaces the default one, which is why "house" is
        // then unknown.
        bean.setExternalDictionary(latin.getPath());
        assertTrue(d.isKnownWord("zorblat"));
        assertTrue(d.isKnownWord("caf\u00e9"));
        assertFalse(d.isKnownWord("house"));

        // default again, then a URL appended to it
        bean.loadDefaultDictionary();
        bean.setExternalDictionaryEncoding("UTF-8");
        bean.setAppendExternalDictionaryToExistingOne(true);
        // A URL string is accepted as well as a file path.
        bean.setExternalDictionary(extra.toURI().toURL().toString());
        assertTrue(d.isKnownWord("house"));
        assertTrue(d.isKnownWord("quuxish"));

        // switching replaces whatever is loaded
        bean.setExternalDictionaryEncoding("ISO-8859-1");
        // Switching replaces the loaded words even though the append flag is still set.
        bean.switchExternalDictionary(latin.getPath());
        assertTrue(d.isKnownWord("zorblat"));
        assertFalse(d.isKnownWord("quuxish"));
        assertFalse(d.isKnownWord("house"));

        // set before first use with append: both lists
        HTMLEditor lazy = new HTMLEditor(false, false, false, false, false, false);
        lazy.setAppendExternalDictionaryToExistingOne(true);
        lazy.setExternalDictionary(extra.getPath());
        assertTrue(lazy.getSpellChecker().isKnownWord("quuxish"));
        assertTrue(lazy.getSpellChecker().isKnownWord("house"));
    }

    @Test
    public void suggestions() throws Exception {
        DictionarySpellingWordsEvaluatorAndSuggestor d = new HTMLEditor(false, false, false, false, false, false).getSpellChecker();
        assertFalse(d.isKnownWord("recieve"));
        // The best suggestion comes first, and a capital first letter carries over, as "Teh" gives
        // "The".
        assertEquals("receive", d.getSuggestionsForWord("recieve").elementAt(0));
        assertEquals("The", d.getSuggestionsForWord("Teh").elementAt(0));
        assertTrue(d.getSuggestionsForWord("wrold").contains("world"));
    }

    @Test
    public void underlineAsYouType() throws Exception {
        final HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        final JEditorPane pane = bean.getHTMLEditorInstance().getInternalJEditorPane();
        bean.setContent("<html><body><p>Hello world</p></body></html>");
        bean.setAsYouTypeSpellcheckingEnabled(true);
        onEDT(new Runnable() { public void run() {
            // indexOf plus the length of "world" puts the caret right after it, so " tset" is
            // appended there.
            pane.setCaretPosition(SpellCheckDialog.getText(pane).indexOf("world") + 5);
            pane.replaceSelection(" tset");
        }});
        Thread.sleep(800);
        final int[] at = new int[1];
        onEDT(new Runnable() { public void run() {
            at[0] = SpellCheckDialog.getText(pane).indexOf("tset");
        }});
        assertEquals(1, underlines(pane).size());
        // The underline spans exactly the four letters, e.g. at 13 it reads "13-17".
        assertEquals(at[0] + "-" + (at[0] + 4), underlines(pane).elementAt(0));

        // A caret inside the word is enough to select the whole word.
        bean.setCaretPosition(at[0] + 2);
        assertEquals("tset", bean.selectCurrentWord());
        bean.replaceCurrentWord("test");
        Thread.sleep(800);
        assertEquals(0, underlines(pane).size());

        bean.setContent("<html><body><p>Wrnog wrods</p></body></html>");
        Thread.sleep(800);
        // "Wrnog" sits at 1-6 and "wrods" at 7-12; after clearing with 7 only the first remains.
        assertEquals(2, underlines(pane).size());
        ((CustomHighlighter)pane.getHighlighter()).cleanSpellingHighlights(7);
        assertEquals("1-6", underlines(pane).elementAt(0));
        assertEquals(1, underlines(pane).size());
        // Turning the feature off removes every spelling underline.
        bean.setAsYouTypeSpellcheckingEnabled(false);
        assertEquals(0, underlines(pane).size());
    }

    @Test
    public void currentWord() throws Exception {
        HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        bean.setContent("<html><body><p>one speling two</p></body></html>");
        int at = SpellCheckDialog.getText(bean.getHTMLEditorInstance().getInternalJEditorPane()).indexOf("speling");
        // A caret just after the last letter still selects the word.
        bean.setCaretPosition(at + 7);
        assertEquals("speling", bean.selectCurrentWord());
        assertEquals(at, bean.getSelectionStart());
        assertEquals(at + 7, bean.getSelectionEnd());
        bean.replaceCurrentWord("spelling");
        assertTrue(bean.getPlainText().indexOf("one spelling two") >= 0, bean.getPlainText());
    }

    @Test
    public void dialogReplacesWord() throws Exception {
        final HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        final HTMLEditor editor = bean.getHTMLEditorInstance();
        bean.setContent("<html><body><p>This is a tset.</p></body></html>");
        assertFalse(bean.isDisableSpellcheckerDialog());
        onEDT(new Runnable() { public void run() {
            // The "spellcheck" command opens the dialog on the first unknown word.
            editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "spellcheck"));
        }});
        final SpellCheckDialog dialog = editor.spellCheckDialog;
        assertTrue(dialog.isVisible());
        assertEquals("tset", dialog.notInDictionaryField.getText());
        // The change-to field is filled with the first suggestion.
        assertEquals("test", dialog.changeToField.getText());
        onEDT(new Runnable() { public void run() {
            dialog.replaceButton.doClick();
        }});
        assertTrue(bean.getPlainText().indexOf("This is a test.") >= 0, bean.getPlainText());
        // With no unknown words left, replacing is no longer offered.
        assertFalse(dialog.replaceButton.isEnabled());
        onEDT(new Runnable() { public void run() {
            dialog.setVisible(false);
            // Once the dialog is disabled, the same command must not show it again.
            bean.setDisableSpellcheckerDialog(true);
            editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "spellcheck"));
        }});
        assertTrue(bean.isDisableSpellcheckerDialog());
        assertFalse(dialog.isVisible());
        dialog.dispose();
    }
}
