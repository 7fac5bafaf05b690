package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.html.CSS;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The views lay out and paint a mixed document in the visual and the preview pane; the CSS unit
 * and box-model rules of ObnotiaUtilities.
 */
public class RenderingTest {

    static File dir;
    static String html;

    JFrame frame;
    HTMLEditor editor;
    final Vector errors = new Vector();
    Thread.UncaughtExceptionHandler oldHandler;

    @BeforeAll
    public static void files() throws Exception {
        dir = Files.createTempDirectory("rendering").toFile();
        writeImage("left.png", Color.RED);
        writeImage("right.png", Color.BLUE);
        FileWriter w = new FileWriter(new File(dir, "frame.html"));
        w.write("<html><body><p>Inside the frame</p></body></html>");
        w.close();
        CustomXMLTagsGrammarSpecification.registerTag("note", false, "BLOCK_TAG", null);
        CustomXMLTagsGrammarSpecification.registerTag("stamp", true, null, null);
        String base = dir.toURI().toString();
        html = "<html><body><p>First paragraph of text.</p>"
            + "<p><img src=\"" + base + "left.png\" width=40 height=30 style=\"float:left\">Beside the left float.</p>"
            + "<p><img src=\"" + base + "right.png\" width=40 height=30 style=\"float:right\">Beside the right float.</p>"
            + "<ul><li>outer one<ul><li>inner one</li></ul></li><li>outer two</li></ul>"
            + "<table border=1 cellspacing=5><tr><td colspan=2>wide</td></tr><tr><td>a</td><td>bb</td></tr></table>"
            + "<form><input type=text name=t value=x><input type=submit value=Go></form>"
            + "<hr><pre>pre  text\n line</pre><note>custom note</note><p><stamp/></p>"
            + "<iframe src=\"" + base + "frame.html\" width=200 height=80></iframe><p>End.</p></body></html>";
    }

