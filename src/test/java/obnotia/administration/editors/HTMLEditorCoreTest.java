/*
 * Exercises the content, mode, caret, selection and focus calls of HTMLEditorOracleBean and
 * HTMLEditorSWTBean. The Oracle bean is placed in a VBean in a visible Frame with a TextField
 * below it, which serves as the target when focus moves on; the SWT bean is used without a window.
 * Calls on the bean come from the test thread, and only direct pane edits and focus requests are
 * posted to the event thread. close() disposes any frame a test opened.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.TextField;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import oracle.forms.ui.VBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HTMLEditorCoreTest {

    Frame frame;
    /**
     * The component that focus should move to after the bean.
     */
    TextField nextField;

    static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** An Oracle bean in a stand-in VBean, shown in a window as Forms would. */
    HTMLEditorOracleBean showOracleBean() throws Exception {
        // An array, so the bean created inside the anonymous task can be handed back to the test
        // thread.
        final HTMLEditorOracleBean[] bean = new HTMLEditorOracleBean[1];
        onEDT(new Runnable() {
            public void run() {
                frame = new Frame("test");
                VBean vbean = new VBean();
                bean[0] = new HTMLEditorOracleBean();
                vbean.add(bean[0]);
                frame.add(vbean, BorderLayout.CENTER);
                nextField = new TextField("next Forms item");
                frame.add(nextField, BorderLayout.SOUTH);
                frame.setSize(800, 600);
                frame.setVisible(true);
            }
        });
        return bean[0];
    }

    @AfterEach
    public void close() throws Exception {
        if (frame != null)
            onEDT(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
    }

    @Test
    public void contentRoundTripThroughTheBeans() throws Exception {
        HTMLEditorOracleBean bean = showOracleBean();
        bean.setContent("<html><body><p>Hello <b>bold</b> world</p></body></html>");
        assertTrue(bean.getContent().indexOf("<b>bold</b>") != -1);
        assertEquals("<p>Hello <b>bold</b> world</p>", bean.getBodyContent());
        assertEquals("Hello bold world", bean.getPlainText());
        assertFalse(bean.isDocumentEdited());

        // Caret 7 is right before "bold"; the fragment and then the plain text go there, and the
        // plain "<x>" is escaped and joins the italic run.
        bean.setCaretPosition(7);
        bean.insertContent("<i>new</i>");
        bean.insertPlainText("<x>");
        assertEquals("<p>Hello <i>new&lt;x&gt;</i><b>bold</b> world</p>", bean.getBodyContent());
        assertTrue(bean.isDocumentEdited());
        bean.resetDocumentEdited();
        assertFalse(bean.isDocumentEdited());
        // a fragment keeps the spaces at its edges; nothing inserted changes nothing
        bean.setCaretPosition(1);
        bean.insertContent("VIS ");
        bean.setCaretPosition(27);
        bean.insertContent(" and <u>more</u>");
        bean.insertContent("   ");
        bean.openContentBuffer();
        bean.closeBufferAndInsertAtCaretPosition();
        assertEquals("VIS Hello new<x>bold world and more", bean.getPlainText());
        bean.resetDocumentEdited();
        bean.insertContent("");
        assertFalse(bean.isDocumentEdited());

        // chunked content, read back in pieces (a length read before must not be served after)
        assertEquals(bean.getBodyContent().length(), bean.getBodyContentLength());
        bean.openContentBuffer();
        bean.appendContentToContentBuffer("<p>first ");
        bean.appendContentToContentBuffer("second</p>");
        // Unlike the caret-position form, this insert replaces the whole body with the buffered
        // fragment.
        bean.closeBufferAndInsert();
        StringBuffer pieces = new StringBuffer();
        // The 19-character body is read at offsets 0, 5, 10 and 15; the last portion asks for 5
        // but gets the 4 that remain.
        for (int i = 0; i < bean.getBodyContentLength(); i += 5)
            pieces.append(bean.getBodyContentPortion(i, 5));
        assertEquals("<p>first second</p>", pieces.toString());
        assertEquals(bean.getPlainTextContentLenght(), "first second".length());

        HTMLEditorSWTBean swtBean = new HTMLEditorSWTBean();
        // Accented letters and a surrogate pair must come back unchanged from
        // getBodyUnicodeContent.
        swtBean.setContent("<p>\u00e9t\u00e9\ud83d\ude00</p>");
        assertTrue(swtBean.getContent().indexOf("<body>") != -1);
        assertEquals("<p>\u00e9t\u00e9\ud83d\ude00</p>", swtBean.getBodyUnicodeContent());
        String body = swtBean.getBodyContent();
        // A length far past the end is cut to the rest of the body rather than failing.
        assertEquals(body.substring(3), swtBean.getBodyContentPortion(3, 1000));
        swtBean.insertImage("a.png");
        // The inserted image has no alt text, so the screen-reader content gives it an empty one.
        assertTrue(swtBean.getContentAccessibleForScreenReaders().indexOf("alt=\"\"") != -1);
    }

    @Test
    public void emptyContentAndPortionPastTheEnd() throws Exception {
        HTMLEditorSWTBean bean = new HTMLEditorSWTBean();
        bean.setContent("");
        assertEquals("", bean.getPlainText());
        assertTrue(bean.getContent().indexOf("<body>") != -1);

        bean.setContent("<p>abc</p>");
        int length = bean.getContentLenght();
        // The portion is cut at the end, but a start offset past the end throws.
        assertEquals(bean.getContent().substring(length - 3), bean.getContentPortion(length - 3, 100));
        try {
            bean.getContentPortion(length + 1, 2);
            fail("an offset past the end must throw");
        } catch (StringIndexOutOfBoundsException e) {
        }
        // a meta charset that no one knows keeps the text
        bean.setContent("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=bogus\"></head><body><p>abc</p></body></html>");
        assertEquals("abc", bean.getPlainText());
    }

    @Test
    public void modes() throws Exception {
        final HTMLEditorOracleBean bean = showOracleBean();
        bean.setContent("<html><body><p>visual</p></body></html>");
        assertEquals("VISUAL_EDITOR", bean.getEditorState());

        bean.setSourceCodeModeOnly(true);
        assertEquals("SOURCE_EDITOR", bean.getEditorState());
        final JEditorPane source = bean.getHTMLEditorInstance().getSelectedEditorComponent();
        assertTrue(source.getText().indexOf("<p>visual</p>") != -1);
        onEDT(new Runnable() {
            public void run() {
                // Set on the event thread; the edit marks the document edited and reaches the
                // visual document's plain text.
                source.setText("<html><body><p>typed in source</p></body></html>");
            }
        });
        assertTrue(bean.isDocumentEdited());
        assertEquals("typed in source", bean.getPlainText());
        bean.setSourceCodeModeOnly(false);

        // The flag is passed as the string "true".
        bean.setShowBodyContentOnlyInSource("true");
        bean.executeHTMLEditorActionCommand("source");
        assertEquals("SOURCE_EDITOR", bean.getEditorState());
        assertEquals("<p>typed in source</p>", source.getText());

        bean.setPreviewModeOnly(true);
        assertEquals("PAGE_PREVIEW", bean.getEditorState());
        JEditorPane preview = bean.getHTMLEditorInstance().getPreviewJEditorPane();
        assertTrue(preview.getDocument().getText(0, preview.getDocument().getLength()).indexOf("typed in source") != -1);
        bean.setPreviewModeOnly(false);

        bean.executeHTMLEditorActionCommand("visual");
        bean.setEnabled(false);
        assertFalse(bean.isEnabled());
        // Disabling the bean also makes the visual pane read-only.
        assertFalse(bean.getHTMLEditorInstance().getInternalJEditorPane().isEditable());
        bean.setEnabled(true);
        assertTrue(bean.getHTMLEditorInstance().getInternalJEditorPane().isEditable());
    }

    @Test
    public void caretSelectionAndFocus() throws Exception {
        final HTMLEditorOracleBean bean = showOracleBean();
        bean.setContent("<p>abcdef ghij</p>");
        bean.setCaretPosition(0);
        // Offset 0 lies before the body, so the caret is moved to 1.
        assertEquals(1, bean.getCaretPosition(), "the caret stays inside the body");
        bean.setCaretPosition(4);
        assertEquals(4, bean.getCaretPosition());
        bean.setSelection(2, 5);
        assertEquals(2, bean.getSelectionStart());
        assertEquals(5, bean.getSelectionEnd());
        assertEquals("bcd", bean.getHTMLEditorInstance().getSelectedEditorComponent().getSelectedText());
        // Returns the whole word around the current selection, "abcdef", which replaceCurrentWord
        // then swaps.
        assertEquals("abcdef", bean.selectCurrentWord());
        bean.replaceCurrentWord("xyz");
        assertEquals("xyz ghij", bean.getPlainText());

        onEDT(new Runnable() {
            public void run() {
                bean.requestFocus();
            }
        });
        // Focus changes arrive asynchronously after requestFocus returns, so the test waits before
        // reading the focus owner.
        Thread.sleep(500);
        assertSame(bean.getHTMLEditorInstance().getInternalJEditorPane(), KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        onEDT(new Runnable() {
            public void run() {
                bean.transferFocus();
            }
        });
        Thread.sleep(500);
        // transferFocus moves past the editor to the next component in the frame, the TextField.
        assertSame(nextField, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }
}
