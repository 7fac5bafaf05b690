/*
 * Supplies a preview pane with Swing HTML views, style rules, a parser and read/write handling
 * chosen by this kit. The factory's create method maps each element's tag to a view class. It has
 * one set of branches for Java versions not starting with "1.2" and a smaller set for "1.2", then
 * falls back to the Swing factory or an EmptyView. Reading pulls the whole stream into text while
 * scanning it for a meta http-equiv charset directive. That text goes through the host editor's
 * extractBodyStyleSheetDefinitions before the superclass parses it. New documents get a style
 * sheet that chains the host editor's sheet, or a fresh one, to the bundled obnotia.css rules.
 */
package obnotia.administration.editors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.SizeRequirements;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.MinimalHTMLWriter;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.editors.parser.ParserDelegator;

public class CustomPreviewHTMLEditorKit extends HTMLEditorKit {

    /**
     * Holds a back-reference to this kit; returned by getViewFactory unless an external factory
     * has been loaded.
     */
    private ViewFactory customFactory = new CustomPreviewHTMLFactory(this);

    /**
     * Static, so it affects every kit instance; the class is loaded once through its no-arg
     * constructor, and a later call with another name updates the name but keeps the factory
     * already loaded.
     */
    public static void setExternalHTMLFactoryClassName(String className) {
	externalHTMLFactoryClassName = className;

	if (externalFactory == null) {
	    try {
		Class clazz = Class.forName(externalHTMLFactoryClassName);
		externalFactory = (ViewFactory) clazz.newInstance();
	    }
	    catch (Throwable thr) {
		// On failure externalFactory stays null, so getViewFactory keeps returning customFactory.
		thr.printStackTrace();
	    }
	}
    }

    public ViewFactory getViewFactory() {
	if (externalHTMLFactoryClassName != null) {
	    if (externalFactory != null)
		return externalFactory;
	}

	return customFactory;
    }

    public static class CustomPreviewHTMLFactory extends HTMLEditorKit.HTMLFactory { //for preview

	/**
	 * Both are only filled on the Java 1.2 path, where each TABLE gets a CustomTableView shadow
	 * added to shadows.
	 */
	View lastTableView = null;
	Vector shadows = null;
	
	private final CustomPreviewHTMLEditorKit editorKit;


	/**
	 * Creates the viewFactory for JEditorPane
	 */
	public CustomPreviewHTMLFactory (CustomPreviewHTMLEditorKit editorKit) {
	    super();
	    shadows = new Vector();
	    this.editorKit = editorKit;
	}

	private void addShadow() {
	}

	/**
	 * Branches are tried in order and the first match wins; the tag comes from the element's
	 * NameAttribute. If reading either system property fails, both version-specific blocks are
	 * skipped and only the common tag checks below apply.
	 */
	public View create(Element elem) {
	    Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);

	    String ver = null;
	    String os = null;

