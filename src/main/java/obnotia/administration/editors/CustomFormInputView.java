/*
 * Renders HTML form inputs inside the editor's text views by creating a Swing component for each
 * element and sizing it from the document's style sheet. The span queries first take an explicit
 * CSS width or height. Next they report zero when this view or its parent is hidden. Otherwise
 * they defer to FormView or, for custom tags, to the created component's preferred width.
 * createComponent builds a JButton for type "button", and for a "custom_tag" element with
 * adapter_type "mathml" it wraps a panel in a tag adapter cached on the element's attributes. The
 * formComponent and customComponent fields it sets drive later painting, sizing and image capture.
 */
package obnotia.administration.editors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.editors.adapters.CustomTagAdapter;
import obnotia.administration.editors.adapters.GenericTagAdapter;

/**
 * This class is used for displaying HTML form input elements
 * and custom tags such as the equation editor.
 */
public class CustomFormInputView extends javax.swing.text.html.FormView implements CSSLayoutViews{
	
	/**
	 * This is a method of CSSLayoutViews.
	 * This method will return true if the target
	 * view has the style attribute position = absolute;
	 *  
	 */
	public boolean isAbsolutePositioning(){
		// The element's own attributes are checked first, then the style-sheet view attributes
		// from getAttributes; a hit in either gives true. Only a value equal to the String
		// "absolute" matches, so case matters.
		if (
			getElement().getAttributes().getAttribute("position") != null &&
			getElement().getAttributes().isDefined("position") && 
			getElement().getAttributes().getAttribute("position").equals("absolute")
		) {
			return true;
		} else if (
			getAttributes().getAttribute("position") != null &&
			getAttributes().getAttribute("position").equals("absolute")
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is a method of CSSLayoutViews.
	 * This method will return true if the target
	 * view has the style attribute position = relative;
	 *  
	 */
	public boolean isRelativePositioning(){
		// Same two-source lookup as isAbsolutePositioning, matching the String "relative".
		if (
			getElement().getAttributes().getAttribute("position") != null &&
			getElement().getAttributes().isDefined("position") && 
			getElement().getAttributes().getAttribute("position").equals("relative")
		) {
			return true;
		} else if (
			getAttributes().getAttribute("position") != null &&
			getAttributes().getAttribute("position").equals("relative")
		) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 *  This is a method of CSSLayoutViews.
	 */
	public int getAbsoluteX(){
		// Absolute coordinates and margins are all computed by ObnotiaUtilities from this view.
		return ObnotiaUtilities.getAbsoluteX(this);
	}


	/**
	 *  This is a method of CSSLayoutViews.
	 */
	public int getAbsoluteY(){
		return ObnotiaUtilities.getAbsoluteY(this);
	}


	/**
	 * This is a method of CSSLayoutViews.
	 */
	public int getLeftMargin(){
		return ObnotiaUtilities.getLeftMargin(this);
	}

	/**
	 * This is a method of CSSLayoutViews.
	 */
	public int getRightMargin(){
		return ObnotiaUtilities.getRightMargin(this);
	}
	
	boolean margin_right_em = false;
	boolean margin_left_em = false;
	
	/**
	 * This is a method of CSSLayoutViews.
	 */
	public int getBottomMargin(){
		return ObnotiaUtilities.getBottomMargin(this);
	}

	/**
	 * This is a method of CSSLayoutViews.
	 */
	public int getTopMargin(){
		return ObnotiaUtilities.getTopMargin(this);
	}


	public CustomFormInputView(Element elem){
		super(elem);
	}

	
	/**
	 * Attributes come from the style sheet of the EditorHTMLDocument rather than from the element,
	 * so CSS rules are included; a document of another type fails the cast with
	 * ClassCastException.
	 */
	public AttributeSet getAttributes(){
		StyleSheet sheet = ((EditorHTMLDocument)getElement().getDocument()).getStyleSheet();
		AttributeSet attr = sheet.getViewAttributes(this);
		return attr;
	}
	
	/**
	 * The default method from the FormView module,
	 * wrapped by a try-catch block that ignores
	 * any failure.
	 */
	 protected void submitData(String data) {
	 	try {
		 	super.submitData(data);
	 	} catch(Throwable thr){
	 	}
	 }
	 

	/**
	 * Paint
	 */
	public void paint(Graphics graphics,Shape allocation){
		// Nothing is painted until createComponent has stored a component, and the wrapper holding
		// that component must itself be attached to a parent.
		if (formComponent  == null) return;
		Component comp = formComponent.getParent();
		if (comp.getParent() == null) {
			return;
		}
		// A view hidden by CSS, or inside a hidden parent, has its wrapper collapsed to a
		// preferred size of 0x0 so it takes no room, and super.paint is skipped.
		if (
			(
				(getParent() != null) &&
				(ObnotiaUtilities.isViewNotVisible(getParent(), ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
			) ||
			(ObnotiaUtilities.isViewNotVisible(this, ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
		) {
			comp = formComponent.getParent();
			if (comp != null) comp.setPreferredSize(new Dimension(0,0));
			else ((JComponent)formComponent).setPreferredSize(new Dimension(0,0));
			return;
		}
		super.paint(graphics,allocation);
	}

	/**
	 * Only moves the wrapper to the allocation's bounds, using the bounding box when the shape is
	 * not a Rectangle, and draws nothing itself; formComponent must be non-null here.
	 */
	public void paint_(Graphics graphics,Shape allocation){
		Component comp = formComponent.getParent();
		if (comp!=null) {
			Rectangle alloc = null;
			if (allocation instanceof Rectangle) 
				alloc = (Rectangle)allocation;
			else 
				alloc = allocation.getBounds();
			comp.setBounds(alloc.x, alloc.y, alloc.width,alloc.height);
		}
	}


	
	/**
	 * Set by createComponent for a mathml custom tag; the span methods then use the component's
	 * preferred width on the X axis.
	 */
	boolean customComponent = false;


	/**
	 * Holds the component last returned by createComponent; it is null before that, and it stays
	 * unchanged when the view was hidden at creation.
	 */
	Component formComponent;
    /* (non-Javadoc)
     * @see javax.swing.text.View#getMaximumSpan(int)
     */
    public float getMaximumSpan(int axis) {

		// An explicit CSS width (X) or height (Y) wins outright; the utility's -1 is treated as no
		// value. For example, a style width of 120 makes the X span 120 whatever the component
		// wants.
		StyleSheet ss = ((EditorHTMLDocument)getElement().getDocument()).getStyleSheet();

		if (axis == View.X_AXIS){ 
			float width = ObnotiaUtilities.getStyleSheetCSSWidthForView(ss,this);
			if (width  != -1){
				return width;
			}
		}
	
		if (axis == View.Y_AXIS){ 
			float height = ObnotiaUtilities.getStyleSheetCSSHeightForView(ss,this);
			if (height  != -1){ 
				return height;
			}
		}
		
		//not visible
		if (
			(
				(getParent() != null) &&
				(ObnotiaUtilities.isViewNotVisible(getParent(), ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
			) ||
			(ObnotiaUtilities.isViewNotVisible(this, ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
		) {
			// Hidden views collapse to a zero span on both axes.
			return 0;
		}
		
		AttributeSet attr = getElement().getAttributes();
		String type = (String) attr.getAttribute (HTML.Attribute.TYPE);
		if (
			(type != null) &&
			(
				type.toLowerCase().equals("button") ||
				type.toLowerCase().equals("submit") ||
				type.toLowerCase().equals("password")
			)
		) {
			// For button, submit and password inputs the superclass result is discarded and the
			// maximum equals the preferred span, so these fields never stretch beyond their
			// preferred size.
			super.getMaximumSpan(axis);
			return getPreferredSpan(axis);
		}
			
		
		// Custom tags are capped the same way, so the panel width the adapter produced becomes the
		// upper bound.
		if (customComponent) {
			//get the altered by the adapters preferredSize
			super.getMaximumSpan(axis);
			return getPreferredSpan(axis);
		} else {
			return super.getMaximumSpan(axis);
		}
    }
    
	public float getMinimumSpan(int axis) {

		StyleSheet ss = ((EditorHTMLDocument)getElement().getDocument()).getStyleSheet();

		if (axis == View.X_AXIS){ 
			float width = ObnotiaUtilities.getStyleSheetCSSWidthForView(ss,this);
			if (width  != -1){ 
				return width;
			}
		}
	
		if (axis == View.Y_AXIS){ 
			float height = ObnotiaUtilities.getStyleSheetCSSHeightForView(ss,this);
			if (height  != -1){ 
				return height;
			}
		}
		
		//not visible
		if (
			(
				(getParent() != null) &&
				(ObnotiaUtilities.isViewNotVisible(getParent(), ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
			) ||
			(ObnotiaUtilities.isViewNotVisible(this, ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
		) {
			return 0;
		} else {
			if (customComponent) {
				// Only the X axis uses the component's preferred width; the Y axis falls through
				// to FormView.
				if (customComponent && formComponent != null && axis == View.X_AXIS) {
					float preferredSpan = formComponent.getPreferredSize().width;
					return preferredSpan;
				}				
			}
		}
		
		return super.getMinimumSpan(axis);
	}

	public float getPreferredSpan(int axis) {

	  StyleSheet ss = ((EditorHTMLDocument)getElement().getDocument()).getStyleSheet();
	
   	  if (axis == View.X_AXIS){ 
	   	float width = ObnotiaUtilities.getStyleSheetCSSWidthForView(ss,this);
		if (width  != -1){ 
			return width;
		}
   	 }
	
	if (axis == View.Y_AXIS){ 
	  	float height = ObnotiaUtilities.getStyleSheetCSSHeightForView(ss,this);
		if (height  != -1){
			return height;
		}
	}
	
	//not visible
	if (
		(
			(getParent() != null) &&
			(ObnotiaUtilities.isViewNotVisible(getParent(), ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
		) ||
		(ObnotiaUtilities.isViewNotVisible(this, ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
	) {
		return 0;
	}
	
	// Uses the same order as getMinimumSpan, so for a custom component the minimum, preferred and
	// maximum X spans all agree. For example, a panel with a preferred width of 80 yields 80 for
	// all three, giving it a fixed width.
	if (customComponent && formComponent != null && axis == View.X_AXIS) {
		float preferredSpan = formComponent.getPreferredSize().width;
		return preferredSpan;
	} else {
		return super.getPreferredSpan(axis);
	}
	}



	/**
	 * Create the component that will represent the view
	 * in the UI
	 */
	protected Component createComponent(){
		//not visible
		if (
			(
				(getParent() != null) &&
				(ObnotiaUtilities.isViewNotVisible(getParent(), ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
			) ||
			(ObnotiaUtilities.isViewNotVisible(this, ((HTMLDocument)getElement().getDocument()).getStyleSheet()))
		) {
			// Returning null creates no component, so paint and getPrintableImage do nothing for a
			// view that was hidden at creation.
			return null;
		}
		
		AttributeSet attr = getElement().getAttributes();
		String type = (String) attr.getAttribute (HTML.Attribute.TYPE);
		Object model = attr.getAttribute(StyleConstants.ModelAttribute);
		// A type of "button", in any case, gets a JButton labelled with the VALUE attribute, or an
		// empty label when VALUE is missing. A model from ModelAttribute is installed and the
		// maximum size pinned to the preferred size. This path returns before the custom-tag test.
		if (type != null && type.toLowerCase().equals ("button")) {
			String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
			if (value == null) {
			    value = "";
			}
		    final JButton button = new JButton (value);
		    if (model != null) {
			button.setModel ((ButtonModel)model);
			button.setMaximumSize (button.getPreferredSize ());
		    }
		    formComponent =  button;
		   setPropertiesFromCSS(formComponent);
		   return formComponent;
		}
		// Other types start from FormView's component, which the custom-tag branch below may
		// replace.
		Component component = super.createComponent();
		//Now we test whether we need to instantiate a custom_tag_adapter
		Element elem = getElement();
		String classAttrib = (String)elem.getAttributes().getAttribute(HTML.Attribute.CLASS);
		String valueAttrib = (String)elem.getAttributes().getAttribute(HTML.Attribute.VALUE);
		String adapterType = (String)elem.getAttributes().getAttribute("adapter_type");
		// Both tests are exact and case-sensitive: class "custom_tag" and adapter_type "mathml".
		if (
			((classAttrib != null) && (classAttrib.equals("custom_tag"))) &&
			((adapterType != null) && (adapterType.equals("mathml")))
		){
			this.customComponent = true;
			Component original_com = component;
			//set attributes in the adapter
			GenericTagAdapter adapter = null;
			
			EditorHTMLDocument htdoc = (EditorHTMLDocument)elem.getDocument();
			MutableAttributeSet attribs = (MutableAttributeSet)elem.getAttributes();
			try {
				// A transparent panel with a centred, zero-gap FlowLayout becomes the visual
				// component that the adapter fills.
				component = new JPanel();
				((JComponent)component).setAlignmentY(0.6F);
				((JPanel)component).setOpaque(false);
				((JPanel)component).setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
				// The first view for an element builds a CustomTagAdapter from the VALUE entry of
				// HTMLEditor.statementsDecoding and disables it when the hosting JEditorPane is
				// not editable. Later views fetch the adapter stored under "custom_tag_adapter"
				// and give it the new panel, so the adapter outlives rebuilt views.
				if (attribs.getAttribute("custom_tag_adapter") == null){
					//begin transacting the original component into our custom component
					adapter = new CustomTagAdapter();
					adapter.setCustomTagString((String)HTMLEditor.statementsDecoding.get((String)attribs.getAttribute(HTML.Attribute.VALUE)));
					adapter.setElement(elem);
					if ((getContainer() != null) && (getContainer() instanceof JEditorPane) && (!((JEditorPane)getContainer()).isEditable())){
						adapter.setEnabled(false);
					}
					adapter.setVisualRepresentationComponent(component);
				} else {
					adapter = (CustomTagAdapter)attribs.getAttribute("custom_tag_adapter");
					adapter.setReusedVisualRepresentationComponent(component);
				}	
				
			} catch(Throwable exc){
				// On any failure, FormView's original component is treated as a JButton, restyled
				// flat with no border, margin or filled area, and shown with an error label under
				// a GenericTagAdapter.
				exc.printStackTrace();
				if (original_com != null){
					((JButton)original_com).setHorizontalTextPosition(JButton.CENTER);
					((JButton)original_com).setVerticalTextPosition(JButton.BOTTOM);
					((JButton)original_com).setMargin(new Insets(0, 0, 0, 0));
					((JButton)original_com).setBorderPainted( false );
					((JButton)original_com).setContentAreaFilled( false );
					((JButton)original_com).setBorder(null);
					adapter = new GenericTagAdapter();
					adapter.setCustomTagString((String)HTMLEditor.statementsDecoding.get((String)attribs.getAttribute(HTML.Attribute.VALUE)));
					adapter.setElement(elem);
					component = original_com;
					adapter.setVisualRepresentationComponent(component);
					((JButton)component).setText("Unable to load Vexora EquationEditor");
				}
			} 
			// Storing the adapter on the element's attributes under the document lock is what lets
			// the reuse branch above find it later; failures here are only printed.
			if (adapter != null){
				try {
					htdoc.unlock();
					htdoc.lock();
					attribs.addAttribute("custom_tag_adapter", adapter);
					htdoc.unlock();
				} catch (Throwable exc){
					exc.printStackTrace();
				}
			}
		} 
		
		// CSS font, colours and size are applied to whichever component is returned, and that
		// component is then remembered in formComponent.
		setPropertiesFromCSS(component);		
		formComponent = component;
		return component;
	}

	/**
	 * This function is used to set component attributes, according to the attributes set in the matching CSS class.
	 * It currently processes the font, the foreground and background colors,
	 * and the width and height.
	 */
	void setPropertiesFromCSS(Component component){
		// Width and height are applied separately, each keeping the other dimension of the current
		// preferred size, and values of zero or less leave that dimension alone. For example,
		// width 200 with height -1 turns a 90x24 component into 200x24. Any exception ends the
		// method silently and skips the remaining steps.
		try {
			Element elem = getElement();
			StyleSheet ss = ((EditorHTMLDocument)elem.getDocument()).getStyleSheet();
			AttributeSet sas = ss.getViewAttributes(this);
			if (sas != null){
				component.setFont(((EditorHTMLDocument)elem.getDocument()).getStyleSheet().getFont(sas));
				if (((EditorHTMLDocument)elem.getDocument()).getStyleSheet().getForeground(sas)  != null)
					component.setForeground(((EditorHTMLDocument)elem.getDocument()).getStyleSheet().getForeground(sas));
				if (((EditorHTMLDocument)elem.getDocument()).getStyleSheet().getBackground(sas)  != null)
					component.setBackground(((EditorHTMLDocument)elem.getDocument()).getStyleSheet().getBackground(sas));
			}
   	 		float width = ObnotiaUtilities.getStyleSheetCSSWidthForView(ss,this);
			float height = ObnotiaUtilities.getStyleSheetCSSHeightForView(ss,this);
			if (width > 0)
				((JComponent)component).setPreferredSize(new Dimension((int)width, component.getPreferredSize().height));
			if (height > 0)
				((JComponent)component).setPreferredSize(new Dimension(component.getPreferredSize().width, (int)height));
		} catch (Throwable thr){}
	}
	
	/**
	 * Checks to see if field is hidden
	 */
	public boolean isHiddenField(){
		// TYPE is compared with "hidden" ignoring case, and a missing TYPE gives false.
		if(
			this.getElement().getAttributes().getAttribute (HTML.Attribute.TYPE) != null &&
			this.getElement().getAttributes().getAttribute (HTML.Attribute.TYPE).toString().equalsIgnoreCase("hidden")
		) {
			return true;
		} else {
			return false;
		}
	}

	public Image getPrintableImage(){
		// Captures the component at its current on-screen size by painting it into an offscreen
		// image; it returns null before any component exists.
		if (formComponent  == null) return null;
		int imgMode = 1;
		int imgWidth = formComponent .getSize().width;
		int imgHeight = formComponent .getSize().height;
		Image img = formComponent .createImage(imgWidth,imgHeight);
		Graphics imgGraphics = img.getGraphics();
		formComponent .paintAll(imgGraphics);
		return img;
	}
	

}
