/*
 * Drives HTMLEditorOracleBean through its option setters inside a visible AWT Frame and checks the
 * rendered views, the generated HTML, the status bar and the text written to System.out. Each test
 * calls show() first, which builds the frame and bean on the event thread and then takes the
 * editor and its pane from the bean. View and layout checks run inside Step objects passed to
 * step(), so they execute on the event thread and the events they queue are flushed before the
 * next step. close() restores System.out and disposes the frame after each test, including a test
 * that failed midway.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.LabelView;
import javax.swing.text.Position;
import javax.swing.text.View;

import oracle.forms.ui.VBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The options of issue 11, each tried through the Oracle bean in a stand-in VBean.
 */
public class EditorOptionsTest {

    /**
     * Set by show(); every test reads them after show() returns, so show() must come first.
     */
    Frame frame;
    HTMLEditorOracleBean bean;
    HTMLEditor editor;
    JEditorPane pane;
    /**
     * Captured when the test instance is created, before formsEventsReachTheHost redirects
     * System.out, so close() can put the console back.
     */
    PrintStream out = System.out;

    /**
     * JUnit creates and removes this directory for each test; style sheets, pages and image paths
     * are resolved against it.
     */
    @TempDir
    File dir;

    /**
     * invokeAndWait blocks the test thread until r has run and reports anything r throws as an
     * InvocationTargetException; it must not be called from the event thread itself.
     */
    static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Lets the queued document events and view updates run. */
    static void flush() throws Exception {
        // The event queue runs in order, so once this empty task has run, everything queued before
        // it has run too; tasks those events queue in turn may still be pending.
        onEDT(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The frame and bean are built on the event thread, and the page is set only after the frame
     * is visible; the final flush lets the document events and view updates from setContent finish
     * before any assertion.
     */
    void show(String html) throws Exception {
        onEDT(new Runnable() {
            public void run() {
                frame = new Frame("options");
                VBean vbean = new VBean();
                bean = new HTMLEditorOracleBean();
                vbean.add(bean, BorderLayout.CENTER);
                frame.add(vbean, BorderLayout.CENTER);
                frame.setSize(800, 600);
                frame.setVisible(true);
            }
        });
        // Read after invokeAndWait has returned, so the bean assigned on the event thread is
        // already in place.
        editor = bean.getHTMLEditorInstance();
        pane = editor.getInternalJEditorPane();
        bean.setContent(html);
        flush();
    }

    @AfterEach
    public void close() throws Exception {
        // Restored before the frame is disposed, so later tests print to the console even if this
        // one redirected output.
        System.setOut(out);
        if (frame != null)
            onEDT(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
    }

    /** A step run on the event thread; its exceptions and failed assertions fail the test. */
    abstract static class Step implements Runnable {
        abstract void act() throws Exception;

        /**
         * run() cannot throw checked exceptions, so they are wrapped; runtime exceptions pass
         * unchanged, and errors such as failed assertions are not caught here at all.
         */
        public void run() {
            try {
                act();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the step on the event thread, then lets the events it queued run. */
    static void step(Step s) throws Exception {
        // invokeAndWait wraps whatever the step threw; unwrapping an Error makes an assertion
        // failure show up as itself rather than as an InvocationTargetException.
        try {
            onEDT(s);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Error)
                throw (Error)e.getCause();
            throw e;
        }
        // Flushing after the step lets the next step see the views and document as the queued
        // events left them.
        flush();
    }

    /** The innermost view at pos (a LabelView for text), laid out. */
    LabelView leafView(int pos) throws Exception {
        // The rectangle is discarded; the call makes the pane lay out its views before they are
        // walked.
        pane.modelToView(pos);
        View v = pane.getUI().getRootView(pane);
        // Descends from the root, taking at each level the child holding pos with forward bias,
        // until it reaches a view with no children; a leaf that is not a LabelView, such as an
        // image, fails the cast.
        while (v.getViewCount() > 0)
            v = v.getView(v.getViewIndex(pos, Position.Bias.Forward));
        return (LabelView)v;
    }

    /**
     * The caret rectangle's left edge for pos, in the pane's own coordinates.
     */
    int x(int pos) throws Exception {
        return pane.modelToView(pos).x;
    }

    int y(int pos) throws Exception {
        return pane.modelToView(pos).y;
    }

    /**
     * dispatchEvent delivers the event straight to the pane's listeners and key bindings, so the
     * pane needs no keyboard focus.
     */
    void key(int id, int code, char c, int modifiers) {
        pane.dispatchEvent(new KeyEvent(pane, id, System.currentTimeMillis(), modifiers, code, c));
    }

    /**
     * Sends only KEY_TYPED events, one per character, with VK_UNDEFINED as the key code that typed
     * events require.
     */
    void type(String text) {
        for (int i = 0; i < text.length(); i++)
            key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, text.charAt(i), 0);
    }

    /**
     * A single left-button event with click count 1 and no modifiers; x and y are in c's
     * coordinates.
     */
    void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Press, a drag to the midpoint, a drag to the end, then release; for from 100 and to 130 the
     * drags go to 115 and 130.
     */
    void drag(Ruler ruler, int from, int to, int y) {
        mouse(ruler, MouseEvent.MOUSE_PRESSED, from, y);
        mouse(ruler, MouseEvent.MOUSE_DRAGGED, (from + to) / 2, y);
        mouse(ruler, MouseEvent.MOUSE_DRAGGED, to, y);
        mouse(ruler, MouseEvent.MOUSE_RELEASED, to, y);
    }

    /**
     * Depth-first search that returns the first match; when text is given every component of the
     * requested type is cast to AbstractButton, so type must then be a button class.
     */
    static Component find(Container c, Class type, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component x = c.getComponent(i);
            if (type.isInstance(x) && (text == null || text.equals(((AbstractButton)x).getText())))
                return x;
            if (x instanceof Container) {
                Component found = find((Container)x, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void zoomChangesTheRenderedFontSize() throws Exception {
        show("<html><body><p>Zoomed text</p></body></html>");
        step(new Step() {
            void act() throws Exception {
                // Position 3 lies inside "Zoomed", so its leaf view carries the paragraph's font.
                int size = leafView(3).getFont().getSize();
                int height = pane.modelToView(3).height;
                bean.zoomIn();
                bean.zoomIn();
                // Two zoomIn calls from the start give 20, so each step adds 10.
                assertEquals(20, bean.getFontRenderingZoom());
                assertTrue(leafView(3).getFont().getSize() > size);
                assertTrue(pane.modelToView(3).height > height);
                bean.setFontRenderingZoom(100);
                // A zoom of 100 doubles the font size and 0 gives it back unchanged, so the value
                // acts as a percentage added to the base size.
                assertEquals(2 * size, leafView(3).getFont().getSize());
                // set while the Source tab is shown, the visual pane renders it when shown
                bean.executeHTMLEditorActionCommand("source");
                bean.setFontRenderingZoom(0);
                bean.executeHTMLEditorActionCommand("visual");
                assertEquals(size, leafView(3).getFont().getSize());
                // From a zoom of 0, zoomOut shrinks the text below its base size.
                bean.setFontRenderingZoom(0);
                bean.zoomOut();
                assertTrue(leafView(3).getFont().getSize() < size);

                // the whole pane: scaled in 25% steps, never below 100%
                bean.setFontRenderingZoom(0);
                bean.setZoomEverything(true);
                assertTrue(bean.isZoomEverything());
                int width = pane.getPreferredSize().width;
                bean.executeHTMLEditorActionCommand("zoomIn");
                // One zoomIn step in whole-pane mode takes the scale from 1.0 to 1.25 instead of
                // changing the font zoom.
                assertEquals(1.25, ((CustomEditorPane)pane).scale, 0.001);
                assertTrue(pane.getPreferredSize().width > width);
                // a strip of the ruler repainted alone shows the scaled tick inside it (250 px at 312)
                Ruler ruler = editor.horizontalRuler;
                // The image is as wide as the ruler, but the clip limits painting to x 300 through
                // 339; a pixel whose RGB is 0 (black) on the row three pixels above the bottom
                // counts as a tick.
                BufferedImage strip = new BufferedImage(ruler.getWidth(), Ruler.SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics g = strip.getGraphics();
                g.setClip(300, 0, 40, Ruler.SIZE);
                ruler.paint(g);
                boolean tick = false;
                for (int x = 300; x < 340; x++)
                    tick |= (strip.getRGB(x, Ruler.SIZE - 3) & 0xFFFFFF) == 0;
                assertTrue(tick, "no tick in the repainted strip");
                bean.zoomOut();
                // From 1.25 the first zoomOut reaches 1.0 and the second leaves it there.
                bean.zoomOut();
                assertEquals(1.0, ((CustomEditorPane)pane).scale, 0.001);
            }
        });
    }

    @Test
    public void styleSheetsChangeTheViewAtOnce() throws Exception {
        // The sheet sits in a subfolder so that its ../img/dot.png value points back up into dir.
        new File(dir, "css").mkdir();
        final File css = new File(dir, "css/site.css");
        write(css, "p { color: #0000ff; background-image: url(../img/dot.png) }");
        final File h1 = new File(dir, "h1.css");
        write(h1, "h1 { color: #00ff00 }");
        final File y = new File(dir, "y.css");
        write(y, "p.y { color: #ff00ff }");
        show("<html><body><p class=\"note\">Note</p><p>Plain</p></body></html>");
        step(new Step() {
            void act() throws Exception {
                // Offsets 2 and 7 fall in "Note" and "Plain", since the body's text starts at
                // offset 1.
                Color before = leafView(7).getForeground();
                bean.loadStyleSheetRules("p.note { color: #ff0000 }");
                assertEquals(Color.red, leafView(2).getForeground());
                // The rule names the note class, so the plain paragraph keeps the colour it had.
                assertEquals(before, leafView(7).getForeground());

                // an external sheet: relative url() values resolve against the sheet
                bean.loadExternalStyleSheet(css.getPath());
                assertEquals(Color.blue, leafView(7).getForeground());
                // Two levels above the text leaf is the paragraph's view, whose attributes carry
                // the background image from the sheet's p rule.
                Object image = leafView(7).getParent().getParent().getAttributes().getAttribute(AlternativeCSSAttribute.BACKGROUND_IMAGE);
                // ../img/dot.png, taken from dir/css/site.css, resolves to dir/img/dot.png as an
                // absolute file URL.
                assertEquals("url(" + new File(dir, "img/dot.png").toURI().toURL() + ")", image);

                // the remembered location applies to each new document
                bean.setExternalStyleSheetLocation(h1.getPath());
                assertEquals(h1.getPath(), bean.getExternalStyleSheetLocation());
                bean.setContent("<html><body><h1>Title</h1><p>First</p><p class=\"y\">Second</p></body></html>");
                // In the new page, offset 2 is in "Title", offset 8 in "First" and offset 14 in
                // "Second".
                assertEquals(Color.green, leafView(2).getForeground());

                // the form that loads into a given sheet
                bean.loadExternalStyleSheet(editor.getInternalDocument().getStyleSheet(), y.getPath());
                // Only "Second" has class y; "First" still shows the blue p rule, so site.css
                // stays in effect after the new content is set.
                assertEquals(Color.magenta, leafView(14).getForeground());
                assertEquals(Color.blue, leafView(8).getForeground());

                bean.setDefaultInitialFont("Monospaced");
                bean.setDefaultInitialFontSize("20");
                // The default font applies even to a paragraph that a style sheet colours.
                assertEquals("Monospaced", leafView(8).getFont().getFamily());
                assertEquals(20, leafView(8).getFont().getSize());

                // The distance between the first lines of the two paragraphs; single spacing cuts
                // it by exactly 8 and turning it off brings it back.
                int gap = y(14) - y(8);
                bean.setSingleParagraphSpacing(true);
                assertEquals(gap - 8, y(14) - y(8));
                bean.setSingleParagraphSpacing(false);
                assertEquals(gap, y(14) - y(8));
            }
        });
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void rtlRightAlignsParagraphs() throws Exception {
        show("<html><body><p>Short line</p></body></html>");
        step(new Step() {
            void act() throws Exception {
                int ltr = x(1);
                bean.setRTLOrientation();
                assertFalse(pane.getComponentOrientation().isLeftToRight());
                assertEquals("Short line", bean.getPlainText());
                // The component orientation is checked, and the text itself is laid out from the
                // right.
                assertTrue(x(1) > pane.getWidth() / 2, "the text starts on the right half");
                bean.setLTROrientation();
                assertTrue(pane.getComponentOrientation().isLeftToRight());
                assertEquals(ltr, x(1));
                // This text sits directly in the body, outside any paragraph; switching back must
                // still return it to the left.
                bean.setContent("<html><body>Loose text<p>para</p></body></html>");
                bean.setRTLOrientation();
                bean.setLTROrientation();
                assertEquals(ltr, x(1), "text in the body itself comes back to the left");
            }
        });
    }

    @Test
    public void rulerDragChangesTheMarginInTheHTML() throws Exception {
        show("<html><body><p>Indented by the ruler</p><p>untouched</p></body></html>");
        // An array, because the anonymous steps can only read final locals; the marks recorded in
        // the first step are compared in later steps.
        final int[] marks = new int[2];
        step(new Step() {
            void act() throws Exception {
                assertTrue(bean.isShowRulers());
                Ruler ruler = editor.horizontalRuler;
                assertSame(ruler, find(editor, Ruler.class, null));
                // Caret 3 is in the first paragraph, so the ruler shows and edits that paragraph's
                // margins only.
                pane.setCaretPosition(3);
                marks[0] = ruler.currentMark;
                marks[1] = ruler.currentRightMark;
                assertEquals(x(1), marks[0], 1, "the indent mark sits where the text starts");
                // Dragged on the lower part of the ruler (y 15), which moves the left indent mark;
                // the later drags at y 5 move the first-line and right marks.
                drag(ruler, marks[0], marks[0] + 30, 15);
            }
        });
        step(new Step() {
            void act() throws Exception {
                Ruler ruler = editor.horizontalRuler;
                // A 30-pixel drag becomes margin-left: 30px on that paragraph, and the text moves
                // right by the same amount.
                assertTrue(bean.getBodyContent().startsWith("<p style=\"margin-left: 30px;\">Indented"), bean.getBodyContent());
                assertEquals(marks[0] + 30, x(1), 1);
                assertEquals(x(1), ruler.currentMark, 1);

                drag(ruler, ruler.currentFirstLineMark, ruler.currentFirstLineMark + 20, 5);
                drag(ruler, marks[1], marks[1] - 50, 5);
            }
        });
        step(new Step() {
            void act() throws Exception {
                Ruler ruler = editor.horizontalRuler;
                // The first-line mark ends 50 past the original indent mark: 30 from the margin
                // plus 20 from the text-indent.
                assertEquals(marks[0] + 50, ruler.currentFirstLineMark, 1);
                assertEquals(marks[1] - 50, ruler.currentRightMark, 1);
                String body = bean.getBodyContent();
                assertTrue(body.indexOf("text-indent: 20px") != -1, body);
                assertTrue(body.indexOf("margin-right: 50px") != -1, body);
                assertTrue(body.indexOf("<p>untouched</p>") != -1, body);

                bean.setShowRulers(false);
                assertNull(find(editor, Ruler.class, null));
            }
        });
    }

    @Test
    public void readOnlySectionsRefuseTyping() throws Exception {
        // Text offsets: "free" 1-4, "locked" 6-11, "kept" 13-16, "end" 18-20.
        show("<html><body><p>free</p><p editable=\"false\">locked</p><p editable=\"TRUE\">kept</p><p>end</p></body></html>");
        step(new Step() {
            void act() throws Exception {
                // Offset 8 lies inside "locked", whose editable attribute is false, so the typed X
                // is refused.
                pane.setCaretPosition(8);
                type("X");
                assertTrue(bean.isCaretPlacedInAReadOnlySection());
                assertEquals("free\nlocked\nkept\nend", bean.getPlainText());

                pane.setCaretPosition(2);
                type("Y");
                assertFalse(bean.isCaretPlacedInAReadOnlySection());
                assertEquals("fYree\nlocked\nkept\nend", bean.getPlainText());

                // "TRUE" is editable, but the element cannot be deleted
                pane.setCaretPosition(15);
                type("Z");
                // 14 to 21 spans all of "kZept" into "end"; deleting it would remove the element,
                // so nothing changes.
                pane.select(14, 21);
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
                assertEquals("fYree\nlocked\nkZept\nend", bean.getPlainText());
                // 20 to 22 covers "en" inside the last paragraph, which may be edited, leaving
                // "d".
                pane.select(20, 22);
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
                assertEquals("fYree\nlocked\nkZept\nd", bean.getPlainText());

                // HTML blocks and formatting are refused there too
                String body = bean.getBodyContent();
                // Caret 9 and the range 8 to 11 are both inside the locked paragraph.
                pane.setCaretPosition(9);
                bean.insertContent("<p>Block one</p><p>Block two</p>");
                pane.select(8, 11);
                editor.actionPerformed(new java.awt.event.ActionEvent(editor, 1001, "bold"));
                editor.actionPerformed(new java.awt.event.ActionEvent(editor, 1001, "alignCenter"));
                editor.actionPerformed(new java.awt.event.ActionEvent(editor, 1001, "bulletList"));
                assertEquals(body, bean.getBodyContent());
            }
        });
    }

    @Test
    public void lengthLimitRefusesAndWarns() throws Exception {
        show("<html><body><p>abc</p></body></html>");
        step(new Step() {
            void act() throws Exception {
                // Counts the limit against the plain text, so "abc" plus "de" fills exactly 5.
                bean.setDocumentLenghtLimitIsForPlainText(true);
                assertTrue(bean.isDocumentLenghtLimitIsForPlainText());
                bean.setDocumentLenghtLimit(5, "Document too long");
                assertEquals(5, bean.getDocumentSizeLimit());
                // Caret 4 is right after "abc", at the end of the text.
                pane.setCaretPosition(4);
                type("de");
                assertFalse("Document too long".equals(editor.statusBar.getText()));
                type("f");
                assertEquals("abcde", bean.getPlainText());
                assertEquals("Document too long", editor.statusBar.getText());
                bean.setDocumentLenghtLimit(8, "Document too long");
                bean.insertContent("<p>x</p><p>y</p>");
                bean.openContentBuffer();
                bean.appendContentToContentBuffer("<p>long</p>");
                bean.closeBufferAndInsertAtCaretPosition();
                // Neither the direct insert nor the buffered insert goes in, because each would
                // push the text past 8.
                assertEquals("abcde", bean.getPlainText());

                // against the HTML length
                bean.setDocumentLenghtLimitIsForPlainText(false);
                // The limit is one over the current HTML length, so "g" fits and "h" is refused.
                bean.setDocumentLenghtLimit(bean.getContent().length() + 1, "HTML too long");
                type("gh");
                assertEquals("abcdeg", bean.getPlainText());
                assertEquals("HTML too long", editor.statusBar.getText());

                bean.resetDocumentLenghtLimit();
                // After the reset the limit is zero or less, and typing is no longer limited.
                assertTrue(bean.getDocumentSizeLimit() <= 0);
                type("ij");
                assertEquals("abcdegij", bean.getPlainText());
            }
        });
    }

    @Test
    public void formsEventsReachTheHost() throws Exception {
        show("<html><body><p>Hello world</p></body></html>");
        // The bean reports each Forms event as a line on System.out, so standard output is sent to
        // this buffer to read them.
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        System.setOut(new PrintStream(host, true));
        onEDT(new Runnable() {
            public void run() {
                mouse(pane, MouseEvent.MOUSE_CLICKED, 10, 10);
            }
        });
        // Clicking before dispatching is enabled prints nothing.
        assertEquals("", host.toString(), "nothing before dispatching is enabled");

        bean.setEnableCustomEventDispatching(true);
        onEDT(new Runnable() {
            public void run() {
                mouse(pane, MouseEvent.MOUSE_CLICKED, 10, 10);
                pane.setCaretPosition(3);
                type("x");
            }
        });
        flush();
        String events = host.toString();
        assertTrue(events.indexOf("Forms event: mouseClicked==>") != -1, events);
        assertTrue(events.indexOf("Forms event: keyTyped==>") != -1, events);
        assertTrue(events.indexOf("Forms event: insertUpdate==>") != -1, events);

        // the event mask: only the named events
        bean.setCustomEventDispatchingMask("keyPressed;actionEvent");
        host.reset();
        onEDT(new Runnable() {
            public void run() {
                mouse(pane, MouseEvent.MOUSE_CLICKED, 10, 10);
                pane.select(1, 4);
                // Selection 1 to 4 is "Hex" after the earlier x, so Ctrl+B bolds it and the press
                // is reported with VK_B's code, 66.
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_MASK);
            }
        });
        flush();
        events = host.toString();
        assertEquals(-1, events.indexOf("mouseClicked"), events);
        assertTrue(events.startsWith("Forms event: keyPressed==>") && events.indexOf("keyCode=66") != -1, events);
        assertEquals("<p><b>Hex</b>llo world</p>", bean.getBodyContent());

        // the key mask: only Ctrl+S presses; a removed keystroke no longer acts
        bean.resetCustomEventDispatchingMask();
        // The five flags follow the bean's own parameter order; the pattern used for Ctrl+S here
        // matches the one used for Ctrl+B on the next line.
        bean.addKeyToKeyEventMask(KeyEvent.VK_S, false, false, true, false, false);
        bean.removeRegisteredKeyStrokeFromEditor(KeyEvent.VK_B, false, false, true, false, false);
        bean.removeRegisteredKeyStrokeFromEditor(KeyEvent.VK_S, false, false, true, false, false);
        host.reset();
        onEDT(new Runnable() {
            public void run() {
                pane.select(5, 8);
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_MASK);
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_MASK);
            }
        });
        flush();
        events = host.toString();
        assertEquals("<p><b>Hex</b>llo world</p>", bean.getBodyContent());
        // Splitting on the prefix gives one piece more than there are events, so this checks that
        // exactly one event, the Ctrl+S press (VK_S, 83), was reported.
        assertEquals(1, events.split("Forms event: ").length - 1, events);
        assertTrue(events.indexOf("keyPressed==>") != -1 && events.indexOf("keyCode=83") != -1, events);
        bean.resetKeyEventMask();

        // a UI item's action goes to the host instead of the editor
        bean.setEnableActionEventMaskForUIItems("italic", true);
        host.reset();
        onEDT(new Runnable() {
            public void run() {
                pane.select(4, 6);
                ((AbstractButton)find(editor.getFormattingToolBar(), AbstractButton.class, "I")).doClick();
            }
        });
        flush();
        events = host.toString();
        assertTrue(events.indexOf("Forms event: actionEvent==>") != -1 && events.indexOf("cmd=italic") != -1, events);
        assertEquals(-1, bean.getBodyContent().indexOf("<i>"));

        // a command run by name acts, and its document change reaches the host
        host.reset();
        onEDT(new Runnable() {
            public void run() {
                pane.select(4, 6);
                bean.executeHTMLEditorActionCommand("underline");
            }
        });
        flush();
        assertTrue(bean.getBodyContent().indexOf("<u>ll</u>") != -1, bean.getBodyContent());
        // The underline changes attributes only, so the host sees a changedUpdate rather than an
        // insertUpdate.
        assertTrue(host.toString().indexOf("Forms event: changedUpdate==>") != -1, host.toString());
    }

    /**
     * Runs the command later, as a menu would, and answers the remote file dialog it shows (null
     * cancels); returns the location the dialog started at.
     */
    String answerRemote(Runnable command, final String location) throws Exception {
        // Posted with invokeLater instead of run and waited for, so the test thread is free to
        // find and answer the dialog while the command is still showing it.
        SwingUtilities.invokeLater(command);
        final RemoteFileDialog remote = (RemoteFileDialog)DialogsTest.waitFor(RemoteFileDialog.class);
        // Read before any answer is typed, so it holds the location the dialog opened with.
        String start = remote.urlTextField.getText();
        onEDT(new Runnable() {
            public void run() {
                if (location == null) {
                    remote.cancelButton.doClick();
                } else {
                    remote.urlTextField.setText(location);
                    remote.okButton.doClick();
                }
            }
        });
        flush();
        return start;
    }

    @Test
    public void remainingOptions() throws Exception {
        File page = new File(dir, "page.html");
        // The image file does not exist, yet the image still takes one position in the text.
        write(page, "<html><body><p>x<img src=\"missing.png\" width=\"40\" height=\"20\">y</p></body></html>");
        show("<p>start</p>");
        assertFalse(editor.isDontLoadDocumentImages());

        // with no local browsing, File > Open asks for a location instead; Cancel changes nothing
        bean.setLocalFileBrowsingDisabled(true);
        assertTrue(bean.isLocalFileBrowsingDisabled());
        Runnable open = new Runnable() {
            public void run() {
                bean.executeHTMLEditorActionCommand("open");
            }
        };
        // With no page loaded yet the dialog opens with an empty location, and Cancel leaves the
        // content as it was.
        assertEquals("", answerRemote(open, null));
        assertEquals("start", bean.getPlainText());
        answerRemote(open, page.toURI().toString());
        // The image appears in the plain text as U+FFFC, the object replacement character, which
        // is turned into a space here.
        assertEquals("x y", bean.getPlainText().replace('\ufffc', ' '));

        // the image dialog keeps "Keep aspect ratio" ticked; Browse asks for a location from the page's folder
        bean.setResizeImagesAlwaysKeepAspectRatio(true);
        // With "x" at offset 1, the image sits at offset 2.
        bean.setSelection(2, 3);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bean.executeHTMLEditorActionCommand("insertImage");
            }
        });
        final ImagePropertiesDialog shown = (ImagePropertiesDialog)DialogsTest.waitFor(ImagePropertiesDialog.class);
        final AbstractButton[] found = new AbstractButton[3];
        onEDT(new Runnable() {
            public void run() {
                found[0] = (AbstractButton)find(shown, AbstractButton.class, "Keep aspect ratio");
                found[1] = (AbstractButton)find(shown, AbstractButton.class, "Browse..");
                found[2] = (AbstractButton)find(shown, AbstractButton.class, "Ok");
            }
        });
        assertTrue(found[0].isSelected());
        assertFalse(found[0].isEnabled(), "the box cannot be unticked");
        assertTrue(found[1].isEnabled());
        // Browse opens at the loaded page's folder; answering with pic.png in that folder is
        // written into the HTML as the relative src "pic.png".
        assertEquals(dir.toURI().toString(), answerRemote(new Runnable() {
            public void run() {
                found[1].doClick();
            }
        }, new File(dir, "pic.png").toURI().toString()));
        onEDT(new Runnable() {
            public void run() {
                found[2].doClick();
            }
        });
        flush();
        assertTrue(bean.getBodyContent().indexOf("src=\"pic.png\"") != -1, bean.getBodyContent());

        // large documents: the views are built progressively, after the load returns
        bean.setFastEditForLargeTextFiles(true);
        final StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 100; i++)
            html.append("<p>paragraph ").append(i).append("</p>");
        html.append("</body></html>");
        final int[] counts = new int[1];
        // The child count is read in the same event-thread task as setContent, before any queued
        // view building can run.
        onEDT(new Runnable() {
            public void run() {
                bean.setContent(html.toString());
                counts[0] = pane.getUI().getRootView(pane).getView(0).getViewCount();
            }
        });
        assertEquals(0, counts[0]);
        // The views are built over several queued tasks, so one flush is not enough to let them
        // all finish.
        for (int i = 0; i < 5; i++)
            flush();
        // The html view's second child, after the head, is the body, which must then hold one view
        // per paragraph.
        View body = pane.getUI().getRootView(pane).getView(0).getView(1);
        assertEquals(100, body.getViewCount());
        assertTrue(bean.getPlainText().endsWith("paragraph 99"));
    }
}
