/*
 * Converts a Swing text attribute set, taken from an element of an HTML document being edited,
 * into attribute entries an HTML writer can emit. convertToHTML is the entry point: it clears its
 * target, then routes by HTMLEditor.isForcedSpanGeneration() either to convertToHTML40, which
 * keeps every CSS key as style text, or to convertToHTML32, which turns bold, italic, underline,
 * strike, superscript and subscript into B, I, U, STRIKE, SUP and SUB tag entries and keeps the
 * rest as style text. Both walk the source keys once and build one style string. They then place
 * it on the target or, for content elements, on a SPAN entry, converting any nested SPAN set with
 * the 3.2 rules. The doc field must be set before any unit-less font size is met, because such
 * sizes are measured through its style sheet. addAttribute merges tag entries so that a tag
 * reached twice is stored once.
 */
package obnotia.administration.editors;

import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Class to translate AttributeSet to an HTML compliant AttributeSet.
 */
public class AttributeSetTranslator {

	/**
	 * Its style sheet measures unit-less font sizes in every converter; nothing in this class
	 * assigns it, so it must be set from elsewhere before converting.
	 */
	HTMLDocument doc;

	/**
	 * Clears the target and fills it in the mode chosen by HTMLEditor. With a null target the
	 * shared convAttr set is used, so its content is replaced by the next call that also passes
	 * null. Callers must use the returned set: in the 3.2 branch the results go into a fresh copy
	 * of the cleared target, and the set that was passed in stays empty.
	 */
	public AttributeSet convertToHTML(AttributeSet from, MutableAttributeSet to) {
		if (to == null) {
			to = convAttr;
		}
        // Removing the set's own entries empties it, so no attribute from an earlier conversion
        // carries into this one.
        to.removeAttributes(to);
		
		// if forced to generate <span> tags without worrying about compatibility
		if (HTMLEditor.isForcedSpanGeneration()) {
			convertToHTML40(from, to);
		// if keep compatibility
		} else {
			to = convertToHTML32(from, (MutableAttributeSet)to.copyAttributes());
		}
		return to;
	}
	
	
	private boolean writeCSS = false;

	/**
	 * Fallback target for convertToHTML when the caller passes null; it is shared by all calls on
	 * the same instance.
	 */
	MutableAttributeSet convAttr = new SimpleAttributeSet();

	MutableAttributeSet oConvAttr = new SimpleAttributeSet();


	/**
	 * Tells whether the value of key in from is repeated, with an equal value, inside a nested
	 * SPAN, ruby or A attribute set. Example: color red on the element and color red inside its
	 * SPAN set gives true, while color blue inside the SPAN gives false. Each nested value is cast
	 * to AttributeSet, so a defined tag key must hold a set.
	 */
	public static boolean isFontAttributesAlreadyDefined(AttributeSet from, Object key) {
		boolean defined = false;
		if (from.isDefined(HTML.Tag.SPAN) && ((AttributeSet)from.getAttribute(HTML.Tag.SPAN)).containsAttribute(key, from.getAttribute(key))) {
			defined = true;
		}
		if (from.isDefined(RubyTag.Ruby) && ((AttributeSet)from.getAttribute(RubyTag.Ruby)).containsAttribute(key, from.getAttribute(key))) {
			defined = true;
		}
		if (from.isDefined(HTML.Tag.A) && ((AttributeSet)from.getAttribute(HTML.Tag.A)).containsAttribute(key, from.getAttribute(key))) {
			defined = true;
		}
		return defined;
	}

