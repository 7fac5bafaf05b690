/*
 * HTML DTD that looks element names up in lower case and, whenever a FONT or DIV definition is
 * loaded, also defines alias elements with the same arguments. It keeps the DIV arguments in
 * fields so other parser code can later define custom block tags the same way. getDTD reads a
 * static name table that putDTDHash fills.
 */
package obnotia.administration.editors.parser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.text.html.parser.AttributeList;
import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;

import obnotia.administration.editors.HTMLEditor;

class CustomDTD extends DTD
{

  public CustomDTD(String name)
  {
    super(name);
  }

  public Element getElement(String name)
  {
    // Locale.US keeps lower-casing independent of the default locale, so "DIV" and "div" find the
    // same element.
    return super.getElement(name.toLowerCase(Locale.US));
  }

  boolean elementExists(String name)
  {
    name = name.toLowerCase(Locale.US);
    // abbr, ruby and rt are reported as existing even when absent from elementHash.
    if (name.equals("abbr"))
    {
      return true;
    }
    if (name.equals("ruby"))
    {
      return true;
    }
    if (name.equals("rt"))
    {
      return true;
    }
    Element e = (Element) elementHash.get(name);
    return (e != null);
  }

  public static DTD getDTD(String name) throws IOException
  {
    name = name.toLowerCase(Locale.US);
    // Names are lower-cased here but not in putDTDHash, so only entries stored under lower-case
    // names are found, and a miss yields a fresh CustomDTD that is not stored; a stored entry must
    // be a CustomDTD or the cast throws ClassCastException.
    CustomDTD dtd = (CustomDTD) dtdHash.get(name);

    if (dtd == null)
    {
      dtd = new CustomDTD(name);
    }
    return dtd;
  }

  static Hashtable dtdHash = new Hashtable();

  public static void putDTDHash(String name, DTD dtd)
  {
    dtdHash.put(name, dtd);
  }

  //-------- utilities for creating custom blocks -------------
  
  int blockType;
  /**
   * Together with blockType, these hold the arguments of the last "div" definition and stay false,
   * null or 0 until one is seen.
   */
  boolean blockOmitStart;
  boolean blockOmitEnd;
  ContentModel blockContent;
  String[] blockExclusions;
  String[] blockInclusions;
  AttributeList blockAtts;

  public Element defElement(String name, int type,
      boolean omitStart, boolean omitEnd, ContentModel content,
      String[] exclusions, String[] inclusions, AttributeList atts)
  {
    try
    {
      // jvm_version is matched by prefix, so only runtimes reporting "1.3…" or "1.4…" also get
      // span defined from font.
      if (HTMLEditor.jvm_version.startsWith("1.3") || HTMLEditor.jvm_version.startsWith("1.4"))
      {
        if (name.equalsIgnoreCase("font"))
        {
          //on these JVM versions SPAN is defined like FONT
          super.defElement("span", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
        }
      }
      if (name.equalsIgnoreCase("font"))
      {
        //extra inline tags reuse the FONT definition
        super.defElement("blink", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }

      if (name.equalsIgnoreCase("font"))
      {
        super.defElement("abbr", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }
      if (name.equalsIgnoreCase("div"))
      {
        //extra block tags reuse the DIV definition
        super.defElement("fieldset", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }
      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("nav", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }
      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("footer", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }
      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("header", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }

      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("article", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }

      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("section", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }

      if (name.equalsIgnoreCase("div"))
      {
        super.defElement("aside", type, omitStart, omitEnd, content, exclusions, inclusions, atts);
      }

      if (name.equalsIgnoreCase("div"))
      {
        //remember the DIV definition for custom block tags
        blockType = type;
        blockOmitStart = omitStart;
        blockOmitEnd = omitEnd;
        blockContent = content;
        blockExclusions = exclusions;
        blockInclusions = inclusions;
        blockAtts = atts;
      }              
    }
    catch (Throwable thr)
    {
    }

    // The requested element is defined last and still defined when an alias definition threw,
    // since the catch swallows that error.
    return super.defElement(name, type, omitStart, omitEnd, content, exclusions, inclusions, atts);
  }

}