	    try {
		ver = System.getProperty("java.version");
		os = System.getProperty("os.name");
	    } catch (Throwable thr) {}
	    if (o instanceof HTML.Tag) {
		HTML.Tag kind = (HTML.Tag) o;
		if (kind == HTML.Tag.OBJECT || kind == HTML.Tag.APPLET) {
		    Object custom_rendering = elem.getAttributes().getAttribute("use_custom_object_rendering");
		    // The attribute is compared case-insensitively, so "TRUE" selects the customizable
		    // view; absent or any other value gives CustomObjectView.
		    if (custom_rendering != null && custom_rendering.toString().equalsIgnoreCase("true"))
			return new CustomizableObjectView(elem);
		    else return new CustomObjectView(elem); //by default view of the applet and object tags isn't customizable
		}
		else if (kind == HTML.Tag.IMG) {
		    return new CustomImageView(elem);
		}
		else if (ver != null && os != null && !ver.startsWith("1.2")) {
		    if (kind == HTML.Tag.IMPLIED) {
			// The cast assumes white-space is stored as a String; "pre" keeps whitespace through
			// PreParagraphView.
			String ws = (String)elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
			if (ws != null && ws.equals("pre")) {
			    return new PreParagraphView(elem);
			}
			else {
			    return new CustomParagraphView(elem);
			}
		    }
		    else if (kind == HTML.Tag.P || 
			     kind == HTML.Tag.H1 ||
			     kind == HTML.Tag.H2 ||
			     kind == HTML.Tag.H3 ||
			     kind == HTML.Tag.H4 ||
			     kind == HTML.Tag.H5 ||
			     kind == HTML.Tag.H6 ||
			     kind == HTML.Tag.DT) {
			return new CustomParagraphView(elem);
		    }
		    else if (kind == HTML.Tag.BR) {
			return new CustomBRView(elem);
		    }
		    else if (kind.toString().equalsIgnoreCase("iframe")) {
			return new IFrameView(elem);
		    }
		    else if (kind == HTML.Tag.BODY) {
			// The overridden requirements set maximum to Integer.MAX_VALUE so the body can stretch
			// along Y past its content; if the superclass computation throws, the passed-in r is
			// returned unchanged.
			return new CustomBlockView(elem, View.Y_AXIS) {
				protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
				    try {
					r = super.calculateMajorAxisRequirements(axis, r);
				    } catch (Throwable thr) {}
				    if (r != null) {
					r.maximum = Integer.MAX_VALUE;
				    }
				    return r;
				}
			    };
		    }
		    else if (kind == HTML.Tag.HTML) {
			return new CustomBlockView(elem, View.Y_AXIS);
		    }
		    else if (elem.getName().equalsIgnoreCase("nav") ||
			     elem.getName().equalsIgnoreCase("footer") ||
			     elem.getName().equalsIgnoreCase("section") ||
			     elem.getName().equalsIgnoreCase("article") ||
			     elem.getName().equalsIgnoreCase("aside") ||
			     elem.getName().equalsIgnoreCase("header")) {
			return new CustomBlockView(elem, View.Y_AXIS);
		    }
		    else if (kind == HTML.Tag.TR) {
			return new CustomBlockView(elem, View.Y_AXIS);
		    }
		    else if (kind == HTML.Tag.TD || kind == HTML.Tag.TH) {
			return new CustomBlockView(elem, View.Y_AXIS);
		    }
		    else if (kind == HTML.Tag.OL || kind == HTML.Tag.UL) {
			return new CustomListView(elem);
		    }
		    else if (kind == HTML.Tag.TABLE) {
			return new TableView(elem, false);
		    }
		    else if (kind == HTML.Tag.LI || kind == HTML.Tag.CENTER ||
			     kind == HTML.Tag.DL || kind == HTML.Tag.DD || 
			     kind == HTML.Tag.DIV || kind == HTML.Tag.BLOCKQUOTE ||
			     kind == HTML.Tag.PRE || kind == HTML.Tag.FORM || kind.toString(
		    ).equalsIgnoreCase("fieldset")) {
			return new CustomBlockView(elem, View.Y_AXIS);
		    } else if (kind == HTML.Tag.A && ObnotiaUtilities.getStyleSheetCSSValueForElement(
		    elem, CSS.Attribute.DISPLAY) != null &&
			       ObnotiaUtilities.getStyleSheetCSSValueForElement(
				   elem, CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("block")) {
			return new CustomParagraphView(elem);
		    }
		} else if (ver != null && os != null && ver.startsWith("1.2")) {
		    if (kind == HTML.Tag.TABLE) {
			// The default TableView is what gets laid out; the CustomTableView built around it is
			// stored in shadows, and PreviewShadowRepaintTask is queued on the event thread with
			// this factory.
			TableView defaultView = new TableView(elem);

			lastTableView = defaultView;

			CustomTableView customView = new CustomTableView(lastTableView.getElement(), lastTableView, true);
			shadows.addElement(customView);

			Runnable doFire = new PreviewShadowRepaintTask(this);
			SwingUtilities.invokeLater(doFire);

			return defaultView;
		    } else if (kind == HTML.Tag.IMPLIED) {
			String ws = (String)elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
			if (ws != null && ws.equals("pre")) {
			    return super.create(elem);
			}
			else {
			    return new CustomSimpleParagraphView(elem);
			}
		    }
		    else if (kind == HTML.Tag.P
			     || kind == HTML.Tag.H1 ||
			     kind == HTML.Tag.H2 ||
			     kind == HTML.Tag.H3 ||
			     kind == HTML.Tag.H4 ||
			     kind == HTML.Tag.H5 ||
			     kind == HTML.Tag.H6 ||
			     kind == HTML.Tag.DT) {
			return new CustomSimpleParagraphView(elem);
		    }
		}
		// For unknown tags the grammar table maps the name to a Boolean: true gives an empty-tag
		// view, false a block view, and a missing entry gives CustomUnknownTagView. With the
		// treat-all-as-blocks flag off, only a null rendering mode selects
		// CustomBlockInlineXMLTagView; BLOCK_TAG, INLINE_TAG and any other value all give
		// CustomBlockXMLTagView.
		if (kind instanceof HTML.UnknownTag) {
		    Object tagType = CustomXMLTagsGrammarSpecification.getGrammarSpecification(
		    ).get(kind.toString());
		    if (tagType != null
			) {
			// The cast assumes grammar values are Boolean objects.
			if (((Boolean)tagType)
				    .booleanValue()
			      ) {
			    return new CustomEmptyXMLTagView(elem);
			} else {
			    String tagName = kind.toString();

			    Hashtable renderingMappingTable = CustomXMLTagsGrammarSpecification.getRenderingModesSpecification();
			    String renderingMode = (String)renderingMappingTable.get(tagName);

			    if (CustomXMLTagsGrammarSpecification.isTreatAllBlockTagsAsBlocks()) {
				return new CustomBlockXMLTagView(elem, View.Y_AXIS);
			    } else if (renderingMode == null
				       ) {
				return new CustomBlockInlineXMLTagView(elem, View.Y_AXIS);
			    } else if (renderingMode.equals("BLOCK_TAG")
				       ) {
				return new CustomBlockXMLTagView(elem, View.Y_AXIS);
			    } else if (renderingMode.equals("INLINE_TAG")
				       ) {
				return new CustomBlockXMLTagView(elem, View.Y_AXIS);
			    } else {
				return new CustomBlockXMLTagView(elem, View.Y_AXIS);
			    }
			}
		    }
		    else {
			return new CustomUnknownTagView(elem);
		    }
		} else if (kind == HTML.Tag.SPAN) {
		    return new InlineView(elem);
		}
		else if (kind == HTML.Tag.TITLE ||
			 kind == HTML.Tag.META ||
			 kind == HTML.Tag.LINK ||
			 kind == HTML.Tag.STYLE ||
			 kind == HTML.Tag.SCRIPT ||
			 kind == HTML.Tag.AREA ||
			 kind == HTML.Tag.MAP ||
			 kind == HTML.Tag.PARAM ||
			 kind == HTML.Tag.APPLET) {
		    return new CustomUnknownTagView(elem);
		} else if (kind == HTML.Tag.COMMENT) {
		    return new CustomUnknownTagView(elem);
		} else if (kind == HTML.Tag.INPUT || kind == HTML.Tag.SELECT ||
			   kind == HTML.Tag.TEXTAREA) {
		    return new CustomFormInputView(elem);
		} else if (kind == HTML.Tag.CONTENT
			   ) {
		    return new CustomHTMLFactory.CustomInlineView(null, elem);
		} else if (kind == HTML.Tag.HR
			   ) {
		    return new HRuleView(elem);
		}
	    }

