package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Vertical block for a layered (absolutely positioned) element.
 */
public class CustomLayerView extends CustomBlockView {

	public CustomLayerView(Element elem) {
		// Fixed to the Y axis, so children stack top to bottom.
		super(elem, View.Y_AXIS);
	}
}
