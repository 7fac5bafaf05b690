package obnotia.administration.xmlcomponents;

import java.awt.Component;

import javax.swing.text.Element;

/**
 * Base of the components that draw an empty custom XML tag in the editor. A subclass, registered
 * by class name with CustomXMLTagsGrammarSpecification.registerTag, is created with its
 * no-argument constructor, given the tag's element, and asked for its component.
 */
public abstract class GenericEmptyXMLTagComponent {

	/**
	 * Null until setElement is called. The constructor runs before that, so read it in
	 * getComponent, not in the constructor.
	 */
	protected Element element;

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * The component shown in place of the tag; its attributes are those of element.
	 */
	public abstract Component getComponent();
}
