/*
 * Paints a 20-pixel-thick ruler with ticks in inches, centimetres or pixels that follow the
 * editor's zoom. On a horizontal ruler, the user can also drag three markers: left indent,
 * first-line indent and right margin. Mark positions are pushed in through the setters. A mouse
 * press chooses a marker, and drags move it while keeping minDistance from the opposite marker and
 * reporting the x to htmlEditor.moveHorizontalRuler. On release, the pixel offset is converted
 * back to unzoomed units and htmlEditor changes the indent or margin. The ruler also listens for
 * resizes of another component and tracks that component's width or height.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.border.BevelBorder;

/** A horizontal or vertical ruler with draggable indent and margin markers. */

public class Ruler extends JComponent implements ComponentListener, MouseMotionListener, MouseListener
{
	/**
	 * Screen resolution in pixels per inch, used as the pixel length of one inch.
	 */
	public static final int INCH = Toolkit.getDefaultToolkit().getScreenResolution();

	/**
	 * Same value as INCH, so pixel mode's units come out as PIXEL / INCH = 1.
	 */
	public static final int PIXEL = Toolkit.getDefaultToolkit().getScreenResolution();

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/** The thickness of the ruler */
	public static final int SIZE = 20;

	/**
	 * HORIZONTAL or VERTICAL; only a horizontal ruler paints markers and has its margins refreshed
	 * on resize.
	 */
	public int orientation;
	public boolean isMetric;
	public boolean isPixel;

	/**
	 * Step in pixels between the candidate tick positions visited by paintComponent.
	 */
	private int increment;
	/**
	 * Pixels per labelled unit; only positions that are multiples of it get a tick and a label.
	 */
	private int units;

	HTMLEditor htmlEditor;

	public Ruler(int orientation, boolean pixel)
	{
		this.orientation = orientation;
		isPixel = pixel;
		setIncrementAndUnits();
		setBorder(new BevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.gray));