    static void writeImage(String name, Color c) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ImageIO.write(image, "png", new File(dir, name));
    }

    static void onEDT(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** An editor in a shown frame holding html, with every uncaught exception recorded. */
    void show(final String content) throws Exception {
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                errors.addElement(e);
            }
        });
        onEDT(new Runnable() {
            public void run() {
                frame = new JFrame("rendering");
                editor = new HTMLEditor();
                frame.getContentPane().add(editor);
                frame.setSize(900, 800);
                frame.setVisible(true);
                editor.setContent_(content);
            }
        });
        settle();
    }

    void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            onEDT(new Runnable() {
                public void run() {
                }
            });
            Thread.sleep(100);
        }
    }

    @AfterEach
    public void close() throws Exception {
        if (frame != null)
            onEDT(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
    }

    /** Paints p into an image on the event thread. */
    static BufferedImage paint(final JEditorPane p) throws Exception {
        final BufferedImage[] image = new BufferedImage[1];
        onEDT(new Runnable() {
            public void run() {
                image[0] = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics g = image[0].getGraphics();
                p.paint(g);
                g.dispose();
            }
        });
        return image[0];
    }

    /** The allocation of the first view of e (found by walking the view tree), or null. */
    static Rectangle allocation(View v, Shape a, Element e) {
        if (v.getElement() == e)
            return a.getBounds();
        for (int i = 0; i < v.getViewCount(); i++) {
            Rectangle r = allocation(v.getView(i), v.getChildAllocation(i, a), e);
            if (r != null)
                return r;
        }
        return null;
    }

    static View view(View v, Element e) {
        if (v.getElement() == e)
            return v;
        for (int i = 0; i < v.getViewCount(); i++) {
            View found = view(v.getView(i), e);
            if (found != null)
                return found;
        }
        return null;
    }

    static Rectangle allocation(JEditorPane p, Element e) {
        return allocation(p.getUI().getRootView(p), new Rectangle(p.getInsets().left, p.getInsets().top,
            p.getWidth() - p.getInsets().left - p.getInsets().right, p.getHeight() - p.getInsets().top - p.getInsets().bottom), e);
    }

    static Vector elements(Document doc, String name) {
        Vector found = new Vector();
        ElementIterator it = new ElementIterator(doc);
        for (Element e = it.next(); e != null; e = it.next())
            if (e.getName().equals(name))
                found.addElement(e);
        return found;
    }

    static void collectClasses(View v, Vector names) {
        names.addElement(v.getClass().getName());
        for (int i = 0; i < v.getViewCount(); i++)
            collectClasses(v.getView(i), names);
    }

    static HTMLEditor findEditor(Component c) {
        if (c instanceof HTMLEditor)
            return (HTMLEditor)c;
        if (c instanceof Container)
            for (int i = 0; i < ((Container)c).getComponentCount(); i++) {
                HTMLEditor found = findEditor(((Container)c).getComponent(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** True if some pixel inside r differs from the pane's white background. */
    static boolean painted(BufferedImage image, Rectangle r) {
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
                    return true;
        return false;
    }

    /** Paints p, then checks its views, the floats, the colspan cell, list indents and the iframe. */
    void checkPane(final JEditorPane p, String paneName) throws Exception {
        BufferedImage image = paint(p);
        final Object[] result = new Object[15];
        onEDT(new Runnable() {
            public void run() {
                try {
                    Document doc = p.getDocument();
                    String text = doc.getText(0, doc.getLength());
                    Vector images = elements(doc, "img");
                    Element left = (Element)images.elementAt(0);
                    Element right = (Element)images.elementAt(1);
                    result[0] = allocation(p, left);
                    result[1] = allocation(p, right);
                    result[2] = p.modelToView(left.getEndOffset());
                    result[3] = p.modelToView(right.getParentElement().getEndOffset() - 2);
                    result[4] = allocation(p, right.getParentElement());
                    Vector cells = elements(doc, "td");
                    result[5] = allocation(p, (Element)cells.elementAt(0));
                    result[6] = allocation(p, (Element)cells.elementAt(1));
                    result[7] = allocation(p, (Element)cells.elementAt(2));
                    result[8] = p.modelToView(text.indexOf("First"));
                    result[9] = p.modelToView(text.indexOf("outer one"));
                    result[10] = p.modelToView(text.indexOf("inner one"));
                    result[11] = p.modelToView(text.indexOf("outer two"));
                    Vector classes = new Vector();
                    collectClasses(p.getUI().getRootView(p), classes);
                    result[12] = classes;
                    Element iframe = (Element)elements(doc, "iframe").elementAt(0);
                    result[13] = ((IFrameView)view(p.getUI().getRootView(p), iframe)).getComponent();
                    String[] blocks = { "hr", "pre", "note", "input", "table", "stamp" };
                    Rectangle[] parts = new Rectangle[blocks.length];
                    for (int i = 0; i < blocks.length; i++)
                        parts[i] = allocation(p, (Element)elements(doc, blocks[i]).elementAt(0));
                    result[14] = parts;
                } catch (Exception e) {
                    errors.addElement(e);
                }
            }
        });
        assertEquals(0, errors.size(), paneName + ": " + errors);
        Rectangle left = (Rectangle)result[0], right = (Rectangle)result[1];
        assertEquals(0xFF0000, image.getRGB(left.x + 20, left.y + 15) & 0xFFFFFF, paneName + ": left image painted");
        assertEquals(0x0000FF, image.getRGB(right.x + 20, right.y + 15) & 0xFFFFFF, paneName + ": right image painted");
        Rectangle[] parts = (Rectangle[])result[14];
        for (int i = 0; i < parts.length; i++)
            assertTrue(parts[i].height > 5 && painted(image, parts[i]), paneName + ": part " + i + " not painted " + parts[i]);

        // the text starts after the left float and on its first line
        Rectangle afterLeft = (Rectangle)result[2];
        assertTrue(afterLeft.x >= left.x + left.width && afterLeft.x <= left.x + left.width + 2, paneName + ": " + afterLeft + " " + left);
        assertTrue(afterLeft.y < left.y + left.height);
        // the right float sits at the right edge of its paragraph, beside its text
        Rectangle paragraph = (Rectangle)result[4], lastChar = (Rectangle)result[3];
        assertTrue(Math.abs(right.x + right.width - (paragraph.x + paragraph.width)) <= 2, paneName + ": " + right + " " + paragraph);
        assertTrue(lastChar.x < right.x && lastChar.y < right.y + right.height);
        assertTrue(right.x > 600);

        // colspan cell: as wide as both columns and the spacing between them
        Rectangle wide = (Rectangle)result[5], a = (Rectangle)result[6], bb = (Rectangle)result[7];
        assertEquals(a.x, wide.x, paneName);
        assertEquals(5, bb.x - (a.x + a.width), paneName + ": cell spacing");
        assertEquals(a.width + 5 + bb.width, wide.width, paneName);
        assertTrue(a.y >= wide.y + wide.height + 5);

        // list items indented, the nested one deeper
        int body = ((Rectangle)result[8]).x, outer = ((Rectangle)result[9]).x;
        assertTrue(outer > body + 10, paneName + ": " + outer + " " + body);
        assertTrue(((Rectangle)result[10]).x > outer + 10);
        assertEquals(outer, ((Rectangle)result[11]).x);

        Vector classes = (Vector)result[12];
        String[] expected = { "CustomImageView", "TableView", "CustomTableRowView", "CustomTableCelView", "CustomFormInputView",
            "HRuleView", "PreParagraphView", "CustomBlockXMLTagView", "IFrameView", "CustomParagraphView", "Row" };
        for (int i = 0; i < expected.length; i++)
            assertTrue(classes.contains("obnotia.administration.editors." + expected[i]), paneName + " lacks " + expected[i]);

        // the iframe opens its page in a nested editor
        HTMLEditor inner = null;
        for (int i = 0; i < 50 && (inner == null || inner.getPlainText().indexOf("Inside the frame") == -1); i++) {
            settle();
            inner = findEditor((Component)result[13]);
        }
        assertNotNull(inner, paneName + ": no editor in the iframe");
        assertTrue(inner.getPlainText().indexOf("Inside the frame") != -1);
    }

    @Test
    public void mixedDocumentInBothPanes() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            show(html);
            checkPane(editor.getInternalJEditorPane(), "visual");
            onEDT(new Runnable() {
                public void run() {
                    editor.showEditorState(2);
                }
            });
            settle();
            assertEquals(2, editor.getEditorState());
            checkPane(editor.getPreviewJEditorPane(), "preview");
        } finally {
            System.setErr(err);
        }
        assertEquals(0, errors.size(), errors.toString());
        assertEquals(-1, printed.toString().indexOf("Exception"), printed.toString());
    }

    @Test
    public void cssUnits() {
        assertEquals(12f, ObnotiaUtilities.getNumberFromCSString("12px"));
        assertEquals(12f, ObnotiaUtilities.getNumberFromCSString(" 12pt "));
        assertEquals(7.5f, ObnotiaUtilities.getNumberFromCSString("7.5"));
        assertEquals(-3f, ObnotiaUtilities.getNumberFromCSString("-3px"));
        assertEquals(5f, ObnotiaUtilities.getNumberFromCSString("5px !important"));
        assertEquals(72f, ObnotiaUtilities.getNumberFromCSString("1in"));
        assertEquals(56.7f, ObnotiaUtilities.getNumberFromCSString("2cm"), 0.01f);
        assertEquals(28.35f, ObnotiaUtilities.getNumberFromCSString("10mm"), 0.01f);
        String[] relativeOrKeyword = { "2em", "1.5rem", "50%", "auto", "normal", "thin", "", null };
        for (int i = 0; i < relativeOrKeyword.length; i++)
            assertEquals(-1f, ObnotiaUtilities.getNumberFromCSString(relativeOrKeyword[i]), relativeOrKeyword[i]);

        assertEquals(2f, ObnotiaUtilities.convertEmValue("2em"));
        assertEquals(1.5f, ObnotiaUtilities.convertEmValue("1.5rem"));
        String[] notEm = { "12px", "50%", "auto", null };
        for (int i = 0; i < notEm.length; i++)
            assertEquals(-1f, ObnotiaUtilities.convertEmValue(notEm[i]), notEm[i]);
    }

    @Test
    public void marginAndPaddingFollowTheStyleSheetKeys() throws Exception {
        show("<html><head><style>p.r1 { margin: 4px; margin-left: 9px } p.r2 { padding-left: 9px; padding: 4px }</style></head><body>"
            + "<p style=\"margin-left:7px; margin:1px\">m1</p><p style=\"margin:1px; margin-left:7px\">m2</p>"
            + "<p style=\"padding-left:7px; padding:1px\">p1</p><p style=\"padding:1px; padding-left:7px\">p2</p>"
            + "<p class=r1>r1</p><p class=r2>r2</p>"
            + "<p style=\"font-size:10pt; padding-left:2em; margin-left:auto\">em</p><div style=\"width:400px\"><p style=\"margin-left:10%\">pc</p></div>"
            + "<p style=\"margin-left:3px !important; padding-left:5px !important; padding-top:6px !important; padding-bottom:7px !important\">imp</p>"
            + "</body></html>");
        final int[][] box = new int[8][2];
        onEDT(new Runnable() {
            public void run() {
                JEditorPane p = editor.getInternalJEditorPane();
                Vector paragraphs = elements(p.getDocument(), "p");
                for (int i = 0; i < 8; i++) {
                    View v = view(p.getUI().getRootView(p), (Element)paragraphs.elementAt(i));
                    box[i][0] = ObnotiaUtilities.getLeftMargin(v);
                    box[i][1] = ObnotiaUtilities.getLeftPadding(v);
                }
            }
        });
        assertEquals(1, box[0][0]);
        assertEquals(7, box[1][0]);
        assertEquals(1, box[2][1]);
        assertEquals(7, box[3][1]);
        assertEquals(9, box[4][0]);
        assertEquals(4, box[5][1]);
        assertEquals(0, box[6][0]);
        assertEquals(20, box[6][1]);
        assertEquals(40, box[7][0]);
        // each side's !important flag is kept under its own key
        AttributeSet imp = ((Element)elements(editor.getInternalJEditorPane().getDocument(), "p").elementAt(8)).getAttributes();
        String[] flags = { "margin_left", "3px", "padding_left", "5px", "padding_top", "6px", "padding_bottom", "7px" };
        for (int i = 0; i < flags.length; i += 2)
            assertEquals(flags[i + 1], String.valueOf(imp.getAttribute(flags[i] + "-important")).trim(), flags[i]);
        assertEquals(0, errors.size(), errors.toString());
    }

    @Test
    public void backgroundImagePositionsAndTiling() throws Exception {
        show("<html><head><style>div { width: 200px; height: 100px; background-image: url(" + dir.toURI() + "left.png) }"
            + " div.zero { background-repeat: no-repeat; background-position: 0% 0% }"
            + " div.right { background-repeat: no-repeat; background-position: right }"
            + " div.bottom { background-repeat: repeat-x; background-position: bottom center }"
            + " div.tiled { background-repeat: repeat; background-position: center }"
            + " div.once { background-repeat: no-repeat; background-position: top left }"
            + " div.shifted { background-repeat: repeat; background-position: 30px 0 }</style></head><body>"
            + "<div class=zero>a</div><div class=right>b</div><div class=bottom>c</div><div class=tiled>d</div><div class=once>e</div>"
            + "<div class=shifted>f</div></body></html>");
        final JEditorPane p = editor.getInternalJEditorPane();
        BufferedImage image = paint(p);
        final Rectangle[] boxes = new Rectangle[6];
        onEDT(new Runnable() {
            public void run() {
                for (int i = 0; i < 6; i++)
                    boxes[i] = allocation(p, (Element)elements(p.getDocument(), "div").elementAt(i));
            }
        });
        // the 40x30 red image at the top left, at the middle of the right edge, along the bottom,
        // over the whole box, also when shifted right; the box after a tiled one still holds it once
        int[][] points = { { 0, 35, 25 }, { 1, 195, 50 }, { 2, 100, 95 }, { 3, 197, 97 }, { 3, 3, 50 }, { 5, 197, 50 }, { 4, 100, 50 } };
        for (int i = 0; i < points.length; i++) {
            Rectangle box = boxes[points[i][0]];
            assertEquals(i < 6 ? 0xFF0000 : 0xFFFFFF, image.getRGB(box.x + points[i][1], box.y + points[i][2]) & 0xFFFFFF, "point " + i);
        }
    }

    @Test
    public void pageBreaksWithoutABodyWidthAndAcrossARowTallerThanAPage() throws Exception {
        show("<html><body><p>above</p><p><img src=\"" + dir.toURI() + "left.png\" width=800 height=1500></p><p>below</p></body></html>");
        final JEditorPane p = editor.getInternalJEditorPane();
        onEDT(new Runnable() {
            public void run() {
                ((CustomEditorPane)p).setPageLayoutView(PrinterJob.getPrinterJob().defaultPage());
            }
        });
        settle();
        final BufferedImage image = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        // the views are painted off the event thread, so a paint that never ends fails this test alone
        assertTimeoutPreemptively(Duration.ofSeconds(30), new Executable() {
            public void execute() {
                Graphics g = image.getGraphics();
                g.setClip(0, 0, image.getWidth(), image.getHeight());
                p.getUI().getRootView(p).paint(g, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
            }
        });
        int lines = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xC0C0C0) {
                    lines++;
                    break;
                }
        assertTrue(lines > 0 && lines < 4, lines + " rows with page break lines");
    }

    @Test
    public void hiddenFieldLeavesTheRestOfItsLinePainted() throws Exception {
        show("<html><body><form>before <input type=text name=t style=\"width:100px; height:20px\"> after it</form></body></html>");
        final JEditorPane p = editor.getInternalJEditorPane();
        paint(p);
        final Rectangle[] after = new Rectangle[1];
        onEDT(new Runnable() {
            public void run() {
                try {
                    EditorHTMLDocument doc = (EditorHTMLDocument)p.getDocument();
                    SimpleAttributeSet hide = new SimpleAttributeSet();
                    doc.getStyleSheet().addCSSAttribute(hide, CSS.Attribute.DISPLAY, "none");
                    Element input = (Element)elements(doc, "input").elementAt(0);
                    doc.setCharacterAttributes(input.getStartOffset(), 1, hide, false);
                    after[0] = p.modelToView(input.getEndOffset() + 1);
                } catch (Exception e) {
                    errors.addElement(e);
                }
            }
        });
        Rectangle text = new Rectangle(after[0].x, after[0].y, 30, after[0].height);
        assertTrue(painted(paint(p), text), "text after the field not painted " + text);
    }

    @Test
    public void justifiedRowsReachTheRightEdgeWhenARunEndsAtASpace() throws Exception {
        StringBuffer plain = new StringBuffer(), bold = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            plain.append("aaa bbb ccc ddd eee fff ggg hhh iii jjj kkk ");
            bold.append("aaa <b>bbb</b> ccc ddd eee fff ggg hhh iii jjj kkk ");
        }
        show("<html><body><p align=justify>" + plain + "</p><p align=justify>" + bold + "</p></body></html>");
        final JEditorPane p = editor.getInternalJEditorPane();
        final int[] ends = new int[2];
        onEDT(new Runnable() {
            public void run() {
                try {
                    for (int k = 0; k < 2; k++) {
                        Element para = (Element)elements(p.getDocument(), "p").elementAt(k);
                        int y = p.modelToView(para.getStartOffset()).y;
                        for (int o = para.getStartOffset(); p.modelToView(o).y == y; o++)
                            ends[k] = Math.max(ends[k], p.modelToView(o).x);
                    }
                } catch (Exception e) {
                    errors.addElement(e);
                }
            }
        });
        assertEquals(ends[0], ends[1], 2, "first row ends of the plain and the bold paragraph");
    }

    @Test
    public void undoingAWidthGivesTheBlockItsWidthBack() throws Exception {
        show("<html><body><div>box</div></body></html>");
        final JEditorPane p = editor.getInternalJEditorPane();
        final Element div = (Element)elements(p.getDocument(), "div").elementAt(0);
        final int full = allocation(p, div).width;
        onEDT(new Runnable() {
            public void run() {
                SimpleAttributeSet a = new SimpleAttributeSet();
                editor.getInternalDocument().getStyleSheet().addCSSAttribute(a, CSS.Attribute.WIDTH, "100px");
                editor.getInternalDocument().setElementAttributes(div, a);
            }
        });
        settle();
        assertEquals(100, allocation(p, div).width);
        onEDT(new Runnable() {
            public void run() {
                editor.actionPerformed(new ActionEvent(editor, 1001, "undo"));
            }
        });
        settle();
        assertEquals(full, allocation(p, div).width);
    }
}
