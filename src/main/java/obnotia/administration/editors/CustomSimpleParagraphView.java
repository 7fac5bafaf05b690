package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.html.ParagraphView;

/**
 * Plain HTML paragraph, used on Java 1.2 runtimes instead of CustomParagraphView.
 */
public class CustomSimpleParagraphView extends ParagraphView {

	public CustomSimpleParagraphView(Element elem) {
		// Adds nothing to javax.swing.text.html.ParagraphView.
		super(elem);
	}
}
