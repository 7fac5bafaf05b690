/*
 * HTML parser delegator that lazily builds one shared CustomDTD from the html32 definitions, adds
 * registered custom block tags to it before each parse, and hands parsing to a new CustomParser
 * per call, copying its discard flag.
 */
package obnotia.administration.editors.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;

import javax.swing.text.html.HTMLEditorKit;

import obnotia.administration.editors.CustomXMLTagsGrammarSpecification;

public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator
{
  private static CustomDTD dtd = null;
  HTMLEditorKit.ParserCallback cb_;

  protected static synchronized void setDefaultDTD()
  {
    if (dtd == null)
    {
      CustomDTD html32Dtd = null;
      String name = "html32";
      try
      {
        html32Dtd = (CustomDTD) CustomDTD.getDTD(name);
      } catch (IOException e)
      {
        e.printStackTrace();
      }

      dtd = createCustomDTD(html32Dtd, name);
    }
  }

  protected static CustomDTD createCustomDTD(CustomDTD dtd, String name)
  {
    return (CustomDTD) createDTD(dtd, name);
  }

  public ParserDelegator()
  {
    // Unsynchronized fast check; setDefaultDTD repeats it under the class lock so the DTD is built
    // only once.
    if (dtd == null)
    {
      setDefaultDTD();
    }
  }
  
  void processCustomTags()
  {
    Enumeration allCustomTags = CustomXMLTagsGrammarSpecification.getGrammarSpecification().keys();
    while (allCustomTags.hasMoreElements())
    {
      String tag = (String) allCustomTags.nextElement();
      if (!CustomXMLTagsGrammarSpecification.isTagRegistered(tag))
        continue;

      //registered block tags unknown to the DTD get the DIV definition
      if (CustomXMLTagsGrammarSpecification.isTagRenderingAsBlock(tag))
      {
        // Runs on every parse, so tags registered after construction are still picked up, and this
        // check keeps each one from being defined twice.
        if (!dtd.elementExists(tag))
        {
          dtd.defElement(tag, dtd.blockType, dtd.blockOmitStart, dtd.blockOmitEnd, dtd.blockContent, dtd.blockExclusions, dtd.blockInclusions, dtd.blockAtts);
        }
      }
    }
  }   


  public boolean discardAllProprietaryTags = false;

  public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet)
    throws IOException
  {
    //1. process CustomTags
    processCustomTags();
    
    //2. parse reader on the fly 
    CustomParser parser = new CustomParser(dtd);
    // Copied per call, so changing the field affects only later parses.
    parser.discardAllProprietaryTags = discardAllProprietaryTags;

    parser.parse(r, cb, ignoreCharSet);
  }
}
