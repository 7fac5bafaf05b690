package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.CSS;

/**
 * View of a TD or TH: a block whose content is moved down inside the height the row gives it,
 * by its vertical-align (HTML valign, of the cell or else of its row), middle by default.
 */
public class CustomTableCelView extends CustomBlockView {

	public CustomTableCelView(Element elem) {
		super(elem, View.Y_AXIS);
	}

	/** The allocation of the last paint, in component coordinates. */
	Rectangle myRect;

	/** How far the content is moved down. */
	int alignmentShift = 0;

	/**
	 * The shift is only added in getOffset: the content spans that give the cell its preferred
	 * height stay unshifted.
	 */
	protected void layout(int width, int height) {
		super.layout(width, height);
		Object align = getAttributes().getAttribute(CSS.Attribute.VERTICAL_ALIGN);
		// The cell's own value wins; otherwise the row's value is used.
		if (align == null && getParent() != null) align = getParent().getAttributes().getAttribute(CSS.Attribute.VERTICAL_ALIGN);
		String valign = (align != null) ? align.toString().trim() : "middle";
		// Padding is taken off the content extent. For example, with a height of 100, an extent of
		// 70 and paddings of 5 and 5, free is 40: middle shifts by 20 and bottom by 40.
		int free = height - (getMaxSpan(0, getViewCount(), spans_Y, offsets_Y) - getTopPadding() - getBottomPadding());
		alignmentShift = 0;
		// There is no shift when the content fills or overflows the cell, or for top or any other
		// value.
		if (free > 0 && valign.equals("middle")) alignmentShift = free / 2;
		else if (free > 0 && valign.equals("bottom")) alignmentShift = free;
	}

	public int getOffset(int axis, int childIndex) {
		int offset = super.getOffset(axis, childIndex);
		return (axis == Y_AXIS) ? offset + alignmentShift : offset;
	}

	public void paint(Graphics g, Shape allocation) {
		myRect = allocation.getBounds();
		super.paint(g, allocation);
	}
}
