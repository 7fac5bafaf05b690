/*
 * Reads an RTF stream during construction through RTFReader into a DefaultStyledDocument and keeps
 * the reader's converted text; any failure is printed and leaves convertedContent null.
 */
package obnotia.administration.editors.parser;

import java.io.InputStream;

import javax.swing.text.DefaultStyledDocument;

public class RTFConverter
{
  public StringBuffer convertedContent;

  public RTFConverter(InputStream in)
  {
    try
    {
      DefaultStyledDocument doc = new DefaultStyledDocument();
      RTFReader rdr = new RTFReader(doc);
      rdr.readFromStream(in);
      rdr.close();
      convertedContent = rdr.convertedContent;
    } catch (Throwable thr)
    {
      thr.printStackTrace();
    }
  }
}
