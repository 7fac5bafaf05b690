package obnotia.common;

import java.awt.Image;

/**
 * A component shown in a form input view that prints as an image of its own instead of being
 * painted.
 */
public interface PrintableView {
	/**
	 * The image to print, drawn at its own size.
	 */
	public Image getImage();
}
