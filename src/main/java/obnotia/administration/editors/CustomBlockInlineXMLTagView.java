/*
 * Fills its whole allocation in red and logs each paint to standard output, then draws the
 * inherited inline content on top. Style attributes come from the HTML document's style sheet.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

public class CustomBlockInlineXMLTagView extends InlineView
{

	public CustomBlockInlineXMLTagView(Element elem, int axis)
	{
		super(elem);
	}

	protected Component createComponent()
	{
		getElement().getAttributes();
		Component comp = new JButton("Custom TAG");
		return comp;
	}

	public void paint(Graphics g, Shape allocation)
	{
		// Any shape that is not a Rectangle is reduced to its bounding box.
		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
		System.out.println(new StringBuffer().append("Painting: ").append(alloc));
		g.setColor(Color.red);
		g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
		// The inherited paint runs after the fill, so the text appears over the red background.
		super.paint(g, allocation);
	}

	/**
	 * Returns the style sheet of the underlying HTML document.
	 * 
	 * @return the style sheet
	 */
	protected StyleSheet getStyleSheet()
	{
		// The cast requires this view's document to be an HTMLDocument, or it throws
		// ClassCastException.
		HTMLDocument doc = (HTMLDocument) getDocument();
		return doc.getStyleSheet();
	}

	public AttributeSet getAttributes()
	{
		// The result is not cached, so every call asks the style sheet again for this view's
		// attributes.
		AttributeSet attr = null;
		if (attr == null)
		{
			StyleSheet sheet = getStyleSheet();
			attr = sheet.getViewAttributes(this);

		}
		return attr;
	}
}
