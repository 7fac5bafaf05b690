package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * Default view of OBJECT and APPLET: nothing is loaded or run, a framed label names the tag and
 * what it would load, in the box given by WIDTH and HEIGHT.
 */
public class CustomObjectView extends ComponentView {

	public CustomObjectView(Element elem) {
		super(elem);
	}

	protected Component createComponent() {
		AttributeSet a = getElement().getAttributes();
		// DATA is tried first, then CODE, then CLASSID. The first one found is shown after the tag
		// name.
		Object src = a.getAttribute(HTML.Attribute.DATA);
		if (src == null)
			src = a.getAttribute(HTML.Attribute.CODE);
		if (src == null)
			src = a.getAttribute(HTML.Attribute.CLASSID);
		JLabel label = new JLabel(getElement().getName() + (src != null ? ": " + src : ""), JLabel.CENTER);
		label.setForeground(Color.gray);
		label.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		Dimension d = label.getPreferredSize();
		// Each axis is taken on its own. For example, WIDTH=200 with no HEIGHT gives 200 by the
		// label's preferred height.
		d = new Dimension(getSize(a, HTML.Attribute.WIDTH, d.width), getSize(a, HTML.Attribute.HEIGHT, d.height));
		// Minimum, preferred and maximum are equal, so the view keeps exactly this size.
		label.setPreferredSize(d);
		label.setMinimumSize(d);
		label.setMaximumSize(d);
		return label;
	}

	/**
	 * The attribute in pixels, or the given default when it is missing, relative or not a number.
	 */
	int getSize(AttributeSet a, HTML.Attribute key, int def) {
		Object v = a.getAttribute(key);
		if (v == null || v.toString().indexOf('%') != -1)
			return def;
		// Any fraction is dropped (120.7 gives 120), and a result of zero or less falls back to
		// the default.
		float n = ObnotiaUtilities.getNumberFromCSString(v.toString());
		return n > 0 ? (int) n : def;
	}
}
