/*
 * Defines nine shared constants, naming the four padding sides, the four margin sides and
 * background. Each is an AlternativeCSSAttribute subclass instance that only hands its CSS
 * property name to the superclass constructor.
 */
package obnotia.administration.editors;

/**
 * Padding, margin and background attribute keys that are not meant
 * to be exposed.
 */
class HiddenValue extends AlternativeCSSAttribute {
  public HiddenValue(String key) {
    super(key);
  }


	/**
	 * Each constant is created once when the class loads, so code can compare these keys by
	 * reference.
	 */
	public static final HiddenValue PADDING_LEFT = new HiddenValue("padding-left");
	public static final HiddenValue PADDING_RIGHT = new HiddenValue("padding-right");
	public static final HiddenValue PADDING_TOP = new HiddenValue("padding-top");
	public static final HiddenValue PADDING_BOTTOM = new HiddenValue("padding-bottom");
	public static final HiddenValue MARGIN_LEFT = new HiddenValue("margin-left");
	public static final HiddenValue MARGIN_RIGHT = new HiddenValue("margin-right");
	public static final HiddenValue MARGIN_TOP = new HiddenValue("margin-top");
	public static final HiddenValue MARGIN_BOTTOM = new HiddenValue("margin-bottom");
	public static final HiddenValue BACKGROUND = new HiddenValue("background");
}
