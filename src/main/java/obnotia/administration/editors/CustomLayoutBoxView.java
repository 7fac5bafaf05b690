/*
 * Lays out, hit-tests and paints the children of an HTML block element in a Swing editor, placing
 * them by CSS float, clear, margins, padding, borders and absolute or relative position. The
 * horizontal pass (layoutMinorAxis) fills the offsets_X/spans_X caches and the vertical pass
 * (layoutMajorAxis) fills offsets_Y/spans_Y; getOffset, getSpan, getViewAtPoint and the rotation
 * helpers then read these caches. The vertical pass reads spans_X and targetSpan_X, so its row
 * tests rely on the horizontal pass having run first. Margin, padding and CSS size getters cache
 * their values behind flags that the document update methods clear. While a document loads, child
 * views are created later on the event thread.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.SizeRequirements;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * View of layout blocks such as div, p, blockquote, body. It lays out its children considering
 * the CSS of this block and of the children:
 * 1. float - left/right/none
 * 2. clear - none, left, right, both
 * 3. margins, padding and borders
 * 4. absolute and relative positioning
 */

public class CustomLayoutBoxView extends BlockView implements CSSLayoutViews {

	/**
	 * Takes over the document's loading flag. If the flag is set, this view records it and clears
	 * it on the document, so only the first view built during a load gets it from there. Views
	 * created below that one get it through setParent.
	 */
	public CustomLayoutBoxView(Element elem, int axis) {
		super(elem, axis);

		if (((EditorHTMLDocument)elem.getDocument()).loading) {
			loading = true;
			((EditorHTMLDocument)elem.getDocument()).loading = false;
		}
	}

	/**
	 * When true, loadChildren defers creating children to the event thread. It is cleared once the
	 * view for the last child element has been inserted.
	 */
	boolean loading = false;
	/**
	 * Set to true at the end of each complete vertical pass.
	 */
	boolean valid = false;
	/**
	 * One-shot request for getAttributes to resolve the view attributes again. getAttributes
	 * clears it after use.
	 */
	boolean forceChange = false;
	/**
	 * View attributes cached by getAttributes. They are resolved from the style sheet on first use
	 * and again after forceChange.
	 */
	AttributeSet attribs;
	/**
	 * Style sheet fetched on each getAttributes call.
	 */
	StyleSheet sheet_;

	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		HashMap elementsToSelectors = ((HTMLEditor.CustomStyleSheet)((EditorHTMLDocument)getDocument()).getStyleSheet()).elementsToSelectors;
		HashMap elementsToSelectorsWithoutClass = ((HTMLEditor.CustomStyleSheet)((EditorHTMLDocument)getDocument()).getStyleSheet()).elementsToSelectorsWithoutClass;
		HashMap elementStrings = ((HTMLEditor.CustomStyleSheet)((EditorHTMLDocument)getDocument()).getStyleSheet()).elementStrings; 
		// Each of the three style sheet maps is keyed by this element's hash code written as a
		// decimal string. Removing this element's entries keeps values computed before the change
		// from being looked up again.
		elementStrings.remove(getElement().hashCode() + "");
		elementsToSelectorsWithoutClass.remove(getElement().hashCode() + "");
		elementsToSelectors.remove(getElement().hashCode() + "");

