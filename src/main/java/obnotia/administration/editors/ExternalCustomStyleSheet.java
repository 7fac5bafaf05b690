/*
 * Filters and rewrites each CSS declaration before it reaches the Swing StyleSheet's attribute
 * set. Margins, paddings, non-numeric widths and heights, and backgrounds are kept as raw text
 * under AlternativeCSSAttribute or HiddenValue keys. A "!important" marker is recorded as a
 * separate string attribute named "<property>-important", and declarations no branch claims are
 * handed to the base StyleSheet. Relative url() references are resolved against currentImportURL
 * when it is set, otherwise against getBase(). Two helpers map HTML font sizes, absolute "1".."7"
 * or relative "+n"/"-n", onto a fixed seven-step point-size table.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

/**
 * The only state is currentImportURL and the static size table, so a single instance can serve
 * many documents as long as currentImportURL is set for the sheet being read.
 */
public class ExternalCustomStyleSheet extends StyleSheet {

	/**
	 * Integer.toHexString has eight digits only when the alpha byte is at least 0x10. Opaque red
	 * gives "ffff0000", the first two digits are dropped and the result is "#ff0000".
	 */
	String colorToString(Color color) {
	        String colorString  = Integer.toHexString(color.getRGB());
	        if(colorString.length() == 8) {
	            colorString = colorString.substring(2);
	        }
		return "#" + colorString;
	}
	/**
	 * Package-private. While non-null, relative url() values in background declarations resolve
	 * against it instead of the sheet's base URL.
	 */
	URL currentImportURL = null;
	/**
	 * Branches run in a fixed order and most of them return. The first branch that matches a key
	 * decides how it is stored, so reordering them changes what the editor sees.
	 */
	public void addCSSAttribute(MutableAttributeSet attr, CSS.Attribute key, String value) {
		// on 1.7 JVMs border attributes are stored unchanged
		if (HTMLEditor.jvm_version.startsWith("1.7")) {
			// CSS.Attribute.toString() gives the property name, such as "border-top-width", so
			// every border property matches this prefix test.
			if (key!= null && key.toString().toLowerCase().startsWith("border")) {
				attr.addAttribute(key, value);
				return;
			}
		}
		// A substring test is used, so "inherit !important" is dropped as well.
		if ((key == CSS.Attribute.FONT || key == CSS.Attribute.FONT_SIZE || key == CSS.Attribute.FONT_FAMILY)
				&& value.indexOf("inherit") != -1) {
			return; // inherit is left to the parent: nothing is stored
		}
		// This is the only early check that guards against a null value. The branches below call
		// value.indexOf directly.
		if (key == CSS.Attribute.TEXT_ALIGN && value != null && value.equalsIgnoreCase("general")) {
			return;
		}
		// Padding-right never reaches the base class. The raw text, including any "!important", is
		// stored under two keys. A second copy without the marker goes to a plain string key, so
		// "5px !important" becomes "5px " with the trailing space kept.
		if (key == CSS.Attribute.PADDING_RIGHT) {
			attr.addAttribute(AlternativeCSSAttribute.PADDING_RIGHT, value);
			attr.addAttribute(HiddenValue.PADDING_RIGHT, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("padding_right-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.WIDTH) {
			// A result of -1 means the helper could not read a number. Such a width is kept only
			// as the alternative attribute. A numeric width falls through to the width branch
			// further down.
			float number = ObnotiaUtilities.getNumberFromCSString(value);
			if (number == -1f) {
				// not a number: keep as alternative attribute
				attr.addAttribute(AlternativeCSSAttribute.WIDTH, value);
				return;
			}
		}
		if (key == CSS.Attribute.HEIGHT) {
			// Same rule as width: a numeric height continues to the height branch further down.
			float number = ObnotiaUtilities.getNumberFromCSString(value);
			if (number == -1f) {
				// not a number: keep as alternative attribute
				attr.addAttribute(AlternativeCSSAttribute.HEIGHT, value);
				return;
			}
		}
		// The remaining padding sides and the four margin sides follow the same double-storage
		// pattern as padding-right, each with its own "-important" key.
		if (key == CSS.Attribute.PADDING_LEFT) {
			attr.addAttribute(AlternativeCSSAttribute.PADDING_LEFT, value);
			attr.addAttribute(HiddenValue.PADDING_LEFT, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("padding_left-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.PADDING_TOP) {
			attr.addAttribute(AlternativeCSSAttribute.PADDING_TOP, value);
			attr.addAttribute(HiddenValue.PADDING_TOP, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("padding_top-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.PADDING_BOTTOM) {
			attr.addAttribute(AlternativeCSSAttribute.PADDING_BOTTOM, value);
			attr.addAttribute(HiddenValue.PADDING_BOTTOM, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("padding_bottom-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.MARGIN_RIGHT) {
			attr.addAttribute(AlternativeCSSAttribute.MARGIN_RIGHT, value);
			attr.addAttribute(HiddenValue.MARGIN_RIGHT, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("margin_right-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.MARGIN_LEFT) {
			attr.addAttribute(AlternativeCSSAttribute.MARGIN_LEFT, value);
			attr.addAttribute(HiddenValue.MARGIN_LEFT, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("margin_left-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.MARGIN_TOP) {
			attr.addAttribute(AlternativeCSSAttribute.MARGIN_TOP, value);
			attr.addAttribute(HiddenValue.MARGIN_TOP, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("margin_top-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		if (key == CSS.Attribute.MARGIN_BOTTOM) {
			attr.addAttribute(AlternativeCSSAttribute.MARGIN_BOTTOM, value);
			attr.addAttribute(HiddenValue.MARGIN_BOTTOM, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("margin_bottom-important", ObnotiaUtilities.replaceAll(value,"!important",""));
			}
			return;
		}
		// Margin shorthand keeps the trimmed raw text under AlternativeCSSAttribute.MARGIN. It
		// then expands to the four HiddenValue sides using the CSS one-to-four value rule, and the
		// base class never sees it.
		if (key == CSS.Attribute.MARGIN) {
			value = value.trim();
			attr.addAttribute(AlternativeCSSAttribute.MARGIN, value);
			boolean isImportant = false;
			if (value.indexOf("!important") != -1) {
				// Removing the marker leaves spaces behind. "1px 2px !important" becomes "1px 2px
				// ", which the space tokenizer still counts as two tokens.
				value = ObnotiaUtilities.replaceAll(value, "!important", "");
				isImportant = true;
			}
			StringTokenizer st = new StringTokenizer(value, " ");
			HiddenValue[] cssattr = { HiddenValue.MARGIN_TOP, HiddenValue.MARGIN_RIGHT,
					HiddenValue.MARGIN_BOTTOM, HiddenValue.MARGIN_LEFT };
			int i = 0;
			// With more than four values the count is capped at four. The four-value path stops
			// once i reaches 4, so extra tokens are ignored. An empty value yields zero tokens and
			// only the raw attribute is stored.
			int tokenCount = st.countTokens();
			if (tokenCount > 4) {
				tokenCount = 4;
			}
			while (st.hasMoreTokens() && i < cssattr.length) {
				String nextToken = st.nextToken();
				// In the four-value path each loop pass stores one side, in top, right, bottom,
				// left order. The other paths read their remaining tokens themselves and then
				// break.
				if (tokenCount == 4) {
					attr.addAttribute(cssattr[i], nextToken);
					if (isImportant) {
						attr.addAttribute(cssattr[i].toString().toLowerCase() + "-important", nextToken);
					}
					i++;
				} else if (tokenCount == 2) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					break;
				} else if (tokenCount == 1) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					break;
				} else if (tokenCount == 3) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					break;
				}
			}
			return;
		}
		// The background shorthand is stored twice. HiddenValue.BACKGROUND gets the text with its
		// url() made absolute, and the CSS key itself gets the unmodified text directly, bypassing
		// the base class. data: URIs are left as written.
		if (key == CSS.Attribute.BACKGROUND) {
			String originalValue = value;
			if (value.indexOf("url(") != -1) {
				String urlToken = ObnotiaUtilities.convertStyleDeclarationtoURL(value);
				if ( ! urlToken.startsWith("data:")) {
					try {
						URL url = null;
						if (currentImportURL != null) {
							// The rebuilt text keeps everything up to and including "url(",
							// inserts the absolute URL plus ")", and then appends whatever
							// followed the first ")" after "url(". Any failure here leaves value
							// unchanged.
							url = new URL(currentImportURL, urlToken);
						}else {
							url = new URL(getBase(), urlToken);
						}
						// resolve the url() against the import or base URL
						value = value.substring(0,value.indexOf("url(") + 4) +
						url.toString() + ")" +
						value.substring(value.indexOf(")", value.indexOf("url(")) + 1);
					}catch (Throwable thr) {

					}
				}
			}
			attr.addAttribute(HiddenValue.BACKGROUND, value);
			// compound element
			attr.addAttribute(key, originalValue);
			return;
		}
		if (key == CSS.Attribute.BACKGROUND_IMAGE) {

		}
		// on 1.7 JVMs border attributes are stored unchanged
		if (HTMLEditor.jvm_version != null && HTMLEditor.jvm_version.startsWith("1.7")) {
			if (key != null && key.toString().toLowerCase().startsWith("border")) {
				attr.addAttribute(key, value);
				return;
			}
		}

        	// A numeric height goes to the base class with its original text. When marked
        	// important, the parsed number is also stored as text, so a parsed 20 becomes
        	// "height-important" = "20.0".
        	if (key == CSS.Attribute.HEIGHT) {
			boolean important = false;
			if (value.indexOf("!important") != -1) {
				important = true;
			}
                	float number = ObnotiaUtilities.getNumberFromCSString(value);
                	if (number != -1f) {
                        	super.addCSSAttribute(attr,key,value);
				if (important) {
					attr.addAttribute("height-important", number + "");
				}
				return;
                	}
        	}
        	if (key == CSS.Attribute.PADDING_TOP) {

			boolean important = false;
			if (value.indexOf("!important") != -1) {
				important = true;
			}
                	float number = ObnotiaUtilities.getNumberFromCSString(value);
                	if (number != -1f) {
                        	super.addCSSAttribute(attr, key, number + "");
				if (important) {
					attr.addAttribute("padding_top-important", number + "");
				}
				return;
                	}
        	}

		// Background-position is stored by the base class here but does not return. Later branches
		// still handle this key and may store it again.
		if (key == CSS.Attribute.BACKGROUND_POSITION) {
			super.addCSSAttribute(attr, key, value);
			if (value.indexOf("!important") != -1) {
				attr.addAttribute("background_position-important", value);
			}
		}

		if (value.indexOf("!important") != -1) {
		}

		// ignore width: auto;
		if (value.trim().equalsIgnoreCase("auto") && key == CSS.Attribute.WIDTH) {
			return;
		}
        	// Numeric widths follow the same rule as heights. The important copy holds the parsed
        	// number as a float string, not the original text.
        	if (key == CSS.Attribute.WIDTH) {
                	float number = ObnotiaUtilities.getNumberFromCSString(value);
                	if (number != -1f) {
                        	super.addCSSAttribute(attr, key, value);
				if (value.indexOf("!important") != -1) {
					attr.addAttribute("width-important", number + "");
				}
				return;
                	}
        	}
		// alternative storage of important paddings
		if (value.trim().indexOf("!important") != -1) {
			if (key == CSS.Attribute.PADDING_BOTTOM || key == CSS.Attribute.PADDING_TOP
				|| key == CSS.Attribute.PADDING_RIGHT || key == CSS.Attribute.PADDING_LEFT) {
				attr.addAttribute(AlternativeCSSAttribute.convertCSSAttribute(key), value);
				return;
			}
		}

		if (value.trim().equalsIgnoreCase("auto")) {
			if (key == CSS.Attribute.MARGIN_LEFT || key == CSS.Attribute.MARGIN_RIGHT) {
				attr.addAttribute(AlternativeCSSAttribute.convertCSSAttribute(key), value);
				return;
			}
		}

		if ((value.trim().indexOf("%") != -1 || value.trim().indexOf("em") != -1)) {
			if (key == CSS.Attribute.MARGIN_LEFT || key == CSS.Attribute.MARGIN_RIGHT || key == CSS.Attribute.MARGIN_TOP
					|| key == CSS.Attribute.MARGIN_BOTTOM || key == CSS.Attribute.PADDING_RIGHT
						|| key == CSS.Attribute.PADDING_LEFT || key == CSS.Attribute.PADDING_TOP
						|| key == CSS.Attribute.PADDING_BOTTOM)  {
				attr.addAttribute(AlternativeCSSAttribute.convertCSSAttribute(key), value);
				return;
			}
		}

		if (value.trim().indexOf("!important") != -1) {
			if (key == CSS.Attribute.MARGIN_BOTTOM || key == CSS.Attribute.MARGIN_TOP || key == CSS.Attribute.MARGIN_RIGHT ||
				key == CSS.Attribute.MARGIN_LEFT) {
				attr.addAttribute(AlternativeCSSAttribute.convertCSSAttribute(key), value);
				return;
			}
		}
		// Everything from here to the final base call is inside one catch-all. Any exception, such
		// as a URL that cannot be built, drops the rest of the declaration silently. Attributes
		// already added stay in place.
		try {
		// The name is rewritten to its hex form before the color reaches the base class or the
		// important handling below.
		if (value.equalsIgnoreCase("orange") && (key == CSS.Attribute.BACKGROUND_COLOR || key == CSS.Attribute.COLOR)) {
			value = "#FFA500";
		}
			
		// List-style shorthand is split token by token. url( tokens become list-style-image and
		// recognised type keywords become list-style-type. Other tokens, such as "inside", are
		// dropped and the shorthand itself is never stored. "square inside url(b.gif)" yields type
		// square and image url(b.gif).
		if (key == CSS.Attribute.LIST_STYLE) {
			StringTokenizer st = new StringTokenizer(value, " ");
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				if (nextToken.toLowerCase().startsWith("url(")) {
					super.addCSSAttribute(attr, CSS.Attribute.LIST_STYLE_IMAGE, nextToken);
				} else if (nextToken.toLowerCase().equals("none") || nextToken.toLowerCase().equals("disc") ||
					nextToken.toLowerCase().equals("circle") || nextToken.toLowerCase().equals("square") ||
					nextToken.toLowerCase().equals("decimal") || nextToken.toLowerCase().equals("lower-roman") ||
					nextToken.toLowerCase().equals("upper-roman") || nextToken.toLowerCase().equals("lower-alpha") ||
					nextToken.toLowerCase().equals("upper-alpha") || nextToken.toLowerCase().equals("lower-latin") ||
					nextToken.toLowerCase().equals("upper-latin") || nextToken.toLowerCase().equals("lower-greek")) {
					super.addCSSAttribute(attr, CSS.Attribute.LIST_STYLE_TYPE, nextToken);
				}
			}
			return;
		}
		// Padding shorthand stores the trimmed raw text under the PADDING key itself. Each side is
		// then stored as a HiddenValue using the same one-to-four rule as margins, with every
		// token trimmed.
		if (key == CSS.Attribute.PADDING) {
			value = value.trim();
			attr.addAttribute(key, value);
			boolean isImportant = false;
			if (value.indexOf("!important") != -1) {
				value = ObnotiaUtilities.replaceAll(value, "!important","");
				isImportant = true;
			}
			StringTokenizer st = new StringTokenizer(value, " ");
			HiddenValue[] cssattr = { HiddenValue.PADDING_TOP, HiddenValue.PADDING_RIGHT,
					HiddenValue.PADDING_BOTTOM, HiddenValue.PADDING_LEFT };
			int i = 0;
			int tokenCount = st.countTokens();
			if (tokenCount > 4) {
				tokenCount = 4;
			}
			while (st.hasMoreTokens() && i < cssattr.length) {
				String nextToken = st.nextToken();
				nextToken = nextToken.trim();
				if (tokenCount == 4) {
					attr.addAttribute(cssattr[i], nextToken);
					if (isImportant) {
						attr.addAttribute(cssattr[i].toString().toLowerCase() + "-important", nextToken);
					}
					i++;
				} else if (tokenCount == 2) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					return;
				} else if (tokenCount == 1) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					return;
				} else if (tokenCount == 3) {
					attr.addAttribute(cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					attr.addAttribute(cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					attr.addAttribute(cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					return;
				}
			}
			return;
		}
		if (key == CSS.Attribute.PADDING) {
			value = value.trim();
			boolean isImportant = false;
			if (value.indexOf("!important") != -1) {
				value = ObnotiaUtilities.replaceAll(value, "!important", "");
				isImportant = true;
			}
			StringTokenizer st = new StringTokenizer(value, " ");
			CSS.Attribute[] cssattr = { CSS.Attribute.PADDING_TOP, CSS.Attribute.PADDING_RIGHT,
					CSS.Attribute.PADDING_BOTTOM, CSS.Attribute.PADDING_LEFT };
			int i = 0;
			int tokenCount = st.countTokens();
			if (tokenCount > 4) {
				tokenCount = 4;
			}
			while (st.hasMoreTokens() && i < cssattr.length) {
				String nextToken = st.nextToken();
				nextToken = nextToken.trim();
				if (tokenCount == 4) {
					addCSSAttribute(attr, cssattr[i], nextToken);
					if (isImportant) {
						attr.addAttribute(cssattr[i].toString().toLowerCase() + "-important", nextToken);
					}
					i++;
				} else if (tokenCount == 2) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
				} else if (tokenCount == 1) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
				} else if (tokenCount == 3) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
				}
			}
			return;
		}

		
		if (key == CSS.Attribute.MARGIN) {
			value = value.trim();
			boolean isImportant = false;
			if (value.indexOf("!important") != -1) {
				value = ObnotiaUtilities.replaceAll(value, "!important", "");
				isImportant = true;
			}

			StringTokenizer st = new StringTokenizer(value, " ");
			CSS.Attribute[] cssattr = { CSS.Attribute.MARGIN_TOP, CSS.Attribute.MARGIN_RIGHT,
					CSS.Attribute.MARGIN_BOTTOM, CSS.Attribute.MARGIN_LEFT };
			int i = 0;
			int tokenCount = st.countTokens();
			if (tokenCount > 4) {
				tokenCount = 4;
			}
			while (st.hasMoreTokens() && i < cssattr.length) {
				String nextToken = st.nextToken();
				if (tokenCount == 4) {
					addCSSAttribute(attr, cssattr[i], nextToken);
					if (isImportant) {
						attr.addAttribute(cssattr[i].toString().toLowerCase() + "-important", nextToken);
					}
					i++;
				} else if (tokenCount == 2) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
				} else if (tokenCount == 1) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
				} else if (tokenCount == 3) {
					addCSSAttribute(attr, cssattr[0], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[0].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[1], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[1].toString().toLowerCase() + "-important", nextToken);
					}
					addCSSAttribute(attr, cssattr[3], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[3].toString().toLowerCase() + "-important", nextToken);
					}
					nextToken = st.nextToken();
					addCSSAttribute(attr, cssattr[2], nextToken);
					if(isImportant) {
						attr.addAttribute(cssattr[2].toString().toLowerCase() + "-important", nextToken);
					}
				}
			}
			return;
		}
		
		// strip '!important' and remember it in a separate attribute
		if (value != null && value.indexOf("!important") != -1) {
			value = ObnotiaUtilities.replaceAll(value,"!important", "");
			if (key == CSS.Attribute.COLOR) {
				super.addCSSAttribute(attr, key, colorToString(stringToColor(value)));
				attr.addAttribute("color-important", colorToString(stringToColor(value)));
				return;
			}else if (key == CSS.Attribute.FONT) {
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("font-important", value);
				return;
			}else if (key == CSS.Attribute.FONT_SIZE) {
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("font_size-important", value);
				return;
			}else if (key == CSS.Attribute.FONT_FAMILY) {
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("font_family-important", value);
				return;
			}else if (key == CSS.Attribute.BACKGROUND_POSITION) {
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("background_position-important", value);
			}else if (key == CSS.Attribute.BACKGROUND_REPEAT) {
			
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("background_repeat-important", value);
			}else if (key == CSS.Attribute.DISPLAY) {
				super.addCSSAttribute(attr, key, value);
				attr.addAttribute("display-important", value);
			}
		}

		// Every occurrence of the url token is replaced by its absolute form. Unlike the
		// background branch above there is no data: exception, and a URL that cannot be built
		// throws to the catch-all.
		if (key == CSS.Attribute.BACKGROUND_IMAGE || key == CSS.Attribute.BACKGROUND) {
			// convert to absolute URL
			if (value.toLowerCase().indexOf("url(") != -1) {
				String urlToken = ObnotiaUtilities.convertStyleDeclarationtoURL(value);
				if (currentImportURL != null) {
					URL url = new URL(currentImportURL, urlToken);
					value = ObnotiaUtilities.replaceAll(value, urlToken, url.toString());
				}else {
					URL url = new URL(getBase(), urlToken);
					value = ObnotiaUtilities.replaceAll(value, urlToken, url.toString());
				}
			}
			// Background-image is kept only as an alternative attribute with the resolved text.
			// The base class never receives it.
			if (key == CSS.Attribute.BACKGROUND_IMAGE) {
				attr.addAttribute(AlternativeCSSAttribute.BACKGROUND_IMAGE, value);
				return;
			}
		}
		// A position containing '-', such as "-10px 0", is also kept under a plain
		// "background-position" string key. The base-class entry from earlier remains in every
		// case, and this key never reaches the final call.
		if (key == CSS.Attribute.BACKGROUND_POSITION) {
			if ( (value != null) && (value.indexOf("-") != -1) ) {
				attr.addAttribute("background-position", value);
			}
			return;
		}
		
			
		if (key == CSS.Attribute.BACKGROUND) {
			StringTokenizer st = new StringTokenizer(value, " ");
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				if (nextToken.toLowerCase().startsWith("url(") ||
					nextToken.toLowerCase().startsWith("none")) {
					String imageURL = nextToken.substring(4, nextToken.length() -1);
					new URL(getBase(), imageURL);
				} else if (nextToken.toLowerCase().startsWith("#") ||
					nextToken.toLowerCase().equals("repeat") ||
					nextToken.toLowerCase().equals("repeat-x") ||
					nextToken.toLowerCase().equals("repeat-y") ||
					nextToken.toLowerCase().equals("no-repeat")) {
					// colour and repeat tokens are skipped
				} else if (nextToken.toLowerCase().equals("top") ||
					nextToken.toLowerCase().equals("center") ||
					nextToken.toLowerCase().equals("right") ||
					nextToken.toLowerCase().equals("left") ||
					nextToken.toLowerCase().equals("bottom") ||
					nextToken.toLowerCase().equals("left") ||
					nextToken.toLowerCase().endsWith("%") ||
					nextToken.toLowerCase().endsWith("px")) {
					
					if (st.hasMoreTokens()) {
						attr.addAttribute("background-position", nextToken +
								 " " + st.nextToken());
						break;
					}
				}else if (nextToken.toLowerCase().equals("scroll")) {
				}else if (nextToken.toLowerCase().equals("fixed")) {
				}
			}
		}
			
			// Every declaration not claimed above reaches the base class here, after rewrites such
			// as the orange conversion or the removal of "!important".
			super.addCSSAttribute(attr, key, value);
		} catch (Throwable thr) {}
	}

	// one-based index of the first entry in sizeMap_ not smaller than pt
	public static int getIndexOfSize(float pt) {
		for (int i = 0;i < sizeMap_.length;i++) {
			if (pt <= sizeMap_[i]) {
				return i + 1; // one-based
			}
		}
		return sizeMap_.length;
	}
	/**
	 * Relative sizes are offset from HTML size 4, so "+2" gives 6, which is 24pt, and "-1" gives
	 * 3, which is 12pt. Absolute sizes are trimmed and stripped of double quotes, so "\"5\"" gives
	 * 18pt. An unparseable absolute size falls back to 2, which is 10pt. Relative forms are parsed
	 * outside the try, so "+x" throws NumberFormatException to the caller. A null size returns 0.
	 */
	public float getPointSize(String size) {
		int baseFontSize = 4;
		if (size != null) {
			if (size.startsWith("+")) {
				int relSize = ( (Integer.valueOf(size.substring(1))).intValue() );
				return getPointSize(baseFontSize + relSize);
			}
			else if (size.startsWith("-")) {
				int relSize = -( (Integer.valueOf(size.substring(1))).intValue() );
				return getPointSize(baseFontSize + relSize);
			}
			else {
				int absSize = 2;
				try {
					size = size.trim();
					size = ObnotiaUtilities.replaceAll(size, "\"","");
					absSize = Integer.valueOf(size);
				}catch (Throwable thr) {
					absSize = 2;
				}
				return getPointSize(absSize);
			}
		}
		return 0; // no font info
	}

	/**
	 * Point sizes for HTML font sizes 1 to 7, ascending, which getIndexOfSize relies on. The array
	 * is static and mutable, so a change affects every instance.
	 */
	static int[] sizeMap_ = {8, 10, 12, 14, 18, 24, 36};

	/**
	 * The pre-decrement turns the one-based HTML size into an array position, so 4 gives position
	 * 3, which is 14pt. Out-of-range sizes clamp: 0 or below give 8pt and 8 or above give 36pt.
	 */
	public float getPointSize(int index) {
		if (--index < 0) {
			return sizeMap_[0];
		}
		else if (index > sizeMap_.length - 1) {
			return sizeMap_[sizeMap_.length - 1];
		} else {
			return sizeMap_[index];
		}
	}
}
