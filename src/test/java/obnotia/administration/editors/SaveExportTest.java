/*
 * Exercises HTMLEditorOracleBean's save, upload, mail and export paths end to end, against real
 * files in a temporary directory and against loopback HTTP and SMTP servers. A single bean is
 * created once on the Swing event thread and shared by all tests, and before each test it reopens
 * the same page.html, which refers to a red 40x20 PNG, so content edits do not carry over. Option
 * setters do carry over, so tests that change them restore them in finally blocks. Where the bean
 * shows a file chooser, answerChooser must be started before the blocking call, and outputs are
 * checked by parsing them back with Jakarta Mail, FOP and a PDF reader.
 */
package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import obnotia.administration.printing.PrintingSystem;

/** Save, upload, e-mail and export (issue 8), driven through the Oracle bean on loopback servers. */
class SaveExportTest {

    /**
     * The sample mixes bold, italic, underline, a coloured span, a list, a table and an image, so
     * each exporter has every construct to translate; pic.png resolves relative to page.html's
     * directory.
     */
    static final String HTML = "<html><body><h1>Report</h1><p>Plain <b>bold</b> <i>italic</i> <u>under</u>"
        + " <span style=\"color:#ff0000;font-size:18pt\">red</span></p><ul><li>first item</li><li>second item</li></ul>"
        + "<table border=\"1\"><tr><td>cell one</td><td>cell two</td></tr></table><p><img src=\"pic.png\" width=\"40\" height=\"20\"></p></body></html>";

    /**
     * Static, so JUnit injects one temporary directory for the whole class and every test writes
     * its outputs there.
     */
    @TempDir
    static File dir;
    static HTMLEditorOracleBean bean;
    static File page;

