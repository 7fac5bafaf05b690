/*
 * Works out the minimum, preferred and maximum spans of an HTML block view from its CSS width and
 * height, padding, borders and floating children, and paints the block with optional overflow
 * clipping and page-break lines. Each public span getter delegates to a get*Span_ method, then
 * stores the result and sets a flag; load, document-update and layout hooks clear all three flags.
 * For a BODY element inside CustomEditorPane, editor settings can force the horizontal span to the
 * visible width or to the CSS body width. A CSS getter value of -1 is treated as "no value given".
 */
package obnotia.administration.editors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.print.PageFormat;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

public class CustomBlockView extends CustomLayoutBoxView {

	public CustomBlockView(Element elem, int axis) {

		super(elem, axis);
	}

	/**
	 * Returns true only if the block has no explicit width and is neither clear:both nor
	 * clear:right, and each child floats left or right or is a CustomUnknownTagView. A block with
	 * no children passes once those checks hold.
	 */
	public boolean containsOnlyFloats() {

		if (getWidthCSSValue() != -1)
			return false;

		// The raw attribute text is checked as well, so a width written with %, em or auto counts
		// as explicit whatever getWidthCSSValue returned.
		if (getAttributes().getAttribute(CSS.Attribute.WIDTH) != null && (getAttributes().getAttribute(CSS.Attribute.WIDTH).toString().indexOf("%") != -1 || getAttributes().getAttribute(CSS.Attribute.WIDTH).toString().indexOf("em") != -1 || getAttributes().getAttribute(CSS.Attribute.WIDTH).toString().indexOf("auto") != -1))
			return false;

		if (getAttributes().getAttribute(HTML.Attribute.WIDTH) != null && (getAttributes().getAttribute(HTML.Attribute.WIDTH).toString().indexOf("%") != -1 || getAttributes().getAttribute(HTML.Attribute.WIDTH).toString().indexOf("em") != -1 || getAttributes().getAttribute(HTML.Attribute.WIDTH).toString().indexOf("auto") != -1))
			return false;

		if (!ObnotiaUtilities.isClearBothView(this, getStyleSheet()) && !ObnotiaUtilities.isClearRightView(this, getStyleSheet())) {

			for (int i = 0; i < getViewCount(); i++) {

				View v = getView(i);
				if ((!ObnotiaUtilities.isFloatLeftView(v, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(v, getStyleSheet())) && !(v instanceof CustomUnknownTagView)) {

					return false;
				}
			}
		} else
			return false;

		return true;
	}

	@Override
	public float getMaximumSpan(int axis) {

		// The field maxSpan keeps only the last result and not its axis, so it belongs to
		// whichever axis was asked for last.
		maxSpan = getMaximumSpan_(axis);
		maxSpanV = true;
		return maxSpan;
	}

	/**
	 * Tries, in order: hidden view (0), BODY wrap modes, the superclass for BODY and HTML, CSS
	 * width or height plus padding, float handling, and then per-axis fallbacks.
	 */
	public float getMaximumSpan_(int axis) {

		if (ObnotiaUtilities.isViewNotVisible(this, getStyleSheet()))
			return (float) 0.0;
		
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.X_AXIS && getContainer() != null && getContainer() instanceof CustomEditorPane) {

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnEditorSize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				// Uses the visible width less 10 pixels, so an 810-pixel visible area gives 800.
				Float width = new Float(((JComponent) this.getContainer()).getVisibleRect().width - 10);

				if (width != -1) {

					span = width;
					if (span != -1)
						return span;
				}
			}

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnBodySize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = getWidthCSSValue();

				if (width != -1) {

					// A CSS body width of 600 with 20 pixels of padding on each side gives 640.
					span = width + getLeftPadding() + getRightPadding();
					if (span != -1)
						return span;
				}
			}
		}

		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) || ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML)) {

			if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.Y_AXIS) {
			}

			return super.getMaximumSpan(axis);
		} else {

			if (axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = getWidthCSSValue();

				if (width != (float) -1) {

					// This path adds no border inset, unlike the fallback at the end of the X-axis
					// chain.
					span = width.floatValue() + getLeftPadding() + getRightPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}

			if (axis == View.Y_AXIS) {

				Float span = -1.0F;
				Float width = getHeightCSSValue();

				if (width != (float) -1) {

					span = width.floatValue() + getTopPadding() + getBottomPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}

			// A floated block's maximum width is its preferred width, so it does not stretch to
			// the available space.
			if (axis == View.X_AXIS && (ObnotiaUtilities.isFloatLeftView(this, getStyleSheet()) || ObnotiaUtilities.isFloatRightView(this, getStyleSheet()))) {

				return getPreferredSpan(View.X_AXIS);
			} else if (axis == View.X_AXIS && (ObnotiaUtilities.isFloatLeftView(this, getStyleSheet()) || ObnotiaUtilities.isFloatRightView(this, getStyleSheet()) || isAbsolutePositioning())) {

				Float span = super.getPreferredSpan(axis);
				Float prefSpan = span;

				Float minSpan = getMinimumSpan(axis);
				Float widthCSS = getWidthCSSValue();

				if (widthCSS != -1) {

					span = widthCSS.floatValue() + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();
					if (span == (float) -1)
						span = prefSpan;

					// The floating children's span plus padding and border wins if it is larger,
					// unless overflow is hidden; the same holds for the minimum.
					float floatSpan = getFloatingChildrenSpan(axis) + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();

					if (floatSpan > span && !ObnotiaUtilities.isOverflowHidden(this, getStyleSheet()))
						return floatSpan;

					if (minSpan > span && !ObnotiaUtilities.isOverflowHidden(this, getStyleSheet()))
						return minSpan;

					return span;
				} else {

					// With no CSS width, the result is the larger of the superclass preferred span
					// and the floating children's span plus padding and border.
					float floatSpan = getFloatingChildrenSpan(axis) + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();
					if (floatSpan > span)
						return floatSpan;
					else
						return span.floatValue();
				}
			} else if (axis == View.X_AXIS) {

				Float span = super.getMaximumSpan(axis);
				// This local maxSpan hides the cached field of the same name.
				Float maxSpan = span;

				if (getWidthCSSValue() != -1)
					span = getWidthCSSValue() + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();

				if (span == (float) -1)
					span = maxSpan;

				// The result is never smaller than the minimum span.
				Float min_span = getMinimumSpan(axis);
				if (span < min_span)
					return min_span;

				return span;
			} else if (axis == View.Y_AXIS) {

				// Falls back to the largest child extent from spans_Y and offsets_Y, cut down to
				// an int.
				int maxSpan = (int) getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);
				Float min_span = getMinimumSpan(axis);

				Float span = -1.0F;

				if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT) != null) {

					span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT).toString());

					// In effect both branches return any parsed height other than -1, so a height
					// of 40 is returned even when the minimum is 60.
					if (span > min_span)
						return span;
					else if (span != -1)
						return span;
				}

				return (float) maxSpan;
			} else {

				return super.getMaximumSpan(axis);
			}
		}
	}

	@Override
	public float getPreferredSpan(int axis) {

		prefSpan = getPreferredSpan_(axis);
		prefSpanV = true;
		return prefSpan;
	}

	/**
	 * Follows getMaximumSpan_, but only BODY, not HTML, goes to the superclass, and a block with
	 * no CSS width uses its floating children's span when that is wider.
	 */
	public float getPreferredSpan_(int axis) {

		if (ObnotiaUtilities.isViewNotVisible(this, getStyleSheet()))
			return (float) 0.0;
		
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.X_AXIS && getContainer() != null && getContainer() instanceof CustomEditorPane) {

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnEditorSize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = new Float(((JComponent) this.getContainer()).getVisibleRect().width - 10);

				if (width != -1) {

					span = width.floatValue();
					if (span != (float) -1)
						return span;
				}
			}

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnBodySize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = getWidthCSSValue();

				if (width != -1) {

					span = width + getLeftPadding() + getRightPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}
		}

		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY)) {

			if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.Y_AXIS) {
			}

			return super.getPreferredSpan(axis);
		} else {

			if (axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = getWidthCSSValue();

				if (width != -1) {

					span = width + getLeftPadding() + getRightPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}

			if (axis == View.Y_AXIS) {

				Float span = -1.0F;
				Float width = getHeightCSSValue();

				if (width != -1) {

					span = width + getTopPadding() + getBottomPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}

			if (axis == View.Y_AXIS) {

				int maxSpan = (int) getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);

				Float span = -1.0F;

				if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT) != null) {

					span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT).toString());

					if (span != (float) -1)
						return span.floatValue();
				}

				return (float) maxSpan;
			} else if (axis == View.X_AXIS) {

				Float span = getWidthCSSValue();
				if (span != -1)
					span = span + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();

				// The result is thrown away; the call only refreshes the cached minSpan field and
				// its flag.
				getMinimumSpan(axis);

				if (span != (float) -1)
					return span;

				{

					// Floats totalling 300 with 10 pixels of padding on each side and a 2-pixel
					// border inset give 322, which beats a superclass preferred span of 250.
					float floatSpan = getFloatingChildrenSpan(axis) + getLeftPadding() + getRightPadding() + getLeftRightBorderInset();
					if (floatSpan > super.getPreferredSpan(axis))
						return floatSpan;
				}
			}

			return super.getPreferredSpan(axis);
		}
	}

	/**
	 * Clears the three cache flags before the children are rebuilt; the update and layout
	 * overrides below do the same before delegating.
	 */
	protected void loadChildren(ViewFactory f) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.loadChildren(f);
	}

	@Override
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.changedUpdate(e, a, f);
	}

	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.insertUpdate(e, a, f);
	}

	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.removeUpdate(e, a, f);
	}

	protected void layout(int width, int height) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.layout(width, height);
	}

	@Override
	protected void updateLayout(DocumentEvent.ElementChange ec, DocumentEvent e, Shape a) {

		minSpanV = false;
		maxSpanV = false;
		prefSpanV = false;
		super.updateLayout(ec, e, a);
	}

	/**
	 * These hold the last span of each kind, and the V flags mark whether that kind has been
	 * computed since the last clear.
	 */
	float minSpan = 0;
	boolean minSpanV = false;
	float maxSpan = 0;
	boolean maxSpanV = false;
	float prefSpan = 0;
	boolean prefSpanV = false;

	@Override
	public float getMinimumSpan(int axis) {

		minSpan = getMinimumSpan_(axis);
		minSpanV = true;
		return minSpan;
	}

	/**
	 * The CSS width or height check runs before the BODY test, so an explicit size also sets a
	 * BODY's minimum.
	 */
	public float getMinimumSpan_(int axis) {

		if (ObnotiaUtilities.isViewNotVisible(this, getStyleSheet()))
			return (float) 0.0;
		
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.X_AXIS && getContainer() != null && getContainer() instanceof CustomEditorPane) {

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnEditorSize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = new Float(((JComponent) this.getContainer()).getVisibleRect().width - 10);

				if (width != -1) {

					span = width.floatValue();
					if (span != (float) -1)
						return span;
				}
			}

			if (((CustomEditorPane) getContainer()).isWrapParagraphLinesAlwaysOnBodySize() && axis == View.X_AXIS) {

				Float span = -1.0F;
				Float width = getWidthCSSValue();

				if (width != -1) {

					span = width + getLeftPadding() + getRightPadding();
					if (span != (float) -1)
						return span.floatValue();
				}
			}
		}

		if (axis == View.X_AXIS) {

			Float span = -1.0F;
			Float width = getWidthCSSValue();

			if (width != -1) {

				span = width + getLeftPadding() + getRightPadding();
				if (span != (float) -1)
					return span.floatValue();
			}
		}

		if (axis == View.Y_AXIS) {

			Float span = -1.0F;
			Float width = getHeightCSSValue();

			if (width != -1) {

				span = width + getTopPadding() + getBottomPadding();
				if (span != (float) -1)
					return span.floatValue();
			}
		}

		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY)) {

			if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && axis == View.Y_AXIS) {
			}

			return super.getMinimumSpan(axis);
		} else {

			if (axis == View.Y_AXIS) {

				int maxSpan = (int) getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);
				// Any error while reading the height falls back to the largest child extent.
				try {

					Float span = super.getMinimumSpan(axis);

					if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT) != null) {

						span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(), CSS.Attribute.HEIGHT).toString());

						if (span != -1)
							return span.floatValue();
					}
				} catch (Throwable thr) {
				}

				return (float) maxSpan;
			}

			// A superclass minimum of 200 with left and right insets of 8 each gives 184; this
			// also applies to axes other than X.
			float orig_span = super.getMinimumSpan(axis) - getLeftInset() - getRightInset();

			if (axis == View.X_AXIS) {

				float span = orig_span;

				return span;
			}

			return orig_span;
		}
	}

	/**
	 * Sets a clip for overflow:hidden, paints the superclass, restores the clip and then draws
	 * page breaks for BODY; the allocation must be a Rectangle.
	 */
	@Override
	public void paint(Graphics g, Shape allocation) {
		
		if (ObnotiaUtilities.isViewNotVisible(this, getStyleSheet()))
			return;

		Rectangle origClip = g.getClipBounds();

		if (ObnotiaUtilities.isOverflowHidden(this, getStyleSheet())) {

			Container container = getContainer();

			int w = (int) getWidthCSSValue();
			int h = (int) getHeightCSSValue();

			// Uses the CSS width and height when they are positive, otherwise the allocation's
			// size.
			Rectangle overflow = new Rectangle(((Rectangle) allocation).x, ((Rectangle) allocation).y, w > 0 ? w : ((Rectangle) allocation).width, h > 0 ? h : ((Rectangle) allocation).height);
			
			if (container != null) {

				// The clip never reaches beyond the container's visible area; the container must
				// be a JComponent.
				Rectangle intersection = overflow.intersection(((JComponent) container).getVisibleRect());

				// The clip is narrowed only when the CSS width or height is smaller than the
				// current clip, or when there is no clip and either size is set.
				if (origClip != null && w > 0 && w < origClip.width)
					g.setClip(intersection);

				else if (origClip != null && h > 0 && h < origClip.height)
					g.setClip(intersection);

				else if (origClip == null && (w > 0 || h > 0))
					g.setClip(intersection);
			}
		}

		try {

			// Errors from the superclass paint are caught, so restoring the clip and drawing page
			// breaks still happen.
			super.paint(g, allocation);
		} catch (Throwable thr) {
		}

		// Restores the previous clip, or none, so sibling views are not clipped by this block's
		// overflow.
		if (ObnotiaUtilities.isOverflowHidden(this, getStyleSheet()))
			g.setClip(origClip);

		if (paintPageBreaks && ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) && getContainer() != null && getContainer() instanceof CustomEditorPane) {

			PageFormat pageFormat = ((CustomEditorPane) getContainer()).getPageLayoutView();
			if (pageFormat != null) {

				g.setColor(Color.lightGray);

				Stroke s = ((Graphics2D) g).getStroke();
				((Graphics2D) g).setStroke(invisibleStroke);

				// Page to view scale: an imageable width of 450 over a body width of 600 gives
				// 0.75, so an imageable height of 600 covers 800 view pixels. A body with no CSS
				// width is measured by its allocation.
				float scale = (float) pageFormat.getImageableWidth() / (float) (getWidthCSSValue() > 0 ? getWidthCSSValue() : ((Rectangle) allocation).width);

				// Turns the page's imageable Y offset into a "px" string and parses it back as the
				// top offset of the first page.
				float topPadding = ObnotiaUtilities.getNumberFromCSString(new StringBuffer().append(pageFormat.getImageableY()).append("px").toString());

				// Converts the imageable page height into view pixels: 600 at a scale of 0.75
				// gives 800.
				float pageHeight = ((float) pageFormat.getImageableHeight()) / scale;

				Rectangle a = (Rectangle) allocation;
				int currentTotalPageOffset = 0;

				// With a.y at 0, pageHeight 800 and topPadding 72, lines fall at 872, 1672 and so
				// on until the allocation's bottom; a line moved up to a row top shifts the later
				// ones too.
				for (int i = (((int) a.y) + (int) ((pageHeight + topPadding) * 1.0f)); i < (int) (a.y + a.height); i += (int) pageHeight) {

					// Lines outside the clip are skipped; with no clip every line is drawn.
					if (origClip == null || (i <= (origClip.y + origClip.height) && i >= origClip.y)) {

						// A page break line must not cut through a text row:
						// if the location falls inside a Row shorter than a page,
						// move it to the top of that row.

						View currView = getRowView((int) (a.x + a.width / 2), (int) i, a, this);

						if (currView != null && currView.getParent() != null && currView.getParent() instanceof Row && ((Row) (currView.getParent())).rowRect.y < i && (((Row) (currView.getParent())).rowRect.y + ((Row) (currView.getParent())).rowRect.height) > i && ((Row) (currView.getParent())).rowRect.height < pageHeight) {

							i = ((Row) (currView.getParent())).rowRect.y;
						}

						// Draws across the full allocation width with the dashed stroke.
						g.drawLine((int) a.x, (int) i, (int) (a.x + a.width - 1), (int) i);
					}
				}

				((Graphics2D) g).setStroke(s);
			}
		}
	}

	/**
	 * Walks down from parent to the child under (x, y), recursing until it reaches a Row or no
	 * child is found, and returns the last view reached.
	 */
	View getRowView(int x, int y, Shape a, View parent) {

		int index;
		View v;
		Shape alloc;

		index = parent.getViewIndex(x, y, a);
		v = parent.getView(index);
		alloc = parent.getChildAllocation(index, a);

		while (v != null && !(v instanceof Row)) {

			index = v.getViewIndex(x, y, alloc);

			if (index == -1) {

				break;
			}

			View v1 = v.getView(index);

			alloc = v.getChildAllocation(index, alloc);

			if (v1 == null)
				break;

			v = getRowView(x, y, alloc, v1);
		}

		return v;
	}

	/**
	 * When true, BODY painting draws page-break lines.
	 */
	boolean paintPageBreaks = true;

	static float dashed_dash[] = { 2f };

	/**
	 * A 1-pixel stroke with 2-pixel dashes and gaps, used for the page-break lines.
	 */
	static BasicStroke invisibleStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, dashed_dash, 0f);
	static BasicStroke invisibleStroke1 = new BasicStroke(5.0f);

	/**
	 * A view hidden by the style sheet reports itself as invisible, whatever the superclass says.
	 */
	@Override
	public boolean isVisible() {
		
		if (ObnotiaUtilities.isViewNotVisible(this, getStyleSheet()))
			return false;
		
		return super.isVisible();
	}
}
