package obnotia.administration.editors;

import javax.swing.text.Element;

/**
 * Invisible view for head elements, comments, scripts and tags that neither HTML nor the custom
 * XML tag grammar knows. It takes no room in the layout.
 */
public class CustomUnknownTagView extends EmptyView {

	public CustomUnknownTagView(Element elem) {
		super(elem);
	}
}
