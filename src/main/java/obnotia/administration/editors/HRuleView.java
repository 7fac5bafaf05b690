package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Horizontal rule: an etched line, or a solid one with NOSHADE, between its CSS margins. SIZE
 * gives the thickness, the CSS or HTML width a length in pixels or percent, and the alignment
 * its place when narrower than the line. It always sits on a line of its own.
 */
public class HRuleView extends View {

	AttributeSet attr;
	int size = 2;
	boolean noshade;
	float ruleWidth = -1;
	boolean percentWidth;
	int alignment = StyleConstants.ALIGN_CENTER;
	int topMargin, bottomMargin, leftMargin, rightMargin;

	/** Gap kept above and below the line when the style sheet gives no margin. */
	static final int GAP = 4;

	public HRuleView(Element elem) {
		super(elem);
	}

	public AttributeSet getAttributes() {
		return attr != null ? attr : getElement().getAttributes();
	}

	public void setParent(View parent) {
		super.setParent(parent);
		if (parent != null)
			setPropertiesFromAttributes();
	}

	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.changedUpdate(e, a, f);
		setPropertiesFromAttributes();
		preferenceChanged(null, true, true);
	}

	void setPropertiesFromAttributes() {
		StyleSheet sheet = ((HTMLDocument) getDocument()).getStyleSheet();
		attr = sheet.getViewAttributes(this);
		AttributeSet own = getElement().getAttributes();

		alignment = StyleConstants.ALIGN_CENTER;
		Object align = own.getAttribute(HTML.Attribute.ALIGN);
		if (align != null) {
			if (align.toString().equalsIgnoreCase("left"))
				alignment = StyleConstants.ALIGN_LEFT;
			else if (align.toString().equalsIgnoreCase("right"))
				alignment = StyleConstants.ALIGN_RIGHT;
		}
		noshade = own.getAttribute(HTML.Attribute.NOSHADE) != null;

		size = 2;
		Object s = own.getAttribute(HTML.Attribute.SIZE);
		if (s != null) {
			float n = ObnotiaUtilities.getNumberFromCSString(s.toString());
			if (n >= 1)
				size = (int) n;
		}

		ruleWidth = -1;
		Object w = attr.getAttribute(CSS.Attribute.WIDTH);
		if (w == null)
			w = own.getAttribute(HTML.Attribute.WIDTH);
		if (w != null) {
			String text = w.toString().trim();
			percentWidth = text.endsWith("%");
			ruleWidth = ObnotiaUtilities.getNumberFromCSString(percentWidth ? text.substring(0, text.length() - 1) : text);
		}

		topMargin = ObnotiaUtilities.getTopMargin(this);
		bottomMargin = ObnotiaUtilities.getBottomMargin(this);
		leftMargin = ObnotiaUtilities.getLeftMargin(this);
		rightMargin = ObnotiaUtilities.getRightMargin(this);
		if (topMargin <= 0)
			topMargin = GAP;
		if (bottomMargin <= 0)
			bottomMargin = GAP;
	}

	public void paint(Graphics g, Shape a) {
		Rectangle alloc = a.getBounds();
		int room = alloc.width - leftMargin - rightMargin;
		int width = room;
		if (ruleWidth > 0)
			width = Math.min(room, (int) (percentWidth ? room * ruleWidth / 100 : ruleWidth));
		int x = alloc.x + leftMargin;
		if (alignment == StyleConstants.ALIGN_RIGHT)
			x += room - width;
		else if (alignment == StyleConstants.ALIGN_CENTER)
			x += (room - width) / 2;
		int y = alloc.y + topMargin;

		Color old = g.getColor();
		if (noshade) {
			Object c = attr.getAttribute(CSS.Attribute.COLOR);
			g.setColor(c != null ? ((HTMLDocument) getDocument()).getStyleSheet().getForeground(attr) : Color.darkGray);
			g.fillRect(x, y, width, size);
		} else {
			Container host = getContainer();
			Color bg = host != null ? host.getBackground() : Color.white;
			g.setColor(Color.gray);
			g.drawLine(x, y, x + width - 1, y);
			g.drawLine(x, y, x, y + size - 1);
			g.setColor(Color.white.equals(bg) ? Color.lightGray : Color.white);
			g.drawLine(x, y + size - 1, x + width - 1, y + size - 1);
			g.drawLine(x + width - 1, y, x + width - 1, y + size - 1);
		}
		g.setColor(old);
	}

	public float getPreferredSpan(int axis) {
		if (axis == X_AXIS)
			return 1;
		return size + topMargin + bottomMargin;
	}

	public int getResizeWeight(int axis) {
		return axis == X_AXIS ? 1 : 0;
	}

	/**
	 * A forced break on the line axis puts the rule on a row of its own.
	 */
	public int getBreakWeight(int axis, float pos, float len) {
		return axis == X_AXIS ? ForcedBreakWeight : BadBreakWeight;
	}

	public View breakView(int axis, int offset, float pos, float len) {
		return null;
	}

	public Shape modelToView(int pos, Shape a, Position.Bias b) {
		Rectangle r = a.getBounds();
		if (pos > getStartOffset())
			return new Rectangle(r.x + r.width, r.y, 0, r.height);
		return new Rectangle(r.x, r.y, 0, r.height);
	}

	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
		Rectangle r = a.getBounds();
		bias[0] = Position.Bias.Forward;
		if (x < r.x + r.width / 2)
			return getStartOffset();
		return getEndOffset();
	}
}
