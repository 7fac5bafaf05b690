package obnotia.administration.editors;

import javax.swing.text.Element;

/**
 * Block view for a custom XML tag registered with the block rendering mode.
 */
public class CustomBlockXMLTagView extends CustomBlockView {

	public CustomBlockXMLTagView(Element elem, int axis) {
		super(elem, axis);
	}

	/**
	 * A tag the document keeps as a single leaf (its start or end mark) takes no room.
	 */
	public float getPreferredSpan(int axis) {
		// Zero on every axis for a leaf, so an empty start or end mark adds neither width nor
		// height.
		return getElement().isLeaf() ? 0 : super.getPreferredSpan(axis);
	}

	/**
	 * The same leaf rule applies, so layout can neither force nor stretch room for the mark.
	 */
	public float getMinimumSpan(int axis) {
		return getElement().isLeaf() ? 0 : super.getMinimumSpan(axis);
	}

	public float getMaximumSpan(int axis) {
		return getElement().isLeaf() ? 0 : super.getMaximumSpan(axis);
	}
}
