package obnotia.administration.editors;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.Option;
import javax.swing.text.html.StyleSheet;

/**
 * Writes an HTML document, or a range of it, as well-formed XHTML: lower-case names, quoted
 * attribute values, empty elements closed with " />", inline tags always properly nested. Style
 * attributes are written as inline style, character formatting through AttributeSetTranslator.
 */
public class XHTMLWriter extends HTMLWriter {

	/** Write every character outside ASCII as a numeric character reference. */
	public static boolean escapeNonASCII = true;

	/** Write no indentation and no line breaks between the tags. */
	public static boolean disableIndentingAndLineBreaks = false;

	/** String attribute keys the style sheet uses for CSS properties Swing does not know. */
	static final String[] additionStyleDefinitions = { "position", "left", "top", "right", "bottom", "z-index",
			"transform", "word-wrap", "background-position" };

	/** CSS keys that only concern text, left out of the style of images and other objects. */
	static final CSS.Attribute[] textOnlyKeys = { CSS.Attribute.FONT, CSS.Attribute.FONT_FAMILY, CSS.Attribute.FONT_SIZE,
			CSS.Attribute.FONT_STYLE, CSS.Attribute.FONT_WEIGHT, CSS.Attribute.COLOR, CSS.Attribute.TEXT_DECORATION };

	AttributeSetTranslator translator = new AttributeSetTranslator();

	/** Open inline elements, outermost first: HTML.Tag with its attributes, or a tag name with null. */
	Vector openTags = new Vector();
	Vector openAttributes = new Vector();

	boolean inPre;
	int preEnd;

	public XHTMLWriter(Writer w, HTMLDocument doc, int pos, int len) {
		super(w, doc, pos, len);
		translator.doc = doc;
		// No wrapping, so no line breaks are inserted into the written text.
		setCanWrapLines(false);
	}

	/**
	 * True for keys that are not CSS.Attribute but hold a CSS property under its own name.
	 */
	public static boolean isAdditionStyleDefinition(Object attributeKey) {
		if (!(attributeKey instanceof String))
			return false;
		for (int i = 0; i < additionStyleDefinitions.length; i++)
			if (additionStyleDefinitions[i].equals(attributeKey))
				return true;
		return false;
	}

	public void write() throws IOException, BadLocationException {
		writeElement(getDocument().getDefaultRootElement());
		// Closes the inline tags the last leaf left open.
		closeOpenTags(0);
	}

	void writeElement(Element e) throws IOException, BadLocationException {
		if (!inRange(e))
			return;
		AttributeSet a = e.getAttributes();
		Object tag = a.getAttribute(StyleConstants.NameAttribute);
		if (e.isLeaf()) {
			writeLeaf(e, a, tag);
			return;
		}
		boolean implied = tag == HTML.Tag.IMPLIED;
		if (implied && !inPre && isBlank(e))
			return;
		boolean lines = !inPre && !disableIndentingAndLineBreaks;
		// The previous state is restored after the element, so a PRE nested elsewhere leaves the
		// outer state unchanged.
		boolean wasPre = inPre;
		if (tag == HTML.Tag.PRE) {
			inPre = true;
			preEnd = e.getEndOffset();
		}
		// A line break after the start tag is written only when the first child is a block and the
		// element is not preformatted.
		boolean breakInside = lines && !inPre && !e.getElement(0).isLeaf();
		if (lines)
			indent();
		if (!implied)
			writeStartTag(tag.toString(), a, false, false);
		if (breakInside) {
			writeLineSeparator();
			incrIndent();
		}
		if (tag == HTML.Tag.HEAD)
			writeStyleSheetRules();
		for (int i = 0; i < e.getElementCount(); i++)
			writeElement(e.getElement(i));
		// Inline tags are closed before the element's end tag, so they never cross it.
		closeOpenTags(0);
		if (breakInside) {
			decrIndent();
			indent();
		}
		if (!implied)
			write("</" + tag.toString().toLowerCase() + ">");
		inPre = wasPre;
		if (lines)
			writeLineSeparator();
	}