		// Clearing every valid flag makes the next margin, padding, CSS size and size-requirement
		// lookup recompute from the changed attributes instead of returning cached numbers.
		bottomPaddingValid = false;rightPaddingValid = false;topPaddingValid = false;leftPaddingValid = false;bottomMarginValid = false;rightMarginValid = false;topMarginValid = false;leftMarginValid = false;
		heightValid = false;
		widthValid = false;
		minReqsValid = false;maxReqsValid = false;
		// Set before the superclass update, so the getAttributes call in setPropertiesFromAttributes
		// resolves the view attributes again from the style sheet rather than returning the cached
		// set.
		forceChange = true;
		super.changedUpdate(e, a, f);
	}

	/**
	 * Returns the cached view attributes. The set is resolved once, then one more time after
	 * changedUpdate sets forceChange, except for the html element, whose first set stays. In both
	 * cases the flag is cleared, so later calls return the cache.
	 */
	public AttributeSet getAttributes() {
		sheet_ = getStyleSheet();

		if (attribs == null)
			attribs = sheet_.getViewAttributes(this);
		if (forceChange) {
			if (!ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML))
				attribs = sheet_.getViewAttributes(this);
			forceChange = false;
		}
		return attribs;
	}

	boolean changed = false;

	public StyleSheet getStyleSheet() {
		return super.getStyleSheet();
	}

	/**
	 * A negative index returns null instead of reaching the superclass array lookup. Callers that
	 * pass an index such as myIndex-1 at index 0, or -1 from getMyIndex, get null rather than an
	 * array index error.
	 */
	public View getView(int n) {
		if (n < 0)
			return null;
		return super.getView(n);
	}

	/**
	 * Offsets come from the caches filled by the layout passes. Axis 0 reads offsets_X. Any
	 * request the X cache did not answer reads offsets_Y when the index fits. Only when neither
	 * cache holds the index does the BoxView offset apply. A negative index gives 0, and any error
	 * from the superclass also gives 0.
	 */
	public int getOffset(int axis, int childIndex) {

        if (axis == 0 && offsets_X != null && childIndex < offsets_X.length && childIndex >= 0)
			return offsets_X[childIndex];

		if (offsets_Y != null && childIndex < offsets_Y.length && childIndex >= 0)
			return offsets_Y[childIndex];

		if (childIndex < 0) return 0;

		try {
			return super.getOffset(axis, childIndex);
		} catch (Throwable thr) {
		};
		return 0;
	}

	/**
	 * Same lookup order as getOffset, over spans_X and spans_Y. Here the superclass call is not
	 * wrapped in a try block.
	 */
	public int getSpan(int axis, int childIndex) {
		if (axis == 0 && spans_X != null && childIndex < spans_X.length && childIndex >= 0)
			return spans_X[childIndex];

		if (spans_Y != null && childIndex < spans_Y.length && childIndex >= 0)
			return spans_Y[childIndex];

		if (childIndex < 0) return 0;
		return super.getSpan(axis, childIndex);
	}

	/**
	 * The margin getters cache their result until changedUpdate clears its ...MarginValid flag.
	 * The value is computed by ObnotiaUtilities from this view's CSS.
	 */
	public int getRightMargin() {
		if (!rightMarginValid) {
			rightMargin = ObnotiaUtilities.getRightMargin(this);
			rightMarginValid = true;
		}
		return rightMargin;
	}

	public int getLeftMargin() {
		if (!leftMarginValid) {
			leftMargin = ObnotiaUtilities.getLeftMargin(this);
			leftMarginValid = true;
		}
		return leftMargin;
	}

	public int getTopMargin() {
		if (!topMarginValid) {
			topMargin = ObnotiaUtilities.getTopMargin(this);
			topMarginValid = true;
		}
		return topMargin;
	}

	public int getBottomMargin() {
		if (!bottomMarginValid) {
			bottomMargin = ObnotiaUtilities.getBottomMargin(this);
			bottomMarginValid	= true;
		}
		return bottomMargin;
	}

	/**
	 * Values kept by the margin getters. Each one is current only while its matching
	 * ...MarginValid flag is true.
	 */
	int rightMargin = 0;
	int leftMargin = 0;
	int topMargin = 0;
	int bottomMargin = 0;

	/**
	 * Values kept by the padding getters. Each one already includes the border width on the same
	 * side.
	 */
	int rightPadding = 0;
	int leftPadding = 0;
	int topPadding = 0;
	int bottomPadding = 0;

	/**
	 * All flags start false, so the first call of each getter computes its value.
	 */
	boolean leftPaddingValid;
	boolean topPaddingValid;
	boolean rightPaddingValid;
	boolean bottomPaddingValid = false;
	boolean leftMarginValid;
	boolean topMarginValid;
	boolean rightMarginValid;
	boolean bottomMarginValid = false;

	public int getRightPadding() {
		if (!rightPaddingValid) {
			// The padding includes the cell border on the same side; for example, 5 px padding and
			// a 1 px border give 6. getRightInset returns this sum, so layout and the inside
			// allocation keep children within both padding and border. The other three sides work
			// the same way.
			rightPadding = ObnotiaUtilities.getRightPadding(this) + ObnotiaUtilities.getCellRightBorderSize(getAttributes(), getElement());
			rightPaddingValid = true;
		}

		return rightPadding;
	}

	public int getLeftPadding() {
		if (!leftPaddingValid) {
			leftPadding = ObnotiaUtilities.getLeftPadding(this) + ObnotiaUtilities.getCellLeftBorderSize(getAttributes(), getElement());
			leftPaddingValid = true;
		}

		return leftPadding;
	}

	public int getTopPadding() {
		if (!topPaddingValid) {
			topPadding = ObnotiaUtilities.getTopPadding(this) + ObnotiaUtilities.getCellTopBorderSize(getAttributes(), getElement());
			topPaddingValid = true;
		}

		return topPadding;
	}

	public int getBottomPadding() {
		if (!bottomPaddingValid) {
			bottomPadding = ObnotiaUtilities.getBottomPadding(this) + ObnotiaUtilities.getCellBottomBorderSize(getAttributes(), getElement());
			bottomPaddingValid = true;
		}

		return bottomPadding;
	}

	/**
	 * Set by the em and rem branches of getWidthCSSValue_ and getHeightCSSValue_ when they return
	 * a font-based size.
	 */
	boolean margin_right_em = false;
	boolean margin_left_em = false;

	/**
	 * Sum of the left and right border widths, read fresh on each call rather than through the
	 * padding caches.
	 */
	public int getLeftRightBorderInset() {
	   AttributeSet viewAttributes = getAttributes();
	   return ObnotiaUtilities.getCellLeftBorderSize(viewAttributes, getElement()) + ObnotiaUtilities.getCellRightBorderSize(viewAttributes, getElement());
	}

	/**
	 * Sum of the top and bottom border widths, read fresh on each call.
	 */
	public int getTopBottomBorderInset() {
	   AttributeSet viewAttributes = getAttributes();
	   return ObnotiaUtilities.getCellTopBorderSize(viewAttributes, getElement()) + ObnotiaUtilities.getCellBottomBorderSize(viewAttributes, getElement());
	}

	int rightAlignedImageOffset = 0;
	int leftAlignedImageOffset = 0;

	/**
	 * The BoxView insets are the padding-plus-border sums from the getters above, narrowed to
	 * short. A sum above 32767 would wrap.
	 */
	public short getLeftInset() {
		return (short)getLeftPadding();
	}

	public short getRightInset() {
		return (short)getRightPadding();
	}

	public short getTopInset() {
		return (short)getTopPadding();
	}

	public short getBottomInset() {
		return (short)getBottomPadding();
	}

	public void setInsets(short top, short left, short bottom, short right) {
		super.setInsets(top, left, bottom, right);
	}

	/**
	 * Finds this view among its parent's children by identity and returns -1 when it is absent.
	 * The parent must already be set.
	 */
	public int getMyIndex() {
		View parentView = getParent();
		int n = parentView.getViewCount();
		for (int i=0; i < n; i++) {
			View currView = parentView.getView(i);
			if (currView == this) return i;
		}
		return -1;
	}

	int initialOffset_X = 0;
	int initialOffset_Y = 0;

	int upperViewsOffset_Y = 0;

	/**
	 * Reset at the start of each horizontal pass. It is set once a paragraph child with aligned
	 * images has been placed, and from then on every later child in that pass goes through
	 * adjustParagraphLayout.
	 */
	boolean containsAlignedImages;

	/**
	 * Moves the float at index i so it does not overlap any earlier child, using the cached X/Y
	 * arrays. A right float starts against targetSpan and steps left by each overlapping
	 * child's width. When it reaches x <= 0, it drops by that child's height and restarts at the
	 * right edge. For example, with width 800, a 200-wide float starts at x = 600, and an
	 * overlapping 300-wide child moves it to x = 300. Index 0 has nothing before it and stays in
	 * place.
	 */
	void adjustFloatPositionsForView(int targetSpan, View view, int i) {

		if (i == 0) return;

		Rectangle currentRect = new Rectangle();
		currentRect.x = offsets_X[i];
		currentRect.y = offsets_Y[i];
		currentRect.width = spans_X[i];
		currentRect.height = spans_Y[i];

		if (view instanceof CSSLayoutViews && !((CSSLayoutViews)view).isAbsolutePositioning()) ;

		if (ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
		    currentRect.x = targetSpan-currentRect.width;

			boolean update = true;
			// Each run of the inner loop checks the earlier children in order and restarts from
			// the first after any move. A run that reaches the end without a break leaves update
			// false, set by the last non-overlapping child, which ends the search.
			while (update) {

				for (int j=0; j < i; j++) {
					getView(j);
					Rectangle prevRect = new Rectangle(offsets_X[j], offsets_Y[j], spans_X[j], spans_Y[j]);
					if (prevRect.intersects(currentRect) || currentRect.contains(prevRect) || prevRect.contains(currentRect)) {
						// The float moves left by the overlapping child's width only while its x
						// stays positive. Otherwise it drops below that child and starts again at
						// the right edge.
						if (currentRect.x-prevRect.width > 0) {
							currentRect.x -= prevRect.width;
							update = true;
							break;
						} else {
							currentRect.y += prevRect.height;
							currentRect.x = targetSpan-currentRect.width;
							update = true;
							break;
						}
					} else update = false;
				}
			}
			offsets_X[i] = currentRect.x;
			offsets_Y[i] = currentRect.y;
		} else {

			// Left floats restart at x = 0. They move just past an overlapping child if they still
			// fit in targetSpan, and otherwise drop below it.
			currentRect.x = 0;
			boolean update = true;
			while (update) {

				for (int j=0; j < i; j++) {
					getView(j);
					Rectangle prevRect = new Rectangle(offsets_X[j], offsets_Y[j], spans_X[j], spans_Y[j]);
					if (prevRect.intersects(currentRect) || currentRect.contains(prevRect) || prevRect.contains(currentRect)) {
						// Example: with targetSpan 800, a 300-wide float and an overlapping child
						// at x 0 that is 400 wide, 0 + 300 + 400 <= 800 holds, so the float moves
						// to x 400. With a 600-wide child instead, it drops below that child and
						// returns to x 0.
						if (prevRect.x+currentRect.width+prevRect.width <= targetSpan) {
							currentRect.x = prevRect.x+prevRect.width;
							update = true;
							break;
						} else {
							currentRect.y += prevRect.height;
							currentRect.x = 0;
							update = true;
							break;
						}
					} else update = false;
				}
			}
			offsets_X[i] = currentRect.x;
			offsets_Y[i] = currentRect.y;
		}
	}

	/**
	 * Repositions every child from index 1 onward using the cached X/Y arrays. A right float
	 * avoids only earlier right floats. Every other child, floating or not, restarts at x 0 and
	 * avoids only earlier left floats. The results overwrite offsets_X and offsets_Y.
	 */
	void adjustFloatPositions(int targetSpan) {

		Rectangle currentRect = new Rectangle();

		int rightSpan = 0;
		for (int i=1; i < getViewCount(); i++) {

			View view = getView(i);
			currentRect.x = offsets_X[i];
			currentRect.y = offsets_Y[i];
			currentRect.width = spans_X[i];
			currentRect.height = spans_Y[i];

			if (view instanceof CSSLayoutViews && !((CSSLayoutViews)view).isAbsolutePositioning()) ;
			if (ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {

				currentRect.x = targetSpan-currentRect.width;

				boolean update = true;
				while (update) {

					for (int j=0; j < i; j++) {
						View previousView = getView(j);
						Rectangle prevRect = new Rectangle(offsets_X[j], offsets_Y[j], spans_X[j], spans_Y[j]);
						if (ObnotiaUtilities.isFloatRightView(previousView, getStyleSheet()) &&
							(prevRect.intersects(currentRect) || currentRect.contains(prevRect) || prevRect.contains(currentRect))) {

							if (currentRect.x-prevRect.width > 0) {
								currentRect.x -= prevRect.width;
								update = true;
								break;
							} else {
								currentRect.y += prevRect.height;
								currentRect.x = targetSpan-currentRect.width;
								update = true;
								break;
							}
						} else update = false;
					}
				}
			    offsets_X[i] = currentRect.x;
			    offsets_Y[i] = currentRect.y;

			} else {
				
				currentRect.x = 0;
				boolean update = true;
				while (update) {
					
					for (int j=0; j < i; j++) {
						
						View previousView = getView(j);
						Rectangle prevRect = new Rectangle(offsets_X[j], offsets_Y[j], spans_X[j], spans_Y[j]);
						
						if (ObnotiaUtilities.isFloatLeftView(previousView, getStyleSheet()) &&
							(prevRect.intersects(currentRect) || currentRect.contains(prevRect) || prevRect.contains(currentRect))) {

							if (prevRect.x+currentRect.width+prevRect.width <= targetSpan) {
								currentRect.x = prevRect.x+prevRect.width;
								update = true;
								break;
							} else {
								currentRect.y += prevRect.height;
								currentRect.x = 0;
								update = true;
								break;
							}
						} else update = false;
					}
				}
			    offsets_X[i] = currentRect.x;
			    offsets_Y[i] = currentRect.y;
			}
		}
	}

	/**
	 * Reports a preference change on both axes with a null child. It does this directly when
	 * already on the event dispatch thread, and otherwise posts it there with invokeLater.
	 */
	private void safePreferenceChanged() {
		if (SwingUtilities.isEventDispatchThread()) {
			preferenceChanged(null, true, true);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					preferenceChanged(null, true, true);
				}
			});
		}
	}

	/**
	 * Creates one view per child element and inserts each at its own index with nothing removed,
	 * which needs the views before it to be present already. It runs from the runnable posted by
	 * loadChildren. A null factory loads nothing.
	 */
	protected void loadChildren_(ViewFactory f) {

		if (f == null) return;

		Element e = getElement();
		int n = e.getElementCount();

		if (n > 0) {

			// the first 10 children are loaded synchronously, the rest later on the event thread
			for (int i = 0; i < n; i++) {
				View[] added = new View[1];
				added[0] = f.create(e.getElement(i));
				// Posted runnables run in the order they were posted, so the deferred insertions
				// still fill the indexes in ascending order after the direct ones.
				if (i < 10) {
				    replace(i, 0, added);
				    // Loading ends once the last child element has been inserted.
				    if (i == getElement().getElementCount()-1 && loading) 
					    loading = false;
				} else 
				    replace_(i, 0, added);
			}
		}
	}

	/**
	 * Posts one insertion to the event thread; e is the number of views to remove, which is 0 when
	 * called from loadChildren_. Like the direct path, it ends loading when index i is the last
	 * child element.
	 */
	protected void replace_(final int i, final int e, final View[] added) {

        Runnable docUpdate = new Runnable() {
            public void run() {
				replace(i, e, added);
			    if (i == getElement().getElementCount()-1 && loading) 
				    loading = false;
            }            
        };

        SwingUtilities.invokeLater(docUpdate);
	}

    /**
     * Cached CSS sizes are dropped because the children change. Outside loading, the standard load
     * runs at once. While loading, the whole load is posted to the event thread, so the view has
     * no children when this method returns.
     */
    protected void loadChildren(ViewFactory f) {

		heightValid = false;
		widthValid = false;

        if (!loading) {
	        super.loadChildren(f);
			return;
        }

	    final ViewFactory fac = f;
	    
        Runnable docUpdate1 = new Runnable() {
            public void run() {
				loadChildren_(fac); 
            }            
        };
        
        SwingUtilities.invokeLater(docUpdate1);
    }

	/**
	 * Scratch rectangle returned by getInsideAllocation. Each call overwrites it, so a caller must
	 * use or copy the result before calling again.
	 */
	Rectangle insideAlloc = new Rectangle();


	/**
	 * Shrinks the allocation by the padding-plus-border insets. For example, 0,0,500,300 with left
	 * and right insets of 10 and top and bottom insets of 5 becomes 10,5,480,290. A null shape
	 * returns null.
	 */
	protected Rectangle getInsideAllocation(Shape a) {
		if (a == null) return null;
		Rectangle alloc;
		if (a instanceof Rectangle) {
			alloc = (Rectangle) a;
		} else {
			alloc = a.getBounds();
		}

		insideAlloc.setBounds(alloc);
		insideAlloc.x += getLeftInset();
		insideAlloc.y += getTopInset();
		insideAlloc.width -= getLeftInset() + getRightInset();
		insideAlloc.height -= getTopInset() + getBottomInset();

		return insideAlloc;
	}

	/**
	 * Starts from the span already used by right floats and walks back from index i. It subtracts
	 * the width of each earlier right float until the view at i fits: correctOffset + _spans[i] <
	 * targetSpan. The result is the reduced right-float span that the caller uses to
	 * compute the new x.
	 */
	int getAdjustedRightSpan(int i, int rightSpan, int targetSpan, int _spans[]) {

		 int correctOffset = rightSpan;
		 // walks back over the previous right floats, removing their spans until the view fits
		 for (int j=i; j>=0; j--) {
			 View previousX = ObnotiaUtilities.getPreviousLayoutView(j, this);
			 if (previousX != null && ObnotiaUtilities.isFloatRightView(previousX, getStyleSheet())) {
				 // Example: with targetSpan 800, a running span of 700 and a 200-wide view, 900 is
				 // not below 800, so a 300-wide right float found here cuts the span to 400. At
				 // the next right float found, 600 < 800 holds and 400 is returned.
				 if (correctOffset + _spans[i] < targetSpan) return correctOffset;
				 int index = ObnotiaUtilities.indexOfView(previousX);
				 correctOffset -= _spans[index];
			 }
		 }
		 return correctOffset;
	}

	/**
	 * Places each child horizontally within targetSpan and fills offsets and _spans. A child
	 * starts from its CSS or aligned width. It is then moved and narrowed by float rows, clear,
	 * left margins, centring, table margins, aligned images, relative position and right margins,
	 * in that order. Running edges track where the next left-flowing child and the next right
	 * float go.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] _spans) {

		// Cached CSS sizes may depend on the width being laid out, so they are recomputed after
		// this pass.
		heightValid = false;
		widthValid = false;

		// For the html element in a zoomed editor, the width is divided by the scale so layout
		// works in unscaled units; 1600 at scale 2 becomes 800. The container must be a
		// CustomEditorPane here.
		if (getContainer() != null && getElement().getName().equals("html"))
			if (((CustomEditorPane)getContainer()).scale > 1)
				targetSpan = Math.round((float)(targetSpan / ((CustomEditorPane)getContainer()).scale));

		containsAlignedImages = false;

		// alignedLeftViewsSpan_X is the x where the next left-flowing child starts on the current
		// row. alignedRightViewsSpan_X is the width already taken by right floats on that row.
		int alignedLeftViewsSpan_X = 0;
		int alignedRightViewsSpan_X = 0;
		int alignedLeftViewsSpan_Y = 0;
		int alignedRightViewsSpan_Y = 0;

		// Holds the left edge from before the current normal child, for the margin step further
		// down.
		int previousLeftOffset = 0;
		float align;
		View view;

		// Replaced by the previous view's right margin before it is used.
		int previousRightMargin = 1;

		boolean containsFloat = false;

		// Any error ends the pass. The finally block still stores the arrays, so getOffset and
		// getSpan see whatever was placed up to that point.
		try {
 		  for (int i=0; i < offsets.length; i++) {

			view = getView(i);

		    // comment elements are placed to the left with no span
			if (ObnotiaUtilities.isItACommentView(view)) {
				offsets[i] = 0;
				_spans[i] = 0;
				continue;
			}

			View prevLayoutView = ObnotiaUtilities.getPreviousLayoutView(view);
			AttributeSet viewAttributes;
			viewAttributes = view.getAttributes();

			int min = (int) view.getMinimumSpan(axis);
			int max = (int) view.getMaximumSpan(axis);
			AttributeSet attrs = viewAttributes;

			// A percent width from CSS or the alternative attribute fixes both min and max to that
			// share of targetSpan; for example, 25% of 800 gives 200.
			Object value = attrs.getAttribute(CSS.Attribute.WIDTH);
            if (value == null) value = attrs.getAttribute(AlternativeCSSAttribute.WIDTH);

			if (value != null && value.toString().trim().endsWith("%")) {
				float nV = Float.parseFloat(value.toString().trim().substring(0, value.toString().trim().indexOf("%")));
				min = (int) (nV/100F*targetSpan);
				max = min;
			}
		  	// Default placement: a child narrower than the row is shifted by its alignment, so max
		  	// 300 in 800 with alignment 0.5 gives offset 250. A wider child starts at 0 and takes
		  	// max(min, targetSpan).
		  	if (max < targetSpan) {
				align = view.getAlignment(axis);
				offsets[i] = (int)((targetSpan - max) * align);
				_spans[i] = max;
		   	} else {
				offsets[i] = 0;
				_spans[i] = Math.max(min, targetSpan);
			}

			// Frame sets always take the full row.
			if (view instanceof CustomFrameSetView) {
				offsets[i] = 0;
				_spans[i] = targetSpan;
			}

			// Once set, containsFloat stays true for the rest of the pass, so every later child
			// also goes through the float rules.
			if (ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) ||
				ObnotiaUtilities.isFloatRightView(view, getStyleSheet()))
				containsFloat = true;

		    // views that are not visible are placed to the left with no span
			if (ObnotiaUtilities.isViewNotVisible(view, getStyleSheet())) {
				offsets[i] = 0;
				_spans[i] = 0;
				continue;
			}

			// Absolute children take their CSS x minus this box's left padding, because offsets
			// count from inside the padding. They keep the span found above and skip all flow
			// rules. Without a defined x, the aligned offset stays.
			if (view instanceof CSSLayoutViews && ((CSSLayoutViews)view).isAbsolutePositioning()) {
				if (ObnotiaUtilities.isDefinedAbsoluteX(view))
					offsets[i] = ((CSSLayoutViews)view).getAbsoluteX()-getLeftPadding();
				continue;
			}

			// Flow children start at the left running edge, which replaces the aligned offset.
			offsets[i] = alignedLeftViewsSpan_X;

			// The three wrap rules trim a child that reaches the right edge so it ends at
			// targetSpan; offset 100 with span 800 in 800 becomes span 700. word-wrap is read from
			// the element attributes first, then from this view's attributes.
			if (getContainer() != null && ((CustomEditorPane)getContainer()).isWrapParagraphLinesAlwaysOnEditorSize() &&
				getElement().getName().equalsIgnoreCase("body") && offsets[i] + _spans[i] >= targetSpan)
				_spans[i] = targetSpan - offsets[i];
			if (getElement().getAttributes().getAttribute("word-wrap") != null &&
				getElement().getAttributes().getAttribute("word-wrap").equals("break-word") &&
				offsets[i] + _spans[i] >= targetSpan)
				_spans[i] = targetSpan - offsets[i];
			else if (getAttributes().getAttribute("word-wrap") != null &&
				getAttributes().getAttribute("word-wrap").equals("break-word") &&
				offsets[i] + _spans[i] >= targetSpan)
				_spans[i] = targetSpan - offsets[i];

			
			if (getContainer() != null && ((CustomEditorPane)getContainer()).isWrapParagraphLinesAlwaysOnBodySize() &&
				getElement().getName().equalsIgnoreCase("body") && offsets[i] + _spans[i] >= targetSpan)
				_spans[i] = targetSpan - offsets[i];

			// CSS float handling
			if (containsFloat) {

				if (ObnotiaUtilities.isFloatLeftView(view, getStyleSheet())) {

					// Between two left-flowing children, the previous view's right margin is
					// inserted. This happens only once something is already on the row and only if
					// the float still fits with the margin added.
					if (i > 0 && prevLayoutView != null &&
						!ObnotiaUtilities.isFloatRightView(prevLayoutView, getStyleSheet())) {
						View previousView = prevLayoutView;
						if (previousView instanceof CSSLayoutViews) {
							if (alignedLeftViewsSpan_X > 0) {
								previousRightMargin = ((CSSLayoutViews)previousView).getRightMargin();
								if (offsets[i] + _spans[i] + previousRightMargin <= targetSpan) {
									alignedLeftViewsSpan_X	 += previousRightMargin;
									offsets[i]				 += previousRightMargin;
								}
							}
						}
					}

					// A left float that overruns the row is narrowed to the remaining width. This
					// requires that the remaining width meets its nonzero minimum and that neither
					// it nor the previous view clears.
					if (offsets[i]+_spans[i] > targetSpan &&
						!ObnotiaUtilities.isClearLeftView(getView(i), getStyleSheet()) &&
						!ObnotiaUtilities.isClearBothView(getView(i), getStyleSheet()) &&
						targetSpan-offsets[i] >= min && i > 0 && prevLayoutView != null &&
						!ObnotiaUtilities.isClearRightView(prevLayoutView, getStyleSheet()) &&
						!ObnotiaUtilities.isClearBothView(prevLayoutView, getStyleSheet()) && min != 0)
					    _spans[i] = targetSpan-offsets[i];

				  	// Advances the row. An exactly full row closes and the edge goes back to 0. An
				  	// overrun starts a new row at the width given by getCorrectOffset, and
				  	// indexDown records the child that opened that row.
				  	alignedLeftViewsSpan_X += _spans[i];
					if (alignedLeftViewsSpan_X == targetSpan) {
						offsets[i] = (alignedLeftViewsSpan_X - _spans[i]);
						alignedLeftViewsSpan_X = 0;
					}
					else if (alignedLeftViewsSpan_X > targetSpan) {

						try {
						  int correctOffset = getCorrectOffset(indexDown, i, _spans, offsets, _spans[i], targetSpan);
						  alignedLeftViewsSpan_X = correctOffset;
						} catch (Throwable thr) {
						  thr.printStackTrace();
						}

						offsets[i] = (alignedLeftViewsSpan_X);
						indexDown = i;
						alignedLeftViewsSpan_X += _spans[i];
					}
				} else if (ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {

					if (alignedRightViewsSpan_X + alignedNormalViewsSpan + alignedLeftViewsSpan_X >= targetSpan);
					// Right floats are laid out from the right edge inward. With 200 already used
					// and a 150-wide float in 800, the offset is 450 and the used width becomes
					// 350. The first child, or a float after a view that clears right, starts a
					// new right row.
					if (i > 0) {
						if (prevLayoutView != null && !ObnotiaUtilities.isClearRightView(prevLayoutView, getStyleSheet())) {
							if (_spans[i] + alignedRightViewsSpan_X <= targetSpan)
							  offsets[i] = (targetSpan - _spans[i] - alignedRightViewsSpan_X);
							else {
							  // When the float does not fit beside the earlier ones, the used
							  // width is cut back by earlier right floats until it fits.
							  alignedRightViewsSpan_X = getAdjustedRightSpan(i, alignedRightViewsSpan_X, targetSpan, _spans);
							  offsets[i] = (targetSpan - _spans[i] - alignedRightViewsSpan_X);
							}
						  	alignedRightViewsSpan_X += _spans[i];
							  
		                    // The previous view is narrowed so it ends where this float begins,
		                    // unless that would take it below its minimum. A previous view
		                    // spanning 0..700 with the float at 600 gets width 600.
		                    int indexOfPreviousLayoutView = ObnotiaUtilities.indexOfView(prevLayoutView);
		                    // shrink the previous view when it reaches into this right float
		                    if (offsets[indexOfPreviousLayoutView] + _spans[indexOfPreviousLayoutView] >= offsets[i]) {
		                        int newspan = _spans[indexOfPreviousLayoutView] - (offsets[indexOfPreviousLayoutView] + _spans[indexOfPreviousLayoutView] - offsets[i]);
		                        if (newspan >= prevLayoutView.getMinimumSpan(0))
		                          _spans[indexOfPreviousLayoutView] = newspan;
		                    }
						} else {
							offsets[i] = (targetSpan - _spans[i]);
							alignedRightViewsSpan_X = _spans[i];
						}
						// If the used width still overruns the row, the float is pinned to the
						// right edge.
						if (alignedRightViewsSpan_X > targetSpan) {
							offsets[i] = (targetSpan - _spans[i]);
							alignedRightViewsSpan_X = (targetSpan - _spans[i]);
						}
					}
					else {
						offsets[i] = (targetSpan - _spans[i]);
						alignedRightViewsSpan_X = _spans[i];
					}

					// When the left edge and the right floats together fill the row, the right
					// floats start afresh.
					if (alignedRightViewsSpan_X + alignedLeftViewsSpan_X >= targetSpan)
					  alignedRightViewsSpan_X = 0;
				}
				else {
				    // a normal view after a right float keeps clear of the float's span
					if (i > 0 && prevLayoutView != null && ObnotiaUtilities.isFloatRightView(prevLayoutView, getStyleSheet())) {
						if (!ObnotiaUtilities.isClearRightView(view, getStyleSheet()) &&
							!ObnotiaUtilities.isClearBothView(view, getStyleSheet())) {
							// A child wider than the room left of the right floats is narrowed by
							// their width and shifted left by the same amount, if the result still
							// meets its minimum. A child that clears right or both instead resets
							// both running widths.
							if (_spans[i] > targetSpan - alignedRightViewsSpan_X && _spans[i] - alignedRightViewsSpan_X >= min) {
							  _spans[i]		= _spans[i] - alignedRightViewsSpan_X;
							  offsets[i]	-= alignedRightViewsSpan_X;
							}
						} else {
							alignedRightViewsSpan_X = 0;
							alignedNormalViewsSpan = 0;
						}
					}
				    // a normal view after a left float follows the float
					else if (i > 0 && prevLayoutView != null && ObnotiaUtilities.isFloatLeftView(prevLayoutView, getStyleSheet()) &&
					    !ObnotiaUtilities.isDisplayLikeInlineView(prevLayoutView, getStyleSheet())) {
						if (!ObnotiaUtilities.isClearLeftView(view, getStyleSheet()) &&
							!ObnotiaUtilities.isClearBothView(view, getStyleSheet())) {
							View previousView = prevLayoutView;
							if (previousView instanceof CSSLayoutViews) {
								// The previous float's right margin separates this child from the
								// float once something is already on the row.
								if (alignedNormalViewsSpan > 0 || alignedLeftViewsSpan_X > 0) {
								  offsets[i] += ((CSSLayoutViews)previousView).getRightMargin();
								  alignedNormalViewsSpan += ((CSSLayoutViews)previousView).getRightMargin(); 
								}
							}
							if (_spans[i] > targetSpan - alignedLeftViewsSpan_X - alignedRightViewsSpan_X &&
								_spans[i] - alignedLeftViewsSpan_X - alignedRightViewsSpan_X >= min && view instanceof CustomParagraphView) {
							}
							if (view instanceof CustomBlockView) {
							}
						}
						else {
							// A child that clears left or both resets the left edge and the
							// running width.
							alignedLeftViewsSpan_X = 0;
							alignedNormalViewsSpan = 0;
						}
					}

					// a view following a display:inline view starts from x = 0
					if (prevLayoutView != null && ObnotiaUtilities.isDisplayLikeInlineView(prevLayoutView, getStyleSheet())) {
						offsets[i] = 0;
						alignedLeftViewsSpan_X = 0;
					}

					else {

						// A child that cannot fit beside the floats is narrowed to the space left,
						// when that meets its minimum. Otherwise its offset and the edges are
						// reset from its own span.
						if (alignedRightViewsSpan_X + alignedLeftViewsSpan_X + _spans[i] > targetSpan) {
							if (targetSpan-alignedLeftViewsSpan_X-alignedRightViewsSpan_X >= min) {
							  _spans[i] = targetSpan-alignedLeftViewsSpan_X-alignedRightViewsSpan_X;
							} else {
							  offsets[i] = (alignedLeftViewsSpan_X - _spans[i]);
							  alignedLeftViewsSpan_X = _spans[i];
							  alignedNormalViewsSpan = _spans[i];
							}
						}

						// The width is added and then taken back when the row is not full. A
						// normal child therefore sits at the left edge without moving that edge
						// for the next sibling; edge 200 with span 300 in 800 gives offset 200,
						// and the edge stays 200. A full row resets the edge to 0, and an overrun
						// starts a new row at 0.
						previousLeftOffset = alignedLeftViewsSpan_X;
					  	alignedLeftViewsSpan_X += _spans[i];
					    alignedNormalViewsSpan += _spans[i];
						if (alignedLeftViewsSpan_X < targetSpan) {
						  offsets[i] = (alignedLeftViewsSpan_X - _spans[i]);
						  alignedLeftViewsSpan_X = (alignedLeftViewsSpan_X - _spans[i]);
						}
						else
						  if (alignedLeftViewsSpan_X == targetSpan) {
							offsets[i] = (alignedLeftViewsSpan_X - _spans[i]);
							alignedLeftViewsSpan_X = 0;
						  }
						  else {
						    // aligning on next row
							if (alignedLeftViewsSpan_X > targetSpan) {
							  alignedLeftViewsSpan_X = 0;
							  offsets[i] = (alignedLeftViewsSpan_X);
							  indexDown = i;
							  alignedLeftViewsSpan_X += _spans[i];
							}
						}
						
						// When the nearest earlier float is taller than the views between it and
						// this child, the child moves to the float's right edge. The first test
						// reduces to this child's span fitting the row. The second needs the span
						// left after the float to exceed the minimum. Example: float at 0, 200
						// wide, child 800 wide in 800, min 100 gives offset 200 and span 600.
						View previousFloatView = ObnotiaUtilities.getPreviousFloatView(view);
						if (previousFloatView != null) {
						  int indexOfFloat = ObnotiaUtilities.indexOfView(previousFloatView);
						  if (previousFloatView.getPreferredSpan(1) > ObnotiaUtilities.getTotalSpanBetween(i, indexOfFloat, this)) {
							if (ObnotiaUtilities.isFloatLeftView(previousFloatView, getStyleSheet()) &&
							    !ObnotiaUtilities.isClearLeftView(view, getStyleSheet()) &&
								!ObnotiaUtilities.isClearBothView(view, getStyleSheet())) {
							  if (offsets[indexOfFloat] + _spans[indexOfFloat] + _spans[i]-offsets[indexOfFloat]-_spans[indexOfFloat] <=
							      targetSpan && _spans[i]-offsets[indexOfFloat]-_spans[indexOfFloat] > view.getMinimumSpan(0)) {
							    offsets[i] = offsets[indexOfFloat] + _spans[indexOfFloat];

								if (previousFloatView instanceof CSSLayoutViews) {
									if (alignedNormalViewsSpan > 0 || alignedLeftViewsSpan_X > 0) {
										offsets[i] += ((CSSLayoutViews)previousFloatView).getRightMargin(); 
										alignedNormalViewsSpan += ((CSSLayoutViews)previousFloatView).getRightMargin();
									}
								}

							    if (_spans[i]+offsets[indexOfFloat]+_spans[indexOfFloat] > targetSpan)
							      _spans[i] = _spans[i]-offsets[indexOfFloat]-_spans[indexOfFloat];
							    alignedLeftViewsSpan_X = offsets[i]+_spans[i];
							    alignedNormalViewsSpan = offsets[i]+_spans[i];
							  }
							}
						  }
						    
				        }
					}
				}
			}

			if (!ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
			}
			AttributeSet elementAttributes = view.getElement().getAttributes();

			if (view instanceof CSSLayoutViews) {

				// Left margins: a percent margin-left is taken from targetSpan. It is read from
				// the view, else the element, and only when the element defines it. Otherwise the
				// pixel margin from getLeftMargin applies.
				int leftMargin = ((CSSLayoutViews)view).getLeftMargin();

				try {

					String percent = null;
					if (viewAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT) != null &&
						viewAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT).toString().indexOf("%") != -1 &&
						elementAttributes.isDefined(AlternativeCSSAttribute.MARGIN_LEFT))
						percent = viewAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT).toString().trim();
					else if (elementAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT) != null &&
							 elementAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT).toString().indexOf("%") != -1 &&
							 elementAttributes.isDefined(AlternativeCSSAttribute.MARGIN_LEFT))
						percent = elementAttributes.getAttribute(AlternativeCSSAttribute.MARGIN_LEFT).toString().trim();

					if (percent != null) {
						percent	= percent.substring(0, percent.indexOf("%"));
						// The percent is parsed as a float and truncated, so 12.5% becomes 12.
						// With integer division, 12% of 800 is 96.
						int number = (int)Float.parseFloat(percent);

						if (!ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {

						  // For a normal child, the margin offset is used only if it lies right of
						  // the edge from before this child. Otherwise the child stays at that
						  // edge when it fits.
						  if (number*targetSpan/100 > previousLeftOffset) {
						  	offsets[i]  								= number*targetSpan/100;
							alignedNormalViewsSpan						+= number*targetSpan/100;
						  } else if (previousLeftOffset+_spans[i] < targetSpan) {
								offsets[i]									= previousLeftOffset;
						  }

					    } else if (!ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
						  // Left floats add the percent amount to their offset, while the running
						  // edge grows by the pixel margin from getLeftMargin.
						  offsets[i]									+= number*targetSpan/100;
						  alignedLeftViewsSpan_X						+= leftMargin;
						}
					} else {

						if (!ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
						  // A pixel margin larger than the previous edge sets the offset, and any
						  // overrun is trimmed. Example: margin 40 with span 800 in 800 overruns
						  // by 40; since the span is not below 40, it shrinks by 40 to 760.
						  if (leftMargin > previousLeftOffset) {
							offsets[i]								= leftMargin;

							if (offsets[i]+_spans[i] > targetSpan) {
								if (_spans[i] < leftMargin)
									_spans[i] -= (offsets[i]+_spans[i])-targetSpan;
								else
									_spans[i] -= leftMargin;
							}

							alignedNormalViewsSpan					= leftMargin+_spans[i];
						  } else if (previousLeftOffset+_spans[i] < targetSpan || ObnotiaUtilities.isClearLeftView(view, getStyleSheet()) || ObnotiaUtilities.isClearBothView(view, getStyleSheet()) ||
									 i <= 0 || prevLayoutView == null || !ObnotiaUtilities.isFloatLeftView(prevLayoutView, getStyleSheet()) ||
									 targetSpan-previousLeftOffset < min) {
						  }
						} else if (!ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
						  offsets[i] += leftMargin;
						  alignedLeftViewsSpan_X += leftMargin;
						}
					}
				} catch (Throwable thr) {
					// Parse errors are printed, and the child keeps the offset from the earlier
					// steps.
					thr.printStackTrace();
				}

				// shrink the view to the remaining span when it overflows
				if (offsets[i]+_spans[i] > targetSpan && targetSpan-offsets[i] >= min &&
					(prevLayoutView == null || ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) || ObnotiaUtilities.isFloatRightView(view, getStyleSheet()) || !ObnotiaUtilities.isDisplayLikeInlineView(prevLayoutView, getStyleSheet()))) {
				  _spans[i] = targetSpan-offsets[i];
				}
		    }

			if (i>0 && getView(i-1) instanceof CustomBlockView) {
			}

			// margin-left auto centres the child, so span 400 in 800 gives offset 200. Otherwise,
			// float center on the child, its element or its parent centres tables, or any child
			// when this block itself is centred. This never applies to left or right floats, and
			// only when the row still has room including the running edges.
			if (ObnotiaUtilities.isLeftMarginAuto(view)) {
				  if (targetSpan > _spans[i])
					offsets[i] = (int) ((targetSpan-_spans[i]) * 0.5);
			} else
			if ((ObnotiaUtilities.isFloatCenterView(elementAttributes, getStyleSheet()) || 
				 ObnotiaUtilities.isFloatCenterView(attrs, getStyleSheet()) ||
				 ObnotiaUtilities.isFloatCenterView(view.getParent().getElement().getAttributes(), getStyleSheet()) ||
				 ObnotiaUtilities.isFloatCenterView(view.getParent().getAttributes(), getStyleSheet())) &&
			    (ObnotiaUtilities.matchNameAttribute(elementAttributes, HTML.Tag.TABLE) || ObnotiaUtilities.isFloatCenterView(getElement().getAttributes(), getStyleSheet()) || ObnotiaUtilities.isFloatCenterView(getAttributes(), getStyleSheet())) && 
				!ObnotiaUtilities.isFloatLeftView(attrs, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(attrs, getStyleSheet()) &&
				targetSpan > (offsets[i]+_spans[i]+alignedLeftViewsSpan_X+alignedRightViewsSpan_X))
				  offsets[i] = (int)((targetSpan-_spans[i]) * 0.5);
		    // Paragraph rows are laid out again now that the paragraph's horizontal place is
		    // known.
		    if (view instanceof CustomParagraphView)
				((CustomParagraphView)view).adjustChildRowsLayoutForAllRows();

			// Tables get their left margin added while it leaves at least their minimum width. Any
			// overrun is taken off the span if the span is larger than the margin.
			if (view instanceof TableView) {
				if (offsets[i]+((TableView)view).getLeftMargin() < targetSpan-min) {
					offsets[i] += ((TableView)view).getLeftMargin();
					if (offsets[i]+_spans[i] > targetSpan && _spans[i] > ((TableView)view).getLeftMargin()) _spans[i] -= ((TableView)view).getLeftMargin();
				}
			}

			// Only children after a paragraph with aligned images are adjusted. The flag is set
			// after the adjustment, so a paragraph's own images do not move the paragraph itself.
			if (containsAlignedImages) {
				adjustParagraphLayout(this, i, targetSpan, offsets, _spans, view);
				if (offsets[i]+_spans[i] > targetSpan && targetSpan-offsets[i] >= min)
					_spans[i] = targetSpan-offsets[i];
			}
			if (view instanceof CustomParagraphView && ((CustomParagraphView)view).containsAlignedImages) {
				containsAlignedImages = true;
			}

	        // Relative positioning shifts the child by its CSS x after all flow placement, without
	        // changing the span or the running edges.
	        if (view instanceof CSSLayoutViews) {
			  if (((CSSLayoutViews)view).isRelativePositioning()) {
				offsets[i] += ObnotiaUtilities.getX(view);
			  } else
			  if (((CSSLayoutViews)view).isAbsolutePositioning()) ;
			}
			// keep block and paragraph views inside their right margin
			if (view instanceof CustomBlockView && offsets[i]+_spans[i] + ((CustomBlockView)view).getRightMargin() > targetSpan && ((CustomBlockView)view).getRightMargin() > 0)
			  _spans[i] += targetSpan-offsets[i]-_spans[i] - ((CustomBlockView)view).getRightMargin();

			// Example for either right-margin rule: offset 0, span 800 and right margin 20 in 800
			// give span += 800 - 0 - 800 - 20, which leaves 780.
			if (view instanceof CustomParagraphView && offsets[i]+_spans[i] + ((CustomParagraphView)view).getRightMargin() > targetSpan && ((CustomParagraphView)view).getRightMargin() > 0)
			  _spans[i] += targetSpan-offsets[i]-_spans[i] - ((CustomParagraphView)view).getRightMargin();
		  }
		  // The caches hold the very arrays passed in, not copies, so later changes the caller
		  // makes to those arrays show through getOffset and getSpan.
		  spans_X 			= _spans;
		  offsets_X			= offsets;
		  targetSpan_X		= targetSpan;
        } catch (Throwable exc) {
		  return;
        } finally {
		  spans_X 			= _spans;
		  offsets_X			= offsets;
		  targetSpan_X		= targetSpan;
		}
	}

	/**
	 * Runs adjustParagraphLayout for each paragraph child in index order, on the given arrays.
	 */
	protected void adjustAllParagraphsLayout(int targetSpan, int[] offsets, int[] _spans) {

		CustomParagraphView lastParagraph = null;
		int index = -1;
		View view;
 	     for (int i=0; i < getViewCount(); i++) {
			view = getView(i);
			if (view instanceof CustomParagraphView) {
				lastParagraph = (CustomParagraphView)getView(i);
				index = i;
				adjustParagraphLayout(this, index, targetSpan, offsets, _spans, lastParagraph);
			}
		}
	}

	/**
	* Adjusts the offset and span of the view at myIndex so that it flows around the left and right
	* aligned images of the preceding paragraphs.
	*/

	protected void adjustParagraphLayout(View parentView, int myIndex, int targetSpan, int[] offsets, int[] _spans, View thisView) {

		// Nothing is done when no aligned images were seen in this pass, or for the first child.
		if (!containsAlignedImages) return;
		if (myIndex == 0) return;

		try {
			Vector leftImageRects = new Vector();
			Vector rightImageRects = new Vector();
			parentView.getViewCount();
			int startIndex		= 0;

			float thisViewMinSpan		= thisView.getMinimumSpan(0);

			boolean arePreviousAligned 	= false;
			// Collects copies of every aligned image rectangle from earlier paragraphs. Each copy
			// is moved down by its paragraph's offset so all rectangles are in this box's
			// coordinates, and the paragraphs' own lists stay unchanged.
			for (int i=0; i<myIndex; i++) {
				 View currentView = parentView.getView(i);
				 if (currentView instanceof CustomParagraphView) {
					CustomParagraphView currentCustomParagraphView = (CustomParagraphView)currentView;

					int paragraphOffset 						= currentCustomParagraphView.getMyOffset();
					Rectangle rect;
					Rectangle rect_;
					for (int k 	= 0; k<currentCustomParagraphView.leftAlignedViewsPoly.size(); k++) {
					  rect_ 								= (Rectangle)currentCustomParagraphView.leftAlignedViewsPoly.elementAt(k);
					  rect 									= new Rectangle(rect_.x, rect_.y, rect_.width, rect_.height);
					  rect.y								+= paragraphOffset;
					  leftImageRects.addElement(rect);
					}
					for (int k	= 0; k<currentCustomParagraphView.rightAlignedViewsPoly.size(); k++) {
					  rect_ 								= (Rectangle)currentCustomParagraphView.rightAlignedViewsPoly.elementAt(k);
					  rect 									= new Rectangle(rect_.x, rect_.y, rect_.width, rect_.height);
					  rect.y								+= paragraphOffset;
					  rightImageRects.addElement(rect);
					}
				 }
			}

			boolean changed = false;

			// The shift and trim recorded by the previous run are undone first, so repeated
			// layouts do not add up. Offset 150 with a restriction of 100 goes back to 50, and an
			// offset not above the restriction goes to 0.
			if (thisView instanceof CustomParagraphView) {

			  if (offsets[myIndex] > ((CustomParagraphView)thisView).upperOffsetRestriction)
			    offsets[myIndex] -= ((CustomParagraphView)thisView).upperOffsetRestriction;
			  else
			    offsets[myIndex] = 0;
			  _spans[myIndex] += ((CustomParagraphView)thisView).upperSpanRestriction;
			  ((CustomParagraphView)thisView).upperOffsetRestriction = 0;
			  ((CustomParagraphView)thisView).upperSpanRestriction = 0;
			}

			// A left image counts when it ends left of the right edge, leaves at least this view's
			// minimum width, and its bottom reaches this view's top. The view then starts where
			// the previous paragraph's last row starts, and the shift and any trim are recorded
			// for the next run.
			for (int j=0; j < leftImageRects.size();) {
				int thisParagraphOffset = 0;
				if (thisView instanceof CustomParagraphView)
				  thisParagraphOffset = ((CustomParagraphView)thisView).getMyOffset();
				else
				  thisParagraphOffset = getOffset(1, myIndex);
				Rectangle rect = (Rectangle)leftImageRects.elementAt(j);
				if (rect.x + rect.width < targetSpan && !(targetSpan-(rect.x+rect.width) < thisViewMinSpan) && rect.y + rect.height >= thisParagraphOffset) {
					  if (parentView.getView(myIndex-1) instanceof CustomParagraphView) {
						if (!ObnotiaUtilities.isClearLeftView(getView(myIndex), getStyleSheet()) && !ObnotiaUtilities.isClearBothView(getView(myIndex), getStyleSheet())) {
                          int difference              = (int)((CustomParagraphView)parentView.getView(myIndex-1)).lastRowLeftInset;

			            if (thisView instanceof CustomParagraphView)
						  ((CustomParagraphView)thisView).upperOffsetRestriction = offsets[myIndex-1]+difference;

			              offsets[myIndex] = offsets[myIndex-1] + difference;

						  if (offsets[myIndex]+_spans[myIndex] > targetSpan) { 
						    if (thisView instanceof CustomParagraphView) {
						      ((CustomParagraphView)thisView).upperSpanRestriction = _spans[myIndex]-(targetSpan-offsets[myIndex]);
						    }

				        	_spans[myIndex] = targetSpan-offsets[myIndex];
						  }

						}
					} else {
						// After a sibling that is not a paragraph, the view simply takes that
						// sibling's offset and is trimmed to the row.
						if (!ObnotiaUtilities.isClearLeftView(getView(myIndex), getStyleSheet()) && !ObnotiaUtilities.isClearBothView(getView(myIndex), getStyleSheet())) {
				          offsets[myIndex] = offsets[myIndex-1];
						  if (offsets[myIndex]+_spans[myIndex] > targetSpan)
				            _spans[myIndex] = targetSpan-offsets[myIndex];
						}
				    }
				    
				}
				j++;
			}

			// Right images narrow the view. It is narrowed by the previous paragraph's last-row
			// right inset (target 800, inset 200, offset 0, span 800 gives 600), or else to the
			// previous sibling's right edge.
			for (int j=0; j < rightImageRects.size();) {
				int thisParagraphOffset = 0;
				if (thisView instanceof CustomParagraphView)
				  thisParagraphOffset = ((CustomParagraphView)thisView).getMyOffset();
				else
				  thisParagraphOffset = getOffset(1, myIndex);
				Rectangle rect = (Rectangle)rightImageRects.elementAt(j);
				if (rect.x + rect.width < targetSpan && !(targetSpan-(rect.x+rect.width) < thisViewMinSpan) && rect.y + rect.height >= thisParagraphOffset) {
					  if (parentView.getView(myIndex-1) instanceof CustomParagraphView) {
						if (!ObnotiaUtilities.isClearRightView(getView(myIndex), getStyleSheet()) && !ObnotiaUtilities.isClearBothView(getView(myIndex), getStyleSheet())) {
                          int difference              = (int)((CustomParagraphView)parentView.getView(myIndex-1)).lastRowRightInset;

		                if (difference > 0 && offsets[myIndex]+_spans[myIndex] > targetSpan-difference) {
							_spans[myIndex] = (targetSpan-difference-offsets[myIndex]);
						}
						else if (offsets[myIndex]+_spans[myIndex] > (offsets[myIndex-1]+_spans[myIndex-1])) { 
						  if (thisView instanceof CustomParagraphView) {
						  }
				          _spans[myIndex] -= (offsets[myIndex]+_spans[myIndex] - (offsets[myIndex-1]+_spans[myIndex-1]));
						}

						}
					} else {
						  // After a sibling that is not a paragraph, the view takes that sibling's
						  // span.
						  if (!ObnotiaUtilities.isClearRightView(getView(myIndex), getStyleSheet()) && !ObnotiaUtilities.isClearBothView(getView(myIndex), getStyleSheet()))
				            _spans[myIndex] = _spans[myIndex-1];
				    }
				}
				    
				j++;
			}

		    if (thisView instanceof CustomParagraphView && (spans_Y.length > myIndex && !ObnotiaUtilities.getJVMVersion().startsWith("1.3")))
			   ;
		} catch (Exception exc) {
		  // Errors are printed, and changes already made to the arrays stay.
		  exc.printStackTrace();
		}
	}

	/**
	 * Index of the child that started the latest wrapped row of left-flowing children in the
	 * horizontal pass, or -1 before any wrap. It is passed to getCorrectOffset.
	 */
	int indexDown = -1;
	/**
	 * Layout caches indexed like the children, read by getOffset, getSpan and hit testing. They
	 * start empty, and layout gives each one a slot per child while it is still empty.
	 */
	int[] offsets_X = new int[0];
	int[] offsets_Y = new int[0];
	int[] spans_X = new int[0];
	int[] spans_Y = new int[0];

	/**
	 * Width and height last given to the passes. The vertical pass compares row widths against
	 * targetSpan_X.
	 */
	int targetSpan_X = 0;
	int targetSpan_Y = 0;

	/**
	 * Start width for a wrapped left row. With maxSpanIndex at 0, the loop condition is false from
	 * the start. For fromIndex 0 or -1 the start is the span at index 0; otherwise it is 0. That
	 * width is returned if it plus currentSpan fits within targetSpan, else 0. Span 300, current
	 * 400 and target 800 give 300.
	 */
	int getCorrectOffset(int fromIndex, int toIndex, int[] _spans, int[] offsets, int currentSpan, int targetSpan) {
		if (fromIndex >= _spans.length) return 0;
		if (fromIndex == -1)
		  fromIndex = 0;
		int maxSpan_X = 0;
		int maxSpan = 0;
		int maxSpanIndex = 0;
		for (int i=fromIndex; i < maxSpanIndex && i <= _spans.length && i <= offsets.length; i++) {
		  maxSpan_X += _spans[i];
		}

		if (fromIndex == maxSpanIndex)
		  maxSpan_X = _spans[fromIndex];
		if (maxSpan_X + currentSpan == targetSpan)
		  return maxSpan_X;
		if (maxSpan_X + currentSpan > targetSpan)
		  return 0;
		return maxSpan_X;
	}

	/**
	 * Height taken by the children in the range, skipping floating divs that have no clear.
	 * maxSpan is the bottom of the last counted child, not the lowest one, plus the top and bottom
	 * insets. A larger CSS height wins. A last child at 100 with height 50 and insets of 10 and 10
	 * gives 170.
	 */
	int getRealFloatSpan(int fromIndex, int toIndex, int[] _spans, int[] offsets) {

		if (fromIndex >= _spans.length) return 0;
		if (toIndex > _spans.length) return 0;

		if (fromIndex == -1)
  		  fromIndex = 0;

		int maxSpan = 0;
		View view;

		for (int i=fromIndex; i < toIndex && i <= _spans.length && i <= offsets.length; i++) {

			view = getView(i);
			if (ObnotiaUtilities.matchNameAttribute(view.getElement(), HTML.Tag.DIV) &&
				(ObnotiaUtilities.isFloatLeftView(view.getAttributes(), getStyleSheet()) ||
				 ObnotiaUtilities.isFloatRightView(view.getAttributes(), getStyleSheet()))) {
				// floating divs without any clear are not counted
				if (!ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) &&
					!ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) &&
					!ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet()))
					continue;
				if (!ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) &&
					!ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) &&
					ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet())) {
				}
			}
			maxSpan = _spans[i] + offsets[i];
			if (view instanceof CustomBlockView) {
			}
			if (view instanceof CustomParagraphView) {
			}
		}

		maxSpan += getBottomInset()+getTopInset();

		float css_height =  getHeightCSSValue();

		if (css_height != -1 && css_height > maxSpan)
		  return (int)css_height;

		return maxSpan;
	}

	/**
	 * Content height of the children in the range. Non-floats stack their spans, with margins
	 * collapsed to the larger of the previous bottom and the current top. Floats raise the total
	 * to their bottom edge plus margins when that is lower. A (40 high, top 10, bottom 12) then B
	 * (60 high, top 8, bottom 5) give 50, then 50 + 60 + 12 = 122, then 127 with B's bottom
	 * margin.
	 */
	int getMaxSpan(int fromIndex, int toIndex, int[] _spans, int[] offsets) {

		// Empty caches, as for a child that was never laid out, give 0, and so does a range past
		// the array ends.
		if (fromIndex >= _spans.length) return 0;
		if (toIndex > _spans.length) return 0;
		if (fromIndex == -1)
  		  fromIndex = 0;
		int maxSpan = 0;
		View view;

		for (int i=fromIndex; i < toIndex; i++) {

		    view = getView(i);

			if (i >= _spans.length) break;
			if (i >= offsets.length) break;

			if (!(ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) || ObnotiaUtilities.isFloatRightView(view, getStyleSheet()))) {

				// absolute positioned views do not add their span, except in body
				if (view instanceof CSSLayoutViews &&
				  ((CSSLayoutViews)view).isAbsolutePositioning() && !getElement().getName().equals("body")) {
					continue;
				}
				maxSpan += _spans[i];

				if (view instanceof CSSLayoutViews) {
				  if (i == 0) {
					maxSpan += ((CSSLayoutViews)view).getTopMargin();
				  }
				  // collapsed margin between the previous view and this one
				  if (i > 0 && getView(i-1) instanceof CSSLayoutViews) {
					int prevBottom = ((CSSLayoutViews)getView(i-1)).getBottomMargin();
					int top = ((CSSLayoutViews)view).getTopMargin();

					if (prevBottom > top)
					  maxSpan += prevBottom;
			  		else
					  maxSpan += top;
				  }
				  else
				  if (i > 0 && getView(i-1) instanceof TableView) {
					int prevBottom = ((TableView)getView(i-1)).getBottomMargin();
					int top = ((CSSLayoutViews)view).getTopMargin();
					if (prevBottom > top)
					  maxSpan += prevBottom;
			  		else
					  maxSpan += top;
				  }
				  // add bottom margin of the last view
				  if (i == toIndex-1) {
				    if (view instanceof CSSLayoutViews)
					  maxSpan += ((CSSLayoutViews)view).getBottomMargin();
				  }
				}
				else
				if (view instanceof TableView) {
				  if (i > 0 && getView(i-1) instanceof CSSLayoutViews) {
					int prevBottom = ((CSSLayoutViews)getView(i-1)).getBottomMargin();
					int top = ((TableView)view).getTopMargin();
					if (prevBottom > top)
					  maxSpan += prevBottom;
			  		else
					  maxSpan += top;
				  } else
				  if (i > 0 && getView(i-1) instanceof TableView) {
					int prevBottom = ((TableView)getView(i-1)).getBottomMargin();
					int top = ((TableView)view).getTopMargin();
					if (prevBottom > top)
					  maxSpan += prevBottom;
			  		else
					  maxSpan += top;
				  }
				  else
					maxSpan += ((TableView)view).getTopMargin();
				  // add bottom margin of the last view
				  if (i == toIndex-1) {
					maxSpan += ((TableView)view).getBottomMargin();
				  }
				}

			} else {

				// A float counts only when its bottom edge is below the current total. It then
				// replaces the total rather than adding to it.
				if (_spans[i] + offsets[i] <= maxSpan) continue;
				if (view instanceof CSSLayoutViews &&
				   ((CSSLayoutViews)view).isAbsolutePositioning() && !getElement().getName().equals("body"))
					continue;
				maxSpan = _spans[i] + offsets[i];
				if (view instanceof CSSLayoutViews) {
		    		maxSpan += ((CSSLayoutViews)view).getTopMargin();
			    	maxSpan += ((CSSLayoutViews)view).getBottomMargin();
				} 
				else 
				if (view instanceof TableView) {
		    		maxSpan += ((TableView)view).getTopMargin();
			    	maxSpan += ((TableView)view).getBottomMargin();
				} 

				if (view instanceof CustomBlockView)
				  ;
				if (view instanceof CustomParagraphView)
				  ;
			}
        }

		// Padding is added, body also adds its own margins, and a CSS height plus padding replaces
		// the result when it is larger.
		int resultSpan = maxSpan + getBottomPadding()+getTopPadding();

		if (getElement().getName().equals("body")) {
			resultSpan += getBottomMargin()+getTopMargin();
		}

		float css_height =  getHeightCSSValue() + getBottomPadding()+getTopPadding();

		if (css_height != -1 && css_height > resultSpan)
		  return (int)css_height;

		return resultSpan;
	}

    /**
     * Variant without margin collapsing: the result is the lowest bottom edge of any counted child
     * plus padding, or the CSS height plus padding when that is larger.
     */
    int getMaxSpan_orig(int fromIndex, int toIndex, int[] _spans, int[] offsets) {

		if (fromIndex >= _spans.length) return 0;
		if (toIndex > _spans.length) return 0;

		if (fromIndex == -1)
  		  fromIndex = 0;

		int maxSpan = 0;
		View view;

		for (int i=fromIndex; i < toIndex; i++) {

		    view = getView(i);
			if (i > _spans.length) break;
			if (i > offsets.length) break;

			if (_spans[i] + offsets[i] <= maxSpan) continue;
			if (view instanceof CSSLayoutViews && ((CSSLayoutViews)view).isAbsolutePositioning() && !getElement().getName().equals("body")) {
				continue;
			}
			maxSpan = _spans[i] + offsets[i];
			if (view instanceof CSSLayoutViews) {
			}
			if (view instanceof CustomBlockView)
			  ;
			if (view instanceof CustomParagraphView)
			  ;
        }
		int resultSpan = maxSpan + getBottomPadding()+getTopPadding();

		float css_height =  getHeightCSSValue() + getBottomPadding()+getTopPadding();

		if (css_height != -1 && css_height > resultSpan)
		  return (int)css_height;

		return resultSpan;
	}

	/**
	 * Largest single span in the range, where -1 means from the start. An empty range gives 0.
	 */
	int getMaxSpan(int fromIndex, int toIndex, int[] _spans) {
		if (fromIndex == -1)
  		  fromIndex = 0;
		int maxSpan = 0;
		for (int i=fromIndex; i < toIndex; i++) {
			if (_spans[i] > maxSpan)
				maxSpan = _spans[i];
		}
		return maxSpan;
	}

	/**
	 * Largest right edge (offset plus span) in the range, or currentOffset if no child reaches
	 * past it.
	 */
	int getPreviousUnderlyingViewOffset_X(int fromIndex, int toIndex, int[] _spans, int[] offsets, int currentOffset) {
		if (fromIndex == -1)
		  fromIndex = 0;
		for (int i=fromIndex; i < toIndex; i++) {
			if (_spans[i] + offsets[i] > currentOffset)
				currentOffset = (_spans[i] + offsets[i]);
		}
		return currentOffset;
	}

	/**
	 * Moves child toIndex right past each earlier child whose rectangle overlaps it, narrowing it
	 * by that child's width. This works while the remainder meets the overlapping child's minimum
	 * and stays within targetSpan_X. When a move is not possible, it returns the child's y offset;
	 * otherwise it returns 0. A child at x 0, 600 wide, over a 200-wide image ends at x 200 with
	 * width 400.
	 */
	int adjustXOffsets(int fromIndex, int toIndex) {

		int x = offsets_X[toIndex];
		int y = offsets_Y[toIndex];
		int spanX = spans_X[toIndex];
		int spanY = spans_Y[toIndex];
		int viewX;
		int viewY;
		int viewSpanX;
		int viewSpanY;
		Rectangle viewRect;
		View view;
		Rectangle rect = new Rectangle(x,y,spanX,spanY);

		for (int i=fromIndex; i < toIndex; i++) {

			view = getView(i);

			viewX = offsets_X[i];
			viewY = offsets_Y[i];
			viewSpanX = spans_X[i];
			viewSpanY = spans_Y[i];

			// Left and right image views are measured by the preferred size of their first or
			// second inner view rather than by the cached spans.
			if (ObnotiaUtilities.isItALeftImageView(view)) {
				viewSpanX = (int)view.getView(0).getView(0).getPreferredSpan(0);
				viewSpanY = (int)view.getView(0).getView(0).getPreferredSpan(1);
			}
			else if (ObnotiaUtilities.isItARightImageView(view)) {
				viewSpanX = (int)view.getView(0).getView(1).getPreferredSpan(0);
				viewSpanY = (int)view.getView(0).getView(1).getPreferredSpan(1);
			}

			viewRect = new Rectangle(viewX, viewY, viewSpanX, viewSpanY);

			if (viewRect.intersects(rect)) {

				if (spans_X[toIndex] - viewSpanX >= view.getMinimumSpan(0) && offsets_X[toIndex] + viewSpanX + spans_X[toIndex] - viewSpanX <= targetSpan_X) {
					offsets_X[toIndex] += viewSpanX;
					spans_X[toIndex] = spans_X[toIndex] - viewSpanX;
				} else return offsets_Y[toIndex];
			}
		}
		return 0;
	}

	/**
	 * A defined CSS height is returned as is. Otherwise the result is the bottom edge of the last
	 * non-floating child, read through getOffset and getSpan.
	 */
	float getYSpanExcludingFloats() {

		float css_height =  getHeightCSSValue();

		if (css_height != -1) return css_height;
		float maxSpan = 0;
		View view;
		for (int i=0; i < getViewCount(); i++) {
			view = getView(i);
			if (!ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(view, getStyleSheet())) {
			  maxSpan = getSpan(1, i) + getOffset(1, i);
			}
		}
		return maxSpan;
	}

	/**
	 * Scratch rectangles overwritten by getPreviousUnderlyingViewOffset_Y on each call.
	 */
	Rectangle toIndexRect = new Rectangle();
	Rectangle rect = new Rectangle();

	/**
	 * Pushes the candidate y for child toIndex below earlier children that share its columns. Both
	 * rectangles are narrowed by 2 px on each side so children that only touch do not count;
	 * 0..400 and 400..800 become 2..398 and 402..798. Earlier children lying wholly below the
	 * candidate also push it. Zero-size and absolute children are ignored. It returns the largest
	 * bottom found, or currentOffset.
	 */
	int getPreviousUnderlyingViewOffset_Y(int fromIndex, int toIndex, int[] _spans, int[] offsets, int currentOffset) {

		if (fromIndex == -1)
		  fromIndex = 0;
		toIndexRect.x = offsets_X[toIndex]+2;
		toIndexRect.y = currentOffset;
		toIndexRect.width = spans_X[toIndex]-4;
		toIndexRect.height = spans_Y[toIndex];

		  for (int i=fromIndex; i < toIndex; i++) {
			if (getView(i) instanceof CSSLayoutViews && ((CSSLayoutViews)getView(i)).isAbsolutePositioning()) continue;

			rect.x = offsets_X[i]+2;
			rect.y = offsets_Y[i];
			rect.width = spans_X[i]-4;
			rect.height = spans_Y[i];

			if (rect.height == 0 || rect.width == 0 || toIndexRect.width == 0 || toIndexRect.height == 0) continue;
			if (rect.contains(toIndexRect) ||
				rect.intersects(toIndexRect) || toIndexRect.contains(rect) || toIndexRect.intersects(rect) || (rect.y >= toIndexRect.y+toIndexRect.height))
				if (rect.y + rect.height >= currentOffset)
				  currentOffset = (rect.y + rect.height);
		  }

		return currentOffset;
	}

    /**
     * Lowest bottom edge among absolute children, from their CSS y plus cached height; y 100 with
     * height 50 gives 150. It returns 0 when there are none.
     */
    int getAbsolutePositionedElementsSpanY() {
		
      int totalOffset 		= 0;
      int offs 				= 0;
      int span 				= 0;

      for (int i=0; i < getViewCount(); i++) {
      	 View v = getView(i);
		 if (v instanceof CSSLayoutViews && ((CSSLayoutViews)v).isAbsolutePositioning()) {
		   int y = ((CSSLayoutViews)v).getAbsoluteY();
		   span = getSpan(1, i);
		   if (y + span > totalOffset) {
		     offs 		= y;
		     totalOffset 	= offs+span;
		   }
		 }
      }
      return totalOffset;
    }
    
	boolean forceSizeUpdate = false;

    /**
     * Default stacking for child i. Its height is a nested box's own content height from that
     * box's cached Y arrays, or otherwise its preferred height. It starts at totalOffset, the
     * previous child's bottom. Only _spans[i] and offsets[i] are written.
     */
    protected void layoutSuperMajorAxis(int targetSpan, int axis, int[] offsets, int[] _spans, int i, View v, int totalOffset) {

		long min 					= 0;
		long max 					= 0;
		long pref 					= 0;
		getViewCount();
		float factor 				= 0f;

		if (v instanceof CustomLayoutBoxView)
      	  _spans[i] = ((CustomLayoutBoxView)v).getMaxSpan(0, v.getViewCount(), ((CustomLayoutBoxView)v).spans_Y, ((CustomLayoutBoxView)v).offsets_Y);
		else
		  _spans[i] = (int) v.getPreferredSpan(  axis);
		pref += _spans[i];
		min += v.getMinimumSpan(  axis);
		max += v.getMaximumSpan(  axis);

		long desiredAdjustment = targetSpan - pref;

		float maximumAdjustment = 0;
		if (desiredAdjustment != 0) {
			maximumAdjustment = ((desiredAdjustment> 0L)? ((float)(max - pref)) : ((float)(pref - min)));
			if (maximumAdjustment == 0) {
				factor = 0f;
			} else {
				factor = ((float)desiredAdjustment) / maximumAdjustment;
				factor = Math.min(factor, 1.0f);
				factor = Math.max(factor, -1.0f);
			}
		}

		offsets[i] = totalOffset;
	}

	/**
	 * Places the children top to bottom, filling offsets and _spans. Each child starts below the
	 * previous one. Float rows, margins (collapsed between non-floats), table margins, overlap
	 * with earlier children and relative position then adjust it. Row widths are judged with
	 * spans_X and targetSpan_X from the last horizontal pass.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] _spans) {

		heightValid	= false;
		widthValid	= false;

		// alignedNormalViewsSpan is the running y for the next child. All three totals are reset
		// for this pass.
		alignedLeftViewsSpan = 0;
		alignedRightViewsSpan = 0;
		alignedNormalViewsSpan = 0;

		// Running width of the current horizontal row, used to decide when floats share a y with
		// the previous view.
		int alignedLeftViewsSpan_X = 0;
		int alignedRightViewsSpan_X = 0;

		int lastMovedIndex = -1;
		int maxSpan	= 0;

		forceSizeUpdate = false;

		int totalSpan			= 0;

		boolean containsFloat	= false;

		for	(int i=0; i < offsets.length; i++) {

			View view = getView(i);

			// comment elements are placed at the top with no span
			if (ObnotiaUtilities.isItACommentView(view)) {
				offsets[i] = 0;
				_spans[i] = 0;
				continue;
			}

			View prevLayoutView = ObnotiaUtilities.getPreviousLayoutView(view);
			layoutSuperMajorAxis(targetSpan, axis, offsets, _spans, i, view, totalSpan);

			if (ObnotiaUtilities.isFloatLeftView(view, getStyleSheet()) || ObnotiaUtilities.isFloatRightView(view, getStyleSheet()))
				containsFloat = true;

			// A frame set starts at 0 and fills at least the visible height minus insets, margins
			// and padding. The pass stops here, so later children and the cache update at the end
			// are left out.
			if (view instanceof CustomFrameSetView) {
				offsets[i] = 0;

				_spans[i] = targetSpan;
				JComponent comp = ((JComponent)getContainer());
				if (getContainer() != null && _spans[i] < comp.getVisibleRect().height)
				  _spans[i] = comp.getVisibleRect().height-comp.getInsets().top-comp.getInsets().bottom-getTopMargin()-getBottomMargin()-getTopPadding()-getBottomPadding();
				return;
			}

		    // views that are not visible are placed at the top with no span
			if (ObnotiaUtilities.isViewNotVisible(view, getStyleSheet())) {
				offsets[i] = 0;
				_spans[i] = 0;
				continue;
			}

			// Absolute children use their CSS y plus top margin and skip the flow. Without a
			// defined y, the stacked offset stays.
			if (view instanceof CSSLayoutViews && ((CSSLayoutViews)view).isAbsolutePositioning()) {
				if (ObnotiaUtilities.isDefinedAbsoluteY(view))
				  offsets[i] = ((CSSLayoutViews)view).getAbsoluteY()+((CSSLayoutViews)view).getTopMargin();
				continue;
			}

			if (!(view instanceof BlockView) && view instanceof BoxView)
				;

			int oldSpan = _spans[i];

			// A body child starts at its own top margin.
			if (ObnotiaUtilities.matchNameAttribute(view.getElement(), HTML.Tag.BODY) && view instanceof CustomLayoutBoxView)
				offsets[i]	= ((CustomLayoutBoxView)view).getTopMargin();

		    AttributeSet viewAttributes;
		    viewAttributes 	= view.getAttributes();

			AttributeSet elementAttributes	= view.getElement().getAttributes();

			if (containsFloat) {

				if (!ObnotiaUtilities.isFloatLeftView(viewAttributes, getStyleSheet()) &&
				    !ObnotiaUtilities.isFloatLeftView(elementAttributes, getStyleSheet())) {

					if (!ObnotiaUtilities.isFloatRightView(viewAttributes, getStyleSheet()) &&
						!ObnotiaUtilities.isFloatRightView(elementAttributes, getStyleSheet())) {

						// Between two non-float layout views, the previous view's bottom margin is
						// added.
						if (prevLayoutView != null && !ObnotiaUtilities.isFloatLeftView(prevLayoutView, getStyleSheet()) &&
							!ObnotiaUtilities.isFloatRightView(prevLayoutView, getStyleSheet()) && prevLayoutView instanceof CSSLayoutViews) {
							offsets[i]					+= ((CSSLayoutViews)prevLayoutView).getBottomMargin();
							alignedNormalViewsSpan		+= ((CSSLayoutViews)prevLayoutView).getBottomMargin();
						}
						if (view instanceof CSSLayoutViews)
							;
						if (ObnotiaUtilities.isItACommentView(view)) {
							if (i > 0) {
								if (prevLayoutView != null)
									offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
							}
							else offsets[i] = alignedNormalViewsSpan;
						} else {
							// Non-floats sit at the running y and advance it by their height. The
							// row width, tracked with spans_X, resets once it passes targetSpan_X.
							offsets[i] = alignedNormalViewsSpan;
							alignedLeftViewsSpan_X				+= spans_X[i];
							alignedNormalViewsSpan 				+= _spans[i];
							if (alignedLeftViewsSpan_X > targetSpan_X)
								alignedLeftViewsSpan_X = 0;
						}
					} else {
						if (ObnotiaUtilities.isItARightImageView(view)) ; 

						// A right float joins the current row. While the row is not full, it takes
						// the previous layout view's y. An exactly full row also takes that y and
						// then closes. An overrun places the float at the running y on a new row.
						// In each case the running y grows by its height.
						alignedLeftViewsSpan_X				+= spans_X[i];

						if (alignedLeftViewsSpan_X < targetSpan_X) {
							if (i > 0) {
								if (prevLayoutView != null)
									offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
							}
					        else offsets[i] = alignedNormalViewsSpan;
					  	  	alignedNormalViewsSpan 			+= _spans[i];
						    
						} else if (alignedLeftViewsSpan_X == targetSpan_X) {
							if (i > 0) {
								if (prevLayoutView != null) 
									offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
							}
							else offsets[i] = alignedNormalViewsSpan;
					        alignedLeftViewsSpan_X = 0;
					  	  	alignedNormalViewsSpan 		+= _spans[i];
						    
					    } else if (alignedLeftViewsSpan_X > targetSpan_X) {
							offsets[i] = alignedNormalViewsSpan;
					        alignedLeftViewsSpan_X = 0;
					  	  	alignedNormalViewsSpan 		+= _spans[i];
						    
					    }
					  	// The top margin is added unless the previous view is a float.
					  	if (view instanceof CSSLayoutViews && (prevLayoutView == null || !ObnotiaUtilities.isFloatLeftView(prevLayoutView, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(prevLayoutView, getStyleSheet()))) {
					      offsets[i]												+= ((CSSLayoutViews)view).getTopMargin();
					  	  alignedNormalViewsSpan 									+= ((CSSLayoutViews)view).getTopMargin();
					    }

						containsFloat = true;
					}
				} else {
				    if (ObnotiaUtilities.isItALeftImageView(view)) ;

					// Left floats share the previous view's y while the row has room, without
					// growing the running y. Closing or overrunning the row grows it by their
					// height, and their top margin goes into alignedLeftViewsSpan.
					alignedLeftViewsSpan_X						+= spans_X[i];
			        if (alignedLeftViewsSpan_X < targetSpan_X) {
						if (i > 0) {
							if (prevLayoutView !=null)
							  offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
						}
			        	else offsets[i] = alignedNormalViewsSpan;
					} else if (alignedLeftViewsSpan_X == targetSpan_X) {

						if (i > 0) {
							if (prevLayoutView != null) offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
						}
						else
						  offsets[i] = alignedNormalViewsSpan;

				        alignedLeftViewsSpan_X = 0;
				  	  	alignedNormalViewsSpan 	+= _spans[i];
					    
				    } else if (alignedLeftViewsSpan_X > targetSpan_X) {
						offsets[i] = alignedNormalViewsSpan;
				        alignedLeftViewsSpan_X = 0;
				  	  	alignedNormalViewsSpan 	+= _spans[i];
					    
				    }

					containsFloat = true;
				  	if (view instanceof CSSLayoutViews && (prevLayoutView == null || !ObnotiaUtilities.isFloatLeftView(prevLayoutView, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(prevLayoutView, getStyleSheet()))) {
				      offsets[i]													+= ((CSSLayoutViews)view).getTopMargin();
				  	  alignedLeftViewsSpan 											+= ((CSSLayoutViews)view).getTopMargin();
				    }
				}

				if (i > 0) {
					View previousView = prevLayoutView;
					if (previousView != null) {
						if (!ObnotiaUtilities.isFloatRightView(previousView.getAttributes(), getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(previousView.getElement().getAttributes(), getStyleSheet())) {
							if (!ObnotiaUtilities.isFloatLeftView(previousView.getAttributes(), getStyleSheet()) && !ObnotiaUtilities.isFloatLeftView(previousView.getElement().getAttributes(), getStyleSheet())) {

								// a view below a float taller than the views between them is pushed under the previous view
								View previousFloatView = ObnotiaUtilities.getPreviousFloatView(view);
								if (previousFloatView != null) {
									int indexOfFloat = ObnotiaUtilities.indexOfView(previousFloatView);
									if (previousFloatView.getPreferredSpan(1) > ObnotiaUtilities.getTotalSpanBetween(i, indexOfFloat, this)) {
									  if (previousView != null && !ObnotiaUtilities.isClearLeftView(view, getStyleSheet()) && !ObnotiaUtilities.isClearBothView(view, getStyleSheet()))
										offsets[i] = offsets[ObnotiaUtilities.indexOfView(previousView)] + _spans[ObnotiaUtilities.indexOfView(previousView)];
									  if (offsets[indexOfFloat] + _spans[indexOfFloat] > offsets[i] && ObnotiaUtilities.isFloatLeftView(previousFloatView, getStyleSheet()))
		 							    ;
					                }
					            }
								if (previousView instanceof CustomLayoutBoxView)
								  ;
							} else if (!ObnotiaUtilities.isClearBothView(previousView.getAttributes(), getStyleSheet()) && !ObnotiaUtilities.isClearRightView(previousView.getAttributes(), getStyleSheet()) && offsets_X[i] >= offsets_X[ObnotiaUtilities.indexOfView(prevLayoutView)] + spans_X[ObnotiaUtilities.indexOfView(prevLayoutView)] &&
								spans_X[i] + spans_X[ObnotiaUtilities.indexOfView(prevLayoutView)]	 <= targetSpan_X) {
							  // After a left float, a child that starts right of it and fits
							  // beside it within targetSpan_X takes the float's y. The float's
							  // height is then taken back from the running y.
							  if (prevLayoutView != null)
								offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];

							  if (prevLayoutView != null)
						  		alignedNormalViewsSpan -= _spans[ObnotiaUtilities.indexOfView(prevLayoutView)];
							  else
						  		alignedNormalViewsSpan -= _spans[i-1];
						  	}
						} else if (!ObnotiaUtilities.isClearBothView(previousView.getAttributes(), getStyleSheet()) && !ObnotiaUtilities.isClearLeftView(previousView.getAttributes(), getStyleSheet()) && offsets_X[i] + spans_X[i] <= offsets_X[ObnotiaUtilities.indexOfView(prevLayoutView)] && spans_X[i] + spans_X[ObnotiaUtilities.indexOfView(prevLayoutView)] <= targetSpan_X) {
							// After a right float, a child that ends left of it and fits beside it
							// likewise takes its y.
							offsets[i] = offsets[ObnotiaUtilities.indexOfView(prevLayoutView)];
							alignedNormalViewsSpan -= _spans[ObnotiaUtilities.indexOfView(prevLayoutView)];
						}
					}
				}
			}

			// The caches are updated during the loop so that getPreviousUnderlyingViewOffset_Y,
			// called below, sees this pass's heights.
			spans_Y												= _spans;
			offsets_Y											= offsets;

			// Tables add their top margin. After a table, its bottom margin is added when it is
			// bigger than this child's top margin.
			if (getView(i) instanceof TableView)
				offsets[i] += ((TableView)getView(i)).getTopMargin();

			if (i > 0 && prevLayoutView instanceof TableView) {

				int margin = ((TableView)prevLayoutView).getBottomMargin();

				if (getView(i) instanceof CSSLayoutViews && margin > ((CSSLayoutViews)getView(i)).getTopMargin()){
				  offsets[i] += margin;
				}
			}

			int new_offset = offsets[i];

			// With floats present, each child is pushed below earlier overlapping children, and
			// the running y is raised to match.
			if (containsFloat && i > 0)   {
			   int prevIndex = 0;
			   new_offset = getPreviousUnderlyingViewOffset_Y(prevIndex, i, _spans, offsets, offsets[i]);
			   if (new_offset > offsets[i]) {
  			   	 if (i > 0)
				   offsets[i] = new_offset;
				 else offsets[i] = new_offset;
			   }
			   int new_alignedNormalViewsSpan = new_offset;
			   if (new_alignedNormalViewsSpan > alignedNormalViewsSpan)
			   	 alignedNormalViewsSpan = new_alignedNormalViewsSpan;
			}

			// vertical margins between two non-floating views collapse to the bigger one
			  if (i > 0 && !ObnotiaUtilities.isFloatLeftView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isFloatLeftView(elementAttributes, getStyleSheet()) &&
				  !ObnotiaUtilities.isFloatRightView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(elementAttributes, getStyleSheet()) && prevLayoutView != null &&
				  !ObnotiaUtilities.isFloatLeftView(prevLayoutView.getAttributes(), getStyleSheet()) &&
				  !ObnotiaUtilities.isFloatLeftView(prevLayoutView.getElement().getAttributes(), getStyleSheet()) &&
				  !ObnotiaUtilities.isFloatRightView(prevLayoutView.getAttributes(), getStyleSheet()) &&
				  !ObnotiaUtilities.isFloatRightView(prevLayoutView.getElement().getAttributes(), getStyleSheet())) {
				try {
					int topMargin				 		= 0;
					int prevBottomMargin				= 0;
				  if (getView(i) instanceof CustomBlockView)
					topMargin			+= ((CustomBlockView)getView(i)).getTopMargin();
				  else
				  if (getView(i) instanceof CustomParagraphView)	  
					topMargin			+= ((CustomParagraphView)getView(i)).getTopMargin();
				  if (i > 0 && prevLayoutView instanceof CustomBlockView)
					prevBottomMargin	+= ((CustomBlockView)prevLayoutView).getBottomMargin();
				  else
				  if (i > 0 && prevLayoutView instanceof CustomParagraphView)
					prevBottomMargin	+= ((CustomParagraphView)prevLayoutView).getBottomMargin();
				  // For example, a previous bottom margin of 12 and a top margin of 8 add 12.
				  if (prevBottomMargin >= topMargin) {
					if (i > 0)
					  offsets[i] += prevBottomMargin;
				  } else {
					if (i > 0)
					  offsets[i] += topMargin; 
				  }
				} catch (Throwable thr) {
				  thr.printStackTrace();
				}
			  }
			  else
				if (i == 0) {
				  // The first child gets only its own top margin.
				  try {
					int topMargin				 		= 0;
					int prevBottomMargin				= 0;
					if (getView(i) instanceof CustomBlockView)
					  topMargin			+= ((CustomBlockView)getView(i)).getTopMargin();
					else
					if (getView(i) instanceof CustomParagraphView)	  
					  topMargin			+= ((CustomParagraphView)getView(i)).getTopMargin();
					offsets[i] 							+= topMargin;
                  } catch (Throwable thr) {
				    thr.printStackTrace();
				  }
			  }

			// Relative positioning shifts the child by its CSS y after all other steps.
			if (view instanceof CSSLayoutViews) {
			  if (((CSSLayoutViews)view).isRelativePositioning()) {
				offsets[i] += ObnotiaUtilities.getY(view);
			  } else
			  if (((CSSLayoutViews)view).isAbsolutePositioning());
			}

			// The bottom of this child is where the next child's default stacking starts.
			totalSpan			= offsets[i] + _spans[i];
		}
		spans_Y					= _spans;
		offsets_Y				= offsets;
		// Results are stored for getOffset, getSpan and hit testing.
		valid					= true;
	}

	/**
	 * Last CSS width and height; -1 means there is no usable value.
	 */
	float w = -1;
	float h = -1;
	boolean widthValid;
	boolean heightValid = false;

	/**
	 * Width is recomputed on every call. Height is cached until heightValid is cleared by an
	 * update or layout.
	 */
	public float getWidthCSSValue() {
		w = getWidthCSSValue_();
		widthValid = true;
		return w;
	}

	public float getHeightCSSValue() {
		if (!heightValid) {
			h = getHeightCSSValue_();
			heightValid = true;
		}
		return h;
	}

	/**
	 * Height in pixels from CSS, or -1. A style-sheet height that parses to a number other than -1
	 * wins. Otherwise the value comes from the HTML attribute, the view attributes or the
	 * alternative CSS attribute. It is used only when defined locally and given in em, rem or
	 * percent.
	 */
	public float getHeightCSSValue_() {
		float span = -1;
		if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),  CSS.Attribute.HEIGHT) != null) {
			span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),  CSS.Attribute.HEIGHT).toString());

			if (span != -1)
				return span;
		}

		AttributeSet eleAttribs = getElement().getAttributes();

		String heightValue = (String)eleAttribs.getAttribute("height");

		AttributeSet attrs;
		AttributeSet viewAttributes = getAttributes();

		attrs = viewAttributes;
		if (heightValue == null)
			heightValue = (String)attrs.getAttribute("height");

		if (heightValue == null)
			heightValue = (String)eleAttribs.getAttribute(AlternativeCSSAttribute.HEIGHT);
		if (heightValue == null)
			heightValue = (String)attrs.getAttribute(AlternativeCSSAttribute.HEIGHT);

		if ((heightValue != null && eleAttribs.isDefined("height")) ||
			attrs.isDefined(AlternativeCSSAttribute.HEIGHT) || eleAttribs.isDefined(AlternativeCSSAttribute.HEIGHT)) {
			// The em test excludes rem because rem also contains em. For example, 2em with a
			// 12-point font gives 24.
			if (heightValue != null && heightValue.indexOf("em") != -1 && heightValue.indexOf("rem") == -1) {
				float emValue = ObnotiaUtilities.convertEmValue(heightValue);
				if (emValue != -1) {
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int)(font.getSize()*emValue);
					margin_left_em = true;
					return result;
				}
			}
			else
			if (heightValue != null && heightValue.indexOf("rem") != -1) {
				float emValue = ObnotiaUtilities.convertEmValue(heightValue);
				// rem uses the font of the editor's root view and needs a container.
				if (emValue != -1 && getContainer() != null) {
					View rootView = ((JEditorPane) getContainer()).getUI().getRootView((JEditorPane) getContainer());
					Font font = getStyleSheet().getFont(rootView.getAttributes());
					int result = (int)(font.getSize()*emValue);
					margin_left_em = true;
					return result;
				}
			}
			else
			if (heightValue != null && heightValue.indexOf("%") != -1) {
				// A percent height is taken from the parent box's width, so 50% of 600 gives 300.
				try {
					float emValue = Float.parseFloat(heightValue.substring(0, heightValue.indexOf("%")));
					if (emValue != -1 && (getParent() instanceof BoxView)) {
						int result = (int)(((BoxView)getParent()).getWidth()*emValue/100);
						return result;
					}
				} catch (Throwable thr) {}
			}
		}
		return span;
	}

	/**
	 * Width in pixels from CSS, or -1. getStyleSheetCSSWidthForView is tried first. Then the HTML
	 * or alternative width attribute in em, rem or percent is used, when it is defined on the
	 * element or the view.
	 */
	public float getWidthCSSValue_() {
		float span = -1;

		span = ObnotiaUtilities.getStyleSheetCSSWidthForView(getStyleSheet(), this);
		if (span != -1)
		  return span;

		AttributeSet eleAttribs = getElement().getAttributes();
		String widthValue = (String)eleAttribs.getAttribute("width");

		AttributeSet attrs;
		AttributeSet viewAttributes = getAttributes();

		attrs = viewAttributes;
		if (widthValue == null)
			widthValue = (String)attrs.getAttribute("width");

		if (widthValue == null)
			widthValue = (String)eleAttribs.getAttribute(AlternativeCSSAttribute.WIDTH);
		if (widthValue == null)
			widthValue = (String)attrs.getAttribute(AlternativeCSSAttribute.WIDTH);

		if ((widthValue != null) & (eleAttribs.isDefined("width") || attrs.isDefined("width") || attrs.isDefined(AlternativeCSSAttribute.WIDTH) || eleAttribs.isDefined(AlternativeCSSAttribute.WIDTH))) {
			if (widthValue != null && widthValue.indexOf("em") != -1 && widthValue.indexOf("rem") == -1) {
				float emValue = ObnotiaUtilities.convertEmValue(widthValue);
				if (emValue != -1) {
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int)(font.getSize()*emValue);
					margin_left_em = true;
					return result;
				}
			}
			else
			if (widthValue != null && widthValue.indexOf("rem") != -1) {
				float emValue = ObnotiaUtilities.convertEmValue(widthValue);
				if (emValue != -1 && getContainer() != null) {
					View rootView = ((JEditorPane) getContainer()).getUI().getRootView((JEditorPane) getContainer());
					Font font = getStyleSheet().getFont(rootView.getAttributes());
					int result = (int)(font.getSize()*emValue);
					margin_left_em = true;
					return result;
				}
			}
			else
			if (widthValue != null && widthValue.indexOf("%") != -1) {
				try {
					float emValue = Float.parseFloat(widthValue.substring(0, widthValue.indexOf("%")));
					if (emValue != -1) {
						if (getParent() instanceof CustomLayoutBoxView) {
						  int result = (int)(((CustomLayoutBoxView)getParent()).getWidthCSSValue()*emValue/100)-
						    getLeftPadding()-getRightPadding()-getLeftMargin()-getRightMargin()-
						    ((CustomLayoutBoxView)getParent()).getLeftPadding()-((CustomLayoutBoxView)getParent()).getRightPadding();
					  	  return result;
					  	}
					  	else if (getParent() instanceof BoxView) {
						  int result = (int)(((BoxView)getParent()).getWidth()*emValue/100);
						  return result;
					  	}
					}
				} catch (Throwable thr) {}
			}
		}
		
		return span;
	}

	/**
	 * Total width of the floats and of the normal children right after a float, kept within the
	 * CSS width when set or else the maximum span. A float that would overrun is left out, and any
	 * float with a clear makes the result -1. A normal child after a float counts unless it
	 * clears, and block children also add their margins.
	 */
	public float getFloatingChildrenSpan(int axis) {
		float totalSpan = 0;
		float maxSpan = super.getMaximumSpan(axis);
		float fixedWidth = getWidthCSSValue();
		if (fixedWidth > 0)
		  maxSpan = fixedWidth;

		for (int i=0; i < getViewCount(); i++) {

			View view = getView(i);
			AttributeSet viewAttributes = view.getAttributes();

			if (!ObnotiaUtilities.isFloatLeftView(viewAttributes, getStyleSheet()) &&
				!ObnotiaUtilities.isFloatRightView(viewAttributes, getStyleSheet())) {
			  // a normal view directly after a float shares its row
			  if (ObnotiaUtilities.getPreviousLayoutView(view) != null &&
				  (ObnotiaUtilities.isFloatLeftView(ObnotiaUtilities.getPreviousLayoutView(view), getStyleSheet()) ||
				   ObnotiaUtilities.isFloatRightView(ObnotiaUtilities.getPreviousLayoutView(view), getStyleSheet()))) {
				float viewSpan = view.getPreferredSpan(axis);
				if (!ObnotiaUtilities.isClearBothView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isClearLeftView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isClearRightView(viewAttributes, getStyleSheet())) {
				  totalSpan += viewSpan;

				  if (view instanceof CustomBlockView)
					totalSpan += ((CustomBlockView)view).getLeftMargin()+((CustomBlockView)view).getRightMargin();
				}
			  }
			} else {
			  float viewSpan = view.getPreferredSpan(axis);
			  if (totalSpan + viewSpan > maxSpan && !ObnotiaUtilities.isClearBothView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isClearLeftView(viewAttributes, getStyleSheet()) && !ObnotiaUtilities.isClearRightView(viewAttributes, getStyleSheet())) {
			  }
			  else {
				if (ObnotiaUtilities.isClearBothView(viewAttributes, getStyleSheet()) || ObnotiaUtilities.isClearLeftView(viewAttributes, getStyleSheet()) || ObnotiaUtilities.isClearRightView(viewAttributes, getStyleSheet())) {
				   return -1;
				}
				if (totalSpan + viewSpan <= maxSpan) {
				  totalSpan += viewSpan;

				  if (view instanceof CustomBlockView)
					totalSpan += ((CustomBlockView)view).getLeftMargin()+((CustomBlockView)view).getRightMargin();
				}
			  }
			}
		}

		return totalSpan;
	}

	/**
	 * Running totals. The vertical pass resets all three and uses alignedNormalViewsSpan as its
	 * running y. The horizontal pass also adds to and reads alignedNormalViewsSpan.
	 */
	int alignedLeftViewsSpan = 0;
	int alignedRightViewsSpan = 0;
	int alignedNormalViewsSpan = 0;

	/**
	 * Finds the first child whose cached rectangle holds the point strictly inside: first in
	 * allocation coordinates, then with x compared to the raw offset. childAllocation then turns
	 * alloc into that child's allocation. It falls back to BoxView when no child matches, and
	 * returns null before any layout.
	 */
	protected View getViewAtPoint(int x, int y, Rectangle alloc) {

		if (spans_X.length == 0 || spans_Y.length == 0) return null;

		int curr_span_X;
		int curr_span_Y;

		int curr_offset_X;
		int curr_offset_Y;

		for (int i=0; i < getViewCount(); i++) {

		 	curr_span_X = spans_X[i];
		 	curr_span_Y = spans_Y[i];
		 	curr_offset_X = offsets_X[i];
		 	curr_offset_Y = offsets_Y[i];

			int higherIndex = -1;

			if ((x > alloc.x + curr_offset_X && x < alloc.x + curr_offset_X + curr_span_X) &&
		 		(y > alloc.y + curr_offset_Y && y < alloc.y + curr_offset_Y + curr_span_Y)) {
				higherIndex = i;
			}

			if (higherIndex != -1) {
				childAllocation(higherIndex, alloc);
				return getView(higherIndex);
			}

			if (((x > curr_offset_X && x < curr_offset_X + curr_span_X)) && (y > alloc.y + curr_offset_Y && y < alloc.y + curr_offset_Y + curr_span_Y))
				higherIndex = i;

			if (higherIndex != -1) {
				childAllocation(higherIndex, alloc);
				return getView(higherIndex);
			}
		}
		return super.getViewAtPoint(x, y, alloc);
	}

	/**
	 * Top of this view within its parent, read from a custom parent's Y cache. Otherwise it is the
	 * sum of the earlier siblings' preferred heights. That sum starts at -1, so siblings 20 and 30
	 * high give 49.
	 */
	public int getMyOffset() {
		int paragraphOffset = -1;
		View parentView = getParent();

		if (parentView instanceof CustomParagraphView) {
		  paragraphOffset = ((CustomParagraphView) parentView).getOffset(1, getMyIndex());
		}
		else
		if (parentView instanceof CustomBlockView) {
		  paragraphOffset = ((CustomBlockView) parentView).getOffset(1, getMyIndex());
		} else {
			int n = parentView.getViewCount();
			int offset = 0;
			for (int i=0; i < n; i++) {
				View currentView = parentView.getView(i);
				if (currentView == this) return paragraphOffset;
				paragraphOffset += currentView.getPreferredSpan(1);
			}
		}
		return paragraphOffset;
	}


	Rectangle tempRect = new Rectangle();

	/**
	 * Absolute when the element itself defines position: absolute, or else when the view
	 * attributes carry it.
	 */
	public boolean isAbsolutePositioning() {
		if (getElement().getAttributes().getAttribute("position") != null &&
			getElement().getAttributes().isDefined("position") && getElement().getAttributes().getAttribute("position").toString().trim().equals("absolute"))
			return true;
		else if (getAttributes().getAttribute("position") != null &&
			  getAttributes().containsAttribute("position", getAttributes().getAttribute("position")) && getAttributes().getAttribute("position").toString().trim().equals("absolute"))
			return true;
		return false;
	}

	public boolean isRelativePositioning() {
		if (getElement().getAttributes().getAttribute("position") != null &&
			getElement().getAttributes().isDefined("position") && getElement().getAttributes().getAttribute("position").toString().trim().equals("relative"))
			return true;
		else if (getAttributes().getAttribute("position") != null &&
			  getAttributes().containsAttribute("position", getAttributes().getAttribute("position")) && getAttributes().getAttribute("position").toString().trim().equals("relative"))
			return true;
		return false;
	}

	public int getAbsoluteX() {
		return ObnotiaUtilities.getAbsoluteX(this);
	}

	/**
	 * Absolute x from CSS left or right, with element attributes read before view attributes. For
	 * a reference parent other than body, that parent's offset is subtracted and its width comes
	 * from its own parent's cache; for body, the width is the editor's visible width. right gives
	 * width - own span - right, so 800 - 200 - 50 = 550. Any error gives 0.
	 */
	public int getAbsoluteX_() {

		try {
			View referenceParent = ObnotiaUtilities.getAbsolutePositioningReferenceParent(this);
			int additionalOffset = 0;
			int referenceParentSpan = 0;
			if (isAbsolutePositioning()) {
				if (!referenceParent.getElement().getName().equalsIgnoreCase("body")) {
					View parentOfreferenceParent = referenceParent.getParent();
					if (parentOfreferenceParent != null && (parentOfreferenceParent instanceof CustomLayoutBoxView)) {
						additionalOffset -= ObnotiaUtilities.getAbsolutePositioningReferenceOffsetX(this);
						referenceParentSpan = ((CustomLayoutBoxView)parentOfreferenceParent).getSpan(0, ObnotiaUtilities.indexOfView(referenceParent));
					}
			  	  }
				   else {
					if (referenceParent.getContainer() != null)
					  referenceParentSpan = ((JEditorPane)referenceParent.getContainer()).getVisibleRect().width;
				   }
			}

			if (getElement().getAttributes().getAttribute("left") != null &&
			  getElement().getAttributes().isDefined("left"))
				return additionalOffset + (int)ObnotiaUtilities.getNumberFromCSString((String)getElement().getAttributes().getAttribute("left"));
			else
			if (getElement().getAttributes().getAttribute("right") != null &&
			  getElement().getAttributes().isDefined("right"))
			{
				int span = ((CustomLayoutBoxView)getParent()).getSpan(0, ObnotiaUtilities.indexOfView(this));
				return additionalOffset + referenceParentSpan-span-(int)ObnotiaUtilities.getNumberFromCSString((String)getElement().getAttributes().getAttribute("right"));
		    }
			else
			if (getAttributes().getAttribute("left") != null &&
			  getAttributes().isDefined("left"))
				return additionalOffset + (int)ObnotiaUtilities.getNumberFromCSString((String)getAttributes().getAttribute("left"));
			else
			if (getAttributes().getAttribute("right") != null &&
			  getAttributes().isDefined("right"))
		    {
				int span = ((CustomLayoutBoxView)getParent()).getSpan(0, ObnotiaUtilities.indexOfView(this));
				return additionalOffset + referenceParentSpan-span-(int)ObnotiaUtilities.getNumberFromCSString((String)getAttributes().getAttribute("right"));
			}
		} catch (Throwable thr) {}
		return 0;
	}


	public int getAbsoluteY() {
		return ObnotiaUtilities.getAbsoluteY(this);
	}

	/**
	 * Absolute y from CSS top or bottom, worked out like getAbsoluteX_. With body as the
	 * reference, the visible height is used, and the parent's reference offset and top padding are
	 * subtracted. bottom gives height - own span - bottom. With neither top nor bottom set, only
	 * the accumulated offset is returned.
	 */
	public int getAbsoluteY_() {

		View referenceParent = ObnotiaUtilities.getAbsolutePositioningReferenceParent(this);
		int additionalOffset = 0;
		int referenceParentSpan = 0;
		if (isAbsolutePositioning()) {
	      if (!referenceParent.getElement().getName().equalsIgnoreCase("body")) {
		 			  View parentOfreferenceParent = referenceParent.getParent();
					  if (parentOfreferenceParent != null && (parentOfreferenceParent instanceof CustomLayoutBoxView)) {
						additionalOffset -= ObnotiaUtilities.getAbsolutePositioningReferenceOffset(this);
						referenceParentSpan = ((CustomLayoutBoxView) parentOfreferenceParent).getSpan(1, ObnotiaUtilities.indexOfView(referenceParent));
				      }
	  			 }
			 else {
				if (referenceParent.getContainer() != null)
				  referenceParentSpan = ((JEditorPane)referenceParent.getContainer()).getVisibleRect().height;
				additionalOffset -= ObnotiaUtilities.getAbsolutePositioningReferenceOffset(getParent());
				if (getParent() instanceof CustomLayoutBoxView) additionalOffset -= ((CustomLayoutBoxView)getParent()).getTopPadding();
		    }
		}

		try {
			if (getElement().getAttributes().getAttribute("top") != null &&
			  getElement().getAttributes().isDefined("top"))
				return additionalOffset + (int)ObnotiaUtilities.getNumberFromCSString((String)getElement().getAttributes().getAttribute("top"));
			else
			if (getElement().getAttributes().getAttribute("bottom") != null &&
			  getElement().getAttributes().isDefined("bottom"))
			{
				int span = ((CustomLayoutBoxView)getParent()).getSpan(1, ObnotiaUtilities.indexOfView(this));
				return additionalOffset + referenceParentSpan-span-(int)ObnotiaUtilities.getNumberFromCSString((String)getElement().getAttributes().getAttribute("bottom"));
			 }
		} catch (Throwable thr) {}

		try {
			if (getAttributes().getAttribute("top") != null &&
			  getAttributes().isDefined("top"))
				return additionalOffset + (int)ObnotiaUtilities.getNumberFromCSString((String)getAttributes().getAttribute("top"));
			else
			if (getAttributes().getAttribute("bottom") != null &&
			  getAttributes().isDefined("bottom"))
		    {
				int span = ((CustomLayoutBoxView)getParent()).getSpan(1, ObnotiaUtilities.indexOfView(this));
				return additionalOffset + referenceParentSpan-span-(int)ObnotiaUtilities.getNumberFromCSString((String)getAttributes().getAttribute("bottom"));
			}
		} catch (Throwable thr) {}
		return additionalOffset;
	}

	/**
	 * Paints this box's background and border, shifted by the left inset, then walks the children.
	 * Each child's rectangle is stretched by 600 px in height for the clip test. Only children
	 * whose class is exactly the standard TableView, and only when the version string starts with
	 * 1.5, get their box painted and their nested tables walked. Absolute boxes use their own x
	 * and y as origin.
	 */
	public void paintThisViewOnly(Graphics g, Shape allocation) {

		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle)allocation : allocation.getBounds();
		getStyleSheet().getBoxPainter(getAttributes()).paint(g, alloc.x + getLeftInset(), alloc.y, alloc.width - getLeftInset(), alloc.height, this);

		boolean absolutePositioning		= isAbsolutePositioning();
        int n 							= getViewCount();
        int x							= alloc.x;
        int y 							= alloc.y;
        x							   += getLeftInset();
        y							   += getTopInset();
        Rectangle clip 					= g.getClipBounds();

        for (int i=0; i < n; i++) {

			  tempRect.x = x + getOffset(0, i);
			  tempRect.y = y + getOffset(1, i);
			  if (absolutePositioning) {
			      tempRect.x = getAbsoluteX()+getOffset(0, i);
			      tempRect.y = getAbsoluteY()+getOffset(1, i);
			  }
			  tempRect.width = getSpan(0, i);
			  tempRect.height = getSpan(1, i);
			  
              Rectangle newRect = new Rectangle(tempRect);
              newRect.height += 600;
	          if (newRect.intersects(clip) &&
					ObnotiaUtilities.getJVMVersion().startsWith("1.5") && getView(i).getClass().getName().equals("javax.swing.text.html.TableView")) {
			    getStyleSheet().getBoxPainter(getView(i).getAttributes()).paint(g, tempRect.x, tempRect.y, tempRect.width, tempRect.height, this);
                inspectTable(getView(i), tempRect, g);
			  }
        }
	}	
	
	/**
	 * Rotates a shape by a CSS transform of the form rotate(N) or rotate(Ndeg), around the centre
	 * of this view's rectangle in its parent. The rectangle comes from the parent's caches or from
	 * the cell's own rectangle. rotate(90deg) on 0,0,100,50 turns by π/2 around 50,25. Other
	 * parents, other transforms or any error leave the shape unchanged.
	 */
	Shape getTransformedShape(Shape shape) {

		try {
		  if (!(getParent() instanceof CustomLayoutBoxView) && !(getParent() instanceof CustomTableRowView)) return shape;

		  int x = 0;
		  int y = 0;
		  int width = 0;
		  int height = 0;

		  if (getParent() instanceof CustomLayoutBoxView) {
		    CustomLayoutBoxView parent = ((CustomLayoutBoxView)getParent());
		    x = parent.getOffset(0, ObnotiaUtilities.indexOfView(this));
		    y = parent.getOffset(1, ObnotiaUtilities.indexOfView(this));
		    width = parent.getSpan(0, ObnotiaUtilities.indexOfView(this));
		    height = parent.getSpan(1, ObnotiaUtilities.indexOfView(this));
		  } else {
		    if (getParent() instanceof CustomTableRowView) {
		      CustomTableCelView cell = ((CustomTableCelView)this);
			  if (cell.myRect != null) {
			  	x = cell.myRect.x;
			  	y = cell.myRect.y;
			  	width = cell.myRect.width;
			  	height = cell.myRect.height;
			  }
		    }
		  }
		  Rectangle alloc = new Rectangle(x,y,width,height);

    	  String transform = null;
	      if (getElement().getAttributes().getAttribute("transform") != null &&
	        getElement().getAttributes().isDefined("transform"))
	        transform = getElement().getAttributes().getAttribute("transform").toString().toLowerCase().trim();
	      else if (getAttributes().getAttribute("transform") != null &&
	        getAttributes().isDefined("transform"))
 	        transform = getAttributes().getAttribute("transform").toString().toLowerCase().trim();

		  if (transform != null)
    	  {
		    // A length above 8 means there is at least one character between the brackets of
		    // rotate().
		    if (transform.startsWith("rotate(") && transform.endsWith(")") && transform.length() > 8)
		    {
			  String angle = transform.substring(transform.indexOf("(")+1, transform.indexOf(")"));

			  if (angle.endsWith("deg")) angle = angle.substring(0, angle.indexOf("deg"));
			  AffineTransform transf = AffineTransform.getRotateInstance(Double.valueOf(angle)*Math.PI/180, alloc.x+alloc.width/2, alloc.y+alloc.height/2);
			  shape = transf.createTransformedShape(shape);
		    }
		  }
		} catch (Throwable thr) {}
    
		return shape;
	}

	/**
	 * Same as getTransformedShape but applies the inverse rotation, mapping a rotated shape back.
	 */
	Shape getInvertedTransformedShape(Shape shape) {

		try {
		  if (!(getParent() instanceof CustomLayoutBoxView) && !(getParent() instanceof CustomTableRowView)) return shape;

		  int x = 0;
		  int y = 0;
		  int width = 0;
		  int height = 0;

		  if (getParent() instanceof CustomLayoutBoxView) {
		    CustomLayoutBoxView parent = ((CustomLayoutBoxView)getParent());
		    x = parent.getOffset(0, ObnotiaUtilities.indexOfView(this));
		    y = parent.getOffset(1, ObnotiaUtilities.indexOfView(this));
		    width = parent.getSpan(0, ObnotiaUtilities.indexOfView(this));
		    height = parent.getSpan(1, ObnotiaUtilities.indexOfView(this));
		  } else {
		    if (getParent() instanceof CustomTableRowView) {
		      CustomTableCelView cell = ((CustomTableCelView)this);
			  if (cell.myRect != null) {
			  	x = cell.myRect.x;
			  	y = cell.myRect.y;
			  	width = cell.myRect.width;
			  	height = cell.myRect.height;
			  }
		    }
		  }
		  Rectangle alloc = new Rectangle(x,y,width,height);

    	  String transform = null;
	      if (getElement().getAttributes().getAttribute("transform") != null &&
	        getElement().getAttributes().isDefined("transform"))
	        transform = getElement().getAttributes().getAttribute("transform").toString().toLowerCase().trim();
	      else if (getAttributes().getAttribute("transform") != null &&
	        getAttributes().isDefined("transform"))
 	        transform = getAttributes().getAttribute("transform").toString().toLowerCase().trim();

		  if (transform != null)
    	  {
		    if (transform.startsWith("rotate(") && transform.endsWith(")") && transform.length() > 8)
		    {
			  String angle = transform.substring(transform.indexOf("(")+1, transform.indexOf(")"));

			  if (angle.endsWith("deg")) angle = angle.substring(0, angle.indexOf("deg"));

			  AffineTransform transf = AffineTransform.getRotateInstance(Double.valueOf(angle)*Math.PI/180, alloc.x+alloc.width/2, alloc.y+alloc.height/2);
			  try {
			    transf = transf.createInverse();
		      } catch (Throwable thr) {}
			  shape = transf.createTransformedShape(shape);
		    }
		  }
		} catch (Throwable thr) {}
    
		return shape;
	}

	/**
	 * Maps a point from screen space back into the unrotated box for hit testing. The transform
	 * writes its result into p itself, so the caller's Point changes as well. Coordinates are
	 * truncated to int.
	 */
	Point getInvertedTransformedPoint(Point p, Shape shape) {
		try {
		  if (!(getParent() instanceof CustomLayoutBoxView) && !(getParent() instanceof CustomTableRowView)) return p;

		  int x = 0;
		  int y = 0;
		  int width = 0;
		  int height = 0;

		  if (getParent() instanceof CustomLayoutBoxView) {
		    CustomLayoutBoxView parent = ((CustomLayoutBoxView)getParent());
		    x = parent.getOffset(0, ObnotiaUtilities.indexOfView(this));
		    y = parent.getOffset(1, ObnotiaUtilities.indexOfView(this));
		    width = parent.getSpan(0, ObnotiaUtilities.indexOfView(this));
		    height = parent.getSpan(1, ObnotiaUtilities.indexOfView(this));
		  } else {
		    if (getParent() instanceof CustomTableRowView) {
		      CustomTableCelView cell = ((CustomTableCelView)this);
			  if (cell.myRect != null) {
				x = cell.myRect.x;
				y = cell.myRect.y;
				width = cell.myRect.width;
				height = cell.myRect.height;
			  }
		    }
		  }

		  Rectangle alloc = new Rectangle(x,y,width,height);

    	  String transform = null;
	      if (getElement().getAttributes().getAttribute("transform") != null &&
	        getElement().getAttributes().isDefined("transform"))
	        transform = getElement().getAttributes().getAttribute("transform").toString().toLowerCase().trim();
	      else if (getAttributes().getAttribute("transform") != null &&
	        getAttributes().isDefined("transform"))
 	        transform = getAttributes().getAttribute("transform").toString().toLowerCase().trim();

		  if (transform != null)
    	  {
		    if (transform.startsWith("rotate(") && transform.endsWith(")") && transform.length() > 8)
		    {
			  String angle = transform.substring(transform.indexOf("(")+1, transform.indexOf(")"));

			  if (angle.endsWith("deg")) angle = angle.substring(0, angle.indexOf("deg"));

			  AffineTransform transf = AffineTransform.getRotateInstance(Double.valueOf(angle)*Math.PI/180, alloc.x+alloc.width/2, alloc.y+alloc.height/2);
			  try {
			    transf = transf.createInverse();
		      } catch (Throwable thr) {}

			  Point2D po = transf.transform(p, p);
			  p = new Point((int)po.getX(), (int)po.getY());
		    }
		  }
		} catch (Throwable thr) {}
		return p;
	}

	/**
	 * Forward version of getInvertedTransformedPoint; it also writes into p.
	 */
	Point getTransformedPoint(Point p, Shape shape) {
		try {
		  if (!(getParent() instanceof CustomLayoutBoxView) && !(getParent() instanceof CustomTableRowView)) return p;

		  int x = 0;
		  int y = 0;
		  int width = 0;
		  int height = 0;

		  if (getParent() instanceof CustomLayoutBoxView) {
		    CustomLayoutBoxView parent = ((CustomLayoutBoxView)getParent());
		    x = parent.getOffset(0, ObnotiaUtilities.indexOfView(this));
		    y = parent.getOffset(1, ObnotiaUtilities.indexOfView(this));
		    width = parent.getSpan(0, ObnotiaUtilities.indexOfView(this));
		    height = parent.getSpan(1, ObnotiaUtilities.indexOfView(this));
		  } else {
		    if (getParent() instanceof CustomTableRowView) {
		      CustomTableCelView cell = ((CustomTableCelView)this);
			  if (cell.myRect != null) {
				x = cell.myRect.x;
				y = cell.myRect.y;
				width = cell.myRect.width;
				height = cell.myRect.height;
			  }
		    }
		  }

		  Rectangle alloc = new Rectangle(x,y,width,height);

    	  String transform = null;
	      if (getElement().getAttributes().getAttribute("transform") != null &&
	        getElement().getAttributes().isDefined("transform"))
	        transform = getElement().getAttributes().getAttribute("transform").toString().toLowerCase().trim();
	      else if (getAttributes().getAttribute("transform") != null &&
	        getAttributes().isDefined("transform"))
 	        transform = getAttributes().getAttribute("transform").toString().toLowerCase().trim();

		  if (transform != null)
    	  {
		    if (transform.startsWith("rotate(") && transform.endsWith(")") && transform.length() > 8)
		    {
			  String angle = transform.substring(transform.indexOf("(")+1, transform.indexOf(")"));

			  if (angle.endsWith("deg")) angle = angle.substring(0, angle.indexOf("deg"));

			  AffineTransform transf = AffineTransform.getRotateInstance(Double.valueOf(angle)*Math.PI/180, alloc.x+alloc.width/2,alloc.y+alloc.height/2);
			  Point2D po = transf.transform(p, p);
			  p = new Point((int)po.getX(), (int)po.getY());
		    }
		  }
		} catch (Throwable thr) {}
		return p;
	}	
	
	/**
	 * Caret and selection shapes from the superclass are rotated together with the box.
	 */
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        Shape shape = super.modelToView(pos, a, b);
        shape = getTransformedShape(shape);
		return shape;
    }

	/**
	 * When true, paint draws the tag names and a coloured outline over the box.
	 */
	boolean revealBlockViews = false;

	/**
	 * Painter reused while the attribute set stays equal to the one it was built for.
	 */
	CustomBoxPainter boxPainter;
	/**
	 * Allocation from the last paint, read by isVisible.
	 */
	Rectangle myAllocation;
	
	/**
	 * Adds a CSS rotation around the centre of alloc to the graphics transform. paint saves the
	 * transform before this call and restores it afterwards, so the rotation covers only this box
	 * and its children.
	 */
	void checkTransformation(Graphics g, Rectangle alloc) {
		try {			  
			String transform = null;
			if (getElement().getAttributes().getAttribute("transform") != null &&
				getElement().getAttributes().isDefined("transform"))
				transform = getElement().getAttributes().getAttribute("transform").toString().toLowerCase().trim();
			else if (getAttributes().getAttribute("transform") != null &&
				getAttributes().isDefined("transform"))
				transform = getAttributes().getAttribute("transform").toString().toLowerCase().trim();
			
			if (transform != null)
			{
				if (transform.startsWith("rotate(") && transform.endsWith(")") && transform.length() > 8)
				{
					String angle = transform.substring(transform.indexOf("(")+1, transform.indexOf(")"));
					
					if (angle.endsWith("deg")) angle = angle.substring(0, angle.indexOf("deg"));
					
					Rectangle rot_alloc = alloc;
					
					  AffineTransform transf = AffineTransform.getRotateInstance(Double.valueOf(angle)*Math.PI/180, rot_alloc.x+rot_alloc.width/2,rot_alloc.y+rot_alloc.height/2);
					  
					  AffineTransform curr_transf = ((Graphics2D)g).getTransform();
					  
					  if (curr_transf != null)
					  {
						  curr_transf.concatenate(transf);
						  ((Graphics2D)g).setTransform(curr_transf);
					  }
				}
			 } 			
		} catch (Throwable thr) {};
	}
	
    /**
     * Paints the box background, the children that meet the clip, the border and, optionally, the
     * tag overlay. All of it is drawn under the CSS rotation.
     */
    public void paint(Graphics g, Shape allocation) {

		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle)allocation : allocation.getBounds();

		Rectangle clip = g.getClipBounds();

		myAllocation = alloc;

		// only views within the visible part of the document are painted
		if (!isVisible()) return;

		// Saved before the rotation is applied so it can be restored at the end.
		AffineTransform saveAT = (AffineTransform)((Graphics2D)g).getTransform().clone();
 		checkTransformation(g, alloc);
			
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML)) {
		}

		// body and html are stretched to the visible height so their background fills the editor.
		// When the allocation passed in was a Rectangle, it is the caller's object, so the caller
		// sees this change too.
		if ((ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) ||
			 ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML)) &&
			getContainer() != null) {
			JComponent comp = ((JComponent)getContainer());
			if (alloc.height < comp.getVisibleRect().height)
			  alloc.height = comp.getVisibleRect().height-comp.getInsets().top-comp.getInsets().bottom;
		}

		isAbsolutePositioning();

		if (alloc.intersects(clip)) {
			// A new painter is built when none exists or when the attribute set no longer equals
			// the one it was built for.
			if (boxPainter == null || (boxPainter != null && !boxPainter.attr.equals(getAttributes()))) {
		      boxPainter = new CustomBoxPainter(getAttributes(), getStyleSheet(), this);
		   }
			boxPainter.paint(g, alloc.x , alloc.y , alloc.width, alloc.height, this);
		}
		
		int n = getViewCount();

		for (int i=0; i < n; i++) {

            // tempRect now refers to the child's allocation object. Children outside the clip are
            // skipped, except paragraphs with aligned images. Errors while painting a child are
            // ignored.
            tempRect = (Rectangle)getChildAllocation(i, alloc);

            if (!ObnotiaUtilities.getJVMVersion().startsWith("1.3")) {
            }

            if (tempRect != null && (tempRect.intersects(clip) ||
			    (getView(i) instanceof CustomParagraphView && ((CustomParagraphView)getView(i)).containsAlignedImages))) {
			  try {
               	paintChild(g, tempRect, i);
			  } catch (Throwable trw) {}
            }

            if (!ObnotiaUtilities.getJVMVersion().startsWith("1.3")) {
            }
		}
		
		// The border is drawn after the children so it lies on top of them.
		if (alloc.intersects(clip)) {
			Rectangle borderRect = new Rectangle();
			borderRect.x = alloc.x;
			borderRect.y = alloc.y;
			borderRect.width = alloc.width;
			borderRect.height = alloc.height;
			ObnotiaUtilities.paintViewBorder(this, borderRect, g);
		}
		
		// Draws the opening tag at the top left and the closing tag at the bottom right. The
		// outline is green for left floats, red for right floats and yellow otherwise.
		if (revealBlockViews) {
		  g.setFont(tagsFont);
		  g.setColor(Color.yellow);
		  g.fill3DRect(alloc.x, alloc.y, g.getFontMetrics().stringWidth("<"+getElement().getName()+">"), g.getFontMetrics().getHeight(), true);
		  g.setColor(Color.blue);
		  g.drawString("<"+getElement().getName()+">", alloc.x, alloc.y+g.getFontMetrics().getHeight()-(g.getFontMetrics().getAscent()/2));
		  if (ObnotiaUtilities.isFloatLeftView(getAttributes(), getStyleSheet())) {
		    g.setColor(Color.green);
		    g.drawRect(alloc.x+2, alloc.y+2, alloc.width-4, alloc.height-4);
		  }
		  else
		  if (ObnotiaUtilities.isFloatRightView(getAttributes(), getStyleSheet())) {
		    g.setColor(Color.red);
		    g.drawRect(alloc.x+2, alloc.y+2, alloc.width-4, alloc.height-4);
		  }
		  else {
		    g.setColor(Color.yellow);
		    g.drawRect(alloc.x+2, alloc.y+2, alloc.width-4, alloc.height-4);
		  }

		  if (ObnotiaUtilities.isClearBothView(getAttributes(), getStyleSheet())) {
		    g.setColor(new Color(255,0,0,128));
		  }

		  g.setFont(tagsFont);
		  g.setColor(Color.yellow);
		  g.fill3DRect(alloc.x+alloc.width-g.getFontMetrics().stringWidth("</"+getElement().getName()+">"), alloc.y+alloc.height-g.getFontMetrics().getHeight(), g.getFontMetrics().stringWidth("</"+getElement().getName()+">"), g.getFontMetrics().getHeight(), true);
		  g.setColor(Color.blue);
		  g.drawString("</"+getElement().getName()+">", alloc.x+alloc.width-g.getFontMetrics().stringWidth("</"+getElement().getName()+">"), alloc.y+alloc.height-(g.getFontMetrics().getAscent()/2));
		}
  		((Graphics2D)g).setTransform(saveAT);			
   }

	/**
	 * Font shared by all instances for the tag labels.
	 */
	static Font tagsFont = new Font("Arial", Font.BOLD, 11);

    /**
     * Walks table rows (TR) and their cells, and paints nested tables in each cell through
     * findTablesAndPaintThem, which calls back here. Any error stops the walk.
     */
    void inspectTable(View tableView, Shape allocation, Graphics g) {
		try {
		for (int i=0; i < tableView.getViewCount(); i++) {
			View childView = tableView.getView(i);
			AbstractDocument.AbstractElement element = (AbstractDocument.AbstractElement)childView.getElement();
			Shape childAlloc = tableView.getChildAllocation(i, allocation);
			  if (element.getAttribute(StyleConstants.NameAttribute).equals(HTML.Tag.TR)) {
 				for (int j=0; j < childView.getViewCount(); j++) {
				  View cellView = childView.getView(j);
				  Shape cellAlloc = childView.getChildAllocation(j, childAlloc);					
					findTablesAndPaintThem(cellView, g, cellAlloc);
				}
			}
		}
		} catch (Throwable thr) {}
    }

	/**
	 * Paints each nested table whose class is exactly the standard TableView, when the version
	 * string starts with 1.5, and walks its rows.
	 */
	void findTablesAndPaintThem(View tableCellView, Graphics g, Shape alloc) {
		 for( int i=0; i < tableCellView.getViewCount(); i++) {
			View innerView = tableCellView.getView(i);
			Rectangle childAlloc = (Rectangle)tableCellView.getChildAllocation(i, alloc);
			if (ObnotiaUtilities.getJVMVersion().startsWith("1.5") && innerView.getClass().getName().equals("javax.swing.text.html.TableView")) {
			  ((HTMLDocument)getDocument()).getStyleSheet().getBoxPainter(innerView.getAttributes()).paint(g, childAlloc.x, childAlloc.y, childAlloc.width, childAlloc.height, this);
			  inspectTable(innerView, childAlloc, g);
			}
		}
	}

	/**
	 * a must be a Rectangle. Any error returns pos unchanged, so viewToModel's call with -1 gets
	 * -1 back and falls back to the start or end offset.
	 */
	public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {

		Rectangle alloc = (Rectangle) a;
		int position;
		try {
		  position = super.getNextVisualPositionFrom(pos, b, alloc, direction, biasRet);
		  return position;
		} catch (Throwable thr) {
		  return pos;
		}
	}

	/**
	 * Returns false without a container or graphics, and true when the clip is unknown or no paint
	 * has happened yet. Otherwise it is true only when the last painted allocation meets the clip.
	 */
	public boolean isVisible() {

		Component c = getContainer();

		if (c == null || ((JComponent)c).getGraphics() == null) return false;
		Rectangle rect = ((JComponent)c).getGraphics().getClipRect();
		if (rect == null) return true;

		if (myAllocation == null) return true;

		return myAllocation != null && (myAllocation.intersects(rect) || rect.contains(myAllocation));
	}

	/**
	 * Hit testing uses the inside allocation, or the CSS position for absolute boxes, as the
	 * frame, and the point is rotated back first. Points before the box map to its first visual
	 * position, else its start offset. Points after it map to the last position found moving west,
	 * else end offset - 1. Otherwise the child under the point answers, or the result is -1.
	 */
	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        // alloc is the shared insideAlloc, which getViewAtPoint later changes in place.
        Rectangle alloc = getInsideAllocation(a);

		if (isAbsolutePositioning()) {
 		   alloc.x = getAbsoluteX();
 		   alloc.y = getAbsoluteY();
       }

        Point r = new Point((int)x, (int)y);
        r = getInvertedTransformedPoint(r, a);
        x = r.x;
        y = r.y;
        if (isBefore((int) x, (int) y, alloc)) {
            int retValue = -1;

			try {
			  retValue = getNextVisualPositionFrom(-1, Position.Bias.Forward, a, EAST, bias);
			} catch (BadLocationException ble) {
			  ble.printStackTrace();
			} catch (IllegalArgumentException iae) {
			  iae.printStackTrace();
			}

			if (retValue == -1) {
				retValue = getStartOffset();
				bias[0] = Position.Bias.Forward;
			}
			return retValue;
        } else if (isAfter((int) x, (int) y, alloc)) {
            int retValue = -1;

			try {
			  retValue = getNextVisualPositionFrom(-1, Position.Bias.Forward, a, WEST, bias);
			} catch (BadLocationException ble) {
			  ble.printStackTrace();
			} catch (IllegalArgumentException iae) {
			  iae.printStackTrace();
			}

			if (retValue == -1) {
				retValue = getEndOffset() - 1;
				bias[0] = Position.Bias.Forward;
			}
			return retValue;
        }

		try {
			View v = getViewAtPoint((int)x, (int)y, alloc);

			if (v == null || alloc == null) {
				return -1;
			}

			return v.viewToModel(x, y, alloc, bias);
		} catch (Throwable thr) {
			return -1;
		}
    }

    /**
     * Cached size requirements and CSS sizes are dropped before the superclass handles the insert.
     */
    public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		minReqsValid = false;
		maxReqsValid = false;
		heightValid = false;
		widthValid = false;
       	super.insertUpdate(e, a, f);
	}

    /**
     * Besides dropping caches, this sets removeUpdateNeeded both before and after the superclass
     * call. It is therefore true when the call returns, even if layout cleared it during the call.
     */
    public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		minReqsValid = false;
		maxReqsValid = false;
		heightValid = false;
		widthValid = false;
		removeUpdateNeeded = true;
       	super.removeUpdate(e, a, f);
		removeUpdateNeeded = true;
	}

	boolean removeUpdateNeeded = false;

    /**
     * Caches are dropped before the superclass updates the layout for the element change.
     */
    protected void updateLayout(DocumentEvent.ElementChange ec, DocumentEvent e, Shape a) {
		heightValid = false;
		widthValid = false;
		minReqsValid = false;
		maxReqsValid = false;
       	super.updateLayout(ec, e, a);
	}

	/**
	 * For body in a CustomEditorPane that wraps to the editor size, a width at least as wide as
	 * the editor is replaced by the viewport's visible width minus 10; for example, 1000 gives
	 * 990. The container's parent must be a JViewport.
	 */
	public float getMaximumSpan(int axis) {

		if (getElement().getName().equals("body") && axis == 0 && getContainer() != null && (getContainer() instanceof CustomEditorPane)) {
			if (((CustomEditorPane)getContainer()).isWrapParagraphLinesAlwaysOnEditorSize()) {
			  float orig_span = super.getMaximumSpan(axis);
			  if (orig_span >= getContainer().getWidth())
			  	return ((JViewport)getContainer().getParent()).getExtentSize().width-10;
			}
		}

		float span = super.getMaximumSpan(axis);

		return span;
	}

	/**
	 * Same body width rule as getMaximumSpan, applied to the preferred width.
	 */
	public float getPreferredSpan(int axis) {

		if (getElement().getName().equals("body") && axis == 0 && getContainer() != null && (getContainer() instanceof CustomEditorPane)) {
			if (((CustomEditorPane)getContainer()).isWrapParagraphLinesAlwaysOnEditorSize()) {
			  float orig_span = super.getPreferredSpan(axis);
			  if (orig_span >= getContainer().getWidth())
			  	return ((JViewport)getContainer().getParent()).getExtentSize().width-10;
			}
		}

		float span = super.getPreferredSpan(axis);

		return span;
	}

	/**
	 * Same body width rule as getMaximumSpan, applied to the minimum width.
	 */
	public float getMinimumSpan(int axis) {

		if (getElement().getName().equals("body") && axis == 0 && getContainer() != null && (getContainer() instanceof CustomEditorPane)) {
			if (((CustomEditorPane)getContainer()).isWrapParagraphLinesAlwaysOnEditorSize()) {
			  float orig_span = super.getMinimumSpan(axis);
			  if (orig_span >= getContainer().getWidth())
			  	return ((JViewport)getContainer().getParent()).getExtentSize().width-10;
			}
		}

		float span = super.getMinimumSpan(axis);

		return span;
	}

	/**
	 * Runs the BoxView layout, which calls the two passes. Caches still empty afterwards get one
	 * slot per child. When the version string starts with 1.3, the vertical pass runs again on the
	 * caches. Any error is ignored.
	 */
	protected void layout(int width, int height) {

		heightValid = false;
		widthValid = false;
        try {
			super.layout(width, height);

			if (offsets_X.length == 0) offsets_X	= new int[getViewCount()];
			if (spans_X.length == 0) spans_X		= new int[getViewCount()];
			if (offsets_Y.length == 0) offsets_Y	= new int[getViewCount()];
			if (spans_Y.length == 0) spans_Y		= new int[getViewCount()];

			if (offsets_X != null && spans_X != null && offsets_Y != null && spans_Y != null && ObnotiaUtilities.getJVMVersion().startsWith("1.3"))
			 layoutMajorAxis(height, 1, offsets_Y, spans_Y);

	        if (containsAlignedImages || removeUpdateNeeded)
                removeUpdateNeeded = false;
        } catch (Throwable thr) {
        }
	}

	float currWidth = 0;
	float currHeight = 0;

	SizeRequirements maxRequirements;

	/**
	 * The loading flag is copied from a box or table-row parent before super.setParent. Setting
	 * the parent of a view with no children loads them, and loadChildren must already see the
	 * flag.
	 */
	public void setParent(View parent) {
		if (parent instanceof CustomLayoutBoxView)
		  loading = ((CustomLayoutBoxView)parent).loading;
		else 
		if (parent instanceof CustomTableRowView)
		  loading = ((CustomTableRowView)parent).loading;
		super.setParent(parent);
	}
	
	/**
	 * Records the last size set.
	 */
	public void setSize(float width, float height) {

		super.setSize(width, height);

		if (currWidth == width && currHeight != height) {
        }
		currWidth = width;
		currHeight = height;
    }

    /**
     * A fixed CSS size sets min, preferred and max to that value minus the insets on this axis;
     * constrainSize then raises them to the content minimum. Width 300 with insets of 10 and 10
     * gives 280, which becomes 320 if the content needs 320. Otherwise the superclass result is
     * used. The result is kept in maxRequirements.
     */
    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {

		if (r == null) {
			r = new SizeRequirements();
		}

		if (!spanSetFromAttributes(axis, r, cssWidth, cssHeight)) {
			r = super.calculateMajorAxisRequirements(axis, r);
		} else {
			SizeRequirements parentR = super.calculateMajorAxisRequirements(axis, null);
			int margin = ((axis == X_AXIS) ? getLeftInset() + getRightInset() : getTopInset() + getBottomInset());
			r.minimum -= margin;
			r.preferred -= margin;
			r.maximum -= margin;
			constrainSize(axis, r, parentR);
		}

		maxRequirements = r;
		maxReqsValid = true;

		return r;
	}

	/**
	 * Only raises values; a wanted minimum at or above the content minimum is left as it is.
	 */
	private void constrainSize(int axis, SizeRequirements want, SizeRequirements min) {
        if (min.minimum > want.minimum) {
            // the view's preferred size is below it's allowable minimum span
            // expand the view by extending the minimum span.  This will be
            // propogated to the parent for its allocation.
            want.minimum = want.preferred = min.minimum;
            want.maximum = Math.max(want.maximum, min.maximum);
        }
    }

	boolean maxReqsValid = false;
	SizeRequirements minRequirements;

	boolean minReqsValid = false;

	Object cssWidth;
	Object cssHeight;

    /**
     * Same fixed-size rule as the major axis. On the X axis, text-align sets the alignment: center
     * gives 0.5, right gives 1.0 and any other value gives 0.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {

		if (r == null) {
			r = new SizeRequirements();
		}

		if (!spanSetFromAttributes(axis, r, cssWidth, cssHeight)) {
			r = super.calculateMinorAxisRequirements(axis, r);
		} else {
			// remove the insets from the value set by the attributes
			SizeRequirements parentR = super.calculateMinorAxisRequirements(axis, null);
			int margin = ((axis == X_AXIS) ? getLeftInset() + getRightInset() : getTopInset() + getBottomInset());
			r.minimum -= margin;
			r.preferred -= margin;
			r.maximum -= margin;
			constrainSize(axis, r, parentR);
		}

		if (axis == X_AXIS) {
			Object o = getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN);
			if (o != null) {
				String align = o.toString();
				if (align.equals("center")) {
					r.alignment = 0.5f;
				} else if (align.equals("right")) {
					r.alignment = 1.0f;
				} else {
					r.alignment = 0;
				}
			}
		}

		minRequirements = r;
		minReqsValid = true;

		return r;
	}

	/**
	 * A non-percent CSS width (X axis) or height (other axis) fixes min, preferred and max to its
	 * number, truncated to int, and returns true. A percent or missing value returns false.
	 */
	boolean spanSetFromAttributes(int axis, SizeRequirements r, Object cssWidth, Object cssHeight) {

		if (axis == X_AXIS) {

			if (cssWidth != null) {
				if (!cssWidth.toString().endsWith("%")) {
					int i = (int)ObnotiaUtilities.getNumberFromCSString(cssWidth.toString());
					r.maximum = i;
					r.preferred = i;
					r.minimum = i;
					return true;
				}
			}
		} else {
			if (cssHeight != null) {
				if (!cssHeight.toString().endsWith("%")) {
					int i = (int)ObnotiaUtilities.getNumberFromCSString(cssHeight.toString());
					r.maximum = i;
					r.preferred = i;
					r.minimum = i;
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Records the CSS width and height for the size-requirement methods. It reads them through
     * getAttributes, so after changedUpdate it sees the newly resolved set.
     */
    protected void setPropertiesFromAttributes() {
		AttributeSet attribs = getAttributes();

		cssWidth	= attribs.getAttribute(CSS.Attribute.WIDTH);
		cssHeight	= attribs.getAttribute(CSS.Attribute.HEIGHT);
    }
}
