/*
 * Displays an HTML frame element as an embedded, non-editing HTMLEditor pane. createComponent
 * builds the pane and, when the element has a SRC, schedules loading that address, resolved
 * against the document base, on the Swing event thread. Spans are fixed: minimum 5 on both axes,
 * maximum unbounded.
 */
package obnotia.administration.editors;

import java.awt.Component;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

public class CustomFrameView extends ComponentView {
	public CustomFrameView(Element elem) {
		super(elem);
	}

	/**
	 * attribs stays null unless assigned, so getAttributes falls back to the style sheet's view
	 * attributes; pane is the editor that the loader fills.
	 */
	AttributeSet attribs;
	HTMLEditor pane;

	public AttributeSet getAttributes() {
		if (attribs == null) {
			return ((EditorHTMLDocument)getElement().getDocument()).getStyleSheet().getViewAttributes(this);
		} else {
			return attribs;
		}
	}

	protected Component createComponent(){
	  	pane = new HTMLEditor(false, false, false, false, false, false);
	  	if (getElement().getAttributes().getAttribute(HTML.Attribute.SRC) != null){
			//load the frame source later on the event dispatch thread
			try {
				// A SRC that cannot be resolved, or one that resolves to the document base itself,
				// ends loading silently, so a frame never loads its own page; errors while opening
				// are printed.
				Runnable loader = new Runnable(){
					public void run(){
						try {
						URL url = null;
						try {
							url = new URL(((EditorHTMLDocument)getElement().getDocument()).getBase(),getElement().getAttributes().getAttribute(HTML.Attribute.SRC).toString());
						} catch(Throwable thr){
							return;
						}
						if (url == null) return;
						if (url.toString().equals(String.valueOf(((EditorHTMLDocument)getElement().getDocument()).getBase()))){
							return;
						}
						pane.openLocation(url);
						pane.setBrowsingInPreviewEnabled(true);
						} catch (Throwable thr){
							thr.printStackTrace();
						}
					}
				};
				SwingUtilities.invokeLater(loader);
			} catch(Throwable thr){
			}
	  	}
		return pane;
	}

	/**
	  * Fixed minimum span.
	  */
	public float getMinimumSpan(int axis) {
		return 5;
	}  
   
	/**
	  * Unbounded maximum span.
	  */	  
	public float getMaximumSpan(int axis) {
		return Integer.MAX_VALUE;
	}

}
