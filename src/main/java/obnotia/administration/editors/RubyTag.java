package obnotia.administration.editors;

import javax.swing.text.html.HTML;

/**
 * Keys under which a ruby or rt character run keeps its nested attribute set, as HTML.Tag.SPAN
 * does for span. Being unknown tags, they equal the parser's tags of the same name.
 */
public class RubyTag extends HTML.UnknownTag {

	public RubyTag(String id) {
		super(id);
	}

	/**
	 * One shared key per name. Parsed ruby and rt tags are separate objects, so compare them with
	 * equals.
	 */
	public static final RubyTag Ruby = new RubyTag("ruby");
	public static final RubyTag RT = new RubyTag("rt");
}
