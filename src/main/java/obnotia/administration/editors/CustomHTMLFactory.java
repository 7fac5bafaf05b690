/*
 * Picks the Swing view used to render each element of the editor's HTML document. create reads the
 * element's tag and tries the cases in a fixed order: the layering check, then form, object and
 * image tags, then block and paragraph tags (handled one way on current Java and another way on
 * JDK 1.2), then table, metadata, XML and form-control tags. When no case returns a view, the
 * standard HTMLFactory decides, and an EmptyView is used if that throws. The shadows vector is
 * shared with ShadowRepaintTask, which attaches its entries and then empties it.
 */
package obnotia.administration.editors;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * This class is responsible for creating custom views that implement custom
 * rendering details for HTML elements.
 */
public class CustomHTMLFactory extends HTMLEditorKit.HTMLFactory {

    View lastTableView;
    boolean added = false;
    /**
     * Queue of CustomTableView shadows shared by reference with ShadowRepaintTask, which appends
     * each detached entry to its attached view and then clears the queue.
     */
    Vector shadows = new Vector();
    boolean layeringDisabled = true;
    /**
     * While layeringDisabled keeps its initial true value, no element counts as layered; once it
     * is cleared, ObnotiaUtilities.isLayered decides.
     */
    boolean isLayered(Element elem) {
      if (layeringDisabled)
        return false;

      return ObnotiaUtilities.isLayered(elem);
    }
    /**
     * Builds a CustomTableView over lastTableView's element and appends it as a child of
     * lastTableView; does nothing while lastTableView is null.
     */
    private void addShadow() {
      if (lastTableView != null) {
        lastTableView.getParent();
        CustomTableView customView = new CustomTableView(lastTableView.getElement(), lastTableView, true);
        lastTableView.append(customView);
      }
    }
    
