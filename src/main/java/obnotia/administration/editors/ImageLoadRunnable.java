/*
 * When run, builds an ImageIcon from the URL and stores it in the painter's image field.
 */
package obnotia.administration.editors;

import java.net.URL;

import javax.swing.ImageIcon;

class ImageLoadRunnable implements Runnable
{
    private final URL url;
    private final CustomBoxPainter painter;

    ImageLoadRunnable(CustomBoxPainter painter, URL url)
    {
        this.painter = painter;
        this.url = url;
    }

    public void run() { painter.image = new ImageIcon(url); }
}
