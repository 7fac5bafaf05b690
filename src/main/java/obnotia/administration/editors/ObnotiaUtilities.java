package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Static helpers shared by the views, the style sheets and the dialogs: CSS numbers and units,
 * float, clear and display tests, the box model in pixels, positioning, borders and strings.
 * CSS values are read from the element's own attributes first (inline style, and keys the view
 * attributes drop), then from the view attributes (style sheet rules).
 */
public class ObnotiaUtilities {

	/* ---------------- numbers and units ---------------- */

	/**
	 * Reads the signed decimal at the start of s into result[0] and returns the index after it,
	 * or -1 if s does not start with a number.
	 */
	static int readNumber(String s, float[] result) {
		int i = 0;
		int n = s.length();
		// A lone sign has no digits and gives -1.
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
			i++;
		int digits = 0;
		// Only the first dot belongs to the number: "1.2.3" reads 1.2 and returns 3.
		boolean dot = false;
		while (i < n) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				digits++;
			else if (c == '.' && !dot)
				dot = true;
			else
				break;
			i++;
		}
		// ".", "-" or "-." contain no digit and are rejected before parsing.
		if (digits == 0)
			return -1;
		try {
			// Example: "12px" puts 12 into result[0] and returns 2.
			result[0] = Float.parseFloat(s.substring(0, i));
		} catch (NumberFormatException nfe) {
			return -1;
		}
		return i;
	}

	/**
	 * The unit written right after the number: letters, or "%". Lower case.
	 */
	static String readUnit(String s, int from) {
		// % is checked first because it is not a letter. Example: "50%" from 2 gives "%".
		if (from < s.length() && s.charAt(from) == '%')
			return "%";
		int i = from;
		while (i < s.length() && Character.isLetter(s.charAt(i)))
			i++;
		// Empty when no letter follows, as in "12" or "12 px". "12PX" gives "px".
		return s.substring(from, i).toLowerCase();
	}

	/**
	 * The absolute length at the start of s in pixels, or NaN (see getNumberFromCSString).
	 */
	static float readLength(String s) {
		if (s == null)
			return Float.NaN;
		s = s.trim();
		float[] number = new float[1];
		int end = readNumber(s, number);
		if (end == -1)
			return Float.NaN;
		String unit = readUnit(s, end);
		// px and pt count one to one, and so do plain numbers.
		if (unit.length() == 0 || unit.equals("px") || unit.equals("pt"))
			return number[0];
		// Example: "1in" gives 72, "2cm" 56.7, "10mm" 28.35, "2pc" 24.
		if (unit.equals("in"))
			return number[0] * 72;
		if (unit.equals("cm"))
			return number[0] * 28.35f;
		if (unit.equals("mm"))
			return number[0] * 2.835f;
		if (unit.equals("pc"))
			return number[0] * 12;
		return Float.NaN;
	}

	/**
	 * The length at the start of a CSS or HTML value, in pixels: "12px", "12pt" and "12" give 12,
	 * in, cm, mm and pc are converted at 72 per inch. Anything after the unit, such as
	 * "!important", is ignored. Returns -1 for null, keywords ("auto", "normal") and for relative
	 * units (em, rem, ex, %), which the callers resolve themselves.
	 */
	public static float getNumberFromCSString(String s) {
		float length = readLength(s);
		// A length of -1px also comes back as -1.
		return Float.isNaN(length) ? -1 : length;
	}

	/**
	 * The factor of an em or rem value: "2em" gives 2, "1.5rem" 1.5. -1 for anything else.
	 */
	public static float convertEmValue(String s) {
		if (s == null)
			return -1;
		s = s.trim();
		float[] number = new float[1];
		int end = readNumber(s, number);
		if (end == -1)
			return -1;
		String unit = readUnit(s, end);
		if (unit.equals("em") || unit.equals("rem"))
			return number[0];
		return -1;
	}

	/**
	 * The address inside url(...), without quotes: "x url('a/b.png') no-repeat" gives "a/b.png".
	 * The result is a part of s; s without url( comes back unchanged.
	 */
	public static String convertStyleDeclarationtoURL(String s) {
		if (s == null)
			return null;
		// The search ignores case, so URL( is found too; the address keeps its own case.
		int start = s.toLowerCase().indexOf("url(");
		if (start == -1)
			return s;
		start += 4;
		int end = s.indexOf(')', start);
		// Without a closing bracket the address runs to the end of s.
		if (end == -1)
			end = s.length();
		String url = s.substring(start, end).trim();
		// A leading quote is removed, and the last character only if it is the same quote.
		// Example: url( "a.png" ) gives a.png.
		if (url.length() > 0 && (url.charAt(0) == '\'' || url.charAt(0) == '"')) {
			char quote = url.charAt(0);
			url = url.substring(1);
			if (url.length() > 0 && url.charAt(url.length() - 1) == quote)
				url = url.substring(0, url.length() - 1);
			url = url.trim();
		}
		return url;
	}

	/* ---------------- strings ---------------- */

	/**
	 * Replaces every occurrence of what by with, left to right, as plain text (no patterns).
	 */
	public static String replaceAll(String src, String what, String with) {
		return replaceAllIfFollows(src, what, with, null);
	}

	/**
	 * Like replaceAll, but replaces only the occurrences that one of ifFollows comes right after;
	 * the follower is kept. A null ifFollows replaces every occurrence.
	 */
	public static String replaceAllIfFollows(String src, String what, String with, String[] ifFollows) {
		// An empty what would match at every index without moving on, so it returns src unchanged.
		if (src == null || what == null || what.length() == 0)
			return src;
		// A null with deletes the matches.
		if (with == null)
			with = "";
		StringBuffer result = new StringBuffer();
		int from = 0;
		int found = src.indexOf(what);
		while (found != -1) {
			boolean follows = ifFollows == null;
			for (int i = 0; !follows && i < ifFollows.length; i++)
				follows = src.startsWith(ifFollows[i], found + what.length());
			if (follows) {
				result.append(src.substring(from, found)).append(with);
				from = found + what.length();
				// The search resumes after the replaced text, so matches never overlap: "aa" in
				// "aaa" by "b" gives "ba".
				found = src.indexOf(what, from);
			} else
				found = src.indexOf(what, found + 1);
		}
		return result.append(src.substring(from)).toString();
	}

	/**
	 * The value of the attribute whose name equals name in any case ("onClick", "ONCLICK"), or
	 * null.
	 */
	public static Object getIgnoreCaseAttributeName(String name, AttributeSet a) {
		if (a == null)
			return null;
		Enumeration names = a.getAttributeNames();
		while (names.hasMoreElements()) {
			// Keys compare by toString, so HTML.Attribute and String keys both match; the first
			// one met wins.
			Object key = names.nextElement();
			if (key != null && key.toString().equalsIgnoreCase(name))
				return a.getAttribute(key);
		}
		return null;
	}

	/* ---------------- environment and host ---------------- */

	public static String getJVMVersion() {
		String version = System.getProperty("java.version");
		// Empty rather than null, so callers can compare without a null test.
		return version == null ? "" : version;
	}

	/**
	 * The editor that owns c. The editor marks its panes with the client property HTMLEditor.class
	 * before it sets their kit, so the answer is there while the kit creates the document. Else the
	 * nearest HTMLEditor among the ancestors, or null.
	 */
	public static HTMLEditor getHostHTMLEditor(Component c) {
		if (c == null)
			return null;
		if (c instanceof JComponent) {
			Object editor = ((JComponent)c).getClientProperty(HTMLEditor.class);
			if (editor instanceof HTMLEditor)
				return (HTMLEditor)editor;
		}
		return (HTMLEditor)SwingUtilities.getAncestorOfClass(HTMLEditor.class, c);
	}

	/**
	 * A view not yet placed in a container gives null.
	 */
	public static HTMLEditor getHostHTMLEditor(View v) {
		return v == null ? null : getHostHTMLEditor(v.getContainer());
	}

	/* ---------------- names, tree and index ---------------- */

	public static boolean matchNameAttribute(Element e, HTML.Tag t) {
		return e != null && matchNameAttribute(e.getAttributes(), t);
	}

	/**
	 * True if the element name stored in a is t. Unknown tags match by name.
	 */
	public static boolean matchNameAttribute(AttributeSet a, HTML.Tag t) {
		return a != null && t != null && t.equals(a.getAttribute(StyleConstants.NameAttribute));
	}

	/**
	 * Index of v among its parent's children, or -1.
	 */
	public static int indexOfView(View v) {
		if (v == null || v.getParent() == null)
			return -1;
		View parent = v.getParent();
		// Compares by identity, not equals.
		for (int i = 0; i < parent.getViewCount(); i++)
			if (parent.getView(i) == v)
				return i;
		return -1;
	}

	/**
	 * The view of element e in the pane, searched down from the root view by e's start offset.
	 */
	public static View getViewForElement(Element e, JEditorPane pane) {
		if (e == null || pane == null)
			return null;
		View v = pane.getUI().getRootView(pane);
		while (v != null) {
			if (v.getElement() == e)
				return v;
			// Descends by e's start offset until the view of e itself is met; a leaf returns -1
			// and ends the search with null.
			int i = v.getViewIndex(e.getStartOffset(), Position.Bias.Forward);
			v = (i < 0) ? null : v.getView(i);
		}
		return null;
	}

	/**
	 * True if the view takes part in flow layout: not a comment, visible and not absolutely
	 * positioned.
	 */
	static boolean isLayoutView(View v) {
		// Comments, hidden views and absolutely positioned views take no place in the flow, so
		// they are skipped as neighbours.
		return v != null && !isItACommentView(v) && !isViewNotVisible(v, null) &&
			!(v instanceof CSSLayoutViews && ((CSSLayoutViews)v).isAbsolutePositioning());
	}

	/**
	 * The nearest earlier sibling of v that takes part in flow layout, or null.
	 */
	public static View getPreviousLayoutView(View v) {
		return v == null ? null : getPreviousLayoutView(indexOfView(v), v.getParent());
	}

	/**
	 * The nearest child of parent before index that takes part in flow layout, or null.
	 */
	public static View getPreviousLayoutView(int index, View parent) {
		if (parent == null)
			return null;
		// An index past the end is clamped, so the last child is checked first; -1 finds nothing.
		for (int i = Math.min(index, parent.getViewCount()) - 1; i >= 0; i--)
			if (isLayoutView(parent.getView(i)))
				return parent.getView(i);
		return null;
	}

	/**
	 * The nearest child of parent after index that takes part in flow layout, or null.
	 */
	public static View getNextBoxLayoutView(int index, View parent) {
		if (parent == null)
			return null;
		for (int i = index + 1; i < parent.getViewCount(); i++)
			if (isLayoutView(parent.getView(i)))
				return parent.getView(i);
		return null;
	}

	/**
	 * The nearest earlier sibling of v that floats left or right, or null.
	 */
	public static View getPreviousFloatView(View v) {
		if (v == null || v.getParent() == null)
			return null;
		View parent = v.getParent();
		// If v is not among its parent's children the loop does not run.
		for (int i = indexOfView(v) - 1; i >= 0; i--) {
			View previous = parent.getView(i);
			if (isFloatLeftView(previous, null) || isFloatRightView(previous, null))
				return previous;
		}
		return null;
	}

	/**
	 * Sum of the preferred heights of the children of parent that lie between indexOfFloat and i
	 * (both excluded) and do not float.
	 */
	public static int getTotalSpanBetween(int i, int indexOfFloat, View parent) {
		int total = 0;
		if (parent == null)
			return 0;
		// Floats are skipped. Example: indexOfFloat 2 and i 6 add children 3, 4 and 5, each span
		// truncated first.
		for (int k = indexOfFloat + 1; k < i && k < parent.getViewCount(); k++) {
			View v = parent.getView(k);
			if (!isFloatLeftView(v, null) && !isFloatRightView(v, null))
				total += (int)v.getPreferredSpan(View.Y_AXIS);
		}
		return total;
	}

	/* ---------------- CSS lookups ---------------- */

	/**
	 * The value for key: the element's own attributes first, then the view attributes.
	 */
	static Object getValue(View v, Object key) {
		if (v == null)
			return null;
		Element e = v.getElement();
		// isDefined looks only at the element's own keys, so a parent element's value is not
		// picked up here.
		if (e != null && e.getAttributes().isDefined(key))
			return e.getAttributes().getAttribute(key);
		AttributeSet a = v.getAttributes();
		return a == null ? null : a.getAttribute(key);
	}

	/**
	 * The value for key in one set. An element's set is read only where the key is its own, since
	 * it would otherwise answer with the parent element's value.
	 */
	static Object getValue(AttributeSet a, Object key) {
		// Non-element sets answer in full, including what they resolve through their parents.
		if (a == null || (a instanceof Element && !a.isDefined(key)))
			return null;
		return a.getAttribute(key);
	}

	static boolean equalsValue(Object value, String s) {
		// Trimmed and case-insensitive: "LEFT " matches left.
		return value != null && value.toString().trim().equalsIgnoreCase(s);
	}

	public static boolean isFloatLeftView(View v, StyleSheet ss) {
		return equalsValue(getValue(v, CSS.Attribute.FLOAT), "left");
	}

	public static boolean isFloatLeftView(AttributeSet a, StyleSheet ss) {
		return equalsValue(getValue(a, CSS.Attribute.FLOAT), "left");
	}

	public static boolean isFloatRightView(View v, StyleSheet ss) {
		return equalsValue(getValue(v, CSS.Attribute.FLOAT), "right");
	}

	public static boolean isFloatRightView(AttributeSet a, StyleSheet ss) {
		return equalsValue(getValue(a, CSS.Attribute.FLOAT), "right");
	}

	/**
	 * True for align="center", float:center or a center element.
	 */
	public static boolean isFloatCenterView(AttributeSet a, StyleSheet ss) {
		// Any one of the three is enough.
		return equalsValue(getValue(a, HTML.Attribute.ALIGN), "center") ||
			equalsValue(getValue(a, CSS.Attribute.FLOAT), "center") || matchNameAttribute(a, HTML.Tag.CENTER);
	}

	public static boolean isClearLeftView(View v, StyleSheet ss) {
		return equalsValue(getValue(v, CSS.Attribute.CLEAR), "left");
	}

	public static boolean isClearLeftView(AttributeSet a, StyleSheet ss) {
		return equalsValue(getValue(a, CSS.Attribute.CLEAR), "left");
	}

	public static boolean isClearRightView(View v, StyleSheet ss) {
		return equalsValue(getValue(v, CSS.Attribute.CLEAR), "right");
	}

	public static boolean isClearRightView(AttributeSet a, StyleSheet ss) {
		return equalsValue(getValue(a, CSS.Attribute.CLEAR), "right");
	}

	public static boolean isClearBothView(View v, StyleSheet ss) {
		return equalsValue(getValue(v, CSS.Attribute.CLEAR), "both");
	}

	public static boolean isClearBothView(AttributeSet a, StyleSheet ss) {
		return equalsValue(getValue(a, CSS.Attribute.CLEAR), "both");
	}

	/**
	 * True for display:none or visibility:hidden.
	 */
	public static boolean isViewNotVisible(View v, StyleSheet ss) {
		// Swing's CSS.Attribute has no key for visibility, so it is read under the plain String
		// key.
		return equalsValue(getValue(v, CSS.Attribute.DISPLAY), "none") || equalsValue(getValue(v, "visibility"), "hidden");
	}

	public static boolean isOverflowHidden(View v, StyleSheet ss) {
		return equalsValue(getValue(v, "overflow"), "hidden");
	}

	/**
	 * True for display:inline and display:inline-block.
	 */
	public static boolean isDisplayLikeInlineView(View v, StyleSheet ss) {
		Object display = getValue(v, CSS.Attribute.DISPLAY);
		// Any value beginning with inline counts, such as inline-table.
		return display != null && display.toString().trim().toLowerCase().startsWith("inline");
	}

	/**
	 * True for a comment, and for an implied paragraph that holds nothing but comments and
	 * white space, which would otherwise take an empty line.
	 */
	public static boolean isItACommentView(View v) {
		if (v == null || v.getElement() == null)
			return false;
		Element e = v.getElement();
		if (matchNameAttribute(e, HTML.Tag.COMMENT))
			return true;
		if (!matchNameAttribute(e, HTML.Tag.IMPLIED))
			return false;
		// An implied paragraph needs at least one comment; one holding only white space stays a
		// normal view.
		boolean comment = false;
		for (int i = 0; i < e.getElementCount(); i++)
			if (matchNameAttribute(e.getElement(i), HTML.Tag.COMMENT))
				comment = true;
		if (!comment)
			return false;
		// Any child other than a comment or white-space content makes the paragraph a real one.
		try {
			for (int i = 0; i < e.getElementCount(); i++) {
				Element child = e.getElement(i);
				if (!matchNameAttribute(child, HTML.Tag.COMMENT) && (!matchNameAttribute(child, HTML.Tag.CONTENT) ||
						e.getDocument().getText(child.getStartOffset(), child.getEndOffset() - child.getStartOffset()).trim().length() > 0))
					return false;
			}
		} catch (Exception ex) {
			// If the text cannot be read the paragraph is kept as a normal view.
			return false;
		}
		return true;
	}

	/**
	 * True for a paragraph whose first row starts with a left-floated image.
	 */
	public static boolean isItALeftImageView(View v) {
		if (v == null || v.getViewCount() == 0 || !(v.getView(0) instanceof Row))
			return false;
		Row row = (Row)v.getView(0);
		return row.getViewCount() > 0 && row.isLeftAlignedView(row.getView(0));
	}

	/**
	 * True for a paragraph whose first row has a right-floated image as its second view.
	 */
	public static boolean isItARightImageView(View v) {
		if (v == null || v.getViewCount() == 0 || !(v.getView(0) instanceof Row))
			return false;
		Row row = (Row)v.getView(0);
		return row.getViewCount() > 1 && row.isRightAlignedView(row.getView(1));
	}

	/**
	 * True if the element is absolutely positioned.
	 */
	public static boolean isLayered(Element e) {
		// Swing's document elements are their own attribute sets, so only the element's own
		// position counts, not a style sheet rule.
		return e != null && equalsValue(getValue(e.getAttributes(), "position"), "absolute");
	}

	/**
	 * The CSS value for key in the view attributes, or null.
	 */
	public static Object getStyleSheetCSSValueForElement(StyleSheet ss, AttributeSet viewAttributes, CSS.Attribute key) {
		return viewAttributes == null ? null : viewAttributes.getAttribute(key);
	}

	/**
	 * The CSS value for key: the element's own attributes, then the style sheet rule for it.
	 */
	public static Object getStyleSheetCSSValueForElement(Element e, CSS.Attribute key) {
		if (e == null)
			return null;
		AttributeSet a = e.getAttributes();
		// The element's own value, such as inline style, comes before the style sheet rule.
		if (a.isDefined(key))
			return a.getAttribute(key);
		Object name = a.getAttribute(StyleConstants.NameAttribute);
		if (name instanceof HTML.Tag && e.getDocument() instanceof HTMLDocument) {
			// The rule for this tag and element; it may still leave key undefined, giving null.
			Style rule = ((HTMLDocument)e.getDocument()).getStyleSheet().getRule((HTML.Tag)name, e);
			if (rule != null)
				return rule.getAttribute(key);
		}
		return null;
	}

	/**
	 * The CSS width in pixels, or -1 when it is not set or not absolute (%, em, auto).
	 */
	public static float getStyleSheetCSSWidthForView(StyleSheet ss, View v) {
		Object value = (v == null || v.getAttributes() == null) ? null : v.getAttributes().getAttribute(CSS.Attribute.WIDTH);
		// Percent, em and auto give -1, the same as no width.
		return value == null ? -1 : getNumberFromCSString(value.toString());
	}

	public static float getStyleSheetCSSHeightForView(StyleSheet ss, View v) {
		Object value = (v == null || v.getAttributes() == null) ? null : v.getAttributes().getAttribute(CSS.Attribute.HEIGHT);
		return value == null ? -1 : getNumberFromCSString(value.toString());
	}

	/* ---------------- box model ---------------- */

	/*
	 * Keys of each side, in the order they are read. The style sheet stores a longhand under the
	 * alternative and the hidden key, and a shorthand side under the hidden key only, so the hidden
	 * key holds whichever of the two came last.
	 */
	static final Object[] MARGIN_LEFT = { HiddenValue.MARGIN_LEFT, AlternativeCSSAttribute.MARGIN_LEFT, CSS.Attribute.MARGIN_LEFT };
	static final Object[] MARGIN_RIGHT = { HiddenValue.MARGIN_RIGHT, AlternativeCSSAttribute.MARGIN_RIGHT, CSS.Attribute.MARGIN_RIGHT };
	static final Object[] MARGIN_TOP = { HiddenValue.MARGIN_TOP, AlternativeCSSAttribute.MARGIN_TOP, CSS.Attribute.MARGIN_TOP };
	static final Object[] MARGIN_BOTTOM = { HiddenValue.MARGIN_BOTTOM, AlternativeCSSAttribute.MARGIN_BOTTOM, CSS.Attribute.MARGIN_BOTTOM };
	static final Object[] PADDING_LEFT = { HiddenValue.PADDING_LEFT, AlternativeCSSAttribute.PADDING_LEFT, CSS.Attribute.PADDING_LEFT };
	static final Object[] PADDING_RIGHT = { HiddenValue.PADDING_RIGHT, AlternativeCSSAttribute.PADDING_RIGHT, CSS.Attribute.PADDING_RIGHT };
	static final Object[] PADDING_TOP = { HiddenValue.PADDING_TOP, AlternativeCSSAttribute.PADDING_TOP, CSS.Attribute.PADDING_TOP };
	static final Object[] PADDING_BOTTOM = { HiddenValue.PADDING_BOTTOM, AlternativeCSSAttribute.PADDING_BOTTOM, CSS.Attribute.PADDING_BOTTOM };

	/**
	 * The first value among keys: the element's own attributes, then the view attributes.
	 */
	static Object getValue(View v, Object[] keys) {
		if (v == null)
			return null;
		// v must have an element; a view without one fails here.
		AttributeSet a = v.getElement().getAttributes();
		// The first key defined on the element wins, so the order of the key arrays decides which
		// value is used.
		for (int i = 0; i < keys.length; i++)
			if (a.isDefined(keys[i]))
				return a.getAttribute(keys[i]);
		// View attributes are read with getAttribute, so values they resolve through the style
		// sheet count too.
		a = v.getAttributes();
		for (int i = 0; a != null && i < keys.length; i++)
			if (a.getAttribute(keys[i]) != null)
				return a.getAttribute(keys[i]);
		return null;
	}

	/**
	 * A length of v in whole pixels: em of v's font, rem of the html font, % of the parent's
	 * width, absolute units by getNumberFromCSString. 0 for auto, missing or unreadable values.
	 */
	static int toPixels(View v, Object value) {
		if (value == null)
			return 0;
		String s = value.toString().trim();
		float[] number = new float[1];
		int end = readNumber(s, number);
		if (end == -1)
			return 0;
		String unit = readUnit(s, end);
		if (unit.equals("em") || unit.equals("rem")) {
			// em and rem need the document's style sheet for the font; without it they give 0.
			if (!(v.getDocument() instanceof HTMLDocument))
				return 0;
			View fontView = v;
			if (unit.equals("rem"))
				while (fontView.getParent() != null && !matchNameAttribute(fontView.getElement(), HTML.Tag.HTML))
					fontView = fontView.getParent();
			Font font = ((HTMLDocument)v.getDocument()).getStyleSheet().getFont(fontView.getAttributes());
			// Truncates. Example: a 16 pt font and "1.5em" give 24.
			return (int)(font.getSize() * number[0]);
		}
		if (unit.equals("%")) {
			View parent = v.getParent();
			// Uses the parent's width from its last layout. Example: a 400 wide parent and "25%"
			// give 100.
			if (parent instanceof javax.swing.text.BoxView)
				return (int)(((javax.swing.text.BoxView)parent).getWidth() * number[0] / 100);
			return 0;
		}
		// Absolute units and plain numbers; anything readLength rejects gives 0.
		float pixels = readLength(s);
		return Float.isNaN(pixels) ? 0 : (int)pixels;
	}

	public static int getLeftMargin(View v) {
		return toPixels(v, getValue(v, MARGIN_LEFT));
	}

	public static int getRightMargin(View v) {
		return toPixels(v, getValue(v, MARGIN_RIGHT));
	}

	public static int getTopMargin(View v) {
		return toPixels(v, getValue(v, MARGIN_TOP));
	}

	public static int getBottomMargin(View v) {
		return toPixels(v, getValue(v, MARGIN_BOTTOM));
	}

	public static int getLeftPadding(View v) {
		return toPixels(v, getValue(v, PADDING_LEFT));
	}

	public static int getRightPadding(View v) {
		return toPixels(v, getValue(v, PADDING_RIGHT));
	}

	public static int getTopPadding(View v) {
		return toPixels(v, getValue(v, PADDING_TOP));
	}

	public static int getBottomPadding(View v) {
		return toPixels(v, getValue(v, PADDING_BOTTOM));
	}

	/**
	 * True if margin-left is auto, which centres the view.
	 */
	public static boolean isLeftMarginAuto(View v) {
		Object value = getValue(v, MARGIN_LEFT);
		// Prefix test, so "auto !important" counts.
		return value != null && value.toString().trim().toLowerCase().startsWith("auto");
	}

	/* ---------------- borders ---------------- */

	/* Sides in the order top, right, bottom, left. */
	static final CSS.Attribute[] BORDER_WIDTHS = { CSS.Attribute.BORDER_TOP_WIDTH, CSS.Attribute.BORDER_RIGHT_WIDTH,
		CSS.Attribute.BORDER_BOTTOM_WIDTH, CSS.Attribute.BORDER_LEFT_WIDTH };
	/**
	 * Index 0 to 3 is top, right, bottom, left; getBorderSize and the rectangles in
	 * paintViewBorder rely on this order.
	 */
	static final CSS.Attribute[] BORDER_STYLES = { CSS.Attribute.BORDER_TOP_STYLE, CSS.Attribute.BORDER_RIGHT_STYLE,
		CSS.Attribute.BORDER_BOTTOM_STYLE, CSS.Attribute.BORDER_LEFT_STYLE };
	static final CSS.Attribute[] BORDER_COLORS = { CSS.Attribute.BORDER_TOP_COLOR, CSS.Attribute.BORDER_RIGHT_COLOR,
		CSS.Attribute.BORDER_BOTTOM_COLOR, CSS.Attribute.BORDER_LEFT_COLOR };

	static boolean isBorderStyle(String s) {
		// The padding spaces make the test match whole words only: "solid" matches, "dash" does
		// not.
		return " none hidden solid dashed dotted double groove ridge inset outset ".indexOf(" " + s + " ") != -1;
	}

	/**
	 * The first word of the side's value, else of the all-sides value, else the matching word of
	 * the border shorthand (kept whole on some JVMs). styles tells which kind of word is wanted.
	 */
	static String getBorderWord(AttributeSet a, CSS.Attribute side, CSS.Attribute all, boolean styles) {
		Object value = a.getAttribute(side);
		if (value == null)
			value = a.getAttribute(all);
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value.toString());
			// Only the first word counts, so "solid dotted" under the all-sides key gives solid on
			// every side.
			return st.hasMoreTokens() ? st.nextToken().toLowerCase() : null;
		}
		value = a.getAttribute(CSS.Attribute.BORDER);
		if (value == null)
			return null;
		StringTokenizer st = new StringTokenizer(value.toString());
		// Picks the first word of the wanted kind from the shorthand. Example: "1px solid red"
		// gives "solid" for styles and "1px" for widths.
		while (st.hasMoreTokens()) {
			String word = st.nextToken().toLowerCase();
			if (styles ? isBorderStyle(word) : (getNumberFromCSString(word) != -1 ||
					word.equals("thin") || word.equals("medium") || word.equals("thick")))
				return word;
		}
		return null;
	}

	static String getBorderStyle(AttributeSet a, int side) {
		return getBorderWord(a, BORDER_STYLES[side], CSS.Attribute.BORDER_STYLE, true);
	}

	/**
	 * Width in pixels of the border drawn on one side: 0 without a style, or with none or hidden.
	 * thin, medium and thick are 1, 3 and 5.
	 */
	static int getBorderSize(AttributeSet a, int side) {
		if (a == null)
			return 0;
		String style = getBorderStyle(a, side);
		if (style == null || style.equals("none") || style.equals("hidden"))
			return 0;
		String width = getBorderWord(a, BORDER_WIDTHS[side], CSS.Attribute.BORDER_WIDTH, false);
		// A style without a width draws medium, so border-style:solid alone gives 3 px.
		if (width == null || width.equals("medium"))
			return 3;
		if (width.equals("thin"))
			return 1;
		if (width.equals("thick"))
			return 5;
		float pixels = getNumberFromCSString(width);
		// Negative widths give 0. Example: "2.7px" gives 2.
		return pixels < 0 ? 0 : (int)pixels;
	}

	/**
	 * Border widths from the view attributes, which also carry the borders a table gives its
	 * cells; e is not needed for that.
	 */
	public static int getCellTopBorderSize(AttributeSet viewAttributes, Element e) {
		return getBorderSize(viewAttributes, 0);
	}

	public static int getCellRightBorderSize(AttributeSet viewAttributes, Element e) {
		return getBorderSize(viewAttributes, 1);
	}

	public static int getCellBottomBorderSize(AttributeSet viewAttributes, Element e) {
		return getBorderSize(viewAttributes, 2);
	}

	public static int getCellLeftBorderSize(AttributeSet viewAttributes, Element e) {
		return getBorderSize(viewAttributes, 3);
	}

	/**
	 * Paints the four CSS borders of v inside r (border and padding lie inside the allocation),
	 * with the widths of getCell*BorderSize. Solid, dashed, dotted and double are drawn as such,
	 * other styles as solid.
	 */
	public static void paintViewBorder(View v, Rectangle r, Graphics g) {
		if (v == null || r == null || g == null || v.getAttributes() == null)
			return;
		AttributeSet a = v.getAttributes();
		Color oldColor = g.getColor();
		for (int side = 0; side < 4; side++) {
			int w = getBorderSize(a, side);
			if (w <= 0)
				continue;
			Color color = null;
			Object value = a.getAttribute(BORDER_COLORS[side]);
			if (value == null)
				value = a.getAttribute(CSS.Attribute.BORDER_COLOR);
			if (value != null && v.getDocument() instanceof HTMLDocument)
				color = ((HTMLDocument)v.getDocument()).getStyleSheet().stringToColor(value.toString().trim());
			// Falls back to the foreground when no color is set or the color string cannot be
			// read.
			g.setColor(color != null ? color : StyleConstants.getForeground(a));
			Rectangle s;
			// Each side lies inside r, so the corners overlap, and the left side, drawn last,
			// paints over them.
			if (side == 0)
				s = new Rectangle(r.x, r.y, r.width, w);
			else if (side == 1)
				s = new Rectangle(r.x + r.width - w, r.y, w, r.height);
			else if (side == 2)
				s = new Rectangle(r.x, r.y + r.height - w, r.width, w);
			else
				s = new Rectangle(r.x, r.y, w, r.height);
			// style is never null here, since getBorderSize returns 0 without a style. Sides 0 and
			// 2 run horizontally.
			paintBorderSide(g, s, getBorderStyle(a, side), side % 2 == 0);
		}
		g.setColor(oldColor);
	}

	static void paintBorderSide(Graphics g, Rectangle s, String style, boolean horizontal) {
		int thickness = horizontal ? s.height : s.width;
		int length = horizontal ? s.width : s.height;
		// Double needs at least 3 px for two lines and a gap; thinner borders are drawn solid.
		// Example: 7 px gives lines of 2 at each edge.
		if (style.equals("double") && thickness >= 3) {
			int line = thickness / 3;
			if (horizontal) {
				g.fillRect(s.x, s.y, s.width, line);
				g.fillRect(s.x, s.y + s.height - line, s.width, line);
			} else {
				g.fillRect(s.x, s.y, line, s.height);
				g.fillRect(s.x + s.width - line, s.y, line, s.height);
			}
		} else if (style.equals("dashed") || style.equals("dotted")) {
			// Dotted draws squares as long as the border is thick, dashed three times that, with
			// gaps of equal length. Example: dashed at 2 px draws 6 on, 6 off.
			int dash = style.equals("dotted") ? thickness : 3 * thickness;
			// dash is positive only because paintViewBorder skips widths of 0 or less; a zero
			// thickness would never advance p.
			for (int p = 0; p < length; p += 2 * dash) {
				// The last dash is cut to what is left of the side.
				int l = Math.min(dash, length - p);
				if (horizontal)
					g.fillRect(s.x + p, s.y, l, s.height);
				else
					g.fillRect(s.x, s.y + p, s.width, l);
			}
		} else
			g.fillRect(s.x, s.y, s.width, s.height);
	}

	/* ---------------- positioning ---------------- */

	static boolean isDefined(View v, String key) {
		return getValue(v, key) != null;
	}

	/**
	 * The length of a String-keyed position value ("left", "top", ...) in pixels, 0 if unreadable.
	 */
	static int getPosition(View v, String key) {
		Object value = getValue(v, key);
		// Relative units and keywords give 0.
		float pixels = value == null ? Float.NaN : readLength(value.toString());
		return Float.isNaN(pixels) ? 0 : (int)pixels;
	}

	public static boolean isDefinedAbsoluteX(View v) {
		return isDefined(v, "left") || isDefined(v, "right");
	}

	public static boolean isDefinedAbsoluteY(View v) {
		return isDefined(v, "top") || isDefined(v, "bottom");
	}

	/**
	 * The x of an absolutely positioned view. Box views work it out themselves, against their
	 * reference parent; other views use their left value.
	 */
	public static int getAbsoluteX(View v) {
		if (v instanceof CustomLayoutBoxView)
			return ((CustomLayoutBoxView)v).getAbsoluteX_();
		return getPosition(v, "left");
	}

	public static int getAbsoluteY(View v) {
		if (v instanceof CustomLayoutBoxView)
			return ((CustomLayoutBoxView)v).getAbsoluteY_();
		return getPosition(v, "top");
	}

	/**
	 * The shift of a relatively positioned view: left, else minus right, else 0.
	 */
	public static int getX(View v) {
		// left wins when both left and right are set.
		if (isDefined(v, "left"))
			return getPosition(v, "left");
		return -getPosition(v, "right");
	}

	public static int getY(View v) {
		if (isDefined(v, "top"))
			return getPosition(v, "top");
		return -getPosition(v, "bottom");
	}

	/**
	 * The box that positions v: the nearest absolutely or relatively positioned ancestor, else
	 * body, else the top view. Null only for a null v.
	 */
	public static View getAbsolutePositioningReferenceParent(View v) {
		View top = v;
		// Stops at body or the first positioned box; else the topmost view, or v itself when it
		// has no parent.
		for (View p = v == null ? null : v.getParent(); p != null; p = p.getParent()) {
			top = p;
			if (matchNameAttribute(p.getElement(), HTML.Tag.BODY) || (p instanceof CSSLayoutViews &&
					(((CSSLayoutViews)p).isAbsolutePositioning() || ((CSSLayoutViews)p).isRelativePositioning())))
				return p;
		}
		return top;
	}

	/**
	 * Distance on the axis from v's reference parent to the box of v's parent: the child
	 * allocations (offsets and insets) of each box between them, added up.
	 */
	static int getReferenceOffset(View v, int axis) {
		View reference = getAbsolutePositioningReferenceParent(v);
		int offset = 0;
		// Walks up from v's parent to the reference box, which adds nothing itself. Example: a
		// parent at y 10 inside a box at y 20 below the reference gives 30.
		for (View c = v == null ? null : v.getParent(); c != null && c != reference && c.getParent() != null; c = c.getParent()) {
			int index = indexOfView(c);
			// A view missing from its parent's children ends the sum rather than adding a wrong
			// offset.
			if (index < 0)
				break;
			// Allocating against a rectangle at 0,0 makes the child's x and y equal its offset
			// inside the parent, insets included.
			Shape s = c.getParent().getChildAllocation(index, new Rectangle(0, 0, 1, 1));
			if (s != null)
				offset += axis == View.X_AXIS ? s.getBounds().x : s.getBounds().y;
		}
		return offset;
	}

	public static int getAbsolutePositioningReferenceOffsetX(View v) {
		return getReferenceOffset(v, View.X_AXIS);
	}

	public static int getAbsolutePositioningReferenceOffset(View v) {
		return getReferenceOffset(v, View.Y_AXIS);
	}
}