    boolean count = false;
    public View create(Element elem) {
    // For HTML elements the name attribute holds an HTML.Tag; any other value skips every custom
    // case and goes straight to super.create.
    Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
    String ver = null;
    String os = null;

    // Reading system properties can throw a SecurityException; in that case ver and os stay null,
    // which turns off both version-dependent groups of cases below.
    try {  
    ver = System.getProperty("java.version");
    os = System.getProperty("os.name");
    
    } catch (Throwable thr) {

    }
        
        if (o instanceof HTML.Tag) {
            HTML.Tag kind = (HTML.Tag) o;

            // Checked before any tag-specific case, so a layered element of any tag gets a
            // CustomLayerView.
            if (isLayered(elem)) {
              return new CustomLayerView(elem);
            }
            
            if (kind == HTML.Tag.FORM) {
                return new CustomFormView(elem, BoxView.Y_AXIS);
            } else if (kind == HTML.Tag.OBJECT || kind == HTML.Tag.APPLET) {
                
                // Looked up by a plain string key; only a value whose toString is "true", in any
                // letter case, selects CustomizableObjectView, and a missing or different value
                // gives CustomObjectView.
                Object custom_rendering = elem.getAttributes().getAttribute("use_custom_object_rendering");
                if (custom_rendering != null && custom_rendering.toString().equalsIgnoreCase("true")) {
                    return new CustomizableObjectView(elem);
                } else {
                    return new CustomObjectView(elem);
                }

            } else if (kind == HTML.Tag.IMG) {
                return new CustomImageView(elem);

          } else if (ver != null && os != null && !ver.startsWith("1.2") && HTMLEditor.imageAlignmentActive) {

            // This group runs only when both properties were read, java.version does not start
            // with "1.2" and HTMLEditor.imageAlignmentActive is set. For example, "1.8.0_292"
            // enters it, while "1.2.2" goes to the JDK 1.2 group.
            if (kind == HTML.Tag.IMPLIED) {
              // An implied paragraph whose white-space is "pre" keeps its line breaks in a
              // PreParagraphView; any other value, or none, gives CustomParagraphView.
              String ws = (String) elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
              if ((ws != null) && ws.equals("pre")) {
                return new PreParagraphView(elem);
              } else {
                return new CustomParagraphView(elem);
              }
            } else if ( (kind == HTML.Tag.P) ||
                 (kind == HTML.Tag.H1) ||
                 (kind == HTML.Tag.H2) ||
                 (kind == HTML.Tag.H3) ||
                 (kind == HTML.Tag.H4) ||
                 (kind == HTML.Tag.H5) ||
                 (kind == HTML.Tag.H6) ||
                 (kind == HTML.Tag.DT)) {
               return new CustomParagraphView(elem);
            } else if (kind == HTML.Tag.HR) {
               return new HRuleView(elem);
                
            } else if (kind.toString().equalsIgnoreCase("iframe")) {
             // The iframe case is matched on the tag's name string, not on a constant.
             return new IFrameView(elem);
            } else if (kind == HTML.Tag.BODY) {
               return new CustomBodyView(this, elem, BoxView.Y_AXIS);
            } else if (kind == HTML.Tag.CONTENT) {
               return new CustomInlineView(this, elem);
                
            } else if (kind == HTML.Tag.BR) {
               return new CustomBRView(elem);
                
            } else if ( (kind == HTML.Tag.HTML)) {
               return new CustomBlockView(elem, View.Y_AXIS);
            } else if ((kind == HTML.Tag.OL) || (kind == HTML.Tag.UL)) {
              return new CustomListView(elem);
            } else if ( 
              kind == HTML.Tag.A &&
                 (ObnotiaUtilities.getStyleSheetCSSValueForElement(elem, CSS.Attribute.DISPLAY) != null) && 
                 (ObnotiaUtilities.getStyleSheetCSSValueForElement(elem, CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("block"))
                
            ) {
               return new CustomParagraphView(elem);
                

            } else  if ( 
              elem.getName().equalsIgnoreCase("nav") || elem.getName().equalsIgnoreCase("footer") || elem.getName().equalsIgnoreCase("section") || elem.getName().equalsIgnoreCase("article") || elem.getName().equalsIgnoreCase("aside") || elem.getName().equalsIgnoreCase("header") ) {
              // Elements whose getName is nav, footer, section, article, aside or header, in any
              // letter case, are laid out as vertical blocks like a div.
              return new CustomBlockView(elem, View.Y_AXIS);
              
            } else if ((kind == HTML.Tag.LI) ||
                        (kind == HTML.Tag.CENTER) ||
                        (kind == HTML.Tag.DL) ||
                        (kind == HTML.Tag.DD) ||
                        (kind == HTML.Tag.DIV) ||
                        (kind == HTML.Tag.BLOCKQUOTE) ||
                        (kind == HTML.Tag.PRE) ||
                        (kind == HTML.Tag.CAPTION) ||
                        (kind == HTML.Tag.FORM)  ||
                        kind.toString().equalsIgnoreCase("fieldset") ) {
               
              // The folding flag must be defined on the element's own attributes and must equal
              // the String "true" exactly. Uppercase "TRUE" or a flag inherited from a parent
              // gives a plain block view.
              if ( elem.getAttributes().getAttribute("textfolding") != null && elem.getAttributes().isDefined("textfolding") &&
                    elem.getAttributes().getAttribute("textfolding").equals("true")
                                                     ) 
              { 
                return new FoldingView( elem, View.Y_AXIS);
              }  

            return new CustomBlockView(elem, View.Y_AXIS);
        }
        } else if (ver != null && os != null && ver.startsWith("1.2") ) {  
            
              // for JDK1.2 only
          if (kind == HTML.Tag.IMPLIED) {
            // On JDK 1.2 a "pre" implied paragraph uses the standard view, and other paragraphs
            // use the simpler CustomSimpleParagraphView.
            String ws = (String) elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
            if ((ws != null) && ws.equals("pre")) {
              return super.create(elem);
            } else {
              return new CustomSimpleParagraphView(elem);
            }
          } else if ( (kind == HTML.Tag.P) ||
                      (kind == HTML.Tag.H1) ||
                      (kind == HTML.Tag.H2) ||
                      (kind == HTML.Tag.H3) ||
                      (kind == HTML.Tag.H4) ||
                      (kind == HTML.Tag.H5) ||
                      (kind == HTML.Tag.H6) ||
                      (kind == HTML.Tag.DT)) {
            return new CustomSimpleParagraphView(elem);
          } else if (kind == HTML.Tag.FORM) {
            return new CustomFormView(elem, BoxView.Y_AXIS);
           } else if ((kind == HTML.Tag.OL) || (kind == HTML.Tag.UL)) {
            return new CustomSimpleListView(elem);
          } 
        } 
            
            // Reached by tags that neither version group returned a view for, and by every tag
            // when the Java version could not be read. Rows and cells are laid out as vertical
            // blocks.
            if (kind == HTML.Tag.TR) {
                return new CustomBlockView(elem, View.Y_AXIS);

            } else if (kind == HTML.Tag.TD || kind == HTML.Tag.TH){
                return new CustomBlockView(elem, View.Y_AXIS);

            } else if(kind == HTML.Tag.TABLE) {
                
                // A table gets a TableView for the element.
                TableView defaultView = new TableView(elem);

                if (defaultView != null) {
                    return defaultView;
                } else 
                    lastTableView = defaultView;
                return defaultView;
            } else if (kind == HTML.Tag.TITLE || kind == HTML.Tag.META || kind == HTML.Tag.LINK || kind == HTML.Tag.STYLE || kind == HTML.Tag.SCRIPT || kind == HTML.Tag.AREA || kind == HTML.Tag.MAP || kind == HTML.Tag.PARAM || kind == HTML.Tag.APPLET) {
                // Head, script and map-related tags get CustomUnknownTagView, as comments do
                // below.
                return new CustomUnknownTagView(elem);

            } else if (kind == HTML.Tag.SPAN) {
                // Spans use the standard Swing InlineView, not CustomInlineView.
                return new InlineView(elem);

            } else if (kind == HTML.Tag.CONTENT) {
               return new CustomInlineView(this, elem);

            } else if  (kind == HTML.Tag.COMMENT) {
                return new CustomUnknownTagView(elem);
              
            } else if (kind instanceof HTML.UnknownTag) {
              // Tags Swing does not know are looked up by name in the grammar specification. A
              // Boolean true marks an empty tag. Otherwise, when all block tags are treated as
              // blocks, the view is a block view. Failing that, a missing mode or "INLINE_TAG"
              // gives the block-inline view, and "BLOCK_TAG" or any other mode gives the block
              // view. A tag not in the grammar gets CustomUnknownTagView.
              Object tagType = CustomXMLTagsGrammarSpecification.getGrammarSpecification().get(kind.toString());
              if (tagType != null) {
                if (((Boolean)tagType).booleanValue() == true) {
                  return new CustomEmptyXMLTagView(elem);
                } else {
                  String tagName = kind.toString();
                  Hashtable renderingMappingTable = CustomXMLTagsGrammarSpecification.getRenderingModesSpecification();
                  String renderingMode = (String)renderingMappingTable.get(tagName);
                  if (CustomXMLTagsGrammarSpecification.isTreatAllBlockTagsAsBlocks()) {
                    return new CustomBlockXMLTagView(elem, View.Y_AXIS); 
                  } else  if (renderingMode == null) {
                    return new CustomBlockInlineXMLTagView(elem, View.Y_AXIS); 
                  } else if (renderingMode.equals("BLOCK_TAG")) {
                    return new CustomBlockXMLTagView(elem, View.Y_AXIS); 
                  } else if (renderingMode.equals("INLINE_TAG")) {
                    return new CustomBlockInlineXMLTagView(elem, View.Y_AXIS); 
                  } else {
                    return new CustomBlockXMLTagView(elem, View.Y_AXIS); 
                  }
                  
                }
              }    else {
                return new CustomUnknownTagView(elem);
              }
                
            } else if (kind == HTML.Tag.INPUT || kind == HTML.Tag.SELECT || kind == HTML.Tag.TEXTAREA) {

              return new CustomFormInputView(elem);
              
      
            }
      
        }
        
          // Any Throwable from the default factory becomes an EmptyView for the element, so create
          // returns a view and does not pass the error to its caller.
          try {    
            return super.create(elem);
          } catch (Throwable thr) {
            return new EmptyView(elem);
          }
    }
    
    
  static class CustomLabelView extends LabelView {

    private final CustomHTMLFactory factory;

    public CustomLabelView(CustomHTMLFactory factory, Element elem) {
      super(elem);
      this.factory = factory;
    }

  }

  static class CustomInlineView extends InlineView {

    private final CustomHTMLFactory factory;

    public CustomInlineView(CustomHTMLFactory factory, Element elem) {
      super(elem);
      this.factory = factory;
    }

    /**
     * Uses the hosting component's metrics when there is one, and the default Toolkit's metrics
     * otherwise, so text can be measured before the view is placed in a component.
     */
    @Override
    protected FontMetrics getFontMetrics() {
      final Container c = getContainer();
      return c != null ? c.getFontMetrics(getFont()) : Toolkit.getDefaultToolkit().getFontMetrics(getFont());
    }

  }
  
    
}
