package obnotia.administration.editors;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;

/**
 * BODY of the editing view: a CSS block that may always grow along its major axis, so the page
 * can be taller than its content.
 */
public class CustomBodyView extends CustomBlockView {

	public CustomBodyView(CustomHTMLFactory factory, Element elem, int axis) {
		super(elem, axis);
	}

	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		r = super.calculateMajorAxisRequirements(axis, r);
		// An unlimited maximum lets the parent stretch the body beyond its content, for example to
		// fill a taller viewport.
		r.maximum = Integer.MAX_VALUE;
		return r;
	}
}