	/**
	 * Walks the keys of from once. CSS keys either become tag entries (B, I, U, STRIKE, SUP, SUB,
	 * align) through addAttribute, or are appended to a style string of " name:value;" items. A
	 * nested FONT set is split into style items plus leftover font attributes, and other keys are
	 * copied, with a few dropped. A null source returns the target unchanged.
	 */
	public MutableAttributeSet convertToHTML32(AttributeSet from, MutableAttributeSet to) {
		if (from == null)
			return to;
		Enumeration keys = from.getAttributeNames();
		String value = "";
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// Keys of type HiddenValue never reach the output.
			if (key instanceof HiddenValue) {
				continue;
			}
			if (((key instanceof CSS.Attribute) || 
				 (key instanceof AlternativeCSSAttribute) || 
				 XHTMLWriter.isAdditionStyleDefinition(key)
				 )) {
				// A size with a CSS unit or keyword is kept as written, so "14pt" gives "
				// font-size:14pt;". Any other text, such as a bare number, is replaced by the
				// pixel size of the font that the document style sheet derives from the whole
				// source set.
				if (key == CSS.Attribute.FONT_SIZE) {
					if (from.getAttribute(key) != null) {
						String htmlValue = from.getAttribute(key).toString();
						if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
								!htmlValue.endsWith("em") && !htmlValue.endsWith("ex") && !htmlValue.endsWith("%") &&
								!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
								!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
								!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
								!htmlValue.trim().equals("xx-large")) {
							if (HTMLEditor.jvm_version.startsWith("1.3")) {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							} else {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							}
						} else {
							value += " font-size:" + htmlValue + ";";
						}
					}
				} else if (key == CSS.Attribute.FONT_WEIGHT) {
					Object weightValue = from.getAttribute(CSS.Attribute.FONT_WEIGHT);
					// The values bold, bolder and boldest map to a B entry. Other weights that are
					// not normal, such as 600, stay as style text, giving " font-weight:600;".
					if (weightValue != null && !weightValue.toString().equals("normal")) {
						if (!weightValue.toString().equalsIgnoreCase("bold") && !weightValue.toString().equalsIgnoreCase("bolder") && !weightValue.toString().equalsIgnoreCase("boldest")) {
							value += " " + key + ":" + from.getAttribute(key) + ";";
						} else {
							addAttribute(to, HTML.Tag.B, SimpleAttributeSet.EMPTY);
						}
					} else if (weightValue != null && weightValue.toString().equals("normal") && from.isDefined(CSS.Attribute.FONT_WEIGHT)) {
						value += " " + key + ":" + from.getAttribute(key) + ";";
					}
				} else if (key == CSS.Attribute.FONT_STYLE) {
					String s = from.getAttribute(key).toString();
					if (s.indexOf("italic") >= 0) {
						addAttribute(to, HTML.Tag.I, SimpleAttributeSet.EMPTY);
					}
				} else if (key == CSS.Attribute.TEXT_DECORATION) {
					// The tests use indexOf, so a single value such as "underline line-through"
					// yields both U and STRIKE, and "none" is kept as style text.
					String decor = from.getAttribute(key).toString();
					if (decor.indexOf("underline") >= 0) {
						addAttribute(to, HTML.Tag.U, SimpleAttributeSet.EMPTY);
					}
					if (decor.indexOf("line-through") >= 0) {
						addAttribute(to, HTML.Tag.STRIKE, SimpleAttributeSet.EMPTY);
					}
					if (decor.indexOf("none") >= 0) {
						value += " " + key + ":" + from.getAttribute(key) + ";";
					}
				} else if (key == CSS.Attribute.VERTICAL_ALIGN) {
					String vAlign = from.getAttribute(key).toString();
					// "super" also contains "sup" and becomes SUP; values such as middle or
					// baseline are dropped.
					if (vAlign.indexOf("sup") >= 0) {
						addAttribute(to, HTML.Tag.SUP, SimpleAttributeSet.EMPTY);
					}
					if (vAlign.indexOf("sub") >= 0) {
						addAttribute(to, HTML.Tag.SUB, SimpleAttributeSet.EMPTY);
					}
				} else if (key == CSS.Attribute.TEXT_ALIGN && from.isDefined(HTML.Attribute.ALIGN)) {
					addAttribute(to, HTML.Attribute.ALIGN, from.getAttribute(key).toString());
				} else {
					// Every other CSS key with a non-empty value is appended; for example,
					// margin-left 5 gives " margin-left:5;".
					if (from.getAttribute(key) != null && from.getAttribute(key).toString() != null && !from.getAttribute(key).toString().equals("")) {
						value += " " + key + ":" + from.getAttribute(key) + ";";
					}
				}
			} else if (key == HTML.Tag.FONT && from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet) {
				AttributeSet fontAttribs = (AttributeSet)from.getAttribute(key);
				SimpleAttributeSet differentFontAttributes = new SimpleAttributeSet();
				Enumeration keysF = fontAttribs.getAttributeNames();
				while (keysF.hasMoreElements()) {
					Object keyF = keysF.nextElement();
					if (keyF instanceof HiddenValue) {
						continue;
					}
					if (((keyF instanceof CSS.Attribute) || (keyF instanceof AlternativeCSSAttribute))) {
						if (keyF == CSS.Attribute.FONT_SIZE) {
							if (fontAttribs.getAttribute(keyF) != null) {
								String htmlValue = fontAttribs.getAttribute(keyF).toString();
								if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
										!htmlValue.endsWith("em") && !htmlValue.endsWith("%") &&
										!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
										!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
										!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
										!htmlValue.trim().equals("xx-large")) {
									if (HTMLEditor.jvm_version.startsWith("1.3")) {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									} else {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									}
								} else {
									value += " font-size:" + htmlValue + ";";
								}
							}
						} else {
							value += " " + keyF + ":" + fontAttribs.getAttribute(keyF) + ";";
						}
					} else if (keyF == HTML.Attribute.COLOR || keyF == HTML.Attribute.SIZE || keyF == HTML.Attribute.FACE || keyF == EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount) {
						// ignore old fossil values
					} else {
						differentFontAttributes.addAttribute(keyF, fontAttribs.getAttribute(keyF)); // put all non font attribute right in <font>
					}
				}
				if (!differentFontAttributes.isEmpty()) {
					to.addAttribute(HTML.Tag.FONT, differentFontAttributes);
				}
			} else {
				// B, I and U are kept only when they carry attributes
				if (key == HTML.Tag.B || key == HTML.Tag.I || key == HTML.Tag.U) {
					if (from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet && ((AttributeSet)from.getAttribute(key)).getAttributeCount() > 0) {
						to.addAttribute(key, from.getAttribute(key));
					}
				} else {
					// Ignore old resize values
					if (key instanceof AlternativeCSSAttribute || (key instanceof String && (key.toString().equalsIgnoreCase("width") || key.toString().equalsIgnoreCase("height")))) {
						
					} else {
						to.addAttribute(key, from.getAttribute(key));
					}
				}
			}
		}
		
		// The style string is placed only after the loop, so all items gathered from the set and
		// from its FONT entry end up in a single STYLE attribute.
		if (value.length() > 0) {
			// For non-content elements the style goes on the element itself, and a nested SPAN set
			// is converted recursively into a fresh SPAN entry; that nested value must be a
			// MutableAttributeSet.
			if (!ObnotiaUtilities.matchNameAttribute(from, HTML.Tag.CONTENT)) {
				if (from.getAttribute(HTML.Tag.SPAN) != null) {
					MutableAttributeSet sas = convertToHTML32((MutableAttributeSet)from.getAttribute(HTML.Tag.SPAN), new SimpleAttributeSet());
					to.addAttribute(HTML.Tag.SPAN, sas);
					to.addAttribute(HTML.Attribute.STYLE, value.trim());
				} else {
					if (!value.trim().equals("")) {
						to.addAttribute(HTML.Attribute.STYLE, value.trim());
					}
				}
			} else { // content elements carry the style on a span
				// For content elements the style goes into a new SPAN entry. When from also has a
				// SPAN whose conversion yields a style, the two are joined: " color:red;" and
				// "font-size:12pt" give "color:red;;font-size:12pt".
				SimpleAttributeSet sas = new SimpleAttributeSet();
				sas.addAttribute(HTML.Attribute.STYLE, value.trim());
				if (from.getAttribute(HTML.Tag.SPAN) != null) {
					MutableAttributeSet nsas = convertToHTML32((MutableAttributeSet)from.getAttribute(HTML.Tag.SPAN), new SimpleAttributeSet());
					if (nsas.getAttribute(HTML.Attribute.STYLE) != null) {
						value += ";" + (String)nsas.getAttribute(HTML.Attribute.STYLE);
						sas.addAttributes(nsas);
						// The merged STYLE is set after addAttributes, because the nested set's
						// own STYLE, copied in by addAttributes, would otherwise be the one kept.
						sas.addAttribute(HTML.Attribute.STYLE, value.trim());
					} else {
						sas.addAttributes(nsas);
					}
					to.addAttribute(HTML.Tag.SPAN, sas);
				} else {
					to.addAttribute(HTML.Tag.SPAN, sas);
				}
			}
		}
		return to;
	}
	
	/**
	 * Static variant that needs no document. Font family, size and color go into a FONT entry via
	 * createFontAttribute, and any weight other than normal becomes B. Other CSS keys and a
	 * "visibility" key are joined as "name: value" items separated by "; ", and the remaining keys
	 * with non-null values are copied.
	 */
	public static MutableAttributeSet convertToHTML32_orig(AttributeSet from, MutableAttributeSet to) {
		if (from == null)
			return to;
		Enumeration keys = from.getAttributeNames();
		String value = "";
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (((key instanceof CSS.Attribute) || 
				(key instanceof AlternativeCSSAttribute))) {
				if (key == CSS.Attribute.FONT_FAMILY || key == CSS.Attribute.FONT_SIZE || key == CSS.Attribute.COLOR) {
					// Elements with an unknown tag name get no font attributes from these three
					// keys.
					if (from != null && !(from.getAttribute(StyleConstants.NameAttribute) instanceof HTML.UnknownTag)) {
						// When the same value already sits in a SPAN, ruby or A set and the
						// element has a FONT set, that FONT set is copied whole instead of being
						// rebuilt.
						if (isFontAttributesAlreadyDefined(from, key) && from.getAttribute(HTML.Tag.FONT) != null) {
							if (from.getAttribute(HTML.Tag.FONT) != null) {
								to.addAttribute(HTML.Tag.FONT, new SimpleAttributeSet((AttributeSet)from.getAttribute(HTML.Tag.FONT)));
							} else {
								MutableAttributeSet sas = (MutableAttributeSet)((AttributeSet)from.getAttribute(HTML.Tag.SPAN)).copyAttributes();
								sas.addAttribute(key, from.getAttribute(key));
								if (to.getAttribute(HTML.Tag.SPAN) == null) {
									to.addAttribute(HTML.Tag.SPAN, sas);
								} else {
									MutableAttributeSet spanset = (MutableAttributeSet)to.getAttribute(HTML.Tag.SPAN);
									sas.addAttributes(spanset);
									to.addAttribute(HTML.Tag.SPAN, sas);
								}
							}
						} else {
							createFontAttribute((CSS.Attribute)key, from, to);
						}
					}
				} else {
					if (key == CSS.Attribute.FONT_WEIGHT) {
						Object weightValue = from.getAttribute(CSS.Attribute.FONT_WEIGHT);
						// Any weight whose text is not "normal", for example 600, becomes a B
						// entry.
						if (weightValue != null) {
							if (!weightValue.toString().equals("normal")) {
								addAttribute(to, HTML.Tag.B, SimpleAttributeSet.EMPTY);
							}
						}
					} else {
						if (key == CSS.Attribute.FONT_STYLE) {
							String s = from.getAttribute(key).toString();
							if (s.indexOf("italic") >= 0) {
								addAttribute(to, HTML.Tag.I, SimpleAttributeSet.EMPTY);
							}
						} else if (key == CSS.Attribute.TEXT_DECORATION) {
							String decor = from.getAttribute(key).toString();
							if (decor.indexOf("underline") >= 0) {
								addAttribute(to, HTML.Tag.U, SimpleAttributeSet.EMPTY);
							}
							if (decor.indexOf("line-through") >= 0) {
								addAttribute(to, HTML.Tag.STRIKE, SimpleAttributeSet.EMPTY);
							}
						} else if (key == CSS.Attribute.VERTICAL_ALIGN) {
							String vAlign = from.getAttribute(key).toString();
							if (vAlign.indexOf("sup") >= 0) {
								addAttribute(to, HTML.Tag.SUP, SimpleAttributeSet.EMPTY);
							}
							if (vAlign.indexOf("sub") >= 0) {
								addAttribute(to, HTML.Tag.SUB, SimpleAttributeSet.EMPTY);
							}
						} else {
							if (key == CSS.Attribute.TEXT_ALIGN && from.isDefined(HTML.Attribute.ALIGN)) {
								addAttribute(to, HTML.Attribute.ALIGN, from.getAttribute(key).toString());
							} else {
								if (from.getAttribute(key) != null && from.getAttribute(key).toString() != null) {
									// Example: margin-left 5 followed by text-indent 10 builds
									// "margin-left: 5; text-indent: 10".
									if (value.length() > 0) {
										value += "; ";
									}
									if (from.getAttribute(key) != null) {
										value += key + ": " + from.getAttribute(key);
									}
								}
							}
						}
					}
				}
			} else if (key.toString().equalsIgnoreCase("visibility")) {
				if (value.length() > 0) {
					value += "; ";
				}
				if (from.getAttribute(key) != null) {
					value += key + ": " + from.getAttribute(key);
				}
			} else if (key instanceof HTML.Tag && from.getAttribute(key) instanceof AttributeSet && key == HTML.Tag.FONT) {
				// A FONT set is copied only for elements that are not SCRIPT or COMMENT and whose
				// tag is known.
				if (from.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.SCRIPT && from.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.COMMENT && from != null && !(from.getAttribute(StyleConstants.NameAttribute) instanceof HTML.UnknownTag)) {
					SimpleAttributeSet sas = new SimpleAttributeSet();
					to.addAttribute(HTML.Tag.FONT, new SimpleAttributeSet((AttributeSet)from.getAttribute(key)));
				}
			} else {
				if (from.getAttribute(key) != null && from.getAttribute(key).toString() != null) {
					to.addAttribute(key, from.getAttribute(key));
				}
			}
		}
		
		// Unless the element is a SCRIPT, the style is set on the target and also on an existing
		// mutable SPAN entry. The CONTENT test reads the target, which works because the last loop
		// branch copied the element name into it.
		if (value.length() > 0 && !ObnotiaUtilities.matchNameAttribute(from, HTML.Tag.SCRIPT)) {
			to.addAttribute(HTML.Attribute.STYLE, value);
			if (to.getAttribute(HTML.Tag.SPAN) != null && to.getAttribute(HTML.Tag.SPAN) instanceof MutableAttributeSet) {
				((MutableAttributeSet)to.getAttribute(HTML.Tag.SPAN)).addAttribute(HTML.Attribute.STYLE, value);
			} else if (to.getAttribute(HTML.Tag.SPAN) == null && ObnotiaUtilities.matchNameAttribute(to, HTML.Tag.CONTENT)) {
				SimpleAttributeSet currSpan = new SimpleAttributeSet();
				currSpan.addAttribute(HTML.Attribute.STYLE, value);
				to.addAttribute(HTML.Tag.SPAN, currSpan);
			}
		}
		return to;
	}
	
	/**
	 * Writes one CSS font property into the target's FONT set, creating and registering that set
	 * first when it is absent; an existing FONT entry must be a MutableAttributeSet. Family
	 * becomes face, color becomes color, background-color stays a CSS key, and size is handled
	 * below.
	 */
	private static void createFontAttribute(CSS.Attribute attribute, AttributeSet from, MutableAttributeSet to) {
		MutableAttributeSet fontAttr = (MutableAttributeSet)to.getAttribute(HTML.Tag.FONT);
		if (fontAttr == null) {
			fontAttr = new SimpleAttributeSet();
			to.addAttribute(HTML.Tag.FONT, fontAttr);
		}
		String htmlValue = from.getAttribute(attribute).toString();
		if (attribute == CSS.Attribute.FONT_FAMILY) {
			fontAttr.addAttribute(HTML.Attribute.FACE, htmlValue);
		} else if (attribute == CSS.Attribute.FONT_SIZE) {
			if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
					!htmlValue.endsWith("em") && !htmlValue.endsWith("%") &&
					!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
					!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
					!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
					!htmlValue.trim().equals("xx-large")) {
				// Text that does not parse as a float throws inside parseFloat; the catch swallows
				// it, so FONT gets no size at all.
				try {
					// small plain numbers become a font size index, larger ones a pixel size
					float currvalue = Float.parseFloat(htmlValue);
					// Example: "3" gives size 3, or on a 1.3 runtime the index from
					// ExternalCustomStyleSheet. "7.5" also counts as below 8.
					if (currvalue < 8) {
						if (HTMLEditor.jvm_version.startsWith("1.3")) {
							fontAttr.addAttribute(HTML.Attribute.SIZE, ExternalCustomStyleSheet.getIndexOfSize(Float.parseFloat(htmlValue)) + "");
						} else {
							fontAttr.addAttribute(HTML.Attribute.SIZE, htmlValue);
						}
					} else {
						// A size of 8 or more joins any existing FONT style, adding a semicolon
						// only when one is missing: "color:red" and "14" give
						// "color:red;font-size:14px".
						if (fontAttr.getAttribute(HTML.Attribute.STYLE) != null && fontAttr.isDefined(HTML.Attribute.STYLE)) {
							String styleAttr = fontAttr.getAttribute(HTML.Attribute.STYLE).toString();
							fontAttr.addAttribute(HTML.Attribute.STYLE, styleAttr.trim().endsWith(";") ? 
									(styleAttr + "font-size:" + htmlValue + "px") :  (styleAttr + ";" + "font-size:" + htmlValue + "px"));
						} else {
							fontAttr.addAttribute(HTML.Attribute.STYLE, "font-size:" + htmlValue + "px");
						}
					}
				} catch (Throwable ex) {
					 
				}
			} else {
				 // Sizes with units or keywords join the style in the same way, but are skipped
				 // when the exact "font-size:value" text is already present, so repeated calls do
				 // not duplicate it.
				 if (fontAttr.getAttribute(HTML.Attribute.STYLE) != null && fontAttr.isDefined(HTML.Attribute.STYLE)) {
					String styleAttr = fontAttr.getAttribute(HTML.Attribute.STYLE).toString();
					if (styleAttr.indexOf("font-size:" + htmlValue) == -1) {
						fontAttr.addAttribute(HTML.Attribute.STYLE, styleAttr.trim().endsWith(";") ? 
								(styleAttr + "font-size:" + htmlValue) :  (styleAttr + ";" + "font-size:" + htmlValue));
					}
				} else {
					fontAttr.addAttribute(HTML.Attribute.STYLE, "font-size:" + htmlValue);
				}
			}
		} else if (attribute == CSS.Attribute.COLOR) {
			fontAttr.addAttribute(HTML.Attribute.COLOR, htmlValue);
		} else if (attribute == CSS.Attribute.BACKGROUND_COLOR) {
			fontAttr.addAttribute(CSS.Attribute.BACKGROUND_COLOR, htmlValue);
		}
		// carry over the embedded tags count of the source font
		if (from.getAttribute(HTML.Tag.FONT) != null && ((AttributeSet)from.getAttribute(HTML.Tag.FONT)).getAttribute(EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount) != null) {
			fontAttr.addAttribute(EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount, ((AttributeSet)from.getAttribute(HTML.Tag.FONT)).getAttribute(EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount));
		}
	}
	
	/**
	 * Follows the same walk as convertToHTML32, except that every CSS key, including bold, italic
	 * and decoration, stays as style text, so no B, I, U, STRIKE, SUP or SUB entries are made
	 * here. A nested SPAN is still converted with convertToHTML32, so bold inside it still becomes
	 * a B entry within that SPAN set.
	 */
	public MutableAttributeSet convertToHTML40(AttributeSet from, MutableAttributeSet to) {
		if (from == null)
			return to;
		Enumeration keys = from.getAttributeNames();
		String value = "";
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (key instanceof HiddenValue) {
				continue;
			}
			if (((key instanceof CSS.Attribute) || 
				(key instanceof AlternativeCSSAttribute)) ||
				XHTMLWriter.isAdditionStyleDefinition(key)) {
					if (key == CSS.Attribute.FONT_SIZE) {
					if (from.getAttribute(key) != null) {
						String htmlValue = from.getAttribute(key).toString();
						if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
								!htmlValue.endsWith("em") && !htmlValue.endsWith("ex") && !htmlValue.endsWith("%") &&
								!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
								!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
								!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
								!htmlValue.trim().equals("xx-large")) {
							if (HTMLEditor.jvm_version.startsWith("1.3")) {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							} else {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							}
						} else {
							value += " font-size:" + htmlValue + ";";
						}
					}
				} else {
					// For example, font-weight bold gives " font-weight:bold;" here instead of a B
					// entry.
					if (from.getAttribute(key) != null && from.getAttribute(key).toString() != null && !from.getAttribute(key).toString().equals("")) {
						value += " " + key + ":" + from.getAttribute(key) + ";";
					}
				}
			} else if (key == HTML.Tag.FONT && from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet) {
				AttributeSet fontAttribs = (AttributeSet)from.getAttribute(key);
				SimpleAttributeSet differentFontAttributes = new SimpleAttributeSet();
				Enumeration keysF = fontAttribs.getAttributeNames();
				while (keysF.hasMoreElements()) {
					Object keyF = keysF.nextElement();
					if (keyF instanceof HiddenValue) {
						continue;
					}
					if (((keyF instanceof CSS.Attribute) || (keyF instanceof AlternativeCSSAttribute))) {
						if (keyF == CSS.Attribute.FONT_SIZE) {
							if (fontAttribs.getAttribute(keyF) != null) {
								String htmlValue = fontAttribs.getAttribute(keyF).toString();
								if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
										!htmlValue.endsWith("em") && !htmlValue.endsWith("%") &&
										!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
										!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
										!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
										!htmlValue.trim().equals("xx-large")) {
									if (HTMLEditor.jvm_version.startsWith("1.3")) {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									} else {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									}
								} else {
									value += " font-size:" + htmlValue + ";";
								}
							}
						} else {
							value += " " + keyF + ":" + fontAttribs.getAttribute(keyF) + ";";
						}
					} else if (keyF == HTML.Attribute.COLOR || keyF == HTML.Attribute.SIZE || keyF == HTML.Attribute.FACE || keyF == EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount) {
						// ignore old garbage
					} else {
						differentFontAttributes.addAttribute(keyF, fontAttribs.getAttribute(keyF)); // put all non font attribute right in <font>
					}
				}
				if (!differentFontAttributes.isEmpty()) {
					to.addAttribute(HTML.Tag.FONT, differentFontAttributes);
				}
			} else {
				// B, I and U are kept only when they carry attributes
				if (key == HTML.Tag.B || key == HTML.Tag.I || key == HTML.Tag.U) {
					if (from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet && ((AttributeSet)from.getAttribute(key)).getAttributeCount() > 0) {
						to.addAttribute(key, from.getAttribute(key));
					}
				} else {
					// Ignore old garbage
					if (key instanceof AlternativeCSSAttribute || (key instanceof String && (key.toString().equalsIgnoreCase("width") || key.toString().equalsIgnoreCase("height")))) {
						
					} else {
						to.addAttribute(key, from.getAttribute(key));
					}
				}
			}
		}
		if (value.length() > 0) {
			if (!ObnotiaUtilities.matchNameAttribute(from, HTML.Tag.CONTENT)) {
				if (from.getAttribute(HTML.Tag.SPAN) != null) {
					MutableAttributeSet sas = convertToHTML32((MutableAttributeSet)from.getAttribute(HTML.Tag.SPAN), new SimpleAttributeSet());
					to.addAttribute(HTML.Tag.SPAN, sas);
					to.addAttribute(HTML.Attribute.STYLE, value.trim());
				} else {
					if (!value.trim().equals("")) {
						to.addAttribute(HTML.Attribute.STYLE, value.trim());
					}
				}
			} else { // content elements carry the style on a span
				SimpleAttributeSet sas = new SimpleAttributeSet();
				sas.addAttribute(HTML.Attribute.STYLE, value.trim());
				if (from.getAttribute(HTML.Tag.SPAN) != null) {
					MutableAttributeSet nsas = convertToHTML32((MutableAttributeSet)from.getAttribute(HTML.Tag.SPAN), new SimpleAttributeSet());
					if (nsas.getAttribute(HTML.Attribute.STYLE) != null) {
						value += ";" + (String)nsas.getAttribute(HTML.Attribute.STYLE);
						sas.addAttributes(nsas);
						sas.addAttribute(HTML.Attribute.STYLE, value.trim());
					} else {
						sas.addAttributes(nsas);
					}
					to.addAttribute(HTML.Tag.SPAN, sas);
				} else {
					to.addAttribute(HTML.Tag.SPAN, sas);
				}
			}
		}
		return to;
	}
	
	/**
	 * Puts every CSS key of the element and of its FONT set into one style string; the FONT set's
	 * non-CSS keys are dropped and it is not copied. The style always lands on a new SPAN entry,
	 * never on the target itself.
	 */
	private void convertToHTML40_orig(AttributeSet from, MutableAttributeSet to) {
		if (from == null)
			return;
		Enumeration keys = from.getAttributeNames();
		String value = "";
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (key instanceof CSS.Attribute) {
				if (key == CSS.Attribute.FONT_SIZE) {
					if (from.getAttribute(key) != null) {
						String htmlValue = from.getAttribute(key).toString();
						if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
								!htmlValue.endsWith("em") && !htmlValue.endsWith("ex") && !htmlValue.endsWith("%") &&
								!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
								!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
								!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
								!htmlValue.trim().equals("xx-large")) {
							if (HTMLEditor.jvm_version.startsWith("1.3")) {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							} else {
								value += " font-size:" + doc.getStyleSheet().getFont(from).getSize() + "px" + ";";
							}
						} else {
							value += " font-size:" + htmlValue + ";";
						}
					}
				} else {
					if (from.getAttribute(key) != null && from.getAttribute(key).toString() != null && !from.getAttribute(key).toString().equals("")) {
						value += " " + key + ":" + from.getAttribute(key) + ";";
					}
				}
			} else if (key == HTML.Tag.FONT && from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet) {
				AttributeSet fontAttribs = (AttributeSet)from.getAttribute(key);
				Enumeration keysF = fontAttribs.getAttributeNames();
				while (keysF.hasMoreElements()) {
					Object keyF = keysF.nextElement();
					if (keyF instanceof CSS.Attribute) {
						if (keyF == CSS.Attribute.FONT_SIZE) {
							if (fontAttribs.getAttribute(keyF) != null) {
								String htmlValue = fontAttribs.getAttribute(keyF).toString();
								if (!htmlValue.endsWith("pt") & !htmlValue.endsWith("px") && 
										!htmlValue.endsWith("em") && !htmlValue.endsWith("%") &&
										!htmlValue.trim().equals("xx-small") && !htmlValue.trim().equals("x-small") &&
										!htmlValue.trim().equals("small") && !htmlValue.trim().equals("medium") &&
										!htmlValue.trim().equals("large") && !htmlValue.trim().equals("x-large") &&
										!htmlValue.trim().equals("xx-large")) {
									if (HTMLEditor.jvm_version.startsWith("1.3")) {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									} else {
										value += " font-size:" + doc.getStyleSheet().getFont(fontAttribs).getSize() + "px" + ";";
									}
								} else {
									value += " font-size:" + htmlValue + ";";
								}
							}
						} else {
							value += " " + keyF + ":" + fontAttribs.getAttribute(keyF) + ";";
						}
					}
				}
			} else {
				// B, I and U are kept only when they carry attributes
				if (key == HTML.Tag.B || key == HTML.Tag.I || key == HTML.Tag.U) {
					if (from.getAttribute(key) != null && from.getAttribute(key) instanceof AttributeSet && ((AttributeSet)from.getAttribute(key)).getAttributeCount() > 0) {
						to.addAttribute(key, from.getAttribute(key));
					}
				} else {
					to.addAttribute(key, from.getAttribute(key));
				}
			}
		}
		if (value.length() > 0) {
			SimpleAttributeSet sas = new SimpleAttributeSet();
			sas.addAttribute(HTML.Attribute.STYLE, value);
			if (from.getAttribute(HTML.Tag.SPAN) != null) {
				// The source SPAN's attributes are added after STYLE, so a STYLE already in that
				// SPAN replaces the string built here.
				sas.addAttributes(((MutableAttributeSet)from.getAttribute(HTML.Tag.SPAN)).copyAttributes());
				to.addAttribute(HTML.Tag.SPAN, sas);
			} else {
				to.addAttribute(HTML.Tag.SPAN, sas);
			}
		}
	}

	/**
	 * Adds the entry unless the key already holds something other than the shared EMPTY set. A
	 * present EMPTY is replaced, since that shared set is not a MutableAttributeSet and can't
	 * absorb anything. A present mutable set absorbs the new set's attributes. Any other existing
	 * value, such as an earlier align string, is kept and the new one ignored, so two bold sources
	 * yield a single B entry.
	 */
	private static void addAttribute(MutableAttributeSet to, Object key, Object value) {
		Object attr = to.getAttribute(key);
		if (attr == null || attr == SimpleAttributeSet.EMPTY) {
			to.addAttribute(key, value);
		} else {
			if (attr instanceof MutableAttributeSet && value instanceof AttributeSet) {
				((MutableAttributeSet)attr).addAttributes((AttributeSet)value);
			}
		}
	}
	
}
