/*
 * Lays out a line-break element as an inline view with zero width that paints nothing and never
 * splits. It forces a line break, except when its element is the first of exactly two siblings and
 * the second carries a "CR" attribute. In that case it only offers a good break.
 */
package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

public class CustomBRView extends InlineView
{

	public CustomBRView(Element elem)
	{
		super(elem);
		StyleSheet sheet = getStyleSheet();
		attr = sheet.getViewAttributes(this);
	}

	public void paint(Graphics g, Shape allocation)
	{

	}

	/**
	 * Zero width on X means the break takes no horizontal room, while the inherited height keeps
	 * the line's height.
	 */
	public float getPreferredSpan(int axis)
	{
		if (axis == X_AXIS)
		{
			return 0;
		}
		return super.getPreferredSpan(axis);
	}

	public float getMaximumSpan(int axis)
	{
		if (axis == X_AXIS)
		{
			return 0;
		}
		return super.getMaximumSpan(axis);
	}

	public float getMinimumSpan(int axis)
	{
		if (axis == X_AXIS)
		{
			return 0;
		}
		return super.getMinimumSpan(axis);
	}

	/**
	 * Returning itself means layout cannot split it into fragments.
	 */
	public View createFragment(int start, int end)
	{
		return this;
	}

	public View breakView(int axis, int start, float pos, float len)
	{
		return this;
	}

	public int getBreakWeight(int axis, float pos, float len)
	{
		Element parent = getElement().getParentElement();
		// Example: a parent with children [this, x], where x has a CR attribute, gives
		// GoodBreakWeight. With three children it gives ForcedBreakWeight.
		if (parent != null && parent.getElementCount() == 2 && parent.getElement(parent.getElementCount() - 2) == getElement() && parent.getElement(parent.getElementCount() - 1).getAttributes().getAttribute("CR") != null)
		{
			return GoodBreakWeight;
		}
		return ForcedBreakWeight;
	}

	public float getPartialSpan(int start, int end)
	{
		return 0;
	}

	public float getTabbedSpan(float x, TabExpander expander)
	{
		// Returning x unchanged adds no width during tab expansion.
		return x;
	}
	AttributeSet attr;
}
