package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ParagraphView;

/**
 * Paragraph view (P, H1-H6, DT, implied paragraphs) made of the project's Row views. Its insets
 * are padding and border only, because the parent box adds the CSS margins. Images floated left
 * or right inside the paragraph indent or shorten the rows beside them, and their rectangles are
 * kept for the parent box, which wraps the following views around them.
 */
public class CustomParagraphView extends ParagraphView implements CSSLayoutViews {

	public CustomParagraphView(Element elem) {
		super(elem);
		// Computed before the first layout. It is kept current by insertUpdate and removeUpdate.
		containsImages = hasImages();
	}

	/** True if the paragraph has an IMG; rows float images only then. */
	boolean containsImages;

	/** True if a row holds a left or right floated image. */
	boolean containsAlignedImages;

	/** Rectangles of the floated images, y from the paragraph's top. */
	Vector leftAlignedViewsPoly = new Vector();
	Vector rightAlignedViewsPoly = new Vector();

	/** Width that floated images reaching below the last row take on the left and the right. */
	float lastRowLeftInset;
	float lastRowRightInset;

	/** Written and undone by the parent box while it wraps this paragraph around images. */
	int upperOffsetRestriction;
	int upperSpanRestriction;

	/** The allocation of the last paint. */
	Rectangle myAllocation;

	/** Set while the superclass constructor runs, so it has no initializer. */
	int justification;

	CustomBoxPainter boxPainter;

	protected View createRow() {
		// The row starts with the whole layout span; getFlowSpan later replaces it with the row's
		// own span.
		Row row = new Row(getElement());
		row.parentSpan = layoutSpan;
		return row;
	}

	protected void setJustification(int j) {
		// A copy is kept so that getJustification can return it.
		justification = j;
		super.setJustification(j);
	}

	int getJustification() {
		return justification;
	}

	/**
	 * Insets are padding plus border. Nothing is read before there is a parent.
	 */
	protected void setPropertiesFromAttributes() {
		super.setPropertiesFromAttributes();
		// Without a parent, the superclass insets are left unchanged.
		if (getParent() == null) return;
		AttributeSet a = getAttributes();
		Element e = getElement();
		// CSS margins are left out because the parent box adds them. Each sum is cast to short, so
		// it must stay at or below 32767.
		setInsets((short) (ObnotiaUtilities.getTopPadding(this) + ObnotiaUtilities.getCellTopBorderSize(a, e)),
				(short) (ObnotiaUtilities.getLeftPadding(this) + ObnotiaUtilities.getCellLeftBorderSize(a, e)),
				(short) (ObnotiaUtilities.getBottomPadding(this) + ObnotiaUtilities.getCellBottomBorderSize(a, e)),
				(short) (ObnotiaUtilities.getRightPadding(this) + ObnotiaUtilities.getCellRightBorderSize(a, e)));
	}

	/**
	 * These overrides only make the methods public so other views can read the layout; getMyOffset
	 * calls getOffset on a parent paragraph.
	 */
	public short getLeftInset() {
		return super.getLeftInset();
	}

	public short getRightInset() {
		return super.getRightInset();
	}

	public int getOffset(int axis, int childIndex) {
		return super.getOffset(axis, childIndex);
	}

	public int getSpan(int axis, int childIndex) {
		return super.getSpan(axis, childIndex);
	}

	int indexOfView(View v) {
		return ObnotiaUtilities.indexOfView(v);
	}

