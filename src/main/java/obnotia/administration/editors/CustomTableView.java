package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Empty "shadow" child appended to a table view on 1.2 JVMs, so that the table is laid out and
 * painted again (see ShadowRepaintTask). It takes no space and paints nothing.
 */
public class CustomTableView extends EmptyView {

	View attachedView;

	public CustomTableView(Element elem, View attachedView, boolean shadow) {
		super(elem);
		this.attachedView = attachedView;
	}

	View getAttachedView() {
		return attachedView;
	}
}
