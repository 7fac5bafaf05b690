/*
 * Drives the editor's property, colour, font and search dialogs through one HTMLEditor in one
 * frame, built in setUp and disposed in tearDown, and checks the HTML the editor returns
 * afterwards. Each test loads HTML and places the caret or selection with load, then open posts an
 * editor command to the event thread with invokeLater and polls the open windows until the
 * expected dialog shows. Components are reached by their private field names through reflection
 * and changed on the event thread with type, choose and click. ok presses a closing button, then
 * waits on commandDone for the command to apply the result before content reads it back; the
 * Cancel cases compare that HTML with the earlier result.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

import obnotia.administration.search.SearchDialog;
import obnotia.administration.searchreplace.ReplaceDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Opens each dialog from the editor's commands, drives its components as a user would and
 * checks the document's HTML. The modal dialogs run inside a command posted to the event thread;
 * the test thread waits for them to show and then works their components.
 */
public class DialogsTest {

    /**
     * Shared by every test, so each test loads its own HTML first instead of relying on what an
     * earlier test left.
     */
    static JFrame frame;
    static HTMLEditor editor;
    /**
     * Written on the event thread when a command ends and read on the test thread while polling,
     * hence volatile.
     */
    static volatile boolean commandDone;

    @BeforeAll
    static void setUp() throws Exception {
        // The frame and editor are built on the event thread and made visible before any test
        // starts, so the dialogs have a showing owner.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new JFrame("DialogsTest");
                editor = new HTMLEditor();
                frame.getContentPane().add(editor);
                frame.setSize(900, 700);
                frame.setVisible(true);
            }
        });
    }

    @AfterAll
    static void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    /**
     * invokeAndWait blocks the test thread until r has run; an exception thrown in r comes back
     * wrapped as an InvocationTargetException and fails the calling test.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Loads html and selects from the start of text to its end (or puts the caret there). */
    static void load(final String html, final String text, final int caretShift, final boolean select) throws Exception {
        // Offsets come from the document's plain text, not the HTML string. A negative caretShift
        // lands before text: in "Text <img> end", " end" with -1 puts the caret in front of the
        // single character that stands for the image, which is the element the image dialog then
        // edits.
        edt(new Runnable() {
            public void run() {
                editor.setContent_(html);
                try {
                    // If text is not found, indexOf returns -1 and the caret goes to caretShift -
                    // 1, which usually throws and ends up in the catch below.
                    String all = editor.getInternalDocument().getText(0, editor.getInternalDocument().getLength());
                    int start = all.indexOf(text);
                    // setCaretPosition sets the anchor; moveCaretPosition then keeps that anchor
                    // and extends the selection to the end of text.
                    editor.getInternalJEditorPane().setCaretPosition(start + caretShift);
                    if (select)
                        editor.getInternalJEditorPane().moveCaretPosition(start + text.length());
                } catch (Exception e) {
                    // Rethrown unchecked because Runnable.run cannot throw checked exceptions;
                    // invokeAndWait passes it back to the test thread.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static String content() throws Exception {
        // A one-element array carries the HTML out of the anonymous Runnable, whose captured
        // locals must be effectively final.
        final String[] html = new String[1];
        edt(new Runnable() {
            public void run() {
                html[0] = editor.getContent();
            }
        });
        return html[0];
    }

    /** Runs the command without waiting for it, and returns the dialog of type type it shows. */
    static JDialog open(final String command, Class type) throws Exception {
        // Cleared before the command is posted so that waitForCommand cannot see the true left
        // over from an earlier command.
        commandDone = false;
        // invokeLater rather than invokeAndWait: the command shows a modal dialog and does not
        // return until it closes, so waiting here would block the test thread that has to close
        // it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, command));
                } finally {
                    // Set in finally so a command that throws still counts as done and
                    // waitForCommand reports the failure instead of timing out.
                    commandDone = true;
                }
            }
        });
        return waitFor(type);
    }

    static JDialog waitFor(Class type) throws Exception {
        // Polls 200 times at 50 ms, about ten seconds, before failing.
        for (int i = 0; i < 200; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                // getWindows also returns dialogs hidden by earlier tests but not disposed, so
                // only showing windows are taken; the first showing window of the requested type
                // wins.
                if (windows[j].isShowing() && type.isInstance(windows[j]))
                    return (JDialog)windows[j];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    /**
     * Returns once the posted command has finished, up to about ten seconds of polling.
     */
    static void waitForCommand() throws Exception {
        for (int i = 0; i < 200 && !commandDone; i++)
            Thread.sleep(50);
        assertTrue(commandDone, "command still running");
        // An empty invokeAndWait runs after every event already queued, so anything the command or
        // a posted click queued on the event thread has been handled on return.
        edt(new Runnable() {
            public void run() {
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the runtime class itself, not its superclasses, so name
        // must be a field declared by that dialog class or NoSuchFieldException is thrown.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void type(final Object dialog, final String name, final String text) throws Exception {
        final JTextField tf = (JTextField)field(dialog, name);
        edt(new Runnable() {
            public void run() {
                tf.setText(text);
            }
        });
    }

    static String text(Object dialog, String name) throws Exception {
        return ((JTextField)field(dialog, name)).getText();
    }

    static void choose(Object dialog, String name, final Object item) throws Exception {
        final Object c = field(dialog, name);
        edt(new Runnable() {
            public void run() {
                // One helper serves both kinds: a combo box selects the item directly, a list
                // selects it and scrolls it into view.
                if (c instanceof JComboBox)
                    ((JComboBox)c).setSelectedItem(item);
                else
                    ((JList)c).setSelectedValue(item, true);
            }
        });
    }

    /** Clicks the button; a button that opens a modal dialog is clicked without waiting. */
    static void click(Object dialog, String name, boolean wait) throws Exception {
        // Buttons are found by field name, which is case-sensitive; the font dialog's are OkButton
        // and CancelButton.
        final AbstractButton b = (AbstractButton)field(dialog, name);
        Runnable r = new Runnable() {
            public void run() {
                b.doClick();
            }
        };
        // With wait false the click is only queued, because a button that opens a modal dialog
        // would keep invokeAndWait from returning until that dialog closed.
        if (wait)
            edt(r);
        else
            SwingUtilities.invokeLater(r);
    }

    /** OK closes the dialog; then the command applies the result. */
    static void ok(Object dialog, String name) throws Exception {
        // The click closes the modal dialog; the command that opened it then resumes, and
        // waitForCommand waits for it to apply the result.
        click(dialog, name, true);
        waitForCommand();
    }

    /** Picks a colour in the shared colour chooser and presses its OK. */
    static void pickColor(final Color color) throws Exception {
        // Works both when a dialog's colour button opened the chooser and when a colour command
        // opened it directly.
        JDialog chooser = waitFor(ColorChooserDialog.class);
        final JColorChooser cc = (JColorChooser)field(chooser, "colorChooserPanel");
        edt(new Runnable() {
            public void run() {
                cc.setColor(color);
            }
        });
        // Waited for: the chooser's OK closes it, which lets the caller that opened it continue.
        click(chooser, "okButton", true);
    }

    @Test
    public void imageProperties() throws Exception {
        // A real PNG file is needed so that the image element has a picture to load; its URI
        // becomes the src the dialog must read back.
        File png = File.createTempFile("pic", ".png");
        ImageIO.write(OpenDocumentsTest.image(), "png", png);
        String src = png.toURI().toString();
        // -1 before " end" puts the caret on the image, so the dialog opens on the existing image
        // rather than for a new one.
        load("<p>Text <img src=\"" + src + "\" width=\"200\"> end</p>", " end", -1, false);
        JDialog d = open("insertImage", ImagePropertiesDialog.class);
        assertEquals(src, text(d, "pictureSrcTextField"));
        assertEquals("200", text(d, "specifyWidthTextField"));
        type(d, "altTextTextField", "A picture");
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("alt=\"A picture\"") != -1, html);
        // Only width was given, so no height may be written.
        assertTrue(html.indexOf("width=\"200\"") != -1 && html.indexOf("height") == -1, html);

        d = open("insertImage", ImagePropertiesDialog.class);
        type(d, "altTextTextField", "changed");
        // Cancel must leave the document exactly as before, even though a field was changed.
        ok(d, "cancelButton");
        assertEquals(html, content());

        // a size out of the picture's proportion is kept as it is
        load("<p>Text <img src=\"" + src + "\" width=\"200\" height=\"20\"> end</p>", " end", -1, false);
        // With width 200 and height 20 both present, OK without edits must write both back
        // unchanged.
        ok(open("insertImage", ImagePropertiesDialog.class), "okButton");
        html = content();
        assertTrue(html.indexOf("width=\"200\"") != -1 && html.indexOf("height=\"20\"") != -1, html);
    }

    @Test
    public void insertImage() throws Exception {
        // The caret sits at the start of "two", on no image, so the dialog starts empty and the
        // new image, wrapped in the link, is inserted before "two".
        load("<p>one two</p>", "two", 0, false);
        JDialog d = open("insertImage", ImagePropertiesDialog.class);
        assertEquals("", text(d, "pictureSrcTextField"));
        type(d, "pictureSrcTextField", "new.png");
        type(d, "defaultHyperlinkTextField", "http://example.com/");
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("one <a href=\"http://example.com/\"><img") != -1, html);
        assertTrue(html.indexOf("src=\"new.png\"") != -1, html);
    }

    @Test
    public void imageButton() throws Exception {
        load("<p>one two</p>", "two", 0, false);
        JDialog d = open("insertImageButton", ImageButtonPropertiesDialog.class);
        type(d, "pictureSrcTextField", "go.png");
        type(d, "fieldNameTextField", "go");
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("type=\"image\"") != -1 && html.indexOf("src=\"go.png\"") != -1 && html.indexOf("name=\"go\"") != -1, html);
    }

    @Test
    public void hyperlink() throws Exception {
        // Caret 2 characters into "there" is inside the existing link, so its URL is read into the
        // dialog.
        load("<p><a name=\"top\">Go</a> <a href=\"http://a.com/\">there</a> now</p>", "there", 2, false);
        JDialog d = open("insertLink", HyperlinkPropertiesDialog.class);
        assertEquals("http://a.com/", text(d, "urlTextField"));
        assertEquals(2, ((JComboBox)field(d, "bookmarkComboBox")).getItemCount());
        final JDialog link = d;
        edt(new Runnable() {
            public void run() {
                ((HyperlinkPropertiesDialog)link).setBookmarks(null);
            }
        });
        assertEquals(0, ((JComboBox)field(d, "bookmarkComboBox")).getItemCount());
        type(d, "urlTextField", "http://b.com/");
        choose(d, "targetFrameComboBox", "_blank");
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("<a href=\"http://b.com/\" target=\"_blank\">there</a>") != -1, html);

        // Selecting plain text and choosing the bookmark top links it as "#top".
        load(html, "now", 0, true);
        d = open("insertLink", HyperlinkPropertiesDialog.class);
        choose(d, "bookmarkComboBox", "top");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("<a href=\"#top\">now</a>") != -1, html);

        // Clearing the URL of an existing link removes the link but keeps its text.
        load(html, "there", 1, false);
        d = open("insertLink", HyperlinkPropertiesDialog.class);
        type(d, "urlTextField", "");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("http://b.com/") == -1 && html.indexOf("there") != -1, html);

        d = open("insertLink", HyperlinkPropertiesDialog.class);
        type(d, "urlTextField", "http://c.com/");
        ok(d, "cancelButton");
        assertEquals(html, content());
    }

    @Test
    public void pageProperties() throws Exception {
        load("<html><head><title>Old title</title></head><body text=\"#00ff00\" link=\"darkblue\"><p>x</p></body></html>", "x", 0, false);
        JDialog d = open("pageProperties", PagePropertiesDialog.class);
        assertEquals("Old title", text(d, "pageTitleTextField"));
        type(d, "pageTitleTextField", "New title");
        type(d, "baseLocationTextField", "http://example.com/site/");
        choose(d, "encodingsComboBox", "Unicode (UTF-8)");
        // Not waited for, since this button opens the modal colour chooser that pickColor then
        // handles.
        click(d, "selectBackgroundColorButton", false);
        pickColor(Color.red);
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("<title>New title</title>") != -1, html);
        assertTrue(html.indexOf("<base href=\"http://example.com/site/\"") != -1, html);
        assertTrue(html.toLowerCase().indexOf("charset=utf-8") != -1, html);
        // The new background colour is written as bgcolor="ff0000", and the body's existing text
        // and link colours are kept.
        assertTrue(html.indexOf("bgcolor=\"ff0000\"") != -1 && html.indexOf("text=\"#00ff00\"") != -1 && html.indexOf("link=\"darkblue\"") != -1, html);

        d = open("pageProperties", PagePropertiesDialog.class);
        // The base location saved above must be read back when the dialog reopens.
        assertEquals("http://example.com/site/", text(d, "baseLocationTextField"));
        type(d, "pageTitleTextField", "Other");
        ok(d, "cancelButton");
        assertEquals(html, content());
    }

    @Test
    public void paragraphProperties() throws Exception {
        // Caret 1 into "first" edits that paragraph only; the second keeps its own margin.
        load("<p>first</p><p style=\"margin-left: 30px\">second</p>", "first", 1, false);
        JDialog d = open("paragraph", ParagraphPropertiesDialog.class);
        type(d, "leftMarginTextField", "20");
        type(d, "indentFirstLineTextField", "15");
        ok(d, "okButton");
        String html = content();
        assertTrue(html.indexOf("margin-left: 20") != -1 && html.indexOf("text-indent: 15") != -1, html);

        load(html, "second", 1, false);
        d = open("paragraph", ParagraphPropertiesDialog.class);
        // The existing margin is shown as written in the style, unit included.
        assertEquals("30px", text(d, "leftMarginTextField"));
        // An empty margin field removes the margin instead of setting it to zero.
        type(d, "leftMarginTextField", "");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("30px") == -1, html);

        d = open("paragraph", ParagraphPropertiesDialog.class);
        type(d, "leftMarginTextField", "99");
        ok(d, "cancelButton");
        assertEquals(html, content());

        d = open("paragraph", ParagraphPropertiesDialog.class);
        click(d, "selectBorderColorButton", false);
        pickColor(new Color(0xcc0000));
        type(d, "borderWidthTextField", "2");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("#cc0000") != -1, html);

        d = open("paragraph", ParagraphPropertiesDialog.class);
        // The preview label must show the saved border colour when the dialog reopens.
        assertEquals(new Color(0xcc0000), ((JLabel)field(d, "borderPreviewLabel")).getBackground());
        // Waited for, since this button opens nothing; choosing the automatic colour removes the
        // border altogether.
        click(d, "automaticBorderColorButton", true);
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("border") == -1, html);
    }

    @Test
    public void font() throws Exception {
        load("<p>plain <b>word</b> end</p>", "word", 0, true);
        JDialog d = open("font", ExtendedFontChooser.class);
        // The selection lies inside b, so the style list starts on Bold.
        assertEquals("Bold", ((JList)field(d, "fontStyleList")).getSelectedValue());
        choose(d, "fontStyleList", "Italic");
        choose(d, "fontSizeList", "18");
        click(d, "underlineCheckBox", true);
        ok(d, "OkButton");
        String html = content();
        // Italic replaces Bold, so b must be gone while i, u and the 18pt size appear.
        assertTrue(html.indexOf("<i>") != -1 && html.indexOf("<u>") != -1 && html.indexOf("18pt") != -1 && html.indexOf("<b>") == -1, html);

        load("<p>plain word end</p>", "word", 0, true);
        d = open("font", ExtendedFontChooser.class);
        // A list entry with a label after the number still yields the plain size 20pt.
        choose(d, "fontSizeList", "20 (largest)");
        ok(d, "OkButton");
        html = content();
        assertTrue(html.indexOf("font-size: 20pt") != -1, html);

        load("<p><span style=\"font-size: 18pt\">big</span> x</p>", "big", 0, true);
        d = open("font", ExtendedFontChooser.class);
        // An existing span size of 18pt is shown as the list entry "18", and OK keeps it.
        assertEquals("18", ((JList)field(d, "fontSizeList")).getSelectedValue());
        ok(d, "OkButton");
        html = content();
        assertTrue(html.indexOf("font-size: 18pt") != -1, html);

        load(html, "big", 0, true);
        d = open("font", ExtendedFontChooser.class);
        choose(d, "fontStyleList", "Bold");
        ok(d, "CancelButton");
        assertEquals(html, content());
    }

    @Test
    public void colors() throws Exception {
        load("<p>some red text</p>", "red", 0, true);
        // Colour commands open the chooser directly; pickColor presses its OK and waitForCommand
        // lets the command apply it.
        open("foregroundColor", ColorChooserDialog.class);
        pickColor(new Color(0xff0000));
        waitForCommand();
        // Reloads the result so that the second colour goes onto "text" while the first stays on
        // "red".
        load(content(), "text", 0, true);
        open("backgroundColor", ColorChooserDialog.class);
        pickColor(new Color(0xffff00));
        waitForCommand();
        String html = content();
        assertTrue(html.indexOf("color: #ff0000") != -1 && html.indexOf("background-color: #ffff00") != -1, html);

        // Caret 1 into "red" with nothing selected; cancelling the chooser must change nothing.
        load(html, "red", 1, false);
        JDialog d = open("foregroundColor", ColorChooserDialog.class);
        ok(d, "cancelButton");
        assertEquals(html, content());
    }

    @Test
    public void formFields() throws Exception {
        // -1 before " b" puts the caret on the checkbox, whose name and checked state fill the
        // dialog.
        load("<form><p>a <input type=\"checkbox\" name=\"c\" value=\"1\" checked> b</p></form>", "b", -1, false);
        JDialog d = open("insertCheckBox", CheckBoxFormFieldPropertiesDialog.class);
        assertEquals("c", text(d, "fieldNameTextField"));
        assertEquals("checked", ((JComboBox)field(d, "fieldTypeComboBox")).getSelectedItem());
        choose(d, "fieldTypeComboBox", "not checked");
        type(d, "fieldValueTextField", "2");
        ok(d, "okButton");
        String html = content();
        // Choosing "not checked" removes the checked attribute entirely.
        assertTrue(html.indexOf("value=\"2\"") != -1 && html.indexOf("checked") == -1, html);

        load(html, "b", 0, false);
        d = open("insertButton", ButtonFormFieldPropertiesDialog.class);
        choose(d, "fieldTypeComboBox", "submit");
        type(d, "fieldValueTextField", "Send");
        type(d, "onClickTextField", "check()");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("type=\"submit\"") != -1 && html.indexOf("value=\"Send\"") != -1 && html.indexOf("onclick=\"check()\"") != -1, html);

        // an onclick kept under other casing is cleared too
        final ButtonFormFieldPropertiesDialog[] button = new ButtonFormFieldPropertiesDialog[1];
        // The dialog is built but never shown, so its OK can be clicked on the event thread and
        // waited for; initDialogFields receives an onclick stored under the name OnClick.
        edt(new Runnable() {
            public void run() {
                button[0] = new ButtonFormFieldPropertiesDialog(frame, true);
                button[0].htmlPanel = editor;
                SimpleAttributeSet old = new SimpleAttributeSet();
                old.addAttribute("OnClick", "old()");
                button[0].initDialogFields(old);
            }
        });
        type(button[0], "onClickTextField", "");
        click(button[0], "okButton", true);
        // No onclick may remain under any casing once the field was cleared.
        assertEquals(null, ObnotiaUtilities.getIgnoreCaseAttributeName("onclick", button[0].getNewAttributes()));

        load(html, "a", 0, false);
        // Caret at the start of "a": a new radio button is inserted there with the typed name,
        // value and checked state.
        d = open("insertRadioButton", RadioButtonFormFieldPropertiesDialog.class);
        type(d, "fieldNameTextField", "group");
        type(d, "fieldValueTextField", "r1");
        choose(d, "fieldTypeComboBox", "checked");
        ok(d, "okButton");
        html = content();
        assertTrue(html.indexOf("type=\"radio\"") != -1 && html.indexOf("name=\"group\"") != -1 && html.indexOf("checked") != -1, html);

        d = open("insertRadioButton", RadioButtonFormFieldPropertiesDialog.class);
        type(d, "fieldValueTextField", "zz");
        ok(d, "cancelButton");
        assertEquals(html, content());
    }

    /** The message box (a JOptionPane dialog) now showing. */
    static JDialog waitForMessage() throws Exception {
        for (int i = 0; i < 200; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                // A message box is recognised by a JOptionPane as the first component of its
                // content pane.
                if (windows[j].isShowing() && windows[j] instanceof JDialog && ((JDialog)windows[j]).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JDialog)windows[j];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    static void hide(final Window w, final boolean dispose) throws Exception {
        edt(new Runnable() {
            public void run() {
                // Message boxes are disposed; the search dialogs are only hidden.
                if (dispose)
                    w.dispose();
                else
                    w.setVisible(false);
            }
        });
    }

    @Test
    public void findAndReplace() throws Exception {
        // In "cat dog Cat bird cat" the matches start at 0, 8 and 17 relative to the first "cat".
        load("<p>cat dog Cat bird cat</p>", "cat", 0, false);
        int at = editor.getInternalJEditorPane().getCaretPosition();
        // Unlike the property dialogs, the find command is expected to return while its dialog
        // stays open, so waitForCommand can follow at once.
        JDialog find = open("find", SearchDialog.class);
        waitForCommand();
        type(find, "searchedWordTextField", "cat");
        click(find, "findButton", true);
        // The search starts at the caret, so the "cat" under it is found first, spanning at to at
        // + 3.
        assertEquals(at, editor.getInternalJEditorPane().getSelectionStart());
        assertEquals(at + 3, editor.getInternalJEditorPane().getSelectionEnd());
        click(find, "findButton", true);
        // The default search ignores case, so "Cat" at offset 8 is next, then "cat" at 17.
        assertEquals(at + 8, editor.getInternalJEditorPane().getSelectionStart());
        click(find, "findButton", true);
        assertEquals(at + 17, editor.getInternalJEditorPane().getSelectionStart());

        // whole words, from inside a long word: the short word next to it is found, either way
        click(find, "wholeWordsCheckBox", true);
        assertEquals(4, findFromInsideWord(find, "ab"));
        click(find, "upRadioButton", true);
        assertEquals(-8, findFromInsideWord(find, "cd"));
        // whole words, past the last match: the end message
        click(find, "downRadioButton", true);
        // Caret 5 into "alpha." sits past the last whole-word "alpha", and "alphabet" does not
        // count, so the next find reaches the end and shows the end message.
        load(WORDS, "alpha.", 5, false);
        clickToTheEnd(find, "findButton");
        hide(find, false);

        load("<p>cat dog Cat bird cat</p>", "cat", 0, false);
        JDialog replace = open("replace", ReplaceDialog.class);
        waitForCommand();
        type(replace, "searchedWordTextField", "cat");
        type(replace, "replaceWithTextField", "cow");
        // Not waited for, since Replace All ends with a modal message that is then closed.
        click(replace, "replaceButtonAll", false);
        hide(waitForMessage(), true);
        String html = content();
        assertTrue(html.indexOf("cow dog cow bird cow") != -1, html);

        // a selection made by hand is replaced, though the last search reached the end
        load(html, "dog", 0, true);
        // Replace must act on the hand-made selection of "dog" even though the last search ended
        // at the end of the text.
        click(replace, "replaceButton", false);
        hide(waitForMessage(), true);
        html = content();
        assertTrue(html.indexOf("cow cow cow bird cow") != -1, html);

        click(replace, "wholeWordsCheckBox", true);
        assertEquals(4, findFromInsideWord(replace, "ab"));
        // whole words and match case: Replace All ends, and only the whole words change
        click(replace, "matchCaseCheckBox", true);
        load(WORDS, "Alpha", 0, false);
        type(replace, "searchedWordTextField", "alpha");
        type(replace, "replaceWithTextField", "omega");
        clickToTheEnd(replace, "replaceButtonAll");
        html = content();
        assertTrue(html.indexOf("Alpha beta omega BETA gamma.") != -1 && html.indexOf("The alphabet ends with omega.") != -1, html);
        hide(replace, false);
    }

    static final String WORDS = "<p>Alpha beta alpha BETA gamma.</p><p>The alphabet ends with alpha.</p>";

    /**
     * Clicks the button off the event thread, as RenderingTest paints, so a search that never ends
     * fails this test alone, and closes the end message the search shows.
     */
    static void clickToTheEnd(Object dialog, String name) throws Exception {
        // doClick runs on a thread other than the event thread, so the modal end message blocks it
        // until the closer thread disposes that message.
        final AbstractButton b = (AbstractButton)field(dialog, name);
        final boolean[] closed = new boolean[1];
        Thread closer = new Thread() {
            public void run() {
                try {
                    hide(waitForMessage(), true);
                    closed[0] = true;
                } catch (Throwable e) {
                }
            }
        };
        closer.start();
        // assertTimeoutPreemptively runs the click in its own thread and abandons it after 20
        // seconds, so a search that never stops fails only this test.
        assertTimeoutPreemptively(Duration.ofSeconds(20), new Executable() {
            public void execute() {
                b.doClick();
            }
        });
        // join makes the closer's write to closed visible here and waits until it either closed
        // the message or gave up after about ten seconds.
        closer.join();
        assertTrue(closed[0], "no end message");
    }

    /** Finds word with the dialog from inside abcdefgh in "cd abcdefgh ab cd"; the match's start less the caret. */
    static int findFromInsideWord(JDialog dialog, String word) throws Exception {
        // Caret 5 into "abcdefgh" sits at document offset 8 of "cd abcdefgh ab cd"; whole-word
        // "ab" forward starts at 12, giving 4, and "cd" upward starts at 0, giving -8.
        load("<p>cd abcdefgh ab cd</p>", "abcdefgh", 5, false);
        int at = editor.getInternalJEditorPane().getCaretPosition();
        type(dialog, "searchedWordTextField", word);
        click(dialog, "findButton", false);
        // commandDone is still true from opening the dialog, so this returns at once after
        // flushing the event queue, which runs the posted click first.
        waitForCommand();
        return editor.getInternalJEditorPane().getSelectionStart() - at;
    }
}
