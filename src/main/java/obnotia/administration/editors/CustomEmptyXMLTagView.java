/*
 * Renders an empty XML tag element as an embedded Swing component. The tag name is looked up in
 * the grammar mapping to get a class name, and the class is instantiated reflectively; a
 * GenericEmptyXMLTagComponent is bound to the element and supplies the component. Otherwise, or on
 * any failure, a red borderless button labelled with the tag is used and remembered as the
 * placeholder, whose preferred size then drives the span methods.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

import obnotia.administration.xmlcomponents.GenericEmptyXMLTagComponent;

public class CustomEmptyXMLTagView extends ComponentView {

    public CustomEmptyXMLTagView(Element elem) {
        super(elem);
    }

    Component placeholder;

    protected Component createComponent() {

        String tagName = getElement().getAttributes().getAttribute(StyleConstants.NameAttribute).
            toString();

        String className = (String) CustomXMLTagsGrammarSpecification.getGrammarComponentMapping().get(tagName);

        if(className != null) {
            try {

                // Requires a no-argument constructor; failures are printed and fall through to the
                // placeholder, as do instances of other types.
                Object comp =
                    Class.forName(className).newInstance();
                if(comp instanceof GenericEmptyXMLTagComponent) {
                    GenericEmptyXMLTagComponent currComponent = (GenericEmptyXMLTagComponent) comp;
                    currComponent.setElement(getElement());
                    return currComponent.getComponent();
                }

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            };
        }

        JButton component =
            new JButton("&lt;" + tagName + "/&gt;");
        component.setUI(new BasicButtonUI());
        component.setOpaque(false);
        component.setBorderPainted(false);
        component.setForeground(Color.red);

        component.setMargin(new Insets(0,0,0,0));
        // Vertical alignment that ComponentView uses to place the button within the line.
        component.setAlignmentY(0.70f);

        // Set only for the fallback button; mapped components leave it null, so spans defer to
        // ComponentView.
        placeholder = component;

        return component;
    }

    public float getPreferredSpan(int axis) {
        // Preferred and maximum spans both equal the placeholder's preferred size, so it never
        // stretches.
        if(placeholder != null && axis == View.X_AXIS) {
            return placeholder.getPreferredSize().width;
        }
        if(placeholder != null && axis == View.Y_AXIS) {
            return placeholder.getPreferredSize().height;
        }
        return super.getPreferredSpan(axis);
    }

    public float getMaximumSpan(int axis) {
        if(placeholder != null && axis == View.X_AXIS) {
            return placeholder.getPreferredSize().width;
        }
        if(placeholder != null && axis == View.Y_AXIS) {
            return placeholder.getPreferredSize().height;
        }
        return super.getMaximumSpan(axis);
    }

    public float getMinimumSpan(int axis) {
        // The minimum width is 0 whenever the X axis is asked, so the view can shrink
        // horizontally; on the Y axis the placeholder's height applies when set.
        if(axis == View.X_AXIS)
            return 0;
        if(placeholder != null && axis == View.X_AXIS) {
            return placeholder.getPreferredSize().width;
        }
        if(placeholder != null && axis == View.Y_AXIS) {
            return placeholder.getPreferredSize().height;
        }
        return super.getMinimumSpan(axis);
    }
}
