package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.html.ListView;

/**
 * Plain HTML list, used on Java 1.2 runtimes instead of CustomListView.
 */
public class CustomSimpleListView extends ListView {

	public CustomSimpleListView(Element elem) {
		// Adds nothing to javax.swing.text.html.ListView.
		super(elem);
	}
}