	/**
	 * An implied paragraph holding nothing but white space (such as the line end of the head);
	 * outside preformatted text it is not written.
	 */
	boolean isBlank(Element e) throws BadLocationException {
		for (int i = 0; i < e.getElementCount(); i++)
			if (e.getElement(i).getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.CONTENT)
				return false;
		return getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim().length() == 0;
	}

	void writeLeaf(Element e, AttributeSet a, Object tag) throws IOException, BadLocationException {
		if (tag == HTML.Tag.CONTENT) {
			writeContent(e, a);
			return;
		}
		// style elements are written from the style sheet with the head
		if (tag == HTML.Tag.STYLE)
			return;
		String name = tag.toString();
		if (a.isDefined(HTML.Attribute.ENDTAG)) {
			for (int i = openTags.size() - 1; i >= 0; i--) {
				// A null attribute set marks a tag opened by a start leaf. The innermost one of
				// that name is closed along with everything opened after it; with none open,
				// nothing is written.
				if (openAttributes.elementAt(i) == null && name.equals(openTags.elementAt(i))) {
					closeOpenTags(i);
					break;
				}
			}
			return;
		}
		openInlineTags(a);
		if (tag == HTML.Tag.COMMENT) {
			Object comment = a.getAttribute(HTML.Attribute.COMMENT);
			write("<!--" + (comment != null ? comment : "") + "-->");
			return;
		}
		if (tag == HTML.Tag.TITLE) {
			writeStartTag(name, a, false, true);
			Object title = getDocument().getProperty(Document.TitleProperty);
			write(escape(title != null ? title.toString() : "", false) + "</title>");
		} else if (tag == HTML.Tag.SELECT) {
			writeStartTag(name, a, false, true);
			writeOptions(a.getAttribute(StyleConstants.ModelAttribute));
			write("</select>");
		} else if (tag == HTML.Tag.TEXTAREA) {
			writeStartTag(name, a, false, true);
			Document text = (Document) a.getAttribute(StyleConstants.ModelAttribute);
			if (text != null)
				write(escape(text.getText(0, text.getLength()), false));
			write("</textarea>");
		} else if (hasEndTag(e, name)) {
			writeStartTag(name, a, false, true);
			openTags.addElement(name);
			// Pushed with null attributes, so openInlineTags keeps it open and only its end leaf
			// closes it.
			openAttributes.addElement(null);
		} else {
			writeStartTag(name, a, true, true);
		}
	}

	/**
	 * True when a leaf closing this start leaf follows among its siblings.
	 */
	boolean hasEndTag(Element e, String name) {
		Element parent = e.getParentElement();
		int depth = 0;
		for (int i = parent.getElementIndex(e.getStartOffset()) + 1; i < parent.getElementCount(); i++) {
			AttributeSet a = parent.getElement(i).getAttributes();
			Object tag = a.getAttribute(StyleConstants.NameAttribute);
			if (tag == null || !name.equals(tag.toString()))
				continue;
			// Nested starts of the same name are counted, so an end leaf is matched to its own
			// start.
			if (!a.isDefined(HTML.Attribute.ENDTAG))
				depth++;
			else if (depth-- == 0)
				return true;
		}
		return false;
	}

	/**
	 * Text of a content leaf inside the written range, without the line end that closes its
	 * paragraph (or, in preformatted text, the whole block).
	 */
	void writeContent(Element e, AttributeSet a) throws IOException, BadLocationException {
		int start = Math.max(e.getStartOffset(), getStartOffset());
		int end = Math.min(e.getEndOffset(), getEndOffset());
		if (end <= start)
			return;
		String text = getDocument().getText(start, end - start);
		// The trailing line end is dropped only at the end of the paragraph, or of the PRE block.
		// A line end inside a preformatted block is kept.
		if (text.endsWith("\n") && end >= (inPre ? preEnd : e.getParentElement().getEndOffset()))
			text = text.substring(0, text.length() - 1);
		if (text.length() == 0)
			return;
		openInlineTags(a);
		write(escape(text, false));
	}