    @BeforeAll
    static void open() throws Exception {
        // The 40-pixel width is what checkMime and the upload test later read back to confirm the
        // image bytes survived.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 20);
        g.dispose();
        ImageIO.write(img, "png", new File(dir, "pic.png"));
        page = new File(dir, "page.html");
        Files.write(page.toPath(), HTML.getBytes(StandardCharsets.UTF_8));
        // invokeAndWait builds the bean's Swing components on the event thread and returns only
        // once bean is assigned, so no test sees it null.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                bean = new HTMLEditorOracleBean();
            }
        });
    }

    @BeforeEach
    void reopen() {
        // Discards content left by setContent or an opened DOCX in an earlier test; output options
        // set through setters are not reset here.
        bean.openLocation(page.getPath());
    }

    /** Approves the next file chooser that shows up with f. */
    static void answerChooser(final File f) {
        // Runs on its own thread because the bean's chooser call blocks the test thread; it polls
        // up to 200 times at 50 ms, about ten seconds, and then gives up silently.
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < 200; i++) {
                    Window[] windows = Window.getWindows();
                    for (int w = 0; w < windows.length; w++) {
                        final JFileChooser chooser = windows[w].isShowing() ? find(windows[w]) : null;
                        if (chooser != null) {
                            // Selection and approval are posted to the event thread because Swing
                            // components must be touched there; only the first chooser found is
                            // answered.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    chooser.setSelectedFile(f);
                                    chooser.approveSelection();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if no chooser ever appears.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search through nested containers; returns the first JFileChooser found, or null
     * when the tree holds none.
     */
    static JFileChooser find(java.awt.Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof JFileChooser) return (JFileChooser)c.getComponent(i);
            if (c.getComponent(i) instanceof java.awt.Container) {
                JFileChooser found = find((java.awt.Container)c.getComponent(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void savesToFileAndReadsBack() throws Exception {
        File edited = new File(dir, "edited.html");
        // Works on a copy so that saveFile does not overwrite page.html, which every other test
        // reopens.
        Files.copy(page.toPath(), edited.toPath());
        bean.openLocation(edited.getPath());
        bean.insertPlainText("Typed ");
        assertTrue(bean.saveFile());
        String saved = new String(Files.readAllBytes(edited.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("Typed") && saved.contains("<b>bold</b>") && saved.contains("<body"), saved);

        File copy = new File(dir, "copy.html");
        // The second argument chooses the whole document (true) or only the body fragment (false),
        // as the assertions on body.html show; the location may be a plain path or a file URI.
        bean.saveToLocation(copy.getPath(), true);
        File body = new File(dir, "body.html");
        bean.saveToLocation(body.toURI().toString(), false);
        String bodyOnly = new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8);
        assertTrue(bodyOnly.contains("Typed") && !bodyOnly.contains("<body"), bodyOnly);
        // Reopening the full copy must give identical plain text, proving the save round-trips.
        String text = bean.getPlainText();
        bean.openLocation(copy.getPath());
        assertEquals(text, bean.getPlainText());
        // Embedding is switched on only for this save, so the image is written inline as a base64
        // PNG data URI instead of a file reference.
        bean.setEmbedAllImagesInsideTheDocument(true);
        bean.saveToLocation(copy.getPath(), true);
        bean.setEmbedAllImagesInsideTheDocument(false);
        assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("src=\"data:image/png;base64,"));
    }

    @Test
    void honoursOutputOptions() throws Exception {
        // By default the bean writes é as the numeric entity &#233; and indents with a newline and
        // two spaces, which the next assertion checks.
        bean.setContent("<html><body><p>caf\u00e9 <font color=\"#00ff00\">green</font></p></body></html>");
        String content = bean.getContent();
        assertTrue(content.contains("caf&#233;") && content.contains("\n  "), content);
        try {
            bean.setDontConvertCharacters(true);
            bean.setDisableIndentingAndLineBreaks(true);
            bean.setForceCSSOutput(true);
            bean.setDefaultCharset("ISO-8859-1");
            content = bean.getContent();
            // With all four options set: é stays literal, no newline is emitted, and the font tag
            // is rewritten as CSS.
            assertTrue(content.contains("caf\u00e9") && !content.contains("\n") && !content.contains("<font"), content);
            File latin = new File(dir, "latin.html");
            bean.saveToLocation(latin.getPath(), false);
            // Read back as ISO-8859-1, where é is one byte, to confirm the default charset governs
            // the saved file.
            assertTrue(new String(Files.readAllBytes(latin.toPath()), "ISO-8859-1").contains("caf\u00e9"));
            // Entity escaping takes precedence over the don't-convert option, bringing &#233;
            // back.
            bean.setEscapeEntities(true);
            assertTrue(bean.getContent().contains("caf&#233;"));
        } finally {
            bean.setEscapeEntities(false);
            bean.setDontConvertCharacters(false);
            bean.setDisableIndentingAndLineBreaks(false);
            bean.setForceCSSOutput(false);
            bean.setDefaultCharset(null);
        }
    }

    @Test
    void uploadsAndPublishes() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A synchronized Vector because the handler runs on the server's threads; each record
        // holds method plus URI, Content-Type, and the body decoded as ISO-8859-1 so every byte
        // maps to one char and can be re-encoded exactly for MIME parsing.
        final Vector requests = new Vector();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                x.getRequestBody().transferTo(body);
                requests.addElement(new String[] {x.getRequestMethod() + " " + x.getRequestURI(),
                                                  x.getRequestHeaders().getFirst("Content-Type"), body.toString("ISO-8859-1")});
                // PUT answers 201 Created and anything else 200; -1 sends no response body.
                x.sendResponseHeaders(x.getRequestMethod().equals("PUT") ? 201 : 200, -1);
                x.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            bean.setGenerateUniqueImageFilenames(true);
            bean.setUploadedObjectsTranslationPath("/uploaded/images");
            // Expects a multipart POST with exactly two parts: the HTML first, the image second.
            assertTrue(bean.uploadMultipartContent(base + "/upload", true));
            String[] post = (String[])requests.elementAt(0);
            assertTrue(post[1].startsWith("multipart/form-data"));
            MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(post[2].getBytes("ISO-8859-1"), post[1]));
            assertEquals(2, parts.getCount());
            String content = new String(parts.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String imageName = parts.getBodyPart(1).getFileName();
            // A unique name keeps pic.png as its suffix but is not the bare name.
            assertTrue(imageName.endsWith("pic.png") && !imageName.equals("pic.png"), imageName);
            // The image reference is rewritten to the translation path followed by the uploaded
            // name.
            assertTrue(content.contains("src=\"/uploaded/images/" + imageName + "\""), content);
            assertEquals(ImageIO.read(new File(dir, "pic.png")).getWidth(),
                         ImageIO.read(parts.getBodyPart(1).getInputStream()).getWidth());

            // an image over the size limit stays out of the upload
            bean.setMaxFileUploadSize("10");
            // saveToLocation to an HTTP URL with this flag posts multipart data like
            // uploadMultipartContent; the size limit just set is small enough that only the HTML
            // part remains, and false sends the body fragment.
            bean.setUploadContentAsMultipartFormData(true);
            bean.saveToLocation(base + "/upload2", false);
            post = (String[])requests.elementAt(1);
            assertEquals(1, new MimeMultipart(new ByteArrayDataSource(post[2].getBytes("ISO-8859-1"), post[1])).getCount());
            assertFalse(post[2].contains("<body"));
            bean.setMaxFileUploadSize("1M");

            bean.setGenerateUniqueImageFilenames(false);
            bean.setUploadedObjectsTranslationPath(null);
            // WebDAV publishing PUTs the image first and then the page, both under the page's
            // directory; without a translation path the page keeps src="pic.png".
            bean.setPublishContentUsingWebDAV(true);
            bean.saveToLocation(base + "/dav/page.html", true);
            assertEquals("PUT /dav/pic.png", ((String[])requests.elementAt(2))[0]);
            assertEquals("PUT /dav/page.html", ((String[])requests.elementAt(3))[0]);
            assertTrue(((String[])requests.elementAt(3))[2].contains("src=\"pic.png\"") && ((String[])requests.elementAt(3))[2].contains("bold"));
        } finally {
            bean.setPublishContentUsingWebDAV(false);
            bean.setUploadContentAsMultipartFormData(false);
            // Stops the server at once with no grace period.
            server.stop(0);
        }
    }

    /** Checks a multipart/related message: the HTML part refers to the image part by its Content-ID. */
    static void checkMime(MimeMessage message) throws Exception {
        // Content-ID values are wrapped in angle brackets, so substring strips the first and last
        // characters: "<abc>" becomes "abc", referenced as cid:abc.
        MimeMultipart related = (MimeMultipart)message.getContent();
        assertTrue(message.getContentType().startsWith("multipart/related"));
        assertEquals(2, related.getCount());
        String html = (String)related.getBodyPart(0).getContent();
        BodyPart image = related.getBodyPart(1);
        String cid = image.getHeader("Content-ID")[0];
        assertTrue(html.contains("src=\"cid:" + cid.substring(1, cid.length() - 1) + "\""), html);
        assertTrue(image.getContentType().startsWith("image/png"));
        assertEquals(40, ImageIO.read(image.getInputStream()).getWidth());
    }

    @Test
    void buildsMimeMessageAndMailsIt() throws Exception {
        String mime = bean.getContentAsMultipartMimeMessage();
        // MIME text must use CRLF line ends only: once every CRLF pair is removed no bare LF may
        // remain.
        assertFalse(mime.replace("\r\n", "").contains("\n"));
        Session session = Session.getInstance(new Properties());
        checkMime(new MimeMessage(session, new ByteArrayInputStream(mime.getBytes("ISO-8859-1"))));
        File eml = new File(dir, "page.eml");
        assertTrue(bean.writeContentAsMultipartMessageToFile(eml.getPath()));
        // Writes to /dev/full fail, so the method must report failure by returning false rather
        // than throwing.
        assertFalse(bean.writeContentAsMultipartMessageToFile("/dev/full"));
        checkMime(new MimeMessage(session, Files.newInputStream(eml.toPath())));

        // The SMTP port actually bound is read back from the running server when the mail is sent.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        try {
            assertTrue(bean.sendEntireContentAsEmailMessage("127.0.0.1", mail.getSmtp().getPort(), "me@example.org",
                                                            "you@example.org", "Report"));
            // Waits up to 5000 ms for one message to arrive.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage received = mail.getReceivedMessages()[0];
            assertEquals("Report", received.getSubject());
            assertEquals("you@example.org", received.getAllRecipients()[0].toString());
            checkMime(received);
        } finally {
            mail.stop();
        }
    }

    @Test
    void savesDocxAndReopensIt() throws Exception {
        File docx = new File(dir, "page.docx");
        // An opened DOCX has no file location, so the later saveFile shows a chooser that
        // answerChooser must already be watching for.
        bean.saveDocxFile(docx.getPath());
        bean.openDocxFile(docx.getPath());
        String html = bean.getContent();
        // the opened DOCX has no file yet, so saving asks for one
        File saved = new File(dir, "fromdocx.html");
        answerChooser(saved);
        assertTrue(bean.saveFile());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("cell two"));
        assertTrue(html.contains("Report") && html.contains("cell two") && html.contains("second item"), html);
        // Bold may come back as CSS font-weight or a b tag, possibly followed by more start tags
        // before the word itself.
        assertTrue(html.matches("(?s).*(font-weight: *bold|<b>)[^<]*(<[^/][^>]*>)*bold.*"), html);
        assertTrue(html.contains("<li") && html.contains("<table") && html.contains("<img"), html);
        // Lower-cased so #FF0000 also matches, whether written as a color attribute or CSS.
        assertTrue(html.toLowerCase().matches("(?s).*color[=:\" ]*#ff0000.*"), html);
    }

    @Test
    void exportsFoThatFopRenders() throws Exception {
        String fo = bean.getFOXMLContent();
        // The length accessor, spelled as it stands, must agree with the full string.
        assertEquals(fo.length(), bean.getFOXMLContentLenght());
        // The portion takes an offset and a length: offset 10, length 20 yields characters 10 to
        // 29, the same as substring(10, 30).
        assertEquals(fo.substring(10, 30), bean.getFOXMLContentPortion(10, 20));
        // Parsing throws if the FO output is not well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(fo.getBytes(StandardCharsets.UTF_8)));
        assertTrue(fo.contains("font-weight=\"bold\">bold</fo:inline>") && fo.contains("fo:list-block")
                   && fo.contains("fo:table-cell") && fo.contains("fo:external-graphic"), fo);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The base URI is the temp directory so the external-graphic pic.png resolves when FOP
        // renders.
        Fop fop = FopFactory.newInstance(dir.toURI()).newFop("application/pdf", pdf);
        // An identity transformer streams the FO text into FOP's SAX handler, which writes the PDF
        // into the buffer.
        TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(fo)),
                                                                    new SAXResult(fop.getDefaultHandler()));
        // The short sample page fits on one PDF page.
        assertEquals(1, fop.getResults().getPageCount());
        String text = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
        assertTrue(text.contains("cell two"), text);
    }

    @Test
    void exportsPdfPageByPage() throws Exception {
        StringBuffer html = new StringBuffer("<html><body><h1>Long report</h1>");
        // Ninety paragraphs force the output over several pages.
        for (int i = 0; i < 90; i++) html.append("<p>Paragraph number ").append(i).append(" with <b>bold</b> words</p>");
        bean.setContent(html.append("</body></html>").toString());
        bean.setPrintHeader("Header text");
        bean.setPDFExportOutputEncoding("Cp1252");
        File pdf = new File(dir, "page.pdf");
        // The chooser must be answered before exportAsPDF blocks waiting for a file.
        answerChooser(pdf);
        bean.exportAsPDF();

        HTMLEditor editor = bean.getHTMLEditorInstance();
        // A separate PrintingSystem paginates the same editor pane with the same header; print is
        // called with rising page indexes until it stops returning PAGE_EXISTS, and that count is
        // the expected PDF page total.
        PrintingSystem ps = new PrintingSystem(true);
        ps.setPrintableEditor(editor.getInternalJEditorPane());
        ps.setHeader("Header text");
        ps.startPrintingPreferences();
        PageFormat format = ps.getCurrentPageFormat();
        int pages = 0;
        while (ps.print(new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB).createGraphics(), format, pages) == Printable.PAGE_EXISTS) pages++;
        ps.endPrintingPreferences();

        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(pages > 1);
        assertEquals(pages, reader.getNumberOfPages());
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String first = extractor.getTextFromPage(1);
        assertTrue(first.contains("Long report") && first.contains("Paragraph number 0") && first.contains("Header text"), first);
        assertTrue(extractor.getTextFromPage(pages).contains("Paragraph number 89"));
        // The PDF page width must match the page format's width within half a point.
        assertEquals((float)format.getWidth(), reader.getPageSize(1).getWidth(), 0.5f);
    }
}