	    // Any element not returned above goes to HTMLFactory; a Throwable there yields an
	    // EmptyView instead of propagating.
	    try {
		return super.create(elem);
	    } catch (Throwable thr) {
		return new EmptyView(elem);
	    }
	}

    }

    //---------------------------------------------------------------------------------------------------------------------------------

    static String externalHTMLFactoryClassName = null;
    /**
     * Shared by all kit instances and set only through setExternalHTMLFactoryClassName.
     */
    static ViewFactory externalFactory = null;

    /**
     * Built lazily by getStyleSheet; setStyleSheet(null) makes the next call rebuild the default
     * sheet.
     */
    StyleSheet defaultStyles;

    /**
     * Set by install and used by read and createDefaultDocument to find the host editor.
     */
    JEditorPane editorPane;

    public CustomPreviewHTMLEditorKit() { 
	super();



    }

    /**
     * Lookup goes through CustomHTMLEditorKit.class, so absolute paths resolve against that
     * class's loader.
     */
    static InputStream getResourceAsStream(String name) {
	try {
	    // Any failure, including a missing resource, gives null.
	    return CustomHTMLEditorKit.class.getResourceAsStream(name);
	}
	catch (Throwable thr) {
	}

	return null;
    }
    
    /**
     * Sets the set of styles to be used to render the various HTML elements.
     * 
     * @param s the style sheet
     */

    public void setStyleSheet(StyleSheet s) {
	defaultStyles = s;
    }

    /**
     * Fetches the set of styles currently being used to render
     * HTML elements.  By default the bundled obnotia.css resource
     * gets loaded.
     */
    public StyleSheet getStyleSheet() {
	if (defaultStyles == null) {
	    // On JVM versions starting with "1.7" or "1.8", border keys keep their raw string value
	    // instead of the CSS conversion. For HEIGHT, a value the helper reports as -1 is stored
	    // under AlternativeCSSAttribute.HEIGHT instead of the CSS attribute.
	    defaultStyles = new StyleSheet() {
		    public void addCSSAttribute(MutableAttributeSet attr, CSS.Attribute key, String value) {
			if ((HTMLEditor.jvm_version.startsWith("1.7") || HTMLEditor.jvm_version.startsWith("1.8")) && 
			    key != null && 
			    key.toString().toLowerCase().startsWith("border")) 
			    attr.addAttribute(key, value);
			else {
			    if (key == CSS.Attribute.HEIGHT) {
				float number = ObnotiaUtilities.getNumberFromCSString(value);
				if (number == -1)
				    attr.addAttribute(AlternativeCSSAttribute.HEIGHT, value);
				else
				    super.addCSSAttribute(attr, key, value);
			    } else {
				super.addCSSAttribute(attr, key, value);
			    }
			}
		    }
		};
	    try {
		// A null stream makes the reader constructor throw; the catch below prints it, and the
		// sheet is still cached and returned without the bundled rules. The reader uses the
		// platform default charset.
		InputStream is = getResourceAsStream("/obnotia/administration/editors/icons/obnotia.css");

		Reader r = new BufferedReader(new InputStreamReader(is));


		defaultStyles.loadRules(r, null);
		is.close();
	    } catch (Throwable e) {
		e.printStackTrace();
	    }
	}
	return defaultStyles;
    }

    /**
     * Returns the parser that is used by the kit.
     */
    protected Parser getParser() {
	// A new parser each call; createDefaultDocument installs it on every document it builds.
	return new ParserDelegator();
    }

    /**
     * Called when the kit is being installed into 
     * the a JEditorPane.
     *
     * @param c the JEditorPane
     */
    public void install(JEditorPane c) {
	// The pane is stored before the superclass installs, so it is available to the factory and
	// document calls that follow.
	editorPane = c;
	super.install(c);
    }

    /**
     * No method here resets this discovery state. After one read finds a directive, later reads
     * with the same kit take the found-charset path from their first chunk.
     */
    boolean foundNewCharset = false;
    String newCharset = null;
    String defaultCharset = null;

    /**
     * Allocated lazily at 10000 chars and reused across reads.
     */
    char[] discovery_buffer = null;
    char[] read_buffer = null;

    /**
     * Needs both "http-equiv" and "charset=" somewhere in the lower-cased text, plus a ">" after
     * "charset=". For content="text/html; charset=UTF-8">, the fragment is utf-8"> and the token
     * is "utf-8". The caller passes all text read so far, so the two markers may sit in different
     * tags.
     */
    public void findCharacterEncoding(String line) {
	String lowerCaseLine = line.toLowerCase();
	int indexOfHTTPEquiv = lowerCaseLine.indexOf("http-equiv");
	int indexOfCharsetDirective = lowerCaseLine.indexOf("charset=");

	if (indexOfCharsetDirective != -1) {
	    int indexOfEndOfCharsetDirective =
		lowerCaseLine.indexOf(">", indexOfCharsetDirective);
	    if (indexOfEndOfCharsetDirective == -1)
		return;
	}

	if (indexOfHTTPEquiv != -1 && indexOfCharsetDirective != -1) {



	    foundNewCharset = true;
	    // Adding 8 skips the length of "charset=".
	    String charsetFragment = lowerCaseLine.substring(indexOfCharsetDirective + 8);

	    StringTokenizer st = new StringTokenizer(charsetFragment, "'\">/ ");

	    try {
		// With no token left this throws and is caught, so foundNewCharset is true while
		// newCharset keeps its earlier value.
		newCharset = st.nextToken();
	    }
	    catch (Exception exc) {
		exc.printStackTrace();
	    }
	}
    }

    /**
     * The Reader has already decoded characters, so chunks are appended as read. Until a directive
     * is found, the whole accumulated text is rescanned after each chunk. An I/O error is printed
     * and the text read so far is returned.
     */
    StringBuffer readStreamContentFully(Reader in) {
	if (discovery_buffer == null)
	    discovery_buffer = new char[10000];

	if (read_buffer == null)
	    read_buffer = new char[10000];
	
	

	StringBuffer result = new StringBuffer();
	StringBuffer undecodedContent = new StringBuffer();
	char[] buffer = discovery_buffer;
	int j = 0;
	try {
	    int state = 0;
	    int charsRead = 0;
	    boolean flag = true;

	    byte[] oldBytes = null;

	    while  (state != -1) {
		// Each pass asks for a full buffer; state holds the count read, or -1 at end of stream.
		j = buffer.length;
		if (j >= buffer.length) {
		    charsRead = in.read(buffer, 0, buffer.length);
		    state = charsRead;
		}
		else {
		    charsRead = j;
		    state = in.read(buffer, 0, charsRead);
		    flag = false;
		}

		if  (state == -1)
		    break;

		// Once a charset is known, every branch here appends the chunk unchanged.
		if  (foundNewCharset) {
		    try {
			if (!HTMLEditor.jvm_older && Charset.isSupported(newCharset)) { 
			    result.append(new String(buffer, 0, state));
			    continue;
			}
			else {
			    try {
				result.append(new String(buffer, 0, state));
				continue;
			    }
			    catch (Throwable thr) {
				result.append(new String(buffer, 0, state));
				continue;
			    }
			}
		    }
		    catch (Throwable thr) {
			String string = new String(buffer, 0, state);
			result.append(string);

			if  (foundNewCharset) {
			    buffer = read_buffer;
			}
		    }
		} else {
		    String string = new String(buffer, 0, state);
		    result.append(string);

		    //decoding routine

		    findCharacterEncoding(result.toString());

		    // Once a charset directive is found, the text read so far is re-encoded with that
		    // charset name and decoded back with it, and later chunks go into read_buffer instead
		    // of discovery_buffer. If the name is unsupported, the text read so far is kept as it
		    // is.
		    if  (foundNewCharset) {
		    	buffer = read_buffer;

			undecodedContent = result;
			result = new StringBuffer ();
			
			try {
			    // An unknown charset name, or a null one, throws here and is caught below.
			    oldBytes = undecodedContent.toString().getBytes(newCharset);
			    result.append(new String(oldBytes, 0, oldBytes.length, newCharset));
			}
			catch (Throwable thrr) {
			    result.append(undecodedContent);
			}
		    }
		}
	    }
	    in.close();

	    if  (foundNewCharset) {
		return result;
	    }
	    return result;
	}
	catch (Exception exc) {
	    exc.printStackTrace();
	}

	return result;
    }

    /**
     * Returns a new array of to followed by the first length bytes of from. With to of 3 bytes and
     * length 2, the result has 5 bytes and from starts at index 3. A null to gives just the copied
     * bytes.
     */
    byte[] appendBuffer(byte[] from, byte[] to, int length) {
	byte[] output = null;

	int pos = 0;

	if  (to == null) {
	    output = new byte[length];
	} else {
	    pos = to.length;
	    byte[] newArray = new byte[to.length + length];
	    System.arraycopy(to, 0, newArray, 0, to.length);
	    output = newArray;
	}

	System.arraycopy(from, 0, output, pos, length);

	return output;
    }


    /**     
     * Inserts HTML content from the given reader.     
     *
     * @param in the stream to read from     
     * @param doc the destination for the insertion     
     * @param pos the location in the document to place the 
     *   content     
     * @exception IOException on any I/O error     
     * @exception BadLocationException if pos represents an 
     *   invalid location within the document     
     */
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException { 
	// The whole input becomes one string before parsing, so the body style extraction sees the
	// complete document.
	HTMLEditor htmlEditor = ObnotiaUtilities.getHostHTMLEditor(editorPane);
	String documentContent = readStreamContentFully(in).toString();

	documentContent = htmlEditor.extractBodyStyleSheetDefinitions(documentContent);

	StringReader stringReader = new StringReader(documentContent);

	((EditorHTMLDocument)doc).setAsynchronousLoadPriority(-1);
	((EditorHTMLDocument)doc).setTokenThreshold(10000);
	// A negative priority makes the superclass load synchronously, and 10000 tokens are buffered
	// per insert; both override the defaults set in createDefaultDocument. The casts assume an
	// EditorHTMLDocument.
	super.read(stringReader, doc, pos);
    }

    public void write (Writer out, Document doc, int pos, int len)
	throws IOException, BadLocationException {
	// HTML documents are written through XHTMLWriter, other styled documents through
	// MinimalHTMLWriter, and anything else through the superclass.
	if (doc instanceof HTMLDocument) {
	    XHTMLWriter w = new XHTMLWriter(out, (HTMLDocument)doc, pos, len);
	    w.write();
	} else if (doc instanceof StyledDocument) {
	    MinimalHTMLWriter w = new MinimalHTMLWriter(out, (StyledDocument)doc, pos, len);
	    w.write();
	} else {
	    super.write(out, doc, pos, len);
	}
    }

    /**
     * Create an uninitialized text storage model
     * that is appropriate for this type of editor.
     *
     * @return the model
     */
    public Document createDefaultDocument() {
	StyleSheet styles = getStyleSheet();
	StyleSheet ss;

	// The host editor's own sheet instance is used when one is found, so its rules sit in front of
	// the bundled defaults added below.
	if (editorPane != null && ObnotiaUtilities.getHostHTMLEditor(editorPane) != null)
	    ss = ObnotiaUtilities.getHostHTMLEditor(editorPane).getNewStyleSheetInstance();
	else
	    ss = new StyleSheet();

	ss.addStyleSheet(styles);
	EditorHTMLDocument doc = new EditorHTMLDocument(ss);
	// Tells the Swing reader not to throw on a meta charset directive, since charset discovery
	// happens in readStreamContentFully.
	doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
	doc.setParser(getParser());
	// Defaults for loads that bypass read, which replaces them with -1 and 10000.
	doc.setAsynchronousLoadPriority(4);
	doc.setTokenThreshold(100);

	return doc;
    }

}
