package obnotia.administration.editors;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.internet.MimeMessage;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import obnotia.administration.editors.extensions.DefaultReadonlyEditabilityEvaluator;
import obnotia.administration.editors.extensions.SimpleSMTPMailSender;

/**
 * J23: the library pieces that embedding programs use on their own.
 */
public class LibraryPiecesTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", "smtp"));

    @Test
    public void filterDropsForbiddenTagsAndKeepsTheirText() {
        String html = "<html><body><p>a<form x>b</form><TABLE><tr><td>c</td></tr></table>"
            + "<font face=x>d</font><span>e</span><script>f</script></p></body></html>";
        assertEquals("<p>abc<font face=x>d</font><span>e</span>f</p>",
            new HTMLFilter(html).getFilteredContent());
        assertEquals("<p>ab<TABLE><tr><td>c</td></tr></table>def</p>",
            new HTMLFilter(html, true, false).getFilteredContent());
    }

    @Test
    public void readonlyAndDeletableRules() throws Exception {
        HTMLDocument doc = new HTMLDocument();
        new HTMLEditorKit().read(new StringReader("<div editable=\"FALSE\">a</div><div editable=\"TRUE\">b</div>"
            + "<div editable=\"true\">c</div><div>d</div>"), doc, 0);
        Element body = doc.getDefaultRootElement().getElement(1);
        DefaultReadonlyEditabilityEvaluator e = new DefaultReadonlyEditabilityEvaluator();
        Element ro = body.getElement(0), upper = body.getElement(1), lower = body.getElement(2), none = body.getElement(3);
        assertTrue(e.isElementReadonly(ro));
        assertFalse(e.isElementDeletable(ro));
        assertFalse(e.isElementReadonly(upper));
        assertFalse(e.isElementDeletable(upper));
        assertTrue(e.isElementDeletable(lower));
        assertFalse(e.isElementReadonly(none));
        assertTrue(e.isElementDeletable(none));
    }

    @Test
    public void smtpSenderDeliversToARealServer() throws Exception {
        int port = greenMail.getSmtp().getPort();
        String message = "From: a@example.org\r\nTo: b@example.org\r\nSubject: Hello\r\n\r\nBody line\r\n.\r\n.dot line";
        assertTrue(new SimpleSMTPMailSender("127.0.0.1", port).send(message, "a@example.org", "b@example.org"));
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("Hello", received.getSubject());
        assertTrue(received.getContent().toString().contains("Body line\r\n.\r\n.dot line"));
    }
}
