package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Empty "shadow" child appended to a table view on 1.2 JVMs, so that the table is laid out and
 * painted again (see ShadowRepaintTask). It takes no space and paints nothing.
 */
public class CustomTableView extends View {

	View attachedView;

	public CustomTableView(Element elem, View attachedView, boolean shadow) {
		super(elem);
		this.attachedView = attachedView;
	}

	View getAttachedView() {
		return attachedView;
	}

	public float getPreferredSpan(int axis) {
		return 0;
	}

	public void paint(Graphics g, Shape allocation) {
	}

	public Shape modelToView(int pos, Shape a, Position.Bias b) {
		Rectangle r = a.getBounds();
		return new Rectangle(r.x, r.y, 0, r.height);
	}

	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
		bias[0] = Position.Bias.Forward;
		return getStartOffset();
	}
}
