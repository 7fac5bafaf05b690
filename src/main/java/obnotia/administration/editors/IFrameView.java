/*
 * Renders an HTML iframe inside the editor as a Swing component that has a fixed size. Width and
 * height come first from the document stylesheet's CSS. If CSS gives none, they come from the
 * element's WIDTH and HEIGHT attributes, and otherwise they are 0. createComponent returns a panel
 * at once, and when the element has a src, it fills that panel later on the event thread with a
 * nested HTMLEditor that opens the source. Every method casts the document to EditorHTMLDocument.
 */
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

public class IFrameView extends ComponentView {

  public IFrameView(Element elem) {
    super(elem);
  }

  AttributeSet attribs;

  public AttributeSet getAttributes() {
    // While attribs is null, attributes come from the stylesheet's view attributes, so CSS rules
    // for the iframe apply.
    if (attribs == null) {
      return ((EditorHTMLDocument)getElement().
          getDocument()).getStyleSheet().getViewAttributes(this);
    }
    return attribs;
  }

  /**
   * All three span methods compute the same value per axis. The CSS helper's -1 means "not set"
   * and leads to the HTML attribute, and a final -1 becomes 0. For example, with no CSS width and
   * no WIDTH attribute the X span is 0. Any exception, including a cast failure, also yields 0.
   * Any other axis returns 0.
   */
  public float getMaximumSpan(int axis) {
    try {
      if (axis == View.X_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSWidthForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.WIDTH) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.WIDTH).
              toString());
        }
        if (result == -1f) {
          result = 0;
        }
        return result;
      } else if (axis == View.Y_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSHeightForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.HEIGHT) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.HEIGHT).
              toString());
        }
        if (result == -1f) {
          result = 0;
        }
        return result;
      } else {
        return 0;
      }
    } catch (Throwable thr) {
    }
    return 0;
  }

  /**
   * The same result as getMaximumSpan. Because minimum, preferred and maximum are equal, layout
   * can neither stretch nor shrink the iframe.
   */
  public float getPreferredSpan(int axis) {
    try {
      if (axis == View.X_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSWidthForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.WIDTH) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.WIDTH).
              toString());
        }
        if (result == -1f) {
          result = 0f;
        }
        return result;
      } else if (axis == View.Y_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSHeightForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.HEIGHT) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.HEIGHT).
              toString());
        }
        if (result == -1f) {
          result = 0f;
        }
        return result;
      } else {
        return 0;
      }
    } catch (Throwable thr) {
    }
    return 0;
  }

  /**
   * Mirrors the other two span methods; a change to the sizing rule must be made in all three to
   * keep them equal.
   */
  public float getMinimumSpan(int axis) {
    try {
      if (axis == View.X_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSWidthForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.WIDTH) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.WIDTH).
              toString());
        }
        if (result == -1f) {
          result = 0f;
        }
        return result;
      } else if (axis == View.Y_AXIS) {
        float result = ObnotiaUtilities.getStyleSheetCSSHeightForView(((EditorHTMLDocument)
            getElement().getDocument()).getStyleSheet(), this);
        if ((result == -1f) && (getElement().getAttributes().getAttribute(HTML.Attribute.HEIGHT) != null)) {
          result = ObnotiaUtilities.getNumberFromCSString(getElement().
              getAttributes().getAttribute(HTML.Attribute.HEIGHT).
              toString());
        }
        if (result == -1f) {
          result = 0f;
        }
        return result;
      } else {
        return 0;
      }
    } catch (Throwable thr) {
    }
    return 0;
  }


  /**
   * The component handed to Swing; the loader adds the nested editor to it after createComponent
   * has returned.
   */
  JPanel pane;
  protected Component createComponent() {
    pane = new JPanel();
    // Without a src attribute, the iframe shows as an empty panel of the computed size.
    if (getElement().getAttributes().getAttribute(HTML.Attribute.SRC) != null) {
      try {
        Runnable loader = new Runnable() {
          public void run() {
            try {
              final HTMLEditor browserPane = new HTMLEditor(false, false, false, false, false, false);
              URL url = new URL(((EditorHTMLDocument)getElement().
                  getDocument()).getBase(), getElement().getAttributes().
                                getAttribute(HTML.Attribute.SRC).toString());
              if (url == null) return;
              // an iframe pointing back to its own document is not embedded
              if (url.toString().
                  equals(String.valueOf( ( (EditorHTMLDocument) getElement().
                           getDocument()).getBase()))) return;
              // The nested editor hides rulers and allows browsing in preview, so it behaves as an
              // embedded viewer rather than a full editor.
              browserPane.setShowRulers(false);
              browserPane.setBrowsingInPreviewEnabled(true);
              pane.setLayout(new BorderLayout());
              pane.add(browserPane, BorderLayout.CENTER);
              browserPane.openLocation(url);
            } catch (Throwable thr) {
              thr.printStackTrace();
            }
          }
        };
        // invokeLater defers building and loading the nested editor until after view creation
        // returns. Any failure inside the loader is printed, and the pane stays empty.
        SwingUtilities.invokeLater(loader);
      } catch (Throwable thr) {
      }
    }
    return pane;
  }

}
