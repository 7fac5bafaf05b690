package obnotia.administration.editors.parser;

import java.util.BitSet;
import java.util.Enumeration;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.TagElement;

import obnotia.administration.editors.CustomXMLTagsGrammarSpecification;

/**
 * Document parser that lets the extra tags of CustomDTD nest anywhere inside the body and can
 * drop every tag the DTD does not know (Word's o:p, v:shape, st1:place...), keeping their text.
 */
public class CustomParser extends DocumentParser
{
  /**
   * Tags made legal anywhere in the body, in addition to the registered custom tags.
   */
  static final String[] extraTags = {"blink", "abbr", "ruby", "rt", "fieldset", "nav", "footer",
      "header", "article", "section", "aside"};

  public boolean discardAllProprietaryTags = false;

  public CustomParser(CustomDTD dtd)
  {
    super(dtd);
    // the DTD is shared by all documents, which may load at the same time
    synchronized (dtd)
    {
      Element font = (Element) dtd.elementHash.get("font");
      if (font != null)
      {
        //ruby and rt are inline containers like FONT
        if (dtd.elementHash.get("ruby") == null)
          dtd.defElement("ruby", font.getType(), font.omitStart(), font.omitEnd(), font.getContent(), null, null, font.getAttributes());
        if (dtd.elementHash.get("rt") == null)
          dtd.defElement("rt", font.getType(), font.omitStart(), font.omitEnd(), font.getContent(), null, null, font.getAttributes());
      }
      Element body = (Element) dtd.elementHash.get("body");
      // Without a body element no tag can be included and the DTD is left as it is.
      if (body == null)
        return;
      if (body.inclusions == null)
        body.inclusions = new BitSet();
      // inclusions of body pass down to every descendant, so the new tags are allowed anywhere
      for (int i = 0; i < extraTags.length; i++)
        include(body, extraTags[i]);
      // Registered custom tags the DTD does not define are skipped by include.
      Enumeration tags = CustomXMLTagsGrammarSpecification.getGrammarSpecification().keys();
      while (tags.hasMoreElements())
        include(body, (String) tags.nextElement());
    }
  }

  void include(Element body, String name)
  {
    Element e = (Element) dtd.elementHash.get(name);
    if (e != null)
      body.inclusions.set(e.getIndex());
  }

  /**
   * True for a tag the DTD does not know and that is no registered custom tag.
   */
  boolean isDiscarded(TagElement tag)
  {
    // Off by default; only tags the DTD maps to its "unknown" element can be dropped, and
    // registered custom tags never are.
    if (!discardAllProprietaryTags || tag.getElement() != dtd.elementHash.get("unknown"))
      return false;
    return !CustomXMLTagsGrammarSpecification.isTagRegistered(tag.getHTMLTag().toString());
  }

  protected void handleStartTag(TagElement tag)
  {
    // Start, end and empty tags are dropped alike, so the tree stays balanced; the text between
    // them is still handled.
    if (!isDiscarded(tag))
      super.handleStartTag(tag);
  }

  protected void handleEndTag(TagElement tag)
  {
    if (!isDiscarded(tag))
      super.handleEndTag(tag);
  }

  protected void handleEmptyTag(TagElement tag) throws ChangedCharSetException
  {
    if (!isDiscarded(tag))
      super.handleEmptyTag(tag);
  }
}
