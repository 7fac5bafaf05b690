package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * J11: printFile from the Oracle bean with quick print on, to the default CUPS queue, whose cups-pdf
 * printer writes each job as a PDF file into ~/PDF.
 */
public class PrintingTest {

    static final File OUT = new File(System.getProperty("user.home"), "PDF");

    /** Prints 70 paragraphs with quick print and returns the text of each page of the PDF the queue wrote. */
    static String[] print(String printStyleSheet) throws Exception {
        File[] old = OUT.listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
        HTMLEditorOracleBean bean = new HTMLEditorOracleBean();
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 70; i++)
            html.append("<p>Paragraph number " + i + " of the printed text.</p>");
        bean.setContent(html.append("</body></html>").toString());
        bean.setQuickPrint(true);
        bean.setPrintFirstPageHeader("FIRSTHEAD");
        bean.setPrintHeader("RUNHEAD of @#ObnotiaHTMLEditor-TotalPagesNumber#@");
        bean.setPrintFooter("FOOTTEXT of @#ObnotiaHTMLEditor-TotalPagesNumber#@");
        bean.setPrintPageNumber("Page @#ObnotiaHTMLEditor-PageNumber#@ of @#ObnotiaHTMLEditor-TotalPagesNumber#@");
        bean.setExternalStyleSheetForPrint(printStyleSheet);
        bean.printFile();
        File[] pdfs = null;
        for (int i = 0; i < 120 && (pdfs == null || pdfs.length == 0); i++) {
            Thread.sleep(500);
            pdfs = OUT.listFiles();
        }
        assertTrue(pdfs != null && pdfs.length == 1, "the queue wrote one PDF");
        Thread.sleep(1000);
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        String[] pages = new String[reader.getNumberOfPages()];
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        for (int i = 0; i < pages.length; i++)
            pages[i] = extractor.getTextFromPage(i + 1).replaceAll("\\s", "");
        reader.close();
        return pages;
    }

    @Test
    public void printsEveryPageWithHeadersFootersAndNumbers() throws Exception {
        String[] pages = print(null);
        assertEquals(3, pages.length);
        for (int i = 0; i < pages.length; i++) {
            assertEquals(i == 0, pages[i].contains("FIRSTHEAD"), "first-page header on page one only");
            assertEquals(i > 0, pages[i].contains("RUNHEADof3"), pages[i]);
            assertTrue(pages[i].contains("FOOTTEXTof3"), pages[i]);
            assertTrue(pages[i].contains("Page" + (i + 1) + "of3"), pages[i]);
        }
        assertTrue(pages[0].contains("Paragraphnumber0of") && pages[2].contains("Paragraphnumber69of"));
    }

    @Test
    public void printStyleSheetIsApplied() throws Exception {
        File css = File.createTempFile("print", ".css");
        FileWriter w = new FileWriter(css);
        w.write("p { font-size: 30pt }");
        w.close();
        assertTrue(print(css.toURI().toString()).length > 3);
    }
}
