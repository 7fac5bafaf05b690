package obnotia.administration.editors;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.editors.extensions.ElementEditabilityEvaluator;

/**
 * The document of the editor panes: an HTMLDocument that remembers its LINK tags, the selected
 * table cells, and refuses edits that its ElementEditabilityEvaluator forbids.
 */
public class EditorHTMLDocument extends HTMLDocument {

    /**
     * Attribute key counting the tags merged into one FONT set. One shared instance, compared
     * with ==.
     */
    public static final Object obnotiaInternalEmbeddedTagsCount = new Object() {
        public String toString() {
            return "obnotiaInternalEmbeddedTagsCount";
        }
    };

    /** True while the views are to be built progressively. */
    public boolean loading = false;

    /** TD/TH elements of a multi-cell table selection. */
    public Vector selectedCells = new Vector();

    /** One AttributeSet (media, href, ...) per LINK tag read. */
    public Vector externalStyles = new Vector();

    ElementEditabilityEvaluator editabilityEvaluator;

    public EditorHTMLDocument(StyleSheet styles) {
        super(styles);
    }

    /**
     * Returns the BODY element, searched depth first from the root, or null.
     */
    public Element getBodyElement() {
        return findElement(getDefaultRootElement(), HTML.Tag.BODY);
    }

    Element findElement(Element e, HTML.Tag tag) {
        if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) == tag)
            return e;
        for (int i = 0; i < e.getElementCount(); i++) {
            Element found = findElement(e.getElement(i), tag);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The nearest TD or TH around offset, or null.
     */
    public Element getTableCellElement(int offset) {
        Element e = getCharacterElement(offset);
        while (e != null) {
            Object name = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (name == HTML.Tag.TD || name == HTML.Tag.TH)
                return e;
            e = e.getParentElement();
        }
        return null;
    }

    /**
     * A change event over the element's range; having no element change, it reaches every child
     * view, so their attributes and fonts are fetched again.
     */
    public DocumentEvent getDefaultEvent(Element e) {
        return new DefaultDocumentEvent(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), DocumentEvent.EventType.CHANGE);
    }

    public void lock() {
        writeLock();
    }

    public void unlock() {
        writeUnlock();
    }

    /** Adds attributes to one element, paragraph or not, as an undoable change. */
    public void setElementAttributes(Element e, AttributeSet a) {
        if (refuses(e.getStartOffset(), 0, false))
            return;
        writeLock();
        try {
            DefaultDocumentEvent change = new DefaultDocumentEvent(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), DocumentEvent.EventType.CHANGE);
            change.addEdit(new AttributeUndoableEdit(e, a, false));
            ((MutableAttributeSet)e.getAttributes()).addAttributes(a);
            change.end();
            fireChangedUpdate(change);
            fireUndoableEditUpdate(new UndoableEditEvent(this, change));
        } finally {
            writeUnlock();
        }
    }

    public void setElementEditabilityEvaluator(ElementEditabilityEvaluator evaluator) {
        editabilityEvaluator = evaluator;
    }

    /**
     * True when the element or one of its ancestors is read-only for the evaluator.
     */
    boolean isReadonly(Element e) {
        if (editabilityEvaluator == null)
            return false;
        for (; e != null; e = e.getParentElement()) {
            if (editabilityEvaluator.isElementReadonly(e))
                return true;
        }
        return false;
    }

    /**
     * True, with a beep, when [offset, offset+length) (the element at offset when length is 0)
     * holds text of a read-only element or, for a removal, would take away a whole element that
     * must not be deleted.
     */
    boolean refuses(int offset, int length, boolean removal) {
        if (editabilityEvaluator == null)
            return false;
        int end = offset + Math.max(1, length);
        for (int p = offset; p < end; ) {
            Element leaf = getCharacterElement(p);
            boolean refused = isReadonly(leaf);
            for (Element e = leaf; removal && !refused && e != null; e = e.getParentElement())
                refused = e.getStartOffset() >= offset && e.getEndOffset() <= end && !editabilityEvaluator.isElementDeletable(e);
            if (refused) {
                Toolkit.getDefaultToolkit().beep();
                return true;
            }
            p = Math.max(p + 1, leaf.getEndOffset());
        }
        return false;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (!refuses(offs, 0, false))
            super.insertString(offs, str, a);
    }

    public void remove(int offs, int len) throws BadLocationException {
        if (len == 0 || !refuses(offs, len, true))
            super.remove(offs, len);
    }

    /** Typing comes here; with a DocumentFilter set, super.replace bypasses insertString and remove. */
    public void replace(int offs, int len, String text, AttributeSet a) throws BadLocationException {
        if (!refuses(offs, len, len > 0))
            super.replace(offs, len, text, a);
    }

    /**
     * HTML read into the document (inserts, pastes, tables, lists) comes here: refused in a
     * read-only element, or past the length limit of the editor's filter.
     */
    protected void insert(int offset, ElementSpec[] data) throws BadLocationException {
        int added = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i].getType() == ElementSpec.ContentType)
                added += data[i].getLength();
        }
        if (!refusesInsert(offset, added))
            super.insert(offset, data);
    }

    /** True when an insert of added characters at offset is refused: read-only, or past the editor's length limit. */
    boolean refusesInsert(int offset, int added) {
        return refuses(offset, 0, false) || (getDocumentFilter() instanceof HTMLEditor.LengthLimitFilter && !((HTMLEditor.LengthLimitFilter)getDocumentFilter()).allowed(added));
    }

    public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
        if (length == 0 || !refuses(offset, length, false))
            super.setCharacterAttributes(offset, length, s, replace);
    }

    public void setParagraphAttributes(int offset, int length, AttributeSet s, boolean replace) {
        if (!refuses(offset, length, false))
            super.setParagraphAttributes(offset, length, s, replace);
    }

    public HTMLEditorKit.ParserCallback getReader(int pos) {
        return new LinkCollectingReader(pos);
    }

    public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
        return new LinkCollectingReader(pos, popDepth, pushDepth, insertTag);
    }

    /**
     * The standard reader that also keeps the attributes of each LINK tag in externalStyles.
     */
    class LinkCollectingReader extends HTMLReader {
        LinkCollectingReader(int pos) {
            super(pos);
            baseFromStream();
            registerCustomBlockTags();
        }

        LinkCollectingReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
            super(pos, popDepth, pushDepth, insertTag);
            baseFromStream();
            registerCustomBlockTags();
        }

        /** A page read from a URL (JEditorPane.setPage) resolves its links and images against that URL. */
        void baseFromStream() {
            Object stream = getProperty(StreamDescriptionProperty);
            if (stream instanceof URL)
                setBase((URL)stream);
        }

        /** Registered custom XML tags laid out as blocks are read as blocks, keeping their tags. */
        void registerCustomBlockTags() {
            Enumeration tags = CustomXMLTagsGrammarSpecification.getGrammarSpecification().keys();
            while (tags.hasMoreElements()) {
                String t = (String)tags.nextElement();
                if (CustomXMLTagsGrammarSpecification.isTagRenderingAsBlock(t))
                    registerTag(new HTML.UnknownTag(t), new BlockAction());
            }
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t == HTML.Tag.LINK)
                externalStyles.addElement(a.copyAttributes());
            super.handleSimpleTag(t, a, pos);
        }
    }
}
