package obnotia.administration.editors;

import javax.swing.text.ViewFactory;

/**
 * The kit of the visual editing pane: the preview kit (style sheet, reading, writing, documents)
 * with the editing view factory. Also the anchor the CSS resources are looked up from.
 */
public class CustomHTMLEditorKit extends CustomPreviewHTMLEditorKit {

    private ViewFactory editingFactory = new CustomHTMLFactory();

    public ViewFactory getViewFactory() {
        // The external factory is used only when both its class name and its instance are set;
        // otherwise the editing factory is used.
        if (externalHTMLFactoryClassName != null && externalFactory != null)
            return externalFactory;
        return editingFactory;
    }
}
