package obnotia.administration.editors;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

/**
 * Style sheet of the cleaner on older JVMs; keeps each declaration as written, so
 * shorthands such as margin reach writeStyle unexpanded.
 */
class VerbatimStyleSheet extends StyleSheet {

	VerbatimStyleSheet() {
	}

	public void addCSSAttribute(MutableAttributeSet attr, CSS.Attribute key, String value) {
		// The value is stored as written, without the parsing and shorthand expansion the base
		// class performs.
		attr.addAttribute(key, value);
	}
}
