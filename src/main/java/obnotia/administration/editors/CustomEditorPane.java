/*
 * A JEditorPane subclass that adds zoom through the public scale field. When scale is above 1.0,
 * preferred size, scroll targets, viewport tracking, mouse coordinates and painting are all
 * scaled; otherwise these defer to the superclass. Caret and selection setters clamp positions
 * into the body element of an EditorHTMLDocument and silently ignore any failure. Layout is
 * skipped while that document reports loading. An ElementEditabilityEvaluator stored here is
 * pushed onto the current document and onto each EditorHTMLDocument set later.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.editors.extensions.ElementEditabilityEvaluator;

public class CustomEditorPane extends JEditorPane {

    /**
     * Shared default font that every constructed pane applies to itself.
     */
    static Font font;

    static {
        font = new Font("Serif", Font.PLAIN, 12);
    }

    boolean dontPaintInvisibleCells = false;

    boolean wrapLinesAlways;

    boolean wrapLinesAlwaysOnBody;

    /**
     * Non-null means page-layout view; setPageLayoutView also turns on body-size wrapping and a
     * grey background.
     */
    PageFormat pageLayoutFormat;

    boolean editable = true;

    boolean disableFocusRequests = false;

    /**
     * Zoom factor; only values above 1.0 change behaviour in the overrides below.
     */
    public double scale = 1.0;

    ElementEditabilityEvaluator elementEvaluator = null;
    
    public CustomEditorPane() {
    	setFont(font);
    }

    public void setDontPaintInvisibleCells(boolean paint) {
        dontPaintInvisibleCells = paint;
    }

    public boolean isDontPaintInvisibleCells() {
        return dontPaintInvisibleCells;
    }

    public void setWrapParagraphLinesAlwaysOnEditorSize(boolean wrapAlways) {
        wrapLinesAlways = wrapAlways;
    }

    public boolean isWrapParagraphLinesAlwaysOnEditorSize() {
        return wrapLinesAlways;
    }

    public void setWrapParagraphLinesAlwaysOnBodySize(boolean wrapAlways) {
        wrapLinesAlwaysOnBody = wrapAlways;
    }

    public boolean isWrapParagraphLinesAlwaysOnBodySize() {
        return wrapLinesAlwaysOnBody;
    }

    public void setPageLayoutView(PageFormat pageFormat) {
        pageLayoutFormat = pageFormat;

        // Body-size wrapping is tied to whether a page format is present, so clearing the format
        // also turns it off.
        setWrapParagraphLinesAlwaysOnBodySize(pageFormat != null);
        if(pageFormat != null) {
        	setBackground(new Color(161,161,161));
        } else setBackground(Color.white);
    }

    public PageFormat getPageLayoutView() {
        return pageLayoutFormat;
    }

    public void setDisableFocusRequests(boolean disable) {
        disableFocusRequests = disable;
    }

    public void requestFocus() {
        // While disabled, focus requests are dropped without calling the superclass.
        if(disableFocusRequests)
            return;
        super.requestFocus();
    }

    public void setEditable(boolean editable) {
        // Stored only in this field and not passed to JEditorPane, so isEditable reports this
        // value rather than the superclass state.
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();

        // Example: at scale 1.5, a superclass size of 400x300 becomes 600x450 (float product, then
        // rounded).
        if(scale > 1.0) {

            d.width = Math.round((float)scale*
                d.width);
            d.height = Math.round((float)scale*
                d.height);
        }

        return d;
    }

    public void scrollRectToVisible(Rectangle aRect) {
        if(scale > 1.0) {
            
            // Mutates the caller's rectangle in place, truncating each value; at scale 2, x=100
            // becomes 200.
            aRect.x =(int) (aRect.x*scale);
            aRect.y =(int) (aRect.y*scale);
            aRect.width =(int) (aRect.width*scale);
            aRect.height =(int) (aRect.height*scale);
        
            // Relays out the parent so it sees the scaled preferred size before scrolling to the
            // enlarged rectangle.
            getParent().doLayout();

            super.scrollRectToVisible(aRect);
            return;
        }

        super.scrollRectToVisible(aRect);
    }

    public boolean getScrollableTracksViewportWidth() {

        if(scale > 1.0) {

			int minSize =
			(int)(getUI().getMinimumSize(this).width*
			  scale);

          
		  int prefSize =
			(int)(getUI().getPreferredSize(this).width*
			  scale);
		  int parentSize;

          parentSize = getParent().getSize().width;

          // Example at scale 2: min 200 and pref 500 scale to 400 and 1000; with a parent width of
          // 600, 400 is below both, so it tracks the width (true).
          if((minSize < prefSize) && (minSize < parentSize))
              return true;
          // A scaled minimum wider than the parent that equals the preferred width means content
          // cannot shrink, so horizontal scrolling is used instead.
          if(minSize > parentSize && minSize==prefSize)
              return false;
        } 

        return super.getScrollableTracksViewportWidth();
    }
  
  public boolean getScrollableTracksViewportHeight() {

      if(scale > 1) {

          // Stops tracking the viewport height once the scaled content is taller than the visible
          // area, which allows vertical scrolling.
          if((getUI().getPreferredSize(this).height*scale) > 
			 getVisibleRect().height) {

              return false;
            }
      }

    return super.getScrollableTracksViewportHeight();
  }

  public void processMouseEvent(MouseEvent e) {

      if(scale > 1.0) {

		  // Shifts each coordinate by -(x - x/scale), mapping it to roughly x/scale; at scale 2,
		  // x=300 is shifted by -150 to 150, matching unscaled layout coordinates.
		  e.translatePoint(-(
							 (int)
							 (e.getX() - (1/scale)*e.getX())
							 ),
						   -(
							 (int)
							 (e.getY() - (1/scale)*e.getY())
							)
		  );
        
      }

      try {
          // Any throwable from default mouse handling is swallowed, so the event is simply lost.
          super.processMouseEvent(e);
      }
      catch(Throwable thr) {

      }
  }

  public void processMouseMotionEvent(MouseEvent e) {

      if(scale > 1.0) {

		  e.translatePoint(-(
							 (int)
							 (e.getX() - (1/scale)*e.getX())
							 ),
						   -(
							 (int)
							 (e.getY() - (1/scale)*e.getY())
							)
		  );
      }

      // Same coordinate mapping as processMouseEvent, but exceptions here are not caught.
      super.processMouseMotionEvent(e);
  }

  public void paint(Graphics g) {

      if(scale > 1.0) {
          // The parent is laid out and the graphics scaled before painting; the inverse scale
          // afterward restores the Graphics for whoever painted next.
          getParent().doLayout();

          ((Graphics2D)g).scale(scale, scale);
      }

      super.paint(g);

      if(scale > 1.0) {
          ((Graphics2D)g).scale(1/scale, 1/scale);
      }
    }

    public void update(Graphics g) {
        super.update(g);
    }

	public void layout() {
        try {
            // A document of another type throws ClassCastException, which is printed, and layout
            // is skipped as well.
            if(((EditorHTMLDocument)getDocument()).loading)
                return;
            super.layout();
        }
        catch(Throwable thr) {
            thr.printStackTrace();
        }
    }

    public int getCaretPosition() {
        int caretPos = super.getCaretPosition();

        try {

            EditorHTMLDocument htdoc =(EditorHTMLDocument) getDocument();
            Element elem = htdoc.getBodyElement();

            // Positions before the body start are reported as the body start; for example, a caret
            // at 0 with the body at 3 returns 3. On failure, the raw position is returned.
            if(elem != null && caretPos < elem.getStartOffset()) {
                return elem.getStartOffset();
            }

        return caretPos;
       }
        catch(Throwable thr) {

        }

        return caretPos;
    }

    public void setSelectionStart(int pos) {
        try {
			EditorHTMLDocument htdoc =(EditorHTMLDocument) getDocument();
			Element elem;
			// Only the lower bound is clamped here; if the cast fails, the selection start is not
			// set at all.
			if((elem=htdoc.getBodyElement()) != null && pos < elem.getStartOffset())
				super.setSelectionStart(elem.getStartOffset());
				else super.setSelectionStart(pos);
		} catch(Throwable thr) {
		}
    }

    public void setTempSelectedTextColor(Color color) {
		// Changes the colour without updating the highlighter's originalColor, unlike
		// setSelectedTextColor.
		super.setSelectedTextColor(color);
    }

    public void setSelectedTextColor(Color color) {
		super.setSelectedTextColor(color);
		// Records the colour as the CustomHighlighter's originalColor when that highlighter is
		// installed.
		if(getHighlighter() instanceof CustomHighlighter) {
			((CustomHighlighter)getHighlighter()).originalColor = color;
		}
    }

    public void setSelectionEnd(int pos) {
        try {
            EditorHTMLDocument htdoc =(EditorHTMLDocument) getDocument();
            Element elem;
            // Same lower-bound clamp as setSelectionStart; a failure leaves the selection end
            // unchanged.
            if((elem=htdoc.getBodyElement()) != null && pos < elem.getStartOffset())
                super.setSelectionEnd(elem.getStartOffset());
            else super.setSelectionEnd(pos);
        } catch(Throwable thr) {
        }
    }

    public void moveCaretPosition(int caretPos) {
        try {
            EditorHTMLDocument htdoc =(EditorHTMLDocument) getDocument();
            Element elem = htdoc.getBodyElement();

            // Clamps into [body start, body end - 1]; with the body spanning 3 to 50, 60 becomes
            // 49 and 1 becomes 3.
            if(elem != null && caretPos < elem.getStartOffset()) {
                super.moveCaretPosition(elem.getStartOffset());
                return;
            }

            if(elem != null && caretPos >= elem.getEndOffset()) {
                super.moveCaretPosition(elem.getEndOffset() - 1);
                return;
            }

            super.moveCaretPosition(caretPos);
        } catch(Throwable thr) {
        }
    }

    /**
     * Adds the orientation's style rules to the editor kit's shared stylesheet. Any failure is
     * swallowed, and the orientation is applied either way.
     */
    public void setComponentOrientation(ComponentOrientation orientation) {
    	try {	
			if(orientation == ComponentOrientation.LEFT_TO_RIGHT) {
				try {
					StyleSheet defaultStyles =((HTMLEditorKit)getEditorKit()).getStyleSheet();
					// Rules are read from a classpath resource into the kit's stylesheet;
					// orientations other than the two handled here load nothing.
					InputStream is = CustomHTMLEditorKit.class.getResourceAsStream("/obnotia/administration/editors/icons/obnotia.css");
					Reader r = new BufferedReader(new InputStreamReader(is));
					defaultStyles.loadRules(r,null);
					is.close();
				} catch(Throwable thr) {
				}
			} else if(orientation == ComponentOrientation.RIGHT_TO_LEFT) {
	    		// This branch has no inner catch, so its failures reach the outer catch, which
	    		// still lets the orientation be applied.
	    		StyleSheet defaultStyles =((HTMLEditorKit)getEditorKit()).getStyleSheet();
				InputStream is = CustomHTMLEditorKit.class.getResourceAsStream("/obnotia/administration/editors/icons/obnotia_rtl.css");
				Reader r = new BufferedReader(new InputStreamReader(is));
				defaultStyles.loadRules(r,null);
				is.close();
			}
    	} catch(Throwable thr) {
    	}
    	super.setComponentOrientation(orientation);
    }

    public void setText(String t) {
        super.setText(t);
    }

    public void setCaretPosition(int caretPos) {
        try {
            EditorHTMLDocument htdoc =(EditorHTMLDocument) getDocument();
            Element elem = htdoc.getBodyElement();

            // Same clamping as moveCaretPosition; on any failure the caret stays where it was.
            if(elem != null && caretPos < elem.getStartOffset()) {
                super.setCaretPosition(elem.getStartOffset());
                return;
            }

            if(elem != null && caretPos >= elem.getEndOffset()) {
                super.setCaretPosition(elem.getEndOffset() - 1);
                return;
            }

            super.setCaretPosition(caretPos);
        } catch(Throwable thr) {
        }
    }

    public void setElementEditabilityEvaluator(ElementEditabilityEvaluator evaluator) {
        elementEvaluator = evaluator;
        // Only a non-null evaluator is pushed, so passing null leaves the document's previous
        // evaluator in place.
        if(getDocument() instanceof EditorHTMLDocument && elementEvaluator != null)
            ((EditorHTMLDocument)getDocument()).setElementEditabilityEvaluator(elementEvaluator);
    }

    public ElementEditabilityEvaluator getElementEditabilityEvaluator() {
        return elementEvaluator;
    }

    public void setDocument(Document document) {
        // The evaluator is attached before the superclass installs the document, so the document
        // already has it when installed.
        if(document instanceof EditorHTMLDocument && elementEvaluator != null)
            ((EditorHTMLDocument)document).setElementEditabilityEvaluator(elementEvaluator);
        super.setDocument(document);
    }
}
