/*
 * Keeps a thumbnail of the image file the chooser currently points at and paints it centred in the
 * accessory area. The constructor registers this component as a property listener on the chooser.
 * A directory change clears the file and a selection change takes the new one; in both cases
 * loadImage rebuilds the thumbnail and repaint shows it, while other chooser properties are
 * ignored.
 */
package obnotia.administration.editors.filechooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Thumbnail of the selected image file, shown as the file chooser's accessory.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener
{
  ImageIcon thumbnail = null;
  File file = null;
  CustomFileChooser fileChooser;

  public ImagePreview(CustomFileChooser fc)
  {
    fileChooser = fc;
    setPreferredSize(new Dimension(100, 50));
    fc.addPropertyChangeListener(this);
  }

  /**
   * Loads the selected file and scales it down to 90 pixels wide; non-images give no thumbnail.
   */
  public void loadImage()
  {
    thumbnail = null;
    // The chooser's own image filter decides what counts as an image, so null, directories and
    // other files leave the thumbnail null and nothing is painted.
    if (file == null || file.isDirectory() || !new CustomFileChooser.ImageFilter(fileChooser).accept(file))
    {
      return;
    }
    ImageIcon icon = new ImageIcon(file.getPath());
    if (icon.getIconWidth() > 90)
    {
      // A height of -1 keeps the aspect ratio, e.g. 360x240 becomes 90x60.
      icon = new ImageIcon(icon.getImage().getScaledInstance(90, -1, Image.SCALE_DEFAULT));
    }
    // An image that failed to load has no positive width and is not kept.
    if (icon.getIconWidth() > 0)
    {
      thumbnail = icon;
    }
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    String prop = e.getPropertyName();
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
    {
      file = null;
    }
    else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
    {
      file = (File) e.getNewValue();
    }
    else
    {
      return;
    }
    loadImage();
    repaint();
  }

  protected void paintComponent(Graphics g)
  {
    if (thumbnail != null)
    {
      int x = getWidth() / 2 - thumbnail.getIconWidth() / 2;
      int y = getHeight() / 2 - thumbnail.getIconHeight() / 2;
      // Centred, but x is kept at least 5, e.g. a 90-wide thumbnail in a 100-wide component starts
      // at 5, not 5.
      thumbnail.paintIcon(this, g, Math.max(x, 5), Math.max(y, 0));
    }
  }
}