	/**
	 * Only direct children are checked; an IMG nested inside another element does not count.
	 */
	boolean hasImages() {
		Element e = getElement();
		for (int i = 0; i < e.getElementCount(); i++) {
			if (ObnotiaUtilities.matchNameAttribute(e.getElement(i), HTML.Tag.IMG)) return true;
		}
		return false;
	}

	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		// Updated before the superclass handles the change, so the relayout it triggers knows
		// whether an IMG is still there.
		containsImages = hasImages();
		super.insertUpdate(e, a, f);
	}

	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		containsImages = hasImages();
		super.removeUpdate(e, a, f);
	}

	public int getTopMargin() {
		return ObnotiaUtilities.getTopMargin(this);
	}

	public int getBottomMargin() {
		return ObnotiaUtilities.getBottomMargin(this);
	}

	public int getLeftMargin() {
		return ObnotiaUtilities.getLeftMargin(this);
	}

	public int getRightMargin() {
		return ObnotiaUtilities.getRightMargin(this);
	}

	/**
	 * CSS position: the element's own value, else the one of the view attributes.
	 */
	String getPosition() {
		AttributeSet ea = getElement().getAttributes();
		Object position = null;
		if (ea.isDefined("position")) position = ea.getAttribute("position");
		else {
			position = getAttributes().getAttribute("position");
			if (position != null && !getAttributes().containsAttribute("position", position)) position = null;
		}
		// The result is trimmed, so " absolute " still matches, but the comparisons below are
		// case-sensitive. With no value, the result is empty and both tests are false.
		return (position != null) ? position.toString().trim() : "";
	}

	public boolean isAbsolutePositioning() {
		return getPosition().equals("absolute");
	}

	public boolean isRelativePositioning() {
		return getPosition().equals("relative");
	}

	public int getAbsoluteX() {
		return ObnotiaUtilities.getAbsoluteX(this);
	}

	public int getAbsoluteY() {
		return ObnotiaUtilities.getAbsoluteY(this);
	}

	/**
	 * Vertical offset in the parent: from the parent's layout when it is a block or paragraph,
	 * otherwise the preferred heights of the earlier siblings, counted from -1.
	 */
	int getMyOffset() {
		View parent = getParent();
		if (parent instanceof CustomBlockView) return ((CustomBlockView) parent).getOffset(Y_AXIS, ObnotiaUtilities.indexOfView(this));
		if (parent instanceof CustomParagraphView) return ((CustomParagraphView) parent).getOffset(Y_AXIS, ObnotiaUtilities.indexOfView(this));
		// With any other parent the offset is counted from -1, so a first child gets -1. If there
		// is no parent, a NullPointerException is thrown here.
		int offset = -1;
		for (int i = 0; i < parent.getViewCount() && parent.getView(i) != this; i++) {
			// The compound assignment truncates the sum after each step. For example, heights 10.5
			// and 10.5 give 9, then 19.
			offset += parent.getView(i).getPreferredSpan(Y_AXIS);
		}
		return offset;
	}

	/**
	 * Called by the parent box once it has placed this paragraph: with floated images the rows
	 * are flowed and placed again at the next layout. No preferenceChanged, as the parent is in
	 * its layout.
	 */
	void adjustChildRowsLayoutForAllRows() {
		if (containsAlignedImages) {
			layoutChanged(X_AXIS);
		}
	}

	/**
	 * Room taken at the top of row index by the floated images of the rows above it that reach
	 * down to it: {left, right}. The heights are the rows' preferred heights, as in the layout.
	 */
	int[] getFloatInsets(int index) {
		// Index 0 holds the left room and index 1 the right room. Both are zero when the paragraph
		// has no IMG.
		int[] insets = new int[2];
		if (!containsImages) return insets;
		// The top of row index is the sum of the preferred heights of the rows before it.
		int top = 0;
		for (int i = 0; i < index && i < getViewCount(); i++) {
			top += (int) getView(i).getPreferredSpan(Y_AXIS);
		}
		int y = 0;
		for (int i = 0; i < index && i < getViewCount(); i++) {
			if (getView(i) instanceof Row) {
				Row row = (Row) getView(i);
				for (int j = 0; j < row.getViewCount(); j++) {
					View v = row.getView(j);
					boolean left = row.isLeftAlignedView(v);
					// An image counts when its height, measured from its own row's top, passes the
					// top of row index. For example, with rows 20 high and a 50-high image in row
					// 0, rows 1 and 2 (tops 20 and 40) get its width, but row 3 (top 60) does not.
					if ((left || row.isRightAlignedView(v)) && y + v.getPreferredSpan(Y_AXIS) > top) {
						// Widths add up, so two left images reaching the same row take up room
						// side by side.
						insets[left ? 0 : 1] += (int) v.getPreferredSpan(X_AXIS);
					}
				}
			}
			y += (int) getView(i).getPreferredSpan(Y_AXIS);
		}
		return insets;
	}

	public int getFlowStart(int index) {
		return super.getFlowStart(index) + getFloatInsets(index)[0];
	}

	/**
	 * The layout width less the floated images beside the row and the row's text-indent. The row
	 * places its right-floated images from this span.
	 */
	public int getFlowSpan(int index) {
		int span = super.getFlowSpan(index);
		// An unbounded span (no width yet) and indexes past the last row are returned unchanged.
		if (span == Integer.MAX_VALUE || index >= getViewCount()) return span;
		int[] insets = getFloatInsets(index);
		// For example, a span of 500 with a 100 left float, an 80 right float and an indent of 20
		// leaves 300.
		span -= insets[0] + insets[1];
		if (getView(index) instanceof Row) {
			Row row = (Row) getView(index);
			span -= row.getLeftInset();
			row.parentSpan = span;
		}
		return span;
	}

	/**
	 * Every row puts its floated images first or last (the row does so itself only when it is
	 * the last one), then the rows beside floated images are placed, by their alignment, in the
	 * room the images leave.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		if (containsImages) {
			for (int i = 0; i < getViewCount(); i++) {
				// Rows must reorder their floated images before the superclass computes offsets
				// from them.
				if (getView(i) instanceof Row) ((Row) getView(i)).findImageChildView();
			}
		}
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);
		if (!containsImages) return;
		for (int i = 0; i < offsets.length; i++) {
			int[] insets = getFloatInsets(i);
			if (insets[0] == 0 && insets[1] == 0) continue;
			View v = getView(i);
			// For example, with a target of 400 and insets of 100 and 50, the room is 250. A row
			// with a maximum of 200 and alignment 0.5 gets offset 125 and span 200.
			int span = targetSpan - insets[0] - insets[1];
			int max = (int) v.getMaximumSpan(axis);
			if (max < span) {
				offsets[i] = insets[0] + (int) ((span - max) * v.getAlignment(axis));
				spans[i] = max;
			} else {
				offsets[i] = insets[0];
				// The span is never below the row's minimum, so a narrow gap can push a row past
				// the right float.
				spans[i] = Math.max((int) v.getMinimumSpan(axis), span);
			}
		}
	}

	/**
	 * After the layout, the rectangles of the floated images are collected for the parent box,
	 * with how far those reaching below the last row stand into the lines that follow.
	 */
	protected void layout(int width, int height) {
		super.layout(width, height);
		// Cleared on every layout, so rectangles from an earlier pass never remain.
		leftAlignedViewsPoly.removeAllElements();
		rightAlignedViewsPoly.removeAllElements();
		lastRowLeftInset = 0;
		lastRowRightInset = 0;
		int n = getViewCount();
		if (!containsImages || n == 0) {
			containsAlignedImages = false;
			return;
		}
		// The bottom of the last row, in the same coordinates as the rectangles below.
		int bottom = getTopInset() + getOffset(Y_AXIS, n - 1) + getSpan(Y_AXIS, n - 1);
		int right = getLeftInset() + width;
		for (int i = 0; i < n; i++) {
			if (!(getView(i) instanceof Row)) continue;
			Row row = (Row) getView(i);
			for (int j = 0; j < row.getViewCount(); j++) {
				View v = row.getView(j);
				boolean left = row.isLeftAlignedView(v);
				if (!left && !row.isRightAlignedView(v)) continue;
				Rectangle r = new Rectangle(getLeftInset() + getOffset(X_AXIS, i) + row.getOffset(X_AXIS, j),
						getTopInset() + getOffset(Y_AXIS, i) + row.getOffset(Y_AXIS, j),
						(int) v.getPreferredSpan(X_AXIS), (int) v.getPreferredSpan(Y_AXIS));
				if (left) {
					leftAlignedViewsPoly.addElement(r);
					// The left room runs from the paragraph's left edge to the image's right edge;
					// an image at x 10 and 90 wide gives 100.
					if (r.y + r.height > bottom) lastRowLeftInset = Math.max(lastRowLeftInset, r.x + r.width);
				} else {
					rightAlignedViewsPoly.addElement(r);
					// The right room runs from the image's left edge to the content's right edge;
					// with right 510 and x 430 it is 80.
					if (r.y + r.height > bottom) lastRowRightInset = Math.max(lastRowRightInset, right - r.x);
				}
			}
		}
		// Set from this pass's rectangles, which adjustChildRowsLayoutForAllRows and paint then
		// read.
		containsAlignedImages = leftAlignedViewsPoly.size() + rightAlignedViewsPoly.size() > 0;
	}

	/**
	 * Paints the background with the project's box painter, the rows (all of them when images
	 * float, as these may hang into the clip from a row outside it) and the border.
	 */
	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = allocation.getBounds();
		myAllocation = alloc;
		Rectangle clip = g.getClipBounds();
		// The painter is rebuilt whenever the current attributes are not equal to those it was
		// built with.
		if (boxPainter == null || !boxPainter.attr.equals(getAttributes())) {
			boxPainter = new CustomBoxPainter(getAttributes(), getStyleSheet(), this);
		}
		// The order is background first, then rows over it, then the border last.
		boxPainter.paint(g, alloc.x, alloc.y, alloc.width, alloc.height, this);
		int x = alloc.x + getLeftInset();
		int y = alloc.y + getTopInset();
		for (int i = 0; i < getViewCount(); i++) {
			Rectangle r = new Rectangle(x + getOffset(X_AXIS, i), y + getOffset(Y_AXIS, i), getSpan(X_AXIS, i), getSpan(Y_AXIS, i));
			// With no clip, every row is painted.
			if (clip == null || containsAlignedImages || r.intersects(clip)) paintChild(g, r, i);
		}
		ObnotiaUtilities.paintViewBorder(this, alloc, g);
	}
}
