package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Block with textfolding="true": a small box left of its first line folds it up to that first
 * line and unfolds it again when clicked.
 */
public class FoldingView extends CustomBlockView {

	boolean folded;
	/** Where the box was last painted, in the editor pane's coordinates. */
	Rectangle marker;
	FoldingMouseListener listener;

	public FoldingView(Element elem, int axis) {
		super(elem, axis);
	}

	public void setParent(View parent) {
		if (parent == null && listener != null) {
			listener.views.removeElement(this);
			listener = null;
		}
		super.setParent(parent);
	}

	void toggle() {
		folded = !folded;
		preferenceChanged(null, true, true);
		if (getContainer() != null)
			getContainer().repaint();
	}

	/**
	 * Height of the folded block: its first child and its top and bottom insets.
	 */
	float getFoldedSpan(float span) {
		if (!folded || getViewCount() == 0)
			return span;
		return Math.min(span, getTopInset() + getView(0).getPreferredSpan(Y_AXIS) + getBottomInset());
	}

	/**
	 * The parent block takes a child block's height from this; folded, only the first child counts.
	 */
	int getMaxSpan(int fromIndex, int toIndex, int[] spans, int[] offsets) {
		return super.getMaxSpan(fromIndex, folded ? Math.min(toIndex, 1) : toIndex, spans, offsets);
	}

	public float getPreferredSpan(int axis) {
		float span = super.getPreferredSpan(axis);
		return axis == Y_AXIS ? getFoldedSpan(span) : span;
	}

	public float getMinimumSpan(int axis) {
		float span = super.getMinimumSpan(axis);
		return axis == Y_AXIS ? getFoldedSpan(span) : span;
	}

	public float getMaximumSpan(int axis) {
		float span = super.getMaximumSpan(axis);
		return axis == Y_AXIS ? getFoldedSpan(span) : span;
	}

	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = allocation.getBounds();
		if (folded) {
			Graphics clipped = g.create();
			clipped.clipRect(alloc.x, alloc.y, alloc.width, alloc.height);
			super.paint(clipped, allocation);
			clipped.dispose();
		} else {
			super.paint(g, allocation);
		}
		Container c = getContainer();
		if (listener == null && c instanceof JComponent) {
			listener = (FoldingMouseListener) ((JComponent) c).getClientProperty(FoldingMouseListener.class);
			if (listener == null) {
				listener = new FoldingMouseListener();
				c.addMouseListener(listener);
				((JComponent) c).putClientProperty(FoldingMouseListener.class, listener);
			}
			listener.views.addElement(this);
		}
		marker = new Rectangle(Math.max(alloc.x - 11, 0), alloc.y + 2, 8, 8);
		Color old = g.getColor();
		g.setColor(Color.white);
		g.fillRect(marker.x, marker.y, marker.width, marker.height);
		g.setColor(Color.gray);
		g.drawRect(marker.x, marker.y, marker.width, marker.height);
		g.drawLine(marker.x + 2, marker.y + 4, marker.x + 6, marker.y + 4);
		if (folded)
			g.drawLine(marker.x + 4, marker.y + 2, marker.x + 4, marker.y + 6);
		g.setColor(old);
	}

	/**
	 * One per editor pane: finds the folding box under a click.
	 */
	static class FoldingMouseListener extends MouseAdapter {
		Vector views = new Vector();

		public void mousePressed(MouseEvent e) {
			for (int i = 0; i < views.size(); i++) {
				FoldingView v = (FoldingView) views.elementAt(i);
				if (v.marker != null && v.marker.contains(e.getPoint())) {
					v.toggle();
					return;
				}
			}
		}
	}
}
