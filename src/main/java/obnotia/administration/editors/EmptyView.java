package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * View that takes no space and paints nothing. Used when no other view can be built for an
 * element, so that one bad element does not stop the rest of the view tree.
 */
public class EmptyView extends View {

	public EmptyView(Element elem) {
		super(elem);
	}

	public boolean isVisible() {
		return false;
	}

	public float getPreferredSpan(int axis) {
		return 0;
	}

	public float getMinimumSpan(int axis) {
		return 0;
	}

	public float getMaximumSpan(int axis) {
		return 0;
	}

	public void paint(Graphics g, Shape allocation) {
	}

	/**
	 * Every position maps to an empty rectangle at the allocation's origin.
	 */
	public Shape modelToView(int pos, Shape a, Position.Bias b) {
		Rectangle r = a.getBounds();
		return new Rectangle(r.x, r.y, 0, r.height);
	}

	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
		bias[0] = Position.Bias.Forward;
		return getStartOffset();
	}
}