		addMouseMotionListener(this);
		addMouseListener(this);
	}

	public void setIsMetric(boolean isMetric)
	{
		// Metric and pixel modes are toggled against each other, so setIsMetric(false) switches to
		// pixels and neither setter selects inches; inch mode comes from the constructor with
		// pixel false.
		this.isMetric = isMetric;
		isPixel = !isMetric;
		setIncrementAndUnits();
		repaint();
	}

	public void setIsPixel(boolean isPixel)
	{
		this.isPixel = isPixel;
		isMetric = !isPixel;
		setIncrementAndUnits();
		repaint();
	}

	/**
	 * Example at 96 dpi: metric gives units and increment of 37 (96 / 2.54 truncated), so every
	 * tick is labelled in centimetres. Inches give units 96 and increment 48, so half-inch steps
	 * are visited but not labelled. Pixels give units 1 and increment 50, which labels 50, 100,
	 * 150 and so on.
	 */
	private void setIncrementAndUnits()
	{
		if (isMetric)
		{
			units = (int) (INCH / 2.54);
			increment = units;
		}
		else if (isPixel)
		{
			units = (int) (PIXEL / (double) INCH);
			increment = 50;
		}
		else
		{
			units = INCH;
			increment = units / 2;
		}
	}

	public boolean isMetric()
	{
		return isMetric;
	}

	public boolean isPixel()
	{
		return isPixel;
	}

	public int getIncrement()
	{
		return increment;
	}

	/** Establish the preferred height of the panel. * */
	public void setPreferredHeight(int ph)
	{
		setPreferredSize(new Dimension(SIZE, ph));
	}

	/** Establish the preferred width of the panel. * */
	public void setPreferredWidth(int pw)
	{
		setPreferredSize(new Dimension(pw, SIZE));
	}

	/** @see javax.swing.JComponent#paintComponent */
	protected void paintComponent(Graphics g)
	{
		// Only the clip area is repainted; without a clip, the whole bounds are used.
		Rectangle drawHere = g.getClipBounds();

		// Fill clipping area with light gray.
		if (drawHere == null)
			drawHere = getBounds();

		g.setColor(new Color(220, 220, 220));
		g.fillRect(drawHere.x, drawHere.y, drawHere.width, drawHere.height);

		// Do the ruler labels in a small font that's black.
		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		g.setColor(Color.black);

		// Some vars we need.
		int end = 0;
		int start = 0;
		int tickLength = 0;
		String text = null;

		// Ticks are drawn at i * scale for a zoom above 1.0, so the clip is taken back to
		// unscaled positions.
		double zoom = 1.0;
		// A zoom at or below 1.0 is ignored, so ruler positions then match the unscaled pane.
		if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
			zoom = ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale;

		// Use clipping bounds to calculate first and last tick locations.
		if (orientation == HORIZONTAL)
		{
			// Start and end are rounded down to a multiple of increment after undoing the zoom.
			// Example: clip x 130, width 200, zoom 2 and increment 48 give start 48 and end (165 /
			// 48 + 1) * 48 = 192. Of 48, 96 and 144, only 96 is a multiple of units 96, so it is
			// drawn at x 192 with label 1.
			start = ((int) (drawHere.x / zoom) / increment) * increment;
			end = ((int) ((drawHere.x + drawHere.width) / zoom) / increment + 1) * increment;
		}
		else
		{
			start = ((int) (drawHere.y / zoom) / increment) * increment;
			end = ((int) ((drawHere.y + drawHere.height) / zoom) / increment + 1) * increment;
		}

		// Make a special case of 0 to display the number
		// within the rule and draw a units label.
		int textWidth = 0;
		// The origin gets a unit suffix and its own placement, then the loop starts one increment
		// later so 0 is not drawn twice.
		if (start == 0)
		{
			text = Integer.toString(0) + (isMetric ? " cm" : " in");
			// Pixel mode overrides the cm/in text, since isMetric is false in that mode.
			if (isPixel)
			{
				text = Integer.toString(0) + " px";
			}

			textWidth = g.getFontMetrics().stringWidth(text);
			tickLength = 5;

			if (orientation == HORIZONTAL)
			{
				g.drawLine(0, SIZE - 1, 0, SIZE - tickLength - 1);
				g.drawString(text, 2, SIZE - tickLength - 3);
			}
			else
			{
				g.drawLine(SIZE - 1, 0, SIZE - tickLength - 1, 0);
				g.drawString(text, SIZE - tickLength - textWidth - 1, 10);
			}

			text = null;
			start = increment;
			tickLength = 0; // Already drawn
		}

		// ticks and labels
		for (int i = start; i < end; i += increment)
		{
			// Positions that fall off a whole unit get tickLength 0 and are skipped, so only
			// labelled ticks are drawn.
			if (i % units == 0)
			{
				tickLength = 5;
				text = Integer.toString(i / units);
				textWidth = g.getFontMetrics().stringWidth(text);
			}
			else
			{
				tickLength = 3;
				text = null;
				tickLength = 0; // Not drawing any
			}

			if (text != null)
				textWidth = g.getFontMetrics().stringWidth(text);

			if (tickLength != 0)
				if (orientation == HORIZONTAL)
				{
					// Unzoomed positions are multiplied by zoom for drawing.
					int x = (int) (i * zoom);

					g.drawLine(x, SIZE - 1, x, SIZE - tickLength - 1);

					if (text != null)
						g.drawString(text, x - textWidth / 2, SIZE - tickLength - 3);
				}
				else
				{
					int y = (int) (i * zoom);

					g.drawLine(SIZE - 1, y, SIZE - tickLength - 1, y);

					// Vertical labels use a font rotated -90 degrees and are centred on the tick
					// by half the text width; the original font is restored so later text is
					// upright.
					Font f = g.getFont();
					Graphics2D g2d = (Graphics2D) g;
					int degrees = -90;
					AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(degrees));
					g2d.setFont(g2d.getFont().deriveFont(at));

					if (text != null)
						g.drawString(text, SIZE - tickLength - 3, y + textWidth / 2);

					g.setFont(f);
				}
		}

		// Indent marker.
		if (orientation == HORIZONTAL)
		{
			g.setColor(new Color(250, 250, 250));
			// The indent marker occupies the lower band, y 11 to 21, which matches the y test in
			// mousePressed.
			g.fill3DRect(currentMark - 5, 11, 10, 10, true);
		}

		// First line indent marker.
		if (orientation == HORIZONTAL)
		{
			g.setColor(new Color(250, 250, 250));
			// The first-line marker sits in the top band, y 0 to 9.
			g.fill3DRect(currentFirstLineMark - 5, 0, 10, 9, true);
		}

		if (orientation == HORIZONTAL)
		{
			g.setColor(new Color(250, 250, 250));
			// The right margin marker spans y 0 to 16; each marker is 10 pixels wide and centred
			// on its mark, as the ±5 hit test in mousePressed assumes.
			g.fill3DRect(currentRightMark - 5, 0, 10, 16, true);
		}
	}

	public void componentResized(ComponentEvent e)
	{
		// The source is another component being tracked; a horizontal ruler first refreshes its
		// marks from the document, so htmlEditor must be set.
		Component source = (Component) e.getSource();
		if (orientation == HORIZONTAL)
		{
			htmlEditor.updateRulerMargins((EditorHTMLDocument) htmlEditor.getInternalJEditorPane().getDocument());
			setPreferredWidth(source.getWidth());
		}
		else
			setPreferredHeight(source.getHeight());
	}

	/**
	 * startDrag holds the x of the press; difference is the last offset sent to htmlEditor on
	 * release.
	 */
	int startDrag = -1;
	int difference = -1;

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		// The right margin may not come closer than minDistance to the indent mark; moves past
		// that limit are ignored rather than clamped.
		if ((htmlEditor != null) && isEnabled() && draggingRight)
		{
			if (e.getX() >= currentMark + minDistance)
			{
				htmlEditor.moveHorizontalRuler(e.getX());
				setCurrentRightMark(e.getX());
				repaint();
			}
			return;
		}

		// Indent drags stay right of 0 and at least minDistance left of the right margin;
		// setCurrentMark also moves the first-line mark with it.
		if ((htmlEditor != null) && isEnabled() && draggingLeft && (e.getX() <= currentRightMark - minDistance) && (e.getX() > 0))
		{
			htmlEditor.moveHorizontalRuler(e.getX());
			setCurrentMark(e.getX());
			repaint();
		}

		// First-line drags are also kept at or to the right of the indent mark.
		if ((htmlEditor != null) && isEnabled() && draggingFirstLineLeft && (e.getX() <= currentRightMark - minDistance) && (e.getX() > 0)
				&& (e.getX() >= currentMark))
		{
			htmlEditor.moveHorizontalRuler(e.getX());
			setCurrentFirstLineMark(e.getX());
			repaint();
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		startDrag = e.getX();
		firstLineDifference = currentFirstLineMark - currentMark;

		// The hit test gives the right margin priority; the indent and first-line markers can
		// overlap in x, so the y position picks between them. A press elsewhere clears all drag
		// flags, so the following drag does nothing.
		if ((currentRightMark - 5 < e.getX()) && (e.getX() < currentRightMark + 5))
		{
			draggingRight = true;
			draggingLeft = false;
			draggingFirstLineLeft = false;
		}
		else if ((currentMark - 5 < e.getX()) && (e.getX() < currentMark + 5) && (e.getY() > getBounds().y + 10))
		{
			draggingLeft = true;
			draggingRight = false;
			draggingFirstLineLeft = false;
		}
		else if ((currentFirstLineMark - 5 < e.getX()) && (e.getX() < currentFirstLineMark + 5) && (e.getY() < getBounds().y + 10))
		{
			draggingFirstLineLeft = true;
			draggingRight = false;
			draggingLeft = false;
		}
		else
			draggingLeft = draggingRight = draggingFirstLineLeft = false;
	}

	public void mouseReleased(MouseEvent e)
	{
		if ((htmlEditor != null) && isEnabled() && draggingRight)
		{
			if (e.getX() >= currentMark + minDistance)
			{
				// The offset is converted to unzoomed units: a drag from 100 to 160 at scale 2.0
				// gives 30. The right margin grows by the negated value, so dragging right shrinks
				// it.
				difference = e.getX() - startDrag;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseRightMargin(-difference);
				htmlEditor.hideHorizontalRuler();
			}
			else
			{
				// A release beyond the limit is replaced by the offset to currentMark +
				// minDistance + 1. Example: mark 50, minDistance 30 and a press at 200 give -119,
				// which widens the margin by 119.
				difference = currentMark + minDistance - startDrag + 1;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseRightMargin(-difference);
				htmlEditor.hideHorizontalRuler();
			}
			return;
		}

		if ((htmlEditor != null) && isEnabled() && draggingLeft)
		{
			if (e.getX() <= currentRightMark - minDistance)
			{
				difference = e.getX() - startDrag;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseIndent(difference);
				htmlEditor.hideHorizontalRuler();
			}
			else
			{
				// Clamped as for the right margin, here to currentRightMark - minDistance - 1.
				difference = currentRightMark - minDistance - startDrag - 1;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseIndent(difference);
				htmlEditor.hideHorizontalRuler();
			}
		}

		if ((htmlEditor != null) && isEnabled() && draggingFirstLineLeft)
		{
			if (e.getX() <= currentRightMark - minDistance)
			{
				difference = e.getX() - startDrag;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseFirstLineIndent(difference);
				htmlEditor.hideHorizontalRuler();
			}
			else
			{
				difference = currentRightMark - minDistance - startDrag - 1;
				if ((htmlEditor != null) && (((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale > (float) 1.0))
					difference = (int) (difference / ((CustomEditorPane) htmlEditor.getInternalJEditorPane()).scale);

				htmlEditor.increaseFirstLineIndent(difference);
				htmlEditor.hideHorizontalRuler();
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	// indent marker
	int currentMark = 0;

	// right margin marker
	boolean draggingRight = false;
	boolean draggingLeft = false;
	boolean draggingFirstLineLeft = false;
	int currentRightMark = 0;
	int currentFirstLineMark = 0;
	/**
	 * Smallest gap in pixels kept between the indent and right margin marks while dragging; it is
	 * 0 until setMinimumDistance is called.
	 */
	int minDistance = 0;
	int firstLineDifference = 0;

	public void setCurrentMark(int mark)
	{
		// Keeps the first-line offset: with the mark at 20 and the first-line mark at 35, moving
		// the mark to 40 puts the first-line mark at 55.
		int diff = currentFirstLineMark - currentMark;
		currentMark = mark;
		setCurrentFirstLineMark(currentMark + diff);
	}

	public void setCurrentFirstLineMark(int mark)
	{
		// Sets only the first-line mark; the indent mark does not move.
		currentFirstLineMark = mark;
	}

	public void setCurrentRightMark(int mark)
	{
		currentRightMark = mark;
	}

	public void setMinimumDistance(int minDistance)
	{
		this.minDistance = minDistance;
	}
}
