package obnotia.administration.editors;

import javax.swing.text.BoxView;
import javax.swing.text.Element;

/**
 * Box of frames; the block layout leaves frame sets out of its float and margin handling.
 */
public class CustomFrameSetView extends BoxView {

	public CustomFrameSetView(Element elem, int axis) {
		// A plain BoxView along the given axis, with no CSS box handling.
		super(elem, axis);
	}
}