	/**
	 * Brings the open inline tags in line with the character attributes of the next leaf: keeps
	 * the outer tags it still needs, closes the rest, and opens what is missing, links first.
	 */
	void openInlineTags(AttributeSet a) throws IOException {
		AttributeSet needed = translator.convertToHTML(a, new SimpleAttributeSet());
		int keep = 0;
		while (keep < openTags.size()) {
			AttributeSet open = (AttributeSet) openAttributes.elementAt(keep);
			// Tags opened by start leaves are always kept; a formatting tag is kept only while the
			// next leaf needs the same attributes.
			if (open != null) {
				Object tag = openTags.elementAt(keep);
				if (!needed.isDefined(tag) || !asSet(needed.getAttribute(tag)).isEqual(open))
					break;
			}
			keep++;
		}
		closeOpenTags(keep);
		// The link is opened first, so it encloses the other formatting.
		if (needed.isDefined(HTML.Tag.A))
			openInlineTag(HTML.Tag.A, needed.getAttribute(HTML.Tag.A));
		Enumeration names = needed.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			if (key instanceof HTML.Tag)
				openInlineTag((HTML.Tag) key, needed.getAttribute(key));
		}
	}

	void openInlineTag(HTML.Tag tag, Object value) throws IOException {
		// A tag already open is left as it is.
		if (openTags.indexOf(tag) != -1)
			return;
		AttributeSet a = asSet(value);
		writeStartTag(tag.toString(), a, false, false);
		openTags.addElement(tag);
		openAttributes.addElement(a);
	}

	static AttributeSet asSet(Object value) {
		return value instanceof AttributeSet ? (AttributeSet) value : SimpleAttributeSet.EMPTY;
	}

	void closeOpenTags(int count) throws IOException {
		while (openTags.size() > count) {
			write("</" + openTags.lastElement() + ">");
			openTags.removeElementAt(openTags.size() - 1);
			openAttributes.removeElementAt(openAttributes.size() - 1);
		}
	}

	void writeOptions(Object model) throws IOException {
		if (!(model instanceof ListModel))
			return;
		ListModel list = (ListModel) model;
		for (int i = 0; i < list.getSize(); i++) {
			if (!(list.getElementAt(i) instanceof Option))
				continue;
			Option option = (Option) list.getElementAt(i);
			boolean selected = model instanceof ComboBoxModel ? option == ((ComboBoxModel) model).getSelectedItem()
					: model instanceof ListSelectionModel && ((ListSelectionModel) model).isSelectedIndex(i);
			SimpleAttributeSet a = new SimpleAttributeSet(option.getAttributes());
			// Any selected flag the option was parsed with is removed, so only the current model
			// selection is written.
			a.removeAttribute(HTML.Attribute.SELECTED);
			if (selected)
				a.addAttribute(HTML.Attribute.SELECTED, "selected");
			writeStartTag("option", a, false, false);
			write(escape(option.getLabel() != null ? option.getLabel() : "", false) + "</option>");
		}
	}

	void writeStartTag(String name, AttributeSet a, boolean empty, boolean object) throws IOException {
		write("<" + name.toLowerCase());
		writeAttributes(a, object);
		write(empty ? " />" : ">");
	}

	/**
	 * HTML attributes as name="value"; CSS properties together as one style attribute. Internal
	 * keys, nested tags and values that are not strings are left out. For an object (image, form
	 * field...) the text-only CSS properties are left out: they are character formatting around it.
	 */
	void writeAttributes(AttributeSet a, boolean object) throws IOException {
		StringBuffer style = new StringBuffer();
		Enumeration names = a.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			Object value = a.getAttribute(key);
			if (isStyleKey(key)) {
				if (!(object && isTextOnlyKey(key)))
					appendDeclaration(style, key, value);
			} else if (key == HTML.Attribute.STYLE) {
				appendDeclaration(style, null, value);
			} else if ((key instanceof HTML.Attribute || key instanceof String) && value instanceof String
					&& key != HTML.Attribute.ENDTAG && key != EditorHTMLDocument.obnotiaInternalEmbeddedTagsCount
					&& !key.toString().endsWith("-important") && !key.equals("width") && !key.equals("height")) {
				String name = key.toString().toLowerCase();
				// a valueless attribute (checked, noshade...) is written with its name as value
				if (value.equals("#DEFAULT"))
					value = name;
				write(" " + name + "=\"" + escape(value.toString(), true) + "\"");
			}
		}
		if (style.length() > 0)
			write(" style=\"" + escape(style.toString(), true) + "\"");
	}

	static boolean isStyleKey(Object key) {
		return key instanceof CSS.Attribute || (key instanceof AlternativeCSSAttribute && !(key instanceof HiddenValue))
				|| isAdditionStyleDefinition(key);
	}

	static boolean isTextOnlyKey(Object key) {
		for (int i = 0; i < textOnlyKeys.length; i++)
			if (textOnlyKeys[i] == key)
				return true;
		return false;
	}

	/**
	 * Appends "key: value;" (with a null key, each declaration of the value's text) to a style
	 * text, leaving out declarations it already holds.
	 */
	static void appendDeclaration(StringBuffer style, Object key, Object value) {
		if (value == null)
			return;
		// With a null key, the value is a style text and is split into its own declarations.
		StringTokenizer st = new StringTokenizer(key != null ? key + ":" + value : value.toString(), ";");
		while (st.hasMoreTokens()) {
			String declaration = st.nextToken();
			int colon = declaration.indexOf(':');
			// Declarations without a colon or with an empty value are skipped.
			if (colon == -1 || declaration.substring(colon + 1).trim().length() == 0)
				continue;
			declaration = declaration.substring(0, colon).trim().toLowerCase() + ": " + declaration.substring(colon + 1).trim() + ";";
			if (style.toString().indexOf(declaration) != -1)
				continue;
			if (style.length() > 0)
				style.append(' ');
			style.append(declaration);
		}
	}

	/**
	 * The rules of the document's own style sheet (those of its head style elements), as one style
	 * element. Rules of the editor's default sheet are not part of the document and not written.
	 */
	void writeStyleSheetRules() throws IOException {
		StyleSheet sheet = ((HTMLDocument) getDocument()).getStyleSheet();
		Vector rules = new Vector();
		Enumeration names = sheet.getStyleNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// The default style holds no document rules.
			if (name.equals(StyleContext.DEFAULT_STYLE))
				continue;
			AttributeSet rule = sheet.getStyle(name);
			StringBuffer declarations = new StringBuffer();
			Enumeration keys = rule.getAttributeNames();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (isStyleKey(key))
					appendDeclaration(declarations, key, rule.getAttribute(key));
			}
			if (declarations.length() > 0)
				rules.addElement(name + " { " + declarations + " }");
		}
		if (rules.size() == 0)
			return;
		boolean lines = !disableIndentingAndLineBreaks;
		if (lines)
			indent();
		write("<style type=\"text/css\">");
		incrIndent();
		for (int i = 0; i < rules.size(); i++) {
			if (lines) {
				writeLineSeparator();
				indent();
			}
			write((String) rules.elementAt(i));
		}
		decrIndent();
		if (lines) {
			writeLineSeparator();
			indent();
		}
		write("</style>");
		if (lines)
			writeLineSeparator();
	}

	/**
	 * Replaces the characters that cannot stand as they are: &amp;, &lt;, &gt; (and &quot; in an
	 * attribute value), and with escapeNonASCII every character above 127.
	 */
	static String escape(String text, boolean attribute) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"' && attribute)
				sb.append("&quot;");
			else if (c > 127 && escapeNonASCII) {
				int code = text.codePointAt(i);
				// A character above U+FFFF takes two chars, so the second is skipped. Example:
				// code point 65536 becomes "&#65536;" and é becomes "&#233;".
				if (code > 0xFFFF)
					i++;
				sb.append("&#").append(code).append(';');
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
