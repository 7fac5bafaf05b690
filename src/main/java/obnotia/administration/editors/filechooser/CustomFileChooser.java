/*
 * Swing file chooser with an image-preview accessory and two switchable extension filters, one for
 * images and one for text or web source files. Each filter asks the chooser's getExtension for a
 * lower-cased extension and accepts directories so the user can still navigate. The preferred size
 * measured at construction is re-applied when the chooser is added to a container.
 */
package obnotia.administration.editors.filechooser;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class CustomFileChooser extends JFileChooser
{
  Dimension original_dimension;

  public CustomFileChooser()
  {
    // set the custom accessory
    setAccessory(new ImagePreview(this));
    // Measured after the accessory is set, so the stored size includes the preview panel.
    original_dimension = getPreferredSize();
  }

  public void addNotify()
  {
    // Restores the constructor-time size before the peer is created, replacing any preferred size
    // set in between.
    setPreferredSize(original_dimension);
    super.addNotify();
  }

  public void setImageFilter()
  {
    // reset the file filter
    resetFilter();
    // set the file chooser's file filter
    setFileFilter(new ImageFilter(this));
  }

  public void setTextFilter()
  {
    // reset the file filter
    resetFilter();
    // set text filter
    setFileFilter(new TextFilter(this));
  }

  /**
   * Clears previously added choosable filters back to the accept-all one, so switching between the
   * image and text filters does not pile them up in the list.
   */
  public void resetFilter()
  {
    // reset the file filter
    resetChoosableFileFilters();
  }

  // accepts directories and image files
  static class ImageFilter extends FileFilter
  {
    private final CustomFileChooser fileChooser;

    ImageFilter(CustomFileChooser fileChooser)
      {
        super();
        this.fileChooser = fileChooser;
      }

    public boolean accept(File f)
    {
      if (f.isDirectory())
      {
        return true;
      }
      else
      {
        // The extension is lower-cased, so "Photo.JPG" gives "jpg" and is accepted, while a null
        // extension falls through to the final false.
        String extension = fileChooser.getExtension(f);
        if (extension != null)
        {
          if (extension.equals("tiff") || extension.equals("tif")
              || extension.equals("gif") || extension.equals("jpeg")
              || extension.equals("jpg") || extension.equals("bmp")
              || extension.equals("png"))
          {
            return true;
          }
          else
          {
            return false;
          }
        }
      }
      return false;
    }

    public String getDescription()
    {
      return "*.gif; *.jpeg; *.jpg; *.png; *.tiff; *.tif; *.bmp";
    }
  }

  static class TextFilter extends FileFilter
  {
    private final CustomFileChooser fileChooser;

    TextFilter(CustomFileChooser fileChooser)
      {
        super();
        this.fileChooser = fileChooser;
      }

    public boolean accept(File f)
    {
      if (f.isDirectory())
      {
        return true;
      }
      else
      {
        String extension = fileChooser.getExtension(f);
        if (extension != null)
        {
          // The php and asp tests are prefix matches, so "php5" or "aspx" pass too, while every
          // other extension must match exactly.
          if (extension.equals("htm") || extension.equals("html")
              || extension.equals("shtml")
              || extension.equals("shtm") || extension.equals("txt")
              || extension.equals("rtf")
              || extension.equals("docx")
              || extension.equals("xml")
              || extension.equals("css")
              || extension.equals("xhtml")
              || extension.startsWith("php")
              || extension.equals("js")
              || extension.equals("jsp")
              || extension.equals("java")
              || extension.equals("cfm")
              || extension.startsWith("asp"))
          {
            return true;
          }
          else
          {
            return false;
          }
        }
      }
      return false;
    }

    public String getDescription()
    {
      return "*.htm; *.html; *.shtml; *.shtm; *.txt; *.rtf; *.docx; *.xml; *.css; *.xhtml; *.php; *.js; *.jsp; *.java; *.cfm; *.asp";
    }
  }

  // get the file extension
  public String getExtension(File f)
  {
    String ext = null;
    String s = f.getName();
    // Takes the text after the last dot: "a.tar.gz" gives "gz", while "name." and ".profile" (dot
    // at index 0) give null.
    int i = s.lastIndexOf('.');

    if (i > 0 && i < s.length() - 1)
    {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }
}
