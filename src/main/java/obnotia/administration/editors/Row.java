package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.SizeRequirements;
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
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class Row extends BoxView {

  // The desired justification for the row.
  int justification;

  /**
   * Left inset
   */
  short leftInset = 0;

  /**
   * Right inset
   */
  short rightInset = 0;

  /**
   * Creates the inline box.
   *
   * @param elem the element to represent
   */
  Row(Element elem) {
    super(elem, X_AXIS);
  }

  int[] offsets_X = new int[0];

  int[] offsets_Y = new int[0];

  int[] spans_X = new int[0];

  int[] spans_Y = new int[0];

  boolean done = false;

  // ---- View methods ----------------------------------------------------
    /**
     * Determines how attractive a break opportunity in this view is.
     * This can be used for determining which view is the most attractive
     * to call <code>breakView</code> on in the process of formatting.
     * This can be useful if the element wants to be broken, but it
     * would like to give up the smallest amount of area possible to
     * another view.  A view that represents content that has no natural
     * break points (such as a view that represents a single image) should
     * return view.GoodBreakWeight for a potential break position. A
     * view that contains text that had language breaks (such as
     * whitespace) may return view.ExcellentBreakWeight to indicate that
     * there is a very good location to break if needing to rebreak some
     * content.  The default behavior is to return BadBreakWeight.
     * <p/>
     * If this view will always fit into the alloted span, return ForcedBreakWeight.
     *
     * @param axis         may be either X_AXIS or Y_AXIS
     * @param pos          the potential location of the start of the
     *                     broken view >= 0. This may be useful for calculating tab
     *                     positions.
     * @param len          specifies the relative length from <em>pos</em>
     *                     where a potential break is desired >= 0.
     * @return the weight, which should be a value between ForcedBreakWeight
     *         and BadBreakWeight.
     * @see View#getBreakWeight
     */
    public int getBreakWeight(int axis, float pos, float len) {
      int index = getViewIndex((int) pos, Position.Bias.Forward);
      if (index != -1 && axis == View.X_AXIS) {
        if (getView(index) instanceof CustomEmptyXMLTagView && pos == getView(index).getStartOffset()) {
          return 2000;
        }
      }
      return super.getBreakWeight(axis, pos, len);
    }

  public void setSize(float width, float height) {
    super.setSize(width, height);
  }


  public void layout(int width, int height) {
    if (isLastInParent() && getViewCount() > 1)
      findImageChildView();
    fracturize();
    super.layout(width, height);


  }


  protected void loadChildren(ViewFactory f) {
  }

  /**
   * Returns the top inset.
   *
   * @return the top inset
   */
  public short getTopInset() {
    return super.getTopInset();
  }

  /**
   * Derives the bottom inset from the paragraph's CSS line-height. Absolute px and pt values are
   * added on top of the content height. Percentages scale the content height. Plain numbers act as
   * multipliers. Any failure falls back to the superclass inset.
   */
  public short getBottomInset() {
    AttributeSet viewAttribute = getAttributes();
    try {
      if ((viewAttribute.getAttribute(CSS.Attribute.LINE_HEIGHT) != null) &&
          viewAttribute.isDefined(CSS.Attribute.LINE_HEIGHT) && viewAttribute.containsAttribute(CSS.Attribute.LINE_HEIGHT,
                                                                                               viewAttribute.getAttribute(
                                                                                                   CSS.Attribute.
                                                                                                   LINE_HEIGHT))) {
        Object lineHeight = viewAttribute.getAttribute(CSS.Attribute.LINE_HEIGHT);

        if (lineHeight != null) {
          SizeRequirements minorRequest = calculateMinorAxisRequirements(Y_AXIS, null);

          double lineSpacing = 0;

          if (!lineHeight.toString().equalsIgnoreCase("normal")) {
            lineSpacing = ObnotiaUtilities.getNumberFromCSString(lineHeight.toString());
          }
          if ((lineHeight.toString().indexOf("px") != -1) || (lineHeight.toString().indexOf("pt") != -1)) {

            // An absolute line-height applies only when it exceeds the preferred content height
            // and the row has no inline images. For example, a line-height of 24px over 16 pixels
            // of content adds 8.
            if ((lineSpacing > 0) && !thisRowContainsNormalImages && (lineSpacing > minorRequest.preferred)) {
              float inset = (short) (super.getBottomInset() + (minorRequest != null ? -minorRequest.preferred : 0) +
                                     lineSpacing);
              // A negative result that is at least as large as the content height falls back to
              // the default inset, so the row never collapses to nothing.
              if (inset < 0.0F & ((-1.0F * inset) >= minorRequest.preferred)) {
                return super.getBottomInset();
              } else {
                return (short) inset;
              }
            }
          } else if (lineHeight.toString().indexOf("%") != -1) {
            try {
              String lineHeightString = lineHeight.toString();
              float spacePercent = Float.parseFloat(lineHeightString.substring(0, lineHeightString.indexOf("%")).trim()) /
                                   100.0F;
              // The percentage is applied to the preferred height reduced by 5 pixels, and the
              // full preferred height is then subtracted. For example, 150% of a 20-pixel line
              // gives 15 * 1.5 - 20 = 2.
              float inset = (short) ((minorRequest != null ? minorRequest.preferred - 5 : 0) *
                                     spacePercent - (minorRequest != null ? minorRequest.preferred : 0));
              return (short) inset;

            } catch (Throwable thr) {

            }
          } else {
            if (lineSpacing > 0) {
              // A unitless line-height is a multiplier. For example, 1.5 on a 20-pixel line gives
              // 20 * 0.5 = 10 pixels of extra bottom inset.
              return (short) ((minorRequest != null ? minorRequest.preferred : 0) * (lineSpacing - 1));
            }
          }
        }
      }
    } catch (Throwable thr) {

    }
    return super.getBottomInset();
  }

  public void setLeftInsetAndUpdate(short leftInset) {
    this.leftInset = leftInset;
  }

  public void setRightInsetAndUpdate(short rightInset) {
    this.rightInset = rightInset;
  }


  /**
   * Get the inset needed for the left.  For the first row of a paragraph
   * this is the CSS text indent; other rows have no left inset.
   *
   * @return the left inset
   */
  public short getLeftInset() {
    short additionalShift = 0;
    if (isFirstInParent()) {
      Object additionalCSSShift = getAttributes().getAttribute(CSS.Attribute.TEXT_INDENT);

      if (additionalCSSShift == null && getViewCount() > 0) {
        additionalCSSShift = getView(0).getAttributes().getAttribute(CSS.Attribute.TEXT_INDENT);
      }
      if (additionalCSSShift != null) {
        try {
          additionalShift = (short) ObnotiaUtilities.getNumberFromCSString(additionalCSSShift.toString());

        } catch (Throwable throwable) {

        }
      }
    }
    return additionalShift;
  }

  /**
   * Get the inset needed for the right.
   *
   * @return the right inset
   */
  public short getRightInset() {
    return super.getRightInset();
  }

  public void setInsets(short top, short left, short bottom, short right) {
    super.setInsets(top, left, bottom, right);
  }

  /**
   * Forwards the change notification to the superclass.
   *
   * @param e     the event
   * @param a     the Shape we were allocated last layout
   * @param f     the view factory
   */
  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    super.changedUpdate(e, a, f);
  }


  AttributeSet attr = null;

  /**
   * Gets the attributes of the parent, which is the paragraph
   * that embeds us.
   *
   * @return the attribute set
   */
  public AttributeSet getAttributes() {
    View p = getParent();
    attr = (p != null) ? p.getAttributes() : null;
    return attr;
  }

  /**
   * Fetches the alignment for this row.
   * If parent isn't a paragraph, returns default alignment
   */
  public float getAlignment(int axis) {
    try {
      if (axis == View.X_AXIS) {
        // The parent is cast to CustomParagraphView; any other parent ends up in the catch and
        // gives left alignment.
        justification = (int) ( (CustomParagraphView) getParent()).getJustification();

        // the paragraph justification applies only when an alignment
        // attribute is defined on the parent
        if (getParent().getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN) != null ||
            getParent().getAttributes().getAttribute(HTML.Attribute.ALIGN) != null ||
            getParent().getAttributes().getAttribute(StyleConstants.Alignment) != null) {
	      // A justified row aligns left, because layoutMajorAxis does the word spacing itself.
	      switch (justification) {
	        case StyleConstants.ALIGN_LEFT:
	        case StyleConstants.ALIGN_JUSTIFIED:
	          return 0.0f;
	        case StyleConstants.ALIGN_RIGHT:
	          return 1.0f;
	        case StyleConstants.ALIGN_CENTER:
	          return 0.5f;
	      }
        }

        if (getAttributes().getAttribute(HTML.Attribute.DIR) != null &&
            getAttributes().getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl")) {
          return (float) 1.0;
        }
        if (getAttributes().getAttribute(HTML.Attribute.DIR) != null &&
            getAttributes().getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("ltr")) {
          return (float) 0.0;
        }
        if (getAttributes().getAttribute("direction") != null &&
            getAttributes().getAttribute("direction").toString().equalsIgnoreCase("rtl")) {
          return (float) 1.0;
        }

        if (getAttributes().getAttribute("direction") != null &&
            getAttributes().getAttribute("direction").toString().equalsIgnoreCase("ltr")) {
          return (float) 0.0;
        }
        if (getParent().getParent() != null) {
          Object align = getParent().getParent().getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN);
          if (align != null && align.toString().equalsIgnoreCase("center")) {
            return (float) 0.5;
          }
          if (align != null && align.toString().equalsIgnoreCase("left")) {
            return (float) 0.0;
          }
          if (align != null && align.toString().equalsIgnoreCase("right")) {
            return (float) 1.0;
          }

        }

        return 0.0f;
      }
      return super.getAlignment(axis);
    }
    catch (Throwable thr) {
      return 0.0f;
    }
  }

  /**
   * Converts a position in the document to a location that can be
   * mapped to the view coordinate space.  This operation finds the
   * row that represents the given position, and then delegates
   * to that view.
   *
   * @param pos the position to convert >= 0
   * @param a the allocated region that is to
   * @param b bias to place a at
   *   be rendered into
   * @return the bounding box of the given position
   * @exception BadLocationException  if the given position does not represent a
   *   valid location in the associated document
   * @see View#modelToView
   * @see Position.Bias
   */
  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
    // Without an allocation, an empty rectangle at the origin is returned instead of delegating.
    if (a == null) return new Rectangle(0, 0, 0, 0);

    Rectangle r = a.getBounds();
    View v = getViewAtPosition(pos, r);
    if ((v != null) && (!(v.getElement().isLeaf()))) {
      // Don't adjust the height if the view represents a branch.
      Shape rect = super.modelToView(pos, a, b);

      return rect;
    }
    r = a.getBounds();
    int height = r.height;
    int y = r.y;
    Shape loc = super.modelToView(pos, a, b);
    if (loc != null) {
      r = loc.getBounds();
    }

    // For leaf children the caret box keeps the full row height and top, so carets span the whole
    // line regardless of the glyph's height.
    r.height = height;
    r.y = y;
    return r;
  }


  int start = 0;


  /**
   * Returns the starting offset into the model for this view.
   *
   * @return the starting offset
   */
  public int getStartOffset() {
    int offs = Integer.MAX_VALUE;
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      if (v != null) {
        offs = Math.min(offs, v.getStartOffset());
      }

    }
    return offs;
  }

  int end = 0;

  /**
   * Returns the ending offset into the model for this view.
   *
   * @return the ending offset
   */
  public int getEndOffset() {
    int offs = 0;
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      if (v != null) {
        offs = Math.max(offs, v.getEndOffset());
      }
    }
    return offs;

  }

  /**
   * Splits children at space offsets so a justified row has a separate view at each word boundary,
   * ready for per-gap spacing in layoutMajorAxis. It does nothing for non-justified rows and for
   * paragraphs with a single row.
   */
  private void fracturize() {
    if (getAttributes() == null) {
      return;
    }
    // The parent is cast to CustomParagraphView before the null-parent check below, so a parent of
    // another type throws here.
    boolean justifiedAlignment = ( (CustomParagraphView) getParent()).getJustification() == StyleConstants.ALIGN_JUSTIFIED;
    boolean scaled = false;

    if (!justifiedAlignment) {
      return;
    }
    if (getParent() != null && getParent().getViewCount() == 1) {
      return;
    }
    int startOffset = getStartOffset();
    int endOffset = getEndOffset();
    String content = "";
    try {
      content = getDocument().getText(startOffset, endOffset - startOffset);
    }
    catch (Exception e) {

    }

    int whiteSpaceCount = getWhiteSpaceCount(content);
    if (whiteSpaceCount < 1) {
      return;
    }
    int[] whiteSpaceOffsets = getWhiteSpaceOffsets(content, startOffset);
    int currentSpaceIndex = 0;
    int viewCount = getViewCount();

    Vector chars = new Vector();
    View[] children = new View[viewCount];
    for (int i = 0; i < viewCount; i++) {
      children[i] = getView(i);
    }

    // The loop bound is re-read on each pass, because replace grows the child list. A split child
    // is replaced by two fragments, and the second fragment starting at the space is visited next.
    for (int i = 0; i < getViewCount(); i++) {
      View child = getView(i);
      // Only a child that strictly contains the current space offset is split. Offsets are
      // consumed in order; a space at or before the child's start already lies on a boundary and
      // is passed over.
      while (currentSpaceIndex < whiteSpaceOffsets.length - 1 && whiteSpaceOffsets[currentSpaceIndex] <= child.getStartOffset())
        currentSpaceIndex++;
      if ( (child.getStartOffset() < whiteSpaceOffsets[currentSpaceIndex]) &&
          (child.getEndOffset() > whiteSpaceOffsets[currentSpaceIndex])) {

        View first = child.createFragment(child.getStartOffset(), whiteSpaceOffsets[currentSpaceIndex]);
        View second = child.createFragment(whiteSpaceOffsets[currentSpaceIndex], child.getEndOffset());
        View[] repl = new View[2];
        repl[0] = first;
        repl[1] = second;
        // The replacement happens only if createFragment returned new views; a view that returns
        // itself for a fragment is left unsplit.
        if ( (first != child) && (second != child)) {
          replace(i, 1, repl);
        }

        currentSpaceIndex++;
        if (currentSpaceIndex >= whiteSpaceOffsets.length) {
          break;
        }
      }
    }
    int newViewCount = getViewCount();
  }

  private void fracturize_orig() {
    if (getAttributes() == null) {
      return;
    }
    boolean justifiedAlignment = ( (CustomParagraphView) getParent()).getJustification() == StyleConstants.ALIGN_JUSTIFIED;
    boolean scaled = false;

    if (!justifiedAlignment) {
      return;
    }

    int startOffset = getStartOffset();
    int endOffset = getEndOffset();
    String content = "";
    try {
      content = getDocument().getText(startOffset, endOffset - startOffset);
    }
    catch (Exception e) {

    }

    int whiteSpaceCount = getWhiteSpaceCount(content);
    if (whiteSpaceCount < 1) {
      return;
    }
    int[] whiteSpaceOffsets = getWhiteSpaceOffsets(content, startOffset);
    int currentSpaceIndex = 0;
    int viewCount = getViewCount();

    for (int i = 0; i < getViewCount(); i++) {
      View child = getView(i);

      int chStart = child.getStartOffset();
      int chEnd = child.getEndOffset();

      try {
        if ( (chEnd - chStart) == 1 && getDocument().getText(chStart, chEnd - chStart).equals(" ")) {
          currentSpaceIndex++;
          continue;
        }
      }
      catch (Throwable thr) {

      }
      if ( (chStart < whiteSpaceOffsets[currentSpaceIndex]) &&
          (chEnd > whiteSpaceOffsets[currentSpaceIndex])) {

        View first = child.createFragment(chStart, whiteSpaceOffsets[currentSpaceIndex]);
        View second = child.createFragment(whiteSpaceOffsets[currentSpaceIndex], chEnd);
        View[] repl = new View[2];
        repl[0] = first;
        repl[1] = second;
        if ( (first != child) && (second != child)) {
          replace(i, 1, repl);
        }

        currentSpaceIndex++;
        if (currentSpaceIndex >= whiteSpaceOffsets.length) {
          break;
        }
      }
    }
    int newViewCount = getViewCount();

  }


  /**
   * Counts only the ASCII space character; tabs and other whitespace are not counted.
   */
  private static int getWhiteSpaceCount(String content) {
    int result = 0;
    for (int index = content.indexOf(' '); index >= 0; index = content.indexOf(' ', index + 1)) {
      result++;
    }
    return result;
  }

  /**
   * Returns the document offsets of each space: the index in content plus shift. For example,
   * content "ab c" with shift 10 gives {12}.
   */
  private static int[] getWhiteSpaceOffsets(String content, int shift) {
    int cnt = getWhiteSpaceCount(content);
    int[] result = new int[cnt];
    int counter = 0;
    for (int index = content.indexOf(' '); index >= 0; index = content.indexOf(' ', index + 1)) {
      result[counter] = index + shift;
      counter++;
    }
    return result;
  }

  /**
   * Walks left from rtIndex and sums the spans of the consecutive ruby views before it. It stops
   * at the first view that is both ruby and RT, or at the first non-ruby view.
   */
  int getPreviousRubySpan(int rtIndex, int[] spans) {
    int totalSpan = 0;
    boolean outOfRT = false;
    for (int i = rtIndex - 1; i >= 0; i--) {
      View v = getView(i);
      if (v != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null && v != null &&
          v.getElement().getAttributes().getAttribute(RubyTag.RT) != null) {
        return totalSpan;
      }
      else if (v != null && v.getElement().getAttributes().getAttribute(RubyTag.Ruby) != null) {
        totalSpan += spans[i];
      }
      else {
        return totalSpan;
      }
    }
    return totalSpan;
  }


  int parentSpan = 0;

  int realImageDimension;

  int realSpan;

  int biggestRTSpan;

  int biggestRubySpan;

  Rectangle tempRect;

  protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    try {
      long minimum = 0;
      long maximum = 0;
      long preferred = 0;
      int n = getViewCount();
      float[] min = new float[n];
      float[] max = new float[n];

      for (int i = 0; i < n; i++) {
        View v = getView(i);
        spans[i] = (int) v.getPreferredSpan(axis);
        preferred += spans[i];
        min[i] = v.getMinimumSpan(axis);
        max[i] = v.getMaximumSpan(axis);
        minimum += min[i];
        maximum += max[i];
      }

      // determine the adjustment to be made
      long desiredAdjustment = targetSpan - preferred;
      float adjustmentFactor = 0.0f;
      if (desiredAdjustment != 0) {
        // The adjustment is measured against the headroom the children have in that direction. For
        // example, a target of 500 with preferred 400 and maximum 600 gives a factor of 100 / 200
        // = 0.5.
        float maximumAdjustment = (desiredAdjustment > 0 ? (float) (maximum - preferred) : (float) (preferred - minimum));
        if (maximumAdjustment == 0) {
          adjustmentFactor = 0.0f;
        }
        else {
          // The factor is clamped to [-1, 1], so no child is stretched past its maximum or
          // squeezed below its minimum even when the target span is out of reach.
          adjustmentFactor = (float) desiredAdjustment / (float) maximumAdjustment;
          adjustmentFactor = Math.min(adjustmentFactor, 1.0f);
          adjustmentFactor = Math.max(adjustmentFactor, -1.0f);
        }
      }

      // Make the adjustments
      int totalOffset = 0;
      int currentRTSpan = 0;
      int currentRubySpan = 0;

      int currentRubyIndex = -1;
      int currentRTIndex = -1;


      int rightViewsSpan = 0;
      for (int i = 0; i < n; i++) {
        // Each child starts at the running total of the spans before it; right-aligned and
        // absolutely positioned children then overwrite this offset, but the running total still
        // includes their spans.
        View v = getView(i);
        offsets[i] = totalOffset;

        // A child can grow only up to its maximum and shrink only down to its minimum, so the
        // headroom taken depends on the sign of the adjustment factor.
        int availableSpan = (adjustmentFactor > 0) ? (int) max[i] - spans[i] : spans[i] - (int) min[i];
        float adjF = adjustmentFactor * availableSpan;
        // round away from zero
        if (adjF < 0) {
          adjF -= .5f;
        }
        else {
          adjF += .5f;
        }
        int adj = (int) adjF;
        spans[i] += adj;

        // clamp the offset to avoid int overflow
        totalOffset = (int) Math.min((long) totalOffset + (long) spans[i], Integer.MAX_VALUE);

        if (isRightAlignedView(v)) {
          // Right-aligned views are stacked from the right edge of parentSpan inward. The first
          // one ends at parentSpan minus rightInset, and each later one sits to the left of those
          // already placed, because rightViewsSpan accumulates their spans.
          offsets[i] = parentSpan - spans[i] - rightViewsSpan - rightInset;
          rightViewsSpan += spans[i];
        }
        if (v instanceof CSSLayoutViews) {
          // An absolute X replaces the flow offset only when the view is absolutely positioned and
          // an X is actually defined for it.
          if (((CSSLayoutViews) v).isAbsolutePositioning() && ObnotiaUtilities.isDefinedAbsoluteX(v)) {
            offsets[i] = ( (CSSLayoutViews) v).getAbsoluteX();
          }
        }

      }

      // distribute the free space between the words of a justified row
      boolean justifiedAlignment = ( (CustomParagraphView) getParent()).getJustification() == StyleConstants.ALIGN_JUSTIFIED;
      if (justifiedAlignment) {

        AttributeSet attr = getAttributes();
        if (attr == null) {
          return;
        }

        if (axis != View.X_AXIS) {
          return;
        }

        int cnt = offsets.length;
        int span = 0;

        // Summing the spans and checking for a BR view run in the same pass, so the method returns
        // before justifying any row that holds a line break.
        for (int i = 0; i < cnt; i++) {
          span += spans[i];
          if (getView(i) instanceof CustomBRView) { //do not justify a row that contains a BR tag
            return;
          }
        }

        // A paragraph with a single row is never justified; neither is the last row of a
        // paragraph, which keeps its natural spacing.
        if (getParent().getViewCount() == 1) {
          return;
        }

        if (isLastRowInParagraph()) {
          return;
        }

        int startOffset = getStartOffset();
        int len = getEndOffset() - startOffset;

        String context = "";
        try {
          context = getElement().getDocument().getText(startOffset, len);
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // The gaps that receive extra pixels number one fewer than the spaces in the row's text,
        // and the count never drops below zero. For example, the text "a b c " has 3 spaces, so 2
        // gaps are widened.
        int spaceCount = getWhiteSpaceCount(context) - 1;

        if (spaceCount < 0) {
          spaceCount = 0;
        }

        int leftInset = getLeftInset() + ( (CustomParagraphView) getParent()).getLeftInset();
        int rightInset = getRightInset() + ( (CustomParagraphView) getParent()).getRightInset();

        if (rightInset < 0) {
          rightInset = 0;
        }


        int pixelsToAdd = 0;

        // Free space is distributed only when the paragraph's flow span for this row equals the
        // paragraph width. Otherwise pixelsToAdd stays 0 and every entry of spaces is 0, apart
        // from the first-line-indent step below.
        if ( ( (CustomParagraphView) getParent()).getFlowSpan(ObnotiaUtilities.indexOfView(this)) ==
                                                                                                  ( (BoxView) getParent()).
                                                                                                  getWidth()) {
          pixelsToAdd = ( (BoxView) getParent()).getWidth() - span - leftInset - rightInset;
        }

        // When this row's index in the parent is 1, the first-line indent from the attributes is
        // subtracted from the pixels to add.
        if (ObnotiaUtilities.indexOfView(this) == 1) {
          int firstLineIndent = (int) StyleConstants.getFirstLineIndent(getAttributes());
          pixelsToAdd -= firstLineIndent;
        }

        int[] spaces = getWhiteSpaces(pixelsToAdd, spaceCount);

        int j = 0;
        int shift = 0;
        // The first child is skipped and the last child never gets extra space. Each child
        // containing a space takes the next share, which widens the previous child's span and
        // pushes every later child right by the cumulative shift.
        for (int i = 1; i < cnt; i++) {
          View v = getView(i);
          offsets[i] += shift;
          if (containsWhiteSpace(v) && i != cnt - 1) {
            // More children may contain spaces than there are shares; those extra children only
            // move by the shift and get no share of their own.
            if (j < spaces.length) {
              offsets[i] += spaces[j];
              spans[i - 1] += spaces[j];
              shift += spaces[j];
            }
            j++;
          }

        }
      }
    }
    catch (Throwable thr) {

    }
    // The arrays from the last X-axis layout are kept for later reads.
    offsets_X = offsets;
    spans_X = spans;
  }

  /**
   * Splits space into cnt integer shares that differ by at most one, giving the remainder to the
   * first shares. For example, 10 pixels over 3 gaps gives {4, 3, 3}. A cnt of 0 returns an empty
   * array and no division occurs.
   */
  protected int[] getWhiteSpaces(int space, int cnt) {
    int[] result = new int[cnt];
    if (cnt == 0) {
      return result;
    }
    // A negative space yields negative shares, since the remainder is then negative and the
    // increment branch never runs.
    int base = space / cnt;
    int rst = space % cnt;
    for (int i = 0; i < cnt; i++) {
      result[i] = base;
      if (rst > 0) {
        result[i]++;
        rst--;
      }
    }
    return result;
  }

  /**
   * Returns true when the view's document text contains at least one ASCII space. It returns false
   * when the text cannot be read.
   */
  protected boolean containsWhiteSpace(View v) {
    int startOffset = v.getStartOffset();
    int len = v.getEndOffset() - startOffset;
    try {
      String text = v.getDocument().getText(startOffset, len);
      if (text.indexOf(' ') < 0) {
        return false;
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Performs layout on the minor axis of the box (i.e. the axis orthoginal
   * to the axis that it represents. The results of the layout should be
   * placed in the given arrays which represent the allocation to the
   * children along the minor axis.
   * <p/>
   * This is implemented to do a baseline layout of the children by adjusting
   * the y coordinate of each child view according to its alignment, height
   * and the baseline.
   *
   * @param targetSpan the total span given to the layout.
   * @param axis       the axis being layed out.
   * @param offsets    the offsets from the origin of the view for
   *                   each of the child views; this is a return value and is
   *                   filled in by the implementation of this method.
   * @param spans      the span of each child view; this is a return value and is
   *                   filled in by the implementation of this method.
   */
  protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
    baselineLayout(targetSpan, axis, offsets, spans);
    for (int i = 0; i < getViewCount(); i++) {
      View v = getView(i);

      if (v instanceof CSSLayoutViews) {
        if (((CSSLayoutViews) v).isAbsolutePositioning()) {
          if (ObnotiaUtilities.isDefinedAbsoluteY(v)) {
            offsets[i] = ( (CSSLayoutViews) v).getAbsoluteY();

          }
        }

      }
      else {
        // After the baseline layout, floated images are shifted up by the full target span.
        if (isLeftAlignedView(v) || isRightAlignedView(v)) {
          offsets[i] = offsets[i] - targetSpan;
          //if height of the row is more than the image and targetSpan, positioning the image
          //at top of the row
        }
      }
    }
    offsets_Y = offsets;
    spans_Y = spans;
  }

  /**
   * Perform baseline layout of the children.
   *
   * @param targetSpan The total span given to the layout.
   * @param axis
   * @param offsets
   * @param spans
   */
  protected void baselineLayout(int targetSpan, int axis, int[] offsets, int[] spans) {
    // With the row alignment a, the baseline is placed at targetSpan * a. For example, a target of
    // 20 with a = 0.25 gives totalBelow 5 and totalAbove 15.
    int totalBelow = (int) (targetSpan * getAlignment(axis));
    int totalAbove = targetSpan - totalBelow;
    int n = getViewCount();
    int previousSpan = 0;
    int rubySpan = -1;
    boolean rubyRTFound = false;
    for (int i = 0; i < n; i++) {
      View v = getView(i);
      float align = v.getAlignment(axis);
      // Floated images are top-aligned, so none of their height lies below the baseline.
      if (isLeftAlignedView(v) || isRightAlignedView(v)) {
        align = 0.0f;
      }
      int span = (int) v.getPreferredSpan(axis);
      int below = (int) (span * align);
      int above = span - below;
      // A tall child that can shrink takes the whole row allocation. A child that is shorter than
      // the row and can stretch is also expanded to fill it.
      if (span > targetSpan) {
        if ((int) v.getMinimumSpan(axis) < span) {
          // Tall child, we align the top to the baseline.
          below = totalBelow;
          above = totalAbove;
        }
        else if ((v.getResizeWeight(axis) > 0) && (v.getMaximumSpan(axis) != span)) {
          // The child is willing to change its size, it is not a tall
          // child.
        }
      }
      else if (span < targetSpan) {
        // the children with max size greater than their preferred size
        // will stretch below the baseline.
        if ((int) v.getMaximumSpan(axis) > span) {
          below = totalBelow;
          above = totalAbove;
        }

      }
      // The offset places the child's baseline split at the row baseline. The span is the child's
      // part below plus its part above.
      offsets[i] = totalBelow - below;
      spans[i] = below + above;
      previousSpan = span;
    }
  }


  /**
   * Provides a set of sizing hints to aid in layout along the minor
   * axis of the given view.  This can be implemented to liven up
   * the returned values.
   * <p/>
   * This is implemented to do a baseline layout, where the height/alignment
   * essentially gets adjusted for each child view.
   *
   * @param axis the axis being studied; either View.X_AXIS or View.Y_AXIS
   * @param r    the SizeRequirements object to use
   * @return the created/adjusted SizeRequirements object
   */
  protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
    SizeRequirements sr = baselineRequirements(axis, r);
    return sr;
  }


  /**
   * Provides a set of sizing hints to aid in layout along the major
   * axis of the given view.  This can be implemented to liven up
   * the returned values.
   * <p/>
   * This is implemented to simply total up the children.
   *
   * @param axis the axis being studied; either View.X_AXIS or View.Y_AXIS
   * @param r    the SizeRequirements object to use
   * @return the created/adjusted SizeRequirements object
   */
  protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
    float min = 0;
    float pref = 0;
    float max = 0;
    int n = getViewCount();

    int totalRubySpan = 0;
    int totalRTSpan = 0;

    int totalRubyMinSpan = 0;
    int totalMinRTSpan = 0;

    int totalRubyMaxSpan = 0;
    int totalMaxRTSpan = 0;

    for (int i = 0; i < n; i++) {
      View v = getView(i);
      if (v != null) {
        min += v.getMinimumSpan(axis);
        pref += v.getPreferredSpan(axis);
        max += v.getMaximumSpan(axis);
      }
    }

    if (totalRTSpan > totalRubySpan) {
      pref += totalRTSpan;
      min += totalMinRTSpan;
      max += totalMaxRTSpan;
    }
    else {
      pref += totalRubySpan;
      min += totalRubyMinSpan;
      max += totalRubyMaxSpan;
    }

    if (r == null) {
      r = new SizeRequirements();
    }
    r.alignment = 0.5f;
    r.minimum = (int) min;
    r.preferred = (int) pref;
    r.maximum = (int) max;

    return r;
  }

  boolean isFirstInParent() {
    View parent = getParent();
    if (parent == null) {
      return false;
    }
    View firstView = parent.getView(0);
    if (firstView == this) {
      return true;
    }
    return false;
  }

  boolean isLastRowInParagraph(){
    View parent = getParent();
    if (parent == null) {
      return false;
    }
    int n = parent.getViewCount();
    View lastView = parent.getView(n-1);
    if (lastView == this) {
      return true;
    }
    return false;
  }

  boolean isLastInParent() {
    View parent = getParent();
    int n = parent.getViewCount();
    View lastView = parent.getView(n - 1);
    if (lastView == this) {
      return true;
    }
    return false;
  }

  /**
   * For the rows above this one in the parent, returns the floated-image heights minus the row
   * heights. For example, an 80-pixel image over rows of 20 and 20 pixels leaves 40.
   */
  float getSuperiorImageExcess() {
    CustomParagraphView parent = (CustomParagraphView) getParent();
    int n = parent.getViewCount();
    int absoluteOffset = parent.getOffset(BoxView.Y_AXIS, parent.indexOfView(this));
    float totalImageExcess = 0;

    int i = 0;

    float totalSpan = 0;
    for (i = 0; i < n; i++) {
      Row currRow = (Row) parent.getView(i);
      float imageExcess = currRow.getImageExcess();
        if (currRow != this) {
          totalImageExcess += imageExcess;
          totalSpan += currRow.getPreferredSpan(Y_AXIS);
        }
      if (currRow == this) {
        break;
      }
    }
    totalImageExcess = totalImageExcess - totalSpan;
    return totalImageExcess;
  }

  float getUpperParagraphsImageExcess() {
    CustomParagraphView parentParagraph = (CustomParagraphView) getParent();
    View parentView = parentParagraph.getParent();
    int n = parentView.getViewCount();
    float superiorParagraphsImageExcess = 0;

    int i = 0;

    for (i = 0; i < n; i++) {
      View view = parentView.getView(i);
      if (view instanceof CustomParagraphView) {
        CustomParagraphView currParagraph = (CustomParagraphView) view;
        superiorParagraphsImageExcess += getSuperiorParagraphImageExcess(currParagraph);
      }
      if (view == parentParagraph) {
        break;
      }
    }
    return superiorParagraphsImageExcess;
  }

  /**
   * Sums realImageDimension for the rows before this one in the given paragraph, minus their
   * preferred heights. If this row is not in that paragraph, every row is counted.
   */
  float getSuperiorParagraphImageExcess(CustomParagraphView currParagraph) {
    CustomParagraphView parent = currParagraph;
    int n = parent.getViewCount();
    float totalImageExcess = 0;
    int i = 0;
    int totalSpan = 0;
    for (i = 0; i < n; i++) {
      Row currRow = (Row) parent.getView(i);
      if (currRow == this) {
        break;
      }
      float imageExcess = currRow.realImageDimension;
      totalImageExcess += imageExcess;
      totalSpan += currRow.getPreferredSpan(Y_AXIS);
    }
    totalImageExcess -= totalSpan;
    return totalImageExcess;
  }

  /**
   * An index out of range returns 0 instead of throwing, because paint and hit-testing may ask
   * after the children have changed.
   */
  public int getSpan(int axis, int childIndex) {
    if (childIndex <= getViewCount() - 1 && childIndex >= 0) {
      return super.getSpan(axis, childIndex);
    }
    else {
      return 0;
    }
  }

  float getImageExcess() {
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View currView = getView(i);
      if (isLeftAlignedView(currView) || isRightAlignedView(currView)) {
        float span = currView.getPreferredSpan(Y_AXIS);
        return span;
      }
    }
    return 0;
  }


  /**
   * Fetches the baseline requirements for the given axis.
   * This is supplied as a utility to simplify implementing
   * the getXRequirements methods in subclasses that used a baseline
   * layout.
   *
   * @param axis the axis being studied.
   * @param r    the SizeRequirements object to use; if this is null,
   *             it will be allocated
   * @return the requirements.
   */
  protected SizeRequirements baselineRequirements(int axis, SizeRequirements r) {
    int totalAbove = 0;
    int totalBelow = 0;
    int resizeWeight = 0;
    int n = getViewCount();

    biggestRTSpan = 0;
    biggestRubySpan = 0;

    for (int i = 0; i < n; i++) {
      View v = getView(i);
      int span = (int) v.getPreferredSpan(axis);

      try {
        if (axis == Y_AXIS) {
          int startO = v.getStartOffset();
          int endO = v.getEndOffset();
          // A single-character child whose text is a newline, when it is not the first child,
          // contributes no height, so a trailing line break does not make the row taller.
          if (endO == (startO + 1)) { //may be a line break
            String content = v.getElement().getDocument().getText(startO, endO - startO);
          if (content != null && content.equals("\n") && i > 0) {
              span = 0;
          }
        }
      }
      }
      catch (Throwable thr) {

      }

      int below = (int) (v.getAlignment(axis) * span);
      int above = span - below;
      if (!isRightAlignedView(v)) {
        realSpan = span;

      }

      // A left- or right-floated image is reduced to a 1-pixel placeholder on the Y axis, so it
      // does not set the row height. Its real height is kept in realImageDimension.
      if (v instanceof CustomImageView && axis == Y_AXIS && (isLeftAlignedView(v) || isRightAlignedView(v))) {
        realImageDimension = span;
        if (!isRightAlignedView(v)) {
          realSpan = 0;
        }

        above = 1;
        below = 1;
        span = 1;
      }
      totalAbove = Math.max(above, totalAbove);
      totalBelow = Math.max(below, totalBelow);
      resizeWeight += v.getResizeWeight(axis);
    }
    // The part below the baseline is at least large enough for the ruby and RT text. Both values
    // are reset to 0 here and are not raised in this method.
    if (totalBelow < (biggestRTSpan + biggestRubySpan)) {
      totalBelow = biggestRTSpan + biggestRubySpan;
    }
    if (r == null) {
      r = new SizeRequirements();
    }
    r.preferred = totalAbove + totalBelow;
    // A row with any resizable child may shrink to 0 or grow without limit; otherwise minimum,
    // preferred and maximum are all equal.
    if (resizeWeight != 0) {
      r.maximum = Integer.MAX_VALUE;
      r.minimum = 0;
    }
    else {
      r.maximum = r.preferred;
      r.minimum = r.preferred;

    }
    if (r.preferred > 0) {
      // The alignment is the fraction of the height below the baseline. For example, 12 above and
      // 4 below gives 4 / 16 = 0.25. An empty row falls back to 0.5.
      r.alignment = (float) totalBelow / r.preferred;
    }
    else {
      r.alignment = 0.5f;
    }
    return r;
  }

  public float getMinimumSpan(int axis) {
    if (!isVisible()) {
      return 0;
    }
    float span = super.getMinimumSpan(axis);
    if (axis == View.X_AXIS) {
      // A negative left inset from a negative text-indent widens the row by that amount, so the
      // outdented text still fits. The same rule applies to the minimum, maximum and preferred
      // spans.
      if (getLeftInset() < 0) {
        return span - getLeftInset();
      }
    }
    return span;
  }

  public float getMaximumSpan(int axis) {
    if (!isVisible()) {
      return 0;
    }
    float span = super.getMaximumSpan(axis);
    if (axis == View.X_AXIS) {
      if (getLeftInset() < 0) {
        return span - getLeftInset();
      }
    }
    return span;
  }

  public float getPreferredSpan(int axis) {
    if (!isVisible()) {
      return 0;
    }
    float span = super.getPreferredSpan(axis);
    if (axis == View.X_AXIS) {
      if (getLeftInset() < 0) {
        return span - getLeftInset();
      }
    }
    return span;
  }

  /**
   * Fetches the child view that falls within the given (x,y) position.
   *
   * @param x     the x coordinate >= 0
   * @param y     the y coordinate >= 0
   * @param alloc the allocated region to render into.
   * @return the view under the given point, or null if no view
   *         can be found that contains the given point.
   */
  protected View getViewAtPoint(int x, int y, Rectangle alloc) {
    for (int i = 0; i < getViewCount(); i++) {
      int curr_span_X = getSpan(View.X_AXIS, i);
      int curr_span_Y = getSpan(View.Y_AXIS, i);
      int curr_offset_X = getOffset(View.X_AXIS, i);
      int curr_offset_Y = getOffset(View.Y_AXIS, i);
      int higherIndex = -1;

      // A hit is first tested relative to the allocation. A second test uses the raw X offset
      // without alloc.x; the bounds are strict, so points on edges are not matched.
      if ( (x > (alloc.x + curr_offset_X)) && (x < (alloc.x + curr_offset_X + curr_span_X)) &&
          ( (y > (alloc.y + curr_offset_Y)) && (y < (alloc.y + curr_offset_Y + curr_span_Y)))) {
        higherIndex = i;
      }
      if (higherIndex != -1) {
        childAllocation(higherIndex, alloc);
        return getView(higherIndex);
      }
      if ( (x > (curr_offset_X)) && (x < (curr_offset_X + curr_span_X)) && ( (y > (alloc.y + curr_offset_Y)) &&
                                                                             (y <
                                                                              (alloc.y + curr_offset_Y +
                                                                               curr_span_Y)))) {
        higherIndex = i;
      }
      if (higherIndex != -1) {
        childAllocation(higherIndex, alloc);
        return getView(higherIndex);
      }

    }
    return super.getViewAtPoint(x, y, alloc);
  }

  /**
   * Returns the child view index representing the given position in
   * the model.  This is implemented to return the index of the
   * best child view (a non titled-glyph view) that is left of the
   * given location in the model.
   *
   * @param pos the position >= 0
   * @return index of the view representing the given position, or
   *   -1 if no view represents that position
   * @see #getViewAtPoint
   */
  protected int getViewIndexAtPosition(int pos) {
    // The search runs from the last child back, so of several children covering the position the
    // later one wins.
    if ( (pos < getStartOffset()) || (pos >= getEndOffset())) {
      return -1;
    }

    for (int counter = getViewCount() - 1; counter >= 0; counter--) {
      View v = getView(counter);
      if ( (pos >= v.getStartOffset()) && (pos < v.getEndOffset())) {
        return counter;
      }
    }
    return -1;
  }

  public boolean isVisible() {
    return true;
  }

  Rectangle rowRect = new Rectangle();

  /**
   * Renders using the given rendering surface and area on that
   * surface.  This is implemented to check to make sure that
   * the view is visible on the given allocation and return if
   * not, and to not bother checking the clip since it was already
   * done in calculating the visible portion of the child views.
   *
   * @param g           the rendering surface to use
   * @param allocation  the allocated region to render into
   * @see View#paint
   */
  public void paint(Graphics g, Shape allocation) {
    // The allocation is cast to Rectangle without checking, so callers must pass a Rectangle.
    // rowRect keeps the bounds for paintChild1.
    rowRect.x = ( (Rectangle) allocation).x;
    rowRect.y = ( (Rectangle) allocation).y;
    rowRect.width = ( (Rectangle) allocation).width;
    rowRect.height = ( (Rectangle) allocation).height;
    if (!isVisible()) {
      return;
    }
    Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
    int n = getViewCount();
    int x = alloc.x + getLeftInset();
    int y = alloc.y + getTopInset();
    Rectangle clip = g.getClipBounds();

    int totalRightViewsOffset = 0;
    int totalLeftViewsOffset = 0;
    if (tempRect == null) {
      tempRect = new Rectangle();
    }
    for (int i = 0; i < n; i++) {
      tempRect.x = x + getOffset(X_AXIS, i);
      tempRect.y = y + getOffset(Y_AXIS, i);
      View child = getView(i);
      // Floated images are painted at their preferred size rather than at their laid-out span,
      // which on the Y axis is only 1 pixel.
      if ( (isRightAlignedView(child) || isLeftAlignedView(child))) {
        if (getAlignment(View.X_AXIS) == .5 && isLeftAlignedView(child)) {
        }

        tempRect.width = (int) child.getPreferredSpan(X_AXIS);
        tempRect.height = (int) child.getPreferredSpan(Y_AXIS);
      }
      else {
        tempRect.width = getSpan(X_AXIS, i);
        tempRect.height = getSpan(Y_AXIS, i);
      }
      // Absolutely positioned children are always painted, whatever the clip.
      if (child instanceof CSSLayoutViews) {
        if ( ( (CSSLayoutViews) child).isAbsolutePositioning()) {
          Rectangle a = (Rectangle) getChildAllocation(i, allocation);
          paintChild(g, a, i);
          continue;
        }
      }

      if ( (tempRect != null) && tempRect.intersects(clip)) {
        paintChild(g, tempRect, i);
      }
    }
    // When the host editor shows paragraph marks, the last row draws a pilcrow just past its right
    // edge.
    if(isLastRowInParagraph() && isShowParagraphsEnabled()){
        g.drawString("¶",allocation.getBounds().x + allocation.getBounds().width ,allocation.getBounds().y+allocation.getBounds().height-5);
    }
  }

  int basicViewShift = 0;

  View imageView;

  protected void paintChild1(Graphics g, Rectangle alloc, int index) {
    try {
      View child = getView(index);

      View view = child.getParent().getParent();

      if (isRightAlignedView(child)) {
        ( (BoxView) view).getWidth();
        int parentWidth_ = ( (BoxView) view).getWidth();
        java.awt.Rectangle parentAllocation = ( (CustomParagraphView) view).myAllocation;
        alloc.x =  parentAllocation.x + parentWidth_ - alloc.x;
        alloc.y = rowRect.y;
      }
      else if (isLeftAlignedView(child)) {
        alloc.y = rowRect.y;
      }
      child.paint(g, alloc);

      if (child.getAttributes() != null &&
          child.getAttributes().getAttribute(CSS.Attribute.TEXT_DECORATION) != null &&
          child.getAttributes().getAttribute(CSS.Attribute.TEXT_DECORATION).toString().equalsIgnoreCase("overline")) {
        Rectangle ca = (Rectangle) getChildAllocation(index, alloc);
        g.setColor(StyleConstants.getForeground(child.getAttributes()));
        g.drawLine(alloc.x, ca.y - getOffset(View.Y_AXIS, index), alloc.x + ca.width,
                   ca.y - getOffset(View.Y_AXIS, index));
      }
    }
    catch (Throwable exc) {}
  }


  boolean isLeftAlignedParagraph(AbstractDocument.AbstractElement elem) {
    if (elem.getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN) != null &&
        !elem.getAttributes().getAttribute(CSS.Attribute.TEXT_ALIGN).toString().equalsIgnoreCase("left")) {
      return false;
    }
    return true;
  }

  /**
   * Returns the location along the given axis where the
   * given child view starts.  This is implemented to reflect
   * the orientation of the layout (the orientation being
   * either horizontal or vertical, whereas the children
   * were laid out in the opposite direction).
   *
   * @param axis   may be either X_AXIS or Y_AXIS >= 0
   * @param index  the index of the child >= 0
   * @return the offset of the view >= 0
   */
  public int getOffset(int axis, int index) {
    if (index <= getViewCount() - 1 && index >= 0) {
      int offset = super.getOffset(axis, index);
      return offset;
    }
    else {
      return 0;
    }
  }

  /**
   * Returns the widest span of the other rows, minus that row's right inset, among rows with a
   * non-zero right inset. If no such row exists, or anything fails, currentOffset is returned.
   */
  int getOffsetDifference(int currentOffset) {
    int maxWidth;
    int offsetDifference;
    try {
      BoxView view = (BoxView) getParent();
      int width = ( (BoxView) view).getWidth();
      maxWidth = 0;
      offsetDifference = 0;
      for (int i = 0; i < view.getViewCount(); i++) {
        View currView = view.getView(i);
        int span = ( (CustomParagraphView) view).getSpan(View.X_AXIS, i);
        if (currView instanceof Row && currView != this) {
          if (maxWidth == 0 && ( (Row) currView).rightInset != 0) {
            maxWidth = span - ( (Row) currView).rightInset;
          }
          else if (maxWidth < span && ( (Row) currView).rightInset != 0) {
            maxWidth = span - ( (Row) currView).rightInset;
          }
        }
      }
      if (maxWidth == 0) {
        return currentOffset;
      }
      offsetDifference = maxWidth;
    }
    catch (Throwable throwable) {
      throwable.printStackTrace();
      return currentOffset;
    }
    return offsetDifference;
  }

  boolean isShowParagraphsEnabled(){
    if (ObnotiaUtilities.getHostHTMLEditor(this)!=null && ObnotiaUtilities.getHostHTMLEditor(this).isShowParagraphsEnabled()){
        return true;
      }
      return false;
  }

  int currentLeftOffset = 0;

  public Shape getChildAllocation1(int index, Shape a) {
    try {
      View child = getView(index);
      if (isRightAlignedView(child)) {
        Rectangle rect = (Rectangle) super.getChildAllocation(index, a);
        if (getParent() != null) {

          Rectangle parentAllocation = ( (CustomParagraphView) getParent()).myAllocation;
          if (parentAllocation != null) {
            rect.x = parentAllocation.width - rect.width;
            return rect;
          }
        }
        return rect;
      }
      else {
        return super.getChildAllocation(index, a);
      }
    }
    catch (Throwable thr) {
      thr.printStackTrace();
      return super.getChildAllocation(index, a);
    }
  }

  public int getCurrentLeftOffset() {
    return currentLeftOffset;
  }

  int currentRightOffset = 0;

  public int getCurrentRightOffset() {
    return currentRightOffset;
  }

  boolean thisRowContainsAlignedImages = false;

  boolean thisRowContainsNormalImages = false;

  /**
   * Puts children in the order left-floated, normal, right-floated, so floats sit at the row's
   * edges. The offsets of the floated images are summed, and replace runs only when the order
   * actually changes. This method always returns null.
   */
  View findImageChildView() {
    if (!( (CustomParagraphView) getParent()).containsImages) {
      return null;
    }
    try {
      leftViews.removeAllElements();
      rightViews.removeAllElements();
      normalViews.removeAllElements();
      View biggestView = null;

      int currentViewIndex = 0;
      int endCurrentViewIndex = getViewCount() - 1;
      int n = getViewCount();
      boolean canContinue = false;

      currentRightOffset = 0;
      currentLeftOffset = 0;
      for (int i = 0; i < n; i++) {
        View currentView = getView(i);
        if (isLeftAlignedView(currentView)) {
          canContinue = true;
          leftViews.add(currentView);
          currentLeftOffset += (int) currentView.getPreferredSpan(X_AXIS);
          thisRowContainsAlignedImages = true;
          ( (CustomParagraphView) getParent()).containsAlignedImages = true;
        }
        else if (isRightAlignedView(currentView)) {
          canContinue = true;
          rightViews.add(currentView);
          currentRightOffset += (int) currentView.getPreferredSpan(X_AXIS);

          thisRowContainsAlignedImages = true;
          ( (CustomParagraphView) getParent()).containsAlignedImages = true;
        }
        else {
          if (ObnotiaUtilities.matchNameAttribute(currentView.getElement(), HTML.Tag.IMG)) {
            thisRowContainsNormalImages = true;
          }
          normalViews.add(currentView);
        }

      }
      // A row without floated images is left untouched.
      if (!canContinue) { // rows without aligned images
        return null;
      }

      thisRowContainsAlignedImages = true;

      // reorder children: left-aligned, normal, right-aligned
      View[] orderedViews = new View[n];
      Vector allViews = new Vector();
      allViews.addAll(leftViews);
      allViews.addAll(normalViews);
      allViews.addAll(rightViews);
      allViews.copyInto(orderedViews);

      boolean indexChanged = false;
      // The check compares each view's current index with its target index, which avoids a replace
      // and the relayout it would trigger.
      for(int i=0;i<n; i++){
        View currentView = orderedViews[i];
        if (ObnotiaUtilities.indexOfView(currentView) != i){
          indexChanged = true;
        }

      }
      if (!indexChanged){
        return null;
      }

      replace(0, n, orderedViews);
      ( (CustomParagraphView) getParent()).containsAlignedImages = true;
    }
    catch (Throwable thr) {
    }
    return null;
  }

  View findImageChildView_new() {
    currentLeftOffset = 0;
    currentRightOffset = 0;
    View biggestView = null;
    int currentViewIndex = 0;
    int endCurrentViewIndex = getViewCount() - 1;
    int n = getViewCount();
    for (int i = 0; i < n; i++) {
      View c_v = getView(i);
      if (c_v instanceof CustomImageView) {
        if (isLeftAlignedView(c_v)) {
          if (i != currentViewIndex) {
            remove(i);
            insert(currentViewIndex, c_v);
            currentViewIndex++;

            currentLeftOffset += (int) c_v.getPreferredSpan(X_AXIS);
          }
          else {
            currentLeftOffset += (int) c_v.getPreferredSpan(X_AXIS);
            currentViewIndex++;
          }
          if (c_v != null) {
            if (biggestView != null && biggestView.getPreferredSpan(Y_AXIS) < c_v.getPreferredSpan(Y_AXIS)) {
              biggestView = c_v;
              imageView = c_v;
            }
            else if (biggestView == null) {
              biggestView = c_v;
              imageView = c_v;
            }
          }
          ( (CustomParagraphView) getParent()).containsAlignedImages = true;
        }
        else if (isRightAlignedView(c_v)) {
          append(c_v);
          remove(i);

          if (c_v != null) {
            if (biggestView != null && biggestView.getPreferredSpan(Y_AXIS) < c_v.getPreferredSpan(Y_AXIS)) {
              biggestView = c_v;
              imageView = c_v;
            }
            else if (biggestView == null) {
              biggestView = c_v;
              imageView = c_v;
            }
          }

          ( (CustomParagraphView) getParent()).containsAlignedImages = true;
        }
      }
    }
    return biggestView;
  }

  /**
   * Returns true when every child from index to the end is right-floated. An index at or past the
   * end also gives true.
   */
  public boolean isInTheEnd(int index) {
    int n = getViewCount();

    for (int i = index; i < n; i++) {
      View c_v = getView(i);
      if (!isRightAlignedView(c_v)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if view is left-aligned
   * @param view
   */
  public boolean isLeftAlignedView(View view) {
    if (!( (CustomParagraphView) getParent()).containsImages) {
      return false;
    }
    if (!ObnotiaUtilities.matchNameAttribute(view.getElement().getAttributes(), HTML.Tag.IMG)) {
      return false;
    }
    if (getViewCount() == 1) {
      return false;
    }
    float viewPrefSpan = view.getPreferredSpan(X_AXIS);
    try {
      BoxView boxParent = (BoxView) getParent().getParent();
      View nextView = ObnotiaUtilities.getNextBoxLayoutView(ObnotiaUtilities.indexOfView(getParent()), boxParent);
      if (viewPrefSpan >= ( (BoxView) boxParent).getWidth()) {
        return false;
      }

      if ( (boxParent.getViewCount() - 1 > ObnotiaUtilities.indexOfView(getParent())) &&
          ( ( (BoxView) boxParent).getWidth() - viewPrefSpan <
           boxParent.getView(ObnotiaUtilities.indexOfView(getParent()) + 1).getMinimumSpan(X_AXIS))) {
        return false;
      }
    }
    catch (Throwable thr) {
    }
// check images not bigger than the span of bodyText
    if (viewPrefSpan >= parentSpan && getParent().getViewCount() > 1) {
      return false;
    }

// check for CSS float left
    if (ObnotiaUtilities.isFloatLeftView(view, ( (HTMLDocument) getElement().getDocument()).getStyleSheet())) {
      return true;
    }

    try {
      AttributeSet elementAttributes = view.getElement().getAttributes();

// check for align = left
      Object align_attribute = elementAttributes.getAttribute(HTML.Attribute.ALIGN);
      Object nameAttr = elementAttributes.getAttribute(StyleConstants.NameAttribute);

      boolean isFloat = false;
      if (align_attribute == null && view.getAttributes().getAttribute(CSS.Attribute.FLOAT) != null) {
        align_attribute = view.getAttributes().getAttribute(CSS.Attribute.FLOAT).toString();
        isFloat = true;
      }

      // An align attribute must literally be "left" in the element. A float read from CSS must
      // equal "left" exactly, case-sensitively.
      if (
          (align_attribute != null && ( (String) align_attribute).equalsIgnoreCase("left") &&
           elementAttributes.containsAttribute(HTML.Attribute.ALIGN, "left")) ||
          (align_attribute != null && isFloat && (align_attribute.equals("left")))) {
        return true;
      }
    }
    catch (Throwable throwable) {

    }

    return false;
  }

  /**
   * @return true if view is right-aligned
   * @param view
   */
  public boolean isRightAlignedView(View view) {
    if (!( (CustomParagraphView) getParent()).containsImages) {
      return false;
    }
    if (!ObnotiaUtilities.matchNameAttribute(view.getElement().getAttributes(), HTML.Tag.IMG)) {
      return false;
    }
    if (getViewCount() == 1) {
      return false;
    }
    float viewPrefSpan = view.getPreferredSpan(X_AXIS);

// check images not bigger than the span of parent
    try {
      BoxView boxParent = (BoxView) getParent().getParent();
      View nextView = ObnotiaUtilities.getNextBoxLayoutView(ObnotiaUtilities.indexOfView(getParent()), boxParent);
      if (viewPrefSpan >= ( (BoxView) boxParent).getWidth()) {
        return false;
      }

      if ( (boxParent.getViewCount() - 1 > ObnotiaUtilities.indexOfView(getParent())) &&
          ( ( (BoxView) boxParent).getWidth() - viewPrefSpan <
           boxParent.getView(ObnotiaUtilities.indexOfView(getParent()) + 1).getMinimumSpan(X_AXIS))) {
        return false;
      }
    }
    catch (Throwable thr) {
    }
    if (viewPrefSpan >= parentSpan && getParent().getViewCount() > 1) {
      return false;
    }
    if (ObnotiaUtilities.isFloatRightView(view, ( (HTMLDocument) getElement().getDocument()).getStyleSheet())) {
      return true;
    }
    try {
      AttributeSet elementAttributes = view.getElement().getAttributes();
// check for align = right
      Object align_attribute = elementAttributes.getAttribute(HTML.Attribute.ALIGN);
      Object nameAttr = elementAttributes.getAttribute(StyleConstants.NameAttribute);

      boolean isFloat = false;
      if (align_attribute == null && view.getAttributes().getAttribute(CSS.Attribute.FLOAT) != null) {
        align_attribute = view.getAttributes().getAttribute(CSS.Attribute.FLOAT).toString();
        isFloat = true;
      }

      if ( (align_attribute != null && ( (String) align_attribute).equalsIgnoreCase("right") &&
            elementAttributes.containsAttribute(HTML.Attribute.ALIGN, "right")) ||
          (align_attribute != null && isFloat && (align_attribute.equals("right")))) {
        return true;
      }

    }
    catch (Throwable throwable) {
      throwable.printStackTrace();

    }
    return false;
  }

  Vector leftViews = new Vector();

  Vector rightViews = new Vector();

  Vector normalViews = new Vector();

}
