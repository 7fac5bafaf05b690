package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * Image view that loads its image synchronously, so the image and its real size are known as
 * soon as the view exists (the image properties dialog reads them).
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Element elem) {
		super(elem);
		// Set in the constructor, before any size is asked for, so the first layout already has
		// the real image size.
		setLoadsSynchronously(true);
	}
}
