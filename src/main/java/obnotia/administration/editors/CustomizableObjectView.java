package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.html.ObjectView;

/**
 * OBJECT or APPLET marked use_custom_object_rendering="true": the class named by classid is
 * created as a component and given the PARAM values.
 */
public class CustomizableObjectView extends ObjectView {

	public CustomizableObjectView(Element elem) {
		super(elem);
	}
}
