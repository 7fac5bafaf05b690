package obnotia.administration.editors;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.ParagraphView;

/**
 * One line of preformatted text (white-space:pre): never wrapped, always shown even when blank,
 * with tab stops every eight characters.
 */
public class PreParagraphView extends ParagraphView {

	public PreParagraphView(Element elem) {
		super(elem);
	}

	public boolean isVisible() {
		return true;
	}

	public float getMinimumSpan(int axis) {
		// The minimum width equals the preferred width, so the line is never squeezed narrower
		// than its text.
		if (axis == X_AXIS)
			return getPreferredSpan(axis);
		return super.getMinimumSpan(axis);
	}

	public int getResizeWeight(int axis) {
		return axis == X_AXIS ? 1 : 0;
	}

	public float getAlignment(int axis) {
		if (axis == X_AXIS)
			return 0;
		return super.getAlignment(axis);
	}

	/**
	 * Lays the line out as if it had unlimited width, so it never breaks.
	 */
	protected void layout(int width, int height) {
		super.layout(Integer.MAX_VALUE - 1, height);
	}

	/**
	 * Without a tab set, left aligned text gets a tab stop every eight widths of 'W' from the tab
	 * base.
	 */
	public float nextTabStop(float x, int tabOffset) {
		if (getTabSet() != null || StyleConstants.getAlignment(getAttributes()) != StyleConstants.ALIGN_LEFT)
			return super.nextTabStop(x, tabOffset);
		Font f = getStyleSheet().getFont(getAttributes());
		Container c = getContainer();
		// Before the view sits in a container, the default toolkit still gives metrics for the
		// font.
		FontMetrics fm = c != null ? c.getFontMetrics(f) : Toolkit.getDefaultToolkit().getFontMetrics(f);
		int tab = 8 * fm.charWidth('W');
		// A zero-width 'W' would make no tab stop move forward, so the tab advances nothing.
		if (tab <= 0)
			return x;
		float base = getTabBase();
		// With base 10 and 'W' 7 wide (tab 56), x 70 gives 10 + (1 + 1) * 56 = 122. x 66, exactly
		// on a stop, also gives 122, so a tab always moves forward.
		return base + ((int) ((x - base) / tab) + 1) * tab;
	}
}
