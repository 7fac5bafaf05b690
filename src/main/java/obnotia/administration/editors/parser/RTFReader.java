/*
 * Converts RTF to HTML in two steps over a caller-supplied StyledDocument. readFromStream parses
 * the RTF into that document, then close walks its root paragraphs and their runs and builds the
 * HTML, storing it in convertedContent. close must come after reading, and convertedContent stays
 * null until close has run.
 */
package obnotia.administration.editors.parser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads RTF into a styled document, then writes that document out as HTML into convertedContent.
 */
public class RTFReader
{
  StyledDocument destination;

  /**
   * The HTML of the read RTF; filled by close().
   */
  public StringBuffer convertedContent;

  public RTFReader(StyledDocument destination)
  {
    this.destination = destination;
  }

  public void readFromStream(InputStream in) throws IOException
  {
    try
    {
      // Reads at offset 0; a BadLocationException is rethrown as an IOException carrying only its
      // message.
      new RTFEditorKit().read(in, destination, 0);
    } catch (BadLocationException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Writes each paragraph as a p with its alignment, indents and spacing, and each run as a span
   * with its font, size and colours around b, i, u, strike, sup and sub.
   */
  public void close() throws BadLocationException
  {
    StringBuffer html = new StringBuffer("<html><head></head><body>\n");
    Element root = destination.getDefaultRootElement();
    int count = root.getElementCount();
    for (int i = 0; i < count; i++)
    {
      Element paragraph = root.getElement(i);
      // the document always ends with an empty paragraph of its own
      if (i == count - 1 && count > 1 && paragraph.getEndOffset() - paragraph.getStartOffset() <= 1)
        break;
      AttributeSet pa = paragraph.getAttributes();
      StringBuffer style = new StringBuffer();
      int align = StyleConstants.getAlignment(pa);
      if (align == StyleConstants.ALIGN_CENTER)
        style.append("text-align:center;");
      else if (align == StyleConstants.ALIGN_RIGHT)
        style.append("text-align:right;");
      else if (align == StyleConstants.ALIGN_JUSTIFIED)
        style.append("text-align:justify;");
      appendPoints(style, "margin-left", StyleConstants.getLeftIndent(pa));
      appendPoints(style, "margin-right", StyleConstants.getRightIndent(pa));
      appendPoints(style, "text-indent", StyleConstants.getFirstLineIndent(pa));
      appendPoints(style, "margin-top", StyleConstants.getSpaceAbove(pa));
      appendPoints(style, "margin-bottom", StyleConstants.getSpaceBelow(pa));
      // The style attribute is written only when some alignment, indent or spacing was found, e.g.
      // "<p style=\"text-align:center;\">".
      html.append(style.length() > 0 ? "<p style=\"" + style + "\">" : "<p>");

      boolean empty = true;
      for (int j = 0; j < paragraph.getElementCount(); j++)
      {
        Element run = paragraph.getElement(j);
        String text = destination.getText(run.getStartOffset(), run.getEndOffset() - run.getStartOffset());
        // The paragraph's newline belongs to its last run and is cut off; runs left empty write
        // nothing.
        if (text.endsWith("\n"))
          text = text.substring(0, text.length() - 1);
        if (text.length() == 0)
          continue;
        empty = false;
        writeRun(html, run.getAttributes(), text);
      }
      if (empty)
        html.append("&nbsp;");
      html.append("</p>\n");
    }
    html.append("</body></html>");
    convertedContent = html;
  }

  void writeRun(StringBuffer html, AttributeSet a, String text)
  {
    StringBuffer style = new StringBuffer();
    if (a.getAttribute(StyleConstants.FontFamily) != null)
      style.append("font-family:" + StyleConstants.getFontFamily(a) + ";");
    if (a.getAttribute(StyleConstants.FontSize) != null)
      style.append("font-size:" + StyleConstants.getFontSize(a) + "pt;");
    Color fg = (Color) a.getAttribute(StyleConstants.Foreground);
    // Black text gets no colour, so default text carries no color declaration.
    if (fg != null && !fg.equals(Color.black))
      style.append("color:" + toHex(fg) + ";");
    Color bg = (Color) a.getAttribute(StyleConstants.Background);
    if (bg != null)
      style.append("background-color:" + toHex(bg) + ";");

    StringBuffer open = new StringBuffer();
    StringBuffer close = new StringBuffer();
    if (style.length() > 0)
    {
      open.append("<span style=\"" + style + "\">");
      // Closing tags are inserted at the front, so they come out in reverse order and nest
      // correctly, e.g. bold italic styled text gives "<span ...><b><i>text</i></b></span>".
      close.insert(0, "</span>");
    }
    wrap(open, close, StyleConstants.isBold(a), "b");
    wrap(open, close, StyleConstants.isItalic(a), "i");
    wrap(open, close, StyleConstants.isUnderline(a), "u");
    wrap(open, close, StyleConstants.isStrikeThrough(a), "strike");
    wrap(open, close, StyleConstants.isSuperscript(a), "sup");
    wrap(open, close, StyleConstants.isSubscript(a), "sub");

    html.append(open);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '&')
        html.append("&amp;");
      else if (c == '<')
        html.append("&lt;");
      else if (c == '>')
        html.append("&gt;");
      else if (c == '"')
        html.append("&quot;");
      else if (c == '\t')
        html.append("&nbsp;&nbsp;&nbsp;&nbsp;");
      else if (c == ' ' && (i == 0 || i == text.length() - 1 || text.charAt(i - 1) == ' '))
        html.append("&nbsp;");
      else
        html.append(c);
    }
    html.append(close);
  }

  void wrap(StringBuffer open, StringBuffer close, boolean on, String tag)
  {
    if (on)
    {
      open.append("<" + tag + ">");
      close.insert(0, "</" + tag + ">");
    }
  }

  void appendPoints(StringBuffer style, String property, float value)
  {
    // Zero values are left out; e.g. a left indent of 36 gives "margin-left:36.0pt;".
    if (value != 0)
      style.append(property + ":" + value + "pt;");
  }

  String toHex(Color c)
  {
    // Masking drops the alpha byte and the loop pads to six digits, e.g. pure blue gives "ff",
    // written "#0000ff".
    String hex = Integer.toHexString(c.getRGB() & 0xffffff);
    while (hex.length() < 6)
      hex = "0" + hex;
    return "#" + hex;
  }
}
