package obnotia.administration.editors;

import java.util.Hashtable;

import javax.swing.text.html.CSS;

/**
 * Attribute keys for CSS values that are kept as written (percentages, em units, auto,
 * !important) instead of going through the CSS conversion. Keys compare by identity, so a
 * HiddenValue and the constant of the same name stay two distinct keys.
 */
public class AlternativeCSSAttribute {

	String name;

	public AlternativeCSSAttribute(String name) {
		this.name = name;
	}

	/**
	 * The CSS property name, for example "margin-left".
	 */
	public String toString() {
		return name;
	}

	public static final AlternativeCSSAttribute WIDTH = new AlternativeCSSAttribute("width");
	public static final AlternativeCSSAttribute HEIGHT = new AlternativeCSSAttribute("height");
	public static final AlternativeCSSAttribute MARGIN = new AlternativeCSSAttribute("margin");
	public static final AlternativeCSSAttribute MARGIN_LEFT = new AlternativeCSSAttribute("margin-left");
	public static final AlternativeCSSAttribute MARGIN_RIGHT = new AlternativeCSSAttribute("margin-right");
	public static final AlternativeCSSAttribute MARGIN_TOP = new AlternativeCSSAttribute("margin-top");
	public static final AlternativeCSSAttribute MARGIN_BOTTOM = new AlternativeCSSAttribute("margin-bottom");
	public static final AlternativeCSSAttribute PADDING_LEFT = new AlternativeCSSAttribute("padding-left");
	public static final AlternativeCSSAttribute PADDING_RIGHT = new AlternativeCSSAttribute("padding-right");
	public static final AlternativeCSSAttribute PADDING_TOP = new AlternativeCSSAttribute("padding-top");
	public static final AlternativeCSSAttribute PADDING_BOTTOM = new AlternativeCSSAttribute("padding-bottom");
	public static final AlternativeCSSAttribute BACKGROUND_IMAGE = new AlternativeCSSAttribute("background-image");
	public static final AlternativeCSSAttribute LIST_STYLE_TYPE = new AlternativeCSSAttribute("list-style-type");

	/** The constants by name; built here rather than in the constructor, so HiddenValue keys never enter it. */
	static Hashtable byName = new Hashtable();

	static {
		// Every constant must be listed here. One left out is not found by convertCSSAttribute,
		// which then makes a second key of the same name that is not identical to the constant.
		AlternativeCSSAttribute[] all = { WIDTH, HEIGHT, MARGIN, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_TOP,
				MARGIN_BOTTOM, PADDING_LEFT, PADDING_RIGHT, PADDING_TOP, PADDING_BOTTOM, BACKGROUND_IMAGE,
				LIST_STYLE_TYPE };
		for (int i = 0; i < all.length; i++)
			byName.put(all[i].name, all[i]);
	}

	/**
	 * The alternative key with the same name as the CSS key. A name without a constant gets a new
	 * key, kept so that the same instance comes back every time.
	 */
	public static synchronized AlternativeCSSAttribute convertCSSAttribute(CSS.Attribute key) {
		// Looks up by the CSS key's name: CSS.Attribute.MARGIN_LEFT gives "margin-left", which
		// gives MARGIN_LEFT. A null key throws NullPointerException.
		AlternativeCSSAttribute result = (AlternativeCSSAttribute)byName.get(key.toString());
		// The method is synchronized because this get and the put below must run as one step.
		// Otherwise two threads could each store a different key for the same new name.
		if (result == null) {
			result = new AlternativeCSSAttribute(key.toString());
			// The table only grows, by one entry for each distinct name ever asked for.
			byName.put(key.toString(), result);
		}
		return result;
	}
}
