package obnotia.administration.editors;

import javax.swing.text.Element;

/**
 * FORM block; laid out like any other CSS block so that margins and floats work around it.
 */
public class CustomFormView extends CustomBlockView {

	public CustomFormView(Element elem, int axis) {
		// Adds nothing of its own; all behaviour comes from CustomBlockView.
		super(elem, axis);
	}
}
