package obnotia.administration.editors.adapters;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.text.Element;

/**
 * Links a custom tag kept in the document as a placeholder INPUT element to the component that
 * shows it. This base shows nothing of its own: the holder it is given stands for the tag and
 * tells the tag's markup in its tool tip.
 */
public class GenericTagAdapter {

	/** The original markup of the tag; may be null. */
	protected String customTagString;
	protected Element element;
	protected boolean enabled = true;
	protected Component visualRepresentationComponent;

	public void setCustomTagString(String customTagString) {
		this.customTagString = customTagString;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * False in a read-only pane: the tag can then not be changed through its component.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Before any holder is given, only the flag is stored; setVisualRepresentationComponent
		// applies it later.
		if (visualRepresentationComponent != null)
			visualRepresentationComponent.setEnabled(enabled);
	}

	public void setVisualRepresentationComponent(Component holder) {
		visualRepresentationComponent = holder;
		holder.setEnabled(enabled);
		// Only a JComponent takes a tool tip; any other holder gets just the enabled state.
		if (holder instanceof JComponent)
			((JComponent) holder).setToolTipText(customTagString);
	}

	/**
	 * The view of the element was built again and hands over a new holder.
	 */
	public void setReusedVisualRepresentationComponent(Component holder) {
		// The base keeps no component of its own, so a rebuilt view is set up like a new one.
		setVisualRepresentationComponent(holder);
	}
}
