/*
 * Embeds the HTMLEditor component in an AWT Container so that an Oracle Forms VBean can host it.
 * The public methods are mostly thin forwards to the single editor built in the constructor.
 * Mouse, focus, key, document and action events from the editor all funnel into
 * dispatchOracleFormsEvent. When custom dispatching is enabled, that method finds the enclosing
 * VBean and sends it a CustomEvent with the text "name==>event", optionally filtered by a name
 * mask and a key mask. Content lengths and portions are read from cached strings that every
 * document change clears, so the host can pull large content in chunks.
 */
package obnotia.administration.editors;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.View;
import javax.swing.text.html.StyleSheet;

import oracle.forms.ui.BeanManager;
import oracle.forms.ui.CustomEvent;
import oracle.forms.ui.CustomListener;
import oracle.forms.ui.VBean;

/**
 * A wrapper bean for the Obnotia JSyndrome HTMLEditor.
 */

public class HTMLEditorOracleBean extends Container implements ActionListener, MouseListener, MouseMotionListener, FocusListener, DocumentListener, KeyListener
{
    public int getFOXMLContentLenght(){
        return htmlEditor.getFOXMLContentLenght();
    }

    public String getFOXMLContentPortion(int offset, int length){
        return htmlEditor.getFOXMLContentPortion(offset, length);
    }

    public String getFOXMLContent(){
        return htmlEditor.getFOXMLContent();
    }

    public void setWrapTextInHTMLSourcePane(boolean wrap){
        htmlEditor.setWrapTextInHTMLSourcePane(wrap);
    }


    public void setMSWordStyleTables(boolean MSWordStyleTables) {
        htmlEditor.setMSWordStyleTables(MSWordStyleTables);
    }

    public boolean isMSWordStyleTables(){
        return htmlEditor.isMSWordStyleTables();
    }

    public void setDisableToolbarItems(String toolbarItemNames){
        htmlEditor.setDisableToolbarItems(toolbarItemNames);
    }

    public void setEnableToolbarItems(String toolbarItemNames){
        htmlEditor.setEnableToolbarItems(toolbarItemNames);
    }

    /**
     * Forwards only to the editor and does not call the Container implementation, so this
     * container's own enabled flag stays unchanged. isEnabled below likewise reports the editor's
     * state, not the container's.
     */
    public void setEnabled(boolean enabled){
        htmlEditor.setEnabled(enabled);
    }

    public boolean isEnabled(){
        return htmlEditor.isEnabled();
    }

    public void setEscapeEntities(boolean escape) {
        htmlEditor.setEscapeEntities(escape);
    }

    public boolean isEscapeEntities(){
        return htmlEditor.isEscapeEntities();
    }

    /**
     * Listens to the parent only once the component has been attached to it. This lets focusGained
     * see focus arriving on the hosting component and pass it into the editor. removeNotify
     * unregisters the same listener.
     */
    public void addNotify() {
        super.addNotify();
        getParent().addFocusListener(this);
    }

    /**
     * Detaches from the parent and releases the BeanManager before the peer goes away. Clearing
     * the handler gets its own try, so a failure there still lets the custom listener be removed.
     * beanManager and listener are nulled only when both were set.
     */
    public void removeNotify() {
        // The parent can already be gone during teardown, so it is checked here. In addNotify it
        // is used without a check.
        if (getParent()!=null){
            getParent().removeFocusListener(this);
        }
        try{
            if (beanManager!=null && listener!=null){
                try{
                    beanManager.setHandler(null);
                }catch(Throwable thr){}

                // The cast matches the one used when dispatchOracleFormsEvent registered the
                // handler. Removing that same object undoes the registration.
                beanManager.removeCustomListener((CustomListener)listener.getHandler());
                beanManager=null;
                listener=null;
            }
        }catch(Throwable thr){}

        super.removeNotify();
    }

	/**
	 * Build order matters: the look and feel is set before the editor exists, so the editor's
	 * Swing parts are created under it. Listeners are attached before the editor is added to this
	 * container. A look-and-feel failure is ignored and leaves the current one in place.
	 */
	public HTMLEditorOracleBean()
	{
        try
        {
            // UIManager.setLookAndFeel is a JVM-wide setting, so it also affects other Swing
            // components created afterwards in the same process.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName() );
            SwingUtilities.updateComponentTreeUI(this);
        }catch(Exception ex){ }


		setLayout(new BorderLayout());
		htmlEditor = new HTMLEditor(true, true, true, true, true, true);

        // disable the "moving" of the toolbars
        try{
            htmlEditor.getEditingToolBar().setFloatable(false);
            htmlEditor.getFormattingToolBar().setFloatable(false);
        }catch(Throwable thr){}


        // Document changes from any source reach insertUpdate, removeUpdate and changedUpdate.
        // Those methods clear the cached content strings and forward the change to Forms.
        htmlEditor.addDocumentListener(this);

        // Mouse, focus, motion and key listeners go on the pane returned by
        // getInternalJEditorPane. Their events arrive here with that pane as the source.
        htmlEditor.getInternalJEditorPane().addMouseListener(this);
        htmlEditor.getInternalJEditorPane().addFocusListener(this);
        htmlEditor.getInternalJEditorPane().addMouseMotionListener(this);

        htmlEditor.getInternalJEditorPane().addKeyListener(this);

        // Removing the menu bar's "takeFocus" action means its key binding no longer pulls focus
        // onto the menu bar. Any failure, including a missing UI action map, is ignored.
        try{
            // remove the "takeFocus" keybinding from the html editor menubar
            if (htmlEditor.getMenuBar()!=null)
            SwingUtilities.getUIActionMap(htmlEditor.getMenuBar()).remove("takeFocus");
        }catch(Throwable thr){}


		add(htmlEditor);
        // Logs the editor version to standard output once per constructed bean.
        System.out.println("Obnotia JSyndrome HTMLEditorOracleBean started -> v. "+HTMLEditor.getEditorVersion());
    }

    /**
     * Off by default. Until it is set to true, dispatchOracleFormsEvent neither looks up the VBean
     * nor sends anything.
     */
    boolean customEventsDispatchingEnabled = false;
    public void setEnableCustomEventDispatching(boolean customEventsDispatchingEnabled){
        this.customEventsDispatchingEnabled = customEventsDispatchingEnabled;
    }

    public boolean isEnableCustomEventDispatching() {
        return customEventsDispatchingEnabled;
    }

    /**
     * With the mask null, every named event is dispatched. Otherwise the event name is searched
     * case-insensitively inside the mask text. For example, the mask "keyPressed,mouseClicked"
     * lets "keypressed" and "mouseClicked" through and blocks "mouseMoved".
     */
    String customEventsMask = null;
    public void setCustomEventDispatchingMask(String eventMask) {
        this.customEventsMask = eventMask;
    }

    /**
     * Returns to the unfiltered state in which every event name passes.
     */
    public void resetCustomEventDispatchingMask(){
        this.customEventsMask = null;
    }

    /**
     * Each mouse callback only tags the event with its name. All enabling and filtering decisions
     * happen in dispatchOracleFormsEvent.
     */
    public void mouseReleased(MouseEvent me) {
        dispatchOracleFormsEvent("mouseReleased", me);
    }

    public void mousePressed(MouseEvent me) {
        dispatchOracleFormsEvent("mousePressed", me);
    }

    public void mouseExited(MouseEvent me) {
        dispatchOracleFormsEvent("mouseExited", me);
    }

    public void mouseEntered(MouseEvent me) {
        dispatchOracleFormsEvent("mouseEntered", me);
    }

    public void mouseClicked(MouseEvent me) {
        dispatchOracleFormsEvent("mouseClicked", me);
    }

    public void mouseMoved(MouseEvent me) {
        dispatchOracleFormsEvent("mouseMoved", me);
    }

    public void mouseDragged(MouseEvent me) {
        dispatchOracleFormsEvent("mouseDragged", me);
    }


    /**
     * This listener is registered both on the parent (in addNotify) and on the inner pane. When
     * the parent gains focus, focus is pushed into the editor. Events from either source are then
     * dispatched as "focusGained".
     */
    public void focusGained(FocusEvent fe) {
        if (fe.getSource()==getParent()){
            requestFocus();
        }
        dispatchOracleFormsEvent("focusGained", fe);
    }

    public void focusLost(FocusEvent fe) {
        dispatchOracleFormsEvent("focusLost", fe);
    }


    /**
     * Clearing the three cached strings forces the next length or portion call to fetch fresh
     * content from the editor.
     */
    public void resetBuffers(){
        contentBuffer = null;
        bodyContentBuffer = null;
        multipartContentBuffer = null;
    }


    /**
     * The caches are cleared at once so that a read right after the edit sees the new text. The
     * Forms notification is posted with invokeLater so it runs after the current listener call
     * returns. If posting throws, the event is dispatched synchronously instead.
     */
    public void removeUpdate(DocumentEvent de) {
        resetBuffers();
        try{
            // The local class keeps its own reference to the event for the deferred run.
            class DispatchTask implements Runnable {
                DocumentEvent de;
                DispatchTask(DocumentEvent de) {
                    this.de = de;
                }
                public void run() {
                    dispatchOracleFormsEvent("removeUpdate", de);
                }
            }
            SwingUtilities.invokeLater(new DispatchTask(de));
        }catch(Throwable thr){
            dispatchOracleFormsEvent("removeUpdate", de);
        }
    }

    /**
     * Same scheme as removeUpdate: clear the caches now and defer the dispatch, falling back to an
     * immediate dispatch.
     */
    public void insertUpdate(DocumentEvent de) {
        resetBuffers();
        try{
            class DispatchTask implements Runnable {
                DocumentEvent de;
                DispatchTask(DocumentEvent de) {
                    this.de = de;
                }
                public void run() {
                    dispatchOracleFormsEvent("insertUpdate", de);
                }
            }
            SwingUtilities.invokeLater(new DispatchTask(de));
        }catch(Throwable thr){
            dispatchOracleFormsEvent("insertUpdate", de);
        }
    }

    /**
     * Attribute-only changes also clear the caches, because they alter the generated HTML even
     * when the plain text is unchanged.
     */
    public void changedUpdate(DocumentEvent de) {
        resetBuffers();
        try{
            class DispatchTask implements Runnable {
                DocumentEvent de;
                DispatchTask(DocumentEvent de) {
                    this.de = de;
                }
                public void run() {
                    dispatchOracleFormsEvent("changedUpdate", de);
                }
            }
            SwingUtilities.invokeLater(new DispatchTask(de));
        }catch(Throwable thr){
            dispatchOracleFormsEvent("changedUpdate", de);
        }
    }



    // spell check
    public String selectCurrentWord(){
        // Returns null instead of throwing when no editor exists.
        if (htmlEditor!=null){
            return htmlEditor.selectCurrentWord();
        }
        return null;
    }

    public void createEmptyDocument(){
        if (htmlEditor!=null){
            htmlEditor.setContent("");
        }
    }


    public void setPrintFirstPageHeader(String header){
        htmlEditor.setPrintFirstPageHeader(header);
    }

    public void setPrintHeader(String header){
        htmlEditor.setPrintHeader(header);
    }

    public void setPrintFooter(String footer){
        htmlEditor.setPrintFooter(footer);
    }

    public void setPrintPageNumber(String pageNumber){
        htmlEditor.setPrintPageNumber(pageNumber);
    }

    public void setZoomEverything(boolean zoom) {
        htmlEditor.setZoomEverything(zoom);
    }

    public boolean isZoomEverything(){
        return htmlEditor.isZoomEverything();
    }

    public int getFontRenderingZoom(){
        return htmlEditor.getFontRenderingZoom();
    }

    public void zoomIn(){
        htmlEditor.zoomIn();
    }

    public void zoomOut(){
        htmlEditor.zoomOut();
    }

    /**
     * After the zoom is stored, the root view is told that the whole document changed, so the
     * views are rebuilt at the new size. Documents that are not EditorHTMLDocument get the new
     * zoom value but no forced refresh.
     */
    public void setFontRenderingZoom(int relativeIncrease){
        htmlEditor.setFontRenderingZoom(relativeIncrease);
        // refresh the views so the new zoom is rendered
        JEditorPane selectedEditor = htmlEditor.getSelectedEditorComponent();
        if (!(selectedEditor.getDocument() instanceof EditorHTMLDocument))
            return;

        View rootView = selectedEditor.getUI().getRootView(selectedEditor);

        try {
            // getDefaultEvent on the root element gives a change covering the document.
            // changedUpdate then re-creates the child views through the view factory within the
            // visible rectangle.
            rootView.changedUpdate(((EditorHTMLDocument)rootView.getDocument()).getDefaultEvent(rootView.getElement()), selectedEditor.getVisibleRect(),rootView.getViewFactory());
            JEditorPane html = htmlEditor.getInternalJEditorPane();
            JEditorPane preview = htmlEditor.getPreviewJEditorPane();
            // When the preview pane is the active one, the internal HTML pane's views are
            // refreshed as well, so both panes pick up the zoom. Any error is printed and the zoom
            // value already set stays.
            if(selectedEditor == preview && html != null){
                View htmlRootView = html.getUI().getRootView(selectedEditor);
                htmlRootView.changedUpdate(((EditorHTMLDocument)htmlRootView.getDocument()).getDefaultEvent(htmlRootView.getElement()), selectedEditor.getVisibleRect(),htmlRootView.getViewFactory());
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    public void printFile() {
        htmlEditor.printFile();
    }

    public void replaceCurrentWord(String replaceWith){
        if (htmlEditor!=null){
            htmlEditor.replaceCurrentWord(replaceWith);
        }
    }


    /**
     * Registers this bean as the action listener for the named UI items, so their actions reach
     * Forms as "actionEvent". discardDefaultActions is passed through unchanged. A null name list
     * does nothing.
     */
    public void setEnableActionEventMaskForUIItems(String uiItemNames, boolean discardDefaultActions){
        if (uiItemNames ==null){
            return;
        }
        if (htmlEditor!=null){
            htmlEditor.addActionListenerForUIItems(uiItemNames, this, discardDefaultActions);
        }
    }

    /**
     * Also receives the ActionEvents built by executeHTMLEditorActionCommand only if the editor
     * routes them to its registered listeners.
     */
    public void actionPerformed(ActionEvent ae) {
        dispatchOracleFormsEvent("actionEvent", ae);
    }

    /**
     * Empty means no key filtering. Entries have the form ";keyCode+shift+alt+ctrl+meta+altGraph;"
     * and are appended by addKeyToKeyEventMask until resetKeyEventMask clears them.
     */
    String keyEventMask = "";
    public void resetKeyEventMask(){
        keyEventMask="";
    }


    // Stops the editor pane from handling the given keystroke
    public void removeRegisteredKeyStrokeFromEditor(int keyCode, boolean shiftDown, boolean altDown, boolean ctrlDown, boolean metaDown, boolean altGraphDown){
        if (htmlEditor!=null){
            // The legacy modifier constants are OR-ed together. For example, shiftDown and
            // ctrlDown give SHIFT_MASK 1 | CTRL_MASK 2 = 3, so the keystroke is keyCode with
            // modifiers 3.
            int keyMask = 0;
            if (shiftDown){
                keyMask |= KeyEvent.SHIFT_MASK;
            }
            if (altDown){
                keyMask |= KeyEvent.ALT_MASK;
            }
            if (ctrlDown){
                keyMask |= KeyEvent.CTRL_MASK;
            }
            if (metaDown){
                keyMask |= KeyEvent.META_MASK;
            }
            if (altGraphDown){
                keyMask |= KeyEvent.ALT_GRAPH_MASK;
            }

            KeyStroke ks = KeyStroke.getKeyStroke(keyCode, keyMask);
            if (ks!=null){
                // Only the binding for exactly this key and modifier combination is removed from
                // the internal pane's keymap. Ctrl+S and Ctrl+Shift+S are separate bindings.
                htmlEditor.getInternalJEditorPane().getKeymap().removeKeyStrokeBinding(ks);
            }
        }
    }

    public void addKeyToKeyEventMask(int keyCode, boolean shiftDown, boolean altDown, boolean ctrlDown, boolean metaDown, boolean altGraphDown){
        // For example, (83, false, false, true, false, false) appends
        // ";83+false+false+true+false+false;". Each entry keeps its own delimiters, and adding a
        // duplicate only repeats text that still matches the same way.
        keyEventMask += ";" + keyCode + "+" + shiftDown+"+" + altDown + "+" + ctrlDown + "+" + metaDown + "+" + altGraphDown + ";";
    }

	/**
	 * As soon as any key is in the mask, every keyTyped event is suppressed. Only keyPressed is
	 * matched against individual entries.
	 */
	public void keyTyped(KeyEvent ke)
	{
        if (keyEventMask!=null && !keyEventMask.equals("")){
            return;
        }
        dispatchOracleFormsEvent("keyTyped", ke);
	}

	public void keyPressed(KeyEvent ke)
	{
        if (keyEventMask!=null && !keyEventMask.equals("")){
            // The string is built in the same field order as addKeyToKeyEventMask: code, shift,
            // alt, ctrl, meta, altGraph. A plain indexOf can then match it.
            String keyEventString = ";"+ke.getKeyCode() ;
            keyEventString += "+" + ((ke.getModifiers() & KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK);
            keyEventString += "+" + ((ke.getModifiers() & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK);
            keyEventString += "+" + ((ke.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK);
            keyEventString += "+" + ((ke.getModifiers() & KeyEvent.META_MASK) == KeyEvent.META_MASK);
            keyEventString += "+" + ((ke.getModifiers() & KeyEvent.ALT_GRAPH_MASK) == KeyEvent.ALT_GRAPH_MASK);
            keyEventString += ";";

            // The modifier match is exact. A Ctrl+Shift press for key 83 yields
            // ";83+true+false+true+false+false;", which does not match a Ctrl-only entry and is
            // dropped.
            if (keyEventMask.indexOf(keyEventString)==-1){
                return;
            }
        }
        dispatchOracleFormsEvent("keyPressed", ke);
	}

	public void keyReleased(KeyEvent ke)
	{
        // Like keyTyped, keyReleased is silenced entirely whenever the key mask is non-empty.
        if (keyEventMask!=null && !keyEventMask.equals("")){
            return;
        }
        dispatchOracleFormsEvent("keyReleased", ke);
	}



    /**
     * Sets listener to the nearest VBean ancestor. If the chain ends without one, listener stays
     * null. This is called lazily from dispatchOracleFormsEvent, so it runs again on later events
     * until a VBean is found.
     */
    void findListener(){
        Container parent = getParent();
        try{
            if (parent==null){return;}

            if ( parent instanceof VBean ){
               listener = (VBean)parent;
               return;
            }else{
                // Each step checks for null before climbing. A null parent fails the instanceof
                // test, and the next pass then returns without setting listener.
                do {
                    if (parent==null){return;}
                    parent = parent.getParent();
                } while (! (parent instanceof VBean) );
                listener = (VBean)parent;
            }
        } catch (Throwable thr){
          thr.printStackTrace();
        }
    }

    Applet applet;
    /**
     * The hosting VBean. It is found on demand and cleared in removeNotify together with
     * beanManager.
     */
    VBean listener;
    /**
     * Stays null until a direct dispatch through listener throws. Once created, it carries every
     * later dispatch until removeNotify clears it.
     */
    BeanManager beanManager;

    /**
     * Nothing is sent unless dispatching is enabled, a VBean has been found and the event object
     * is non-null. The payload is the event name, "==>", then the event's toString. Every
     * exception is swallowed, so a failure here never disturbs the editor callback that triggered
     * it.
     */
    public void dispatchOracleFormsEvent(String name, Object event){
      try{
        if (listener==null && customEventsDispatchingEnabled){
            findListener();
        }
        if (listener!=null){
            if (customEventsDispatchingEnabled){
                if (event!=null){
                    String eventStr = event.toString();
                    // The event text is capped at 500 characters. A 1200-character MouseEvent
                    // string is sent as its first 500 characters after "mouseMoved==>".
                    if (eventStr.length()>500){
                        eventStr = eventStr.substring(0, 500);
                    }

                    if (customEventsMask!=null){
                        if (customEventsMask.toLowerCase().indexOf(name.toLowerCase())!=-1){
                            try{
                                // The VBean is tried first. After a BeanManager exists, it is used
                                // instead.
                                if (beanManager==null){
                                    listener.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                                }else{
                                    beanManager.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                                }
                            }catch(Throwable thrr){
                                // On failure, a BeanManager is created once, bound to the VBean's
                                // handler and registered as its custom listener, and the same
                                // event is retried. A second failure is ignored.
                                try{
                                    if (beanManager==null){
                                        beanManager = new BeanManager();
                                        beanManager.setHandler(listener.getHandler());
                                        beanManager.addCustomListener((CustomListener)listener.getHandler());
                                    }
                                    beanManager.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                                }catch(Throwable thr){ }
                            }
                        }
                    }else{
                        // Same dispatch-then-fallback path as the masked branch, taken when no
                        // name mask is set.
                        try{
                            if (beanManager==null){
                                listener.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                            }else{
                                beanManager.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                            }
                        }catch(Throwable thrr){
                            try{
                                if (beanManager==null){
                                    beanManager = new BeanManager();
                                    beanManager.setHandler(listener.getHandler());
                                    beanManager.addCustomListener((CustomListener)listener.getHandler());
                                }
                                beanManager.dispatchCustomEvent (new CustomEvent(this, name+"==>"+eventStr));
                            }catch(Throwable thr){ }
                        }
                    }
                }
            }
        }
      } catch (Throwable fe){
      }
    }


    public void setStyleSheetRules(String styleSheet){
        // Like loadStyleSheetRules, but a null style sheet or a missing editor is ignored instead
        // of forwarded.
        if (htmlEditor!=null && styleSheet!=null){
            htmlEditor.loadStyleSheetRules(styleSheet);
        }
    }

    public void setLTROrientation(){
        htmlEditor.setLTROrientation();
    }

    public void setRTLOrientation(){
        htmlEditor.setRTLOrientation();
    }

    public void setBrowsingInPreviewEnabled(boolean enabled){
        htmlEditor.setBrowsingInPreviewEnabled(enabled);
    }

    public boolean isBrowsingInPreviewEnabled(){
        return htmlEditor.isBrowsingInPreviewEnabled();
    }

    public void setQuickPrint(boolean quickPrint_){
        if (htmlEditor!=null){
            htmlEditor.setQuickPrint(quickPrint_);
        }
    }

    public void setLocalFileBrowsingDisabled(boolean disabled){
        htmlEditor.setLocalFileBrowsingDisabled(disabled);
    }

    public boolean isLocalFileBrowsingDisabled(){
        return htmlEditor.isLocalFileBrowsingDisabled();
    }

    public void setEmbedAllImagesInsideTheDocument(boolean embed){
        htmlEditor.setEmbedAllImagesInsideTheDocument(embed);
    }

    public boolean isEmbedAllImagesInsideTheDocument(){
        return htmlEditor.isEmbedAllImagesInsideTheDocument();
    }

    public void setFastEditForLargeTextFiles(boolean enabled){
        if (htmlEditor!=null){
            htmlEditor.setFastEditForLargeTextFiles(enabled);
        }
    }

    public void setUsePixelsForFontSizeListCombo(boolean usePixelsForFontSizeCombo_) {
       if (htmlEditor!=null){
           htmlEditor.setUsePixelsForFontSizeListCombo(usePixelsForFontSizeCombo_);
       }
    }

    public void setForcedSpanGeneration(boolean cssgen_){
       if (htmlEditor!=null){
          this.htmlEditor.setForcedSpanGeneration(cssgen_);
       }
    }


    /**
     * Caret and selection calls act on getSelectedEditorComponent, so the offsets refer to
     * whichever pane is currently active, not always to the visual editor.
     */
    public void setCaretPosition(int position){
        htmlEditor.getSelectedEditorComponent().setCaretPosition(position);
    }

    public int getCaretPosition(){
        return htmlEditor.getSelectedEditorComponent().getCaretPosition();
    }

    public void setSelection(int start, int end){
        // JTextComponent.select clamps both ends to the document and raises end to start when end
        // is smaller.
        htmlEditor.getSelectedEditorComponent().select(start, end);
    }

    public int getSelectionStart(){
        return htmlEditor.getSelectedEditorComponent().getSelectionStart();
    }

    public int getSelectionEnd(){
        return htmlEditor.getSelectedEditorComponent().getSelectionEnd();
    }

    public void setContent(String htmlContent){
        if (htmlEditor!=null){
            htmlEditor.setContent(htmlContent);
        }
    }
    public void setContent_(String htmlContent){
        if (htmlEditor!=null){
            htmlEditor.setContent_(htmlContent);
        }
    }


    public void insertContent(String htmlContent){
        if (htmlEditor!=null){
            htmlEditor.insertContent(htmlContent);
        }
    }

    public void insertContent_(String htmlContent){
        if (htmlEditor!=null){
            htmlEditor.insertContent_(htmlContent);
        }
    }

    public void insertPlainText(String htmlContent){
        if (htmlEditor!=null){
            htmlEditor.insertPlainText(htmlContent);
        }
    }

    public void setRemovedToolbarItems(String itemList){
        if (htmlEditor!=null){
            htmlEditor.setRemovedToolbarItems(itemList);
        }
    }

    public void setRemovedMenuItems(String itemList){
        if (htmlEditor!=null){
            htmlEditor.setRemovedMenuItems(itemList);
        }
    }

    public boolean isCaretPlacedInAReadOnlySection(){
        return htmlEditor.checkReadonlySections();
    }

    public void setDisableIndentingAndLineBreaks(boolean _disableIndentingAndLineBreaks){
        if (htmlEditor!=null){
            htmlEditor.setDisableIndentingAndLineBreaks(_disableIndentingAndLineBreaks);
        }
    }

    public void setRemovedMenus(String itemList){
        if (htmlEditor!=null){
            htmlEditor.setRemovedMenus(itemList);
        }
    }

    public void setRemovedPopupMenuItems(String itemList){
        if (htmlEditor!=null){
            htmlEditor.setRemovedPopupMenuItems(itemList);
        }
    }

    public void setStatusBarVisible(boolean visible){
        if (htmlEditor!=null){
            htmlEditor.setStatusBarVisible(visible);
        }
    }

     public void setPopupMenuVisible(boolean visible){
        if (htmlEditor!=null){
            htmlEditor.setPopupMenuVisible(visible);
        }
    }

    /**
     * Returns "" when no editor exists, so the cached length methods then report 0.
     */
    public String getContent(){
        if (htmlEditor!=null){
            return htmlEditor.getContent();
        }
        return "";
    }

    public String getPlainText(){
        if (htmlEditor!=null){
            return htmlEditor.getPlainText();
        }
        return "";
    }

    public void setTransferFocusOnShiftTAB(boolean transfer){
        htmlEditor.setTransferFocusOnShiftTAB(transfer);
    }

    public boolean isTransferFocusOnShiftTAB(){
        return htmlEditor.isTransferFocusOnShiftTAB();
    }


	/**
	 * Moving focus inside is done through requestFocus, which targets the active editor pane.
	 */
	public void setTransferFocusInside(boolean transfer) {
        requestFocus();
	}

	public void setTransferFocusOutside(boolean transfer) {
        transferFocus();
	}

	/**
	 * Focus traversal is handed to the editor instead of AWT's default traversal from this
	 * container.
	 */
	public void transferFocus() {
        if (htmlEditor!=null){
            htmlEditor.transferFocus( );
        }
	}

    /**
     * grabFocus takes focus on the active pane directly. The caret is then made visible
     * explicitly, so the insertion point shows after focus arrives this way.
     */
    public void requestFocus() {
        if (htmlEditor!=null){
            htmlEditor.getSelectedEditorComponent().grabFocus();
            htmlEditor.getSelectedEditorComponent().getCaret().setVisible(true);  // make the caret visible
        }
	}


    public boolean isShowRulers(){
        return htmlEditor.isShowRulers();
    }



    public void setShowRulers(boolean show) {
        if (htmlEditor!=null){
            htmlEditor.setShowRulers(show);
        }
    }

    public void setForceCSSOutput(boolean force){
        if (htmlEditor!=null){
            htmlEditor.setForceCSSOutput(force);
        }
    }

	public void setToolBarVisible(boolean visible) {
        if (htmlEditor!=null){
            htmlEditor.setToolBarVisible(visible);
        }
	}

    public String getBodyContent(){
        if (htmlEditor!=null){
            return htmlEditor.getBodyContent();
        }
       return "";
    }


    public void insertImage(String imageURL){
        if (htmlEditor!=null){
            htmlEditor.insertImage(imageURL);
        }
    }

    public void insertLink(String linkURL){
        if (htmlEditor!=null){
            htmlEditor.insertLink(linkURL);
        }
    }

    public void setDefaultCharset(String encoding){
        if (htmlEditor!=null){
            htmlEditor.setDefaultCharset(encoding);
        }
    }

    public void setUploadContentAsMultipartFormData(boolean uploadContentAsMultipartFormData) {
        htmlEditor.setUploadContentAsMultipartFormData(uploadContentAsMultipartFormData);
    }

    public void setUploadedObjectsTranslationPath(String uploadedObjectsTranslationPath){
        htmlEditor.setUploadedObjectsTranslationPath(uploadedObjectsTranslationPath);
    }

    public boolean uploadMultipartContent(String saveLocation, boolean entireFile){
        return htmlEditor.uploadMultipartContent(saveLocation, entireFile);
    }

    public void setPublishContentUsingWebDAV(boolean publishContentUsingWebDAV_){
        htmlEditor.setPublishContentUsingWebDAV(publishContentUsingWebDAV_);
    }

    public void setGenerateUniqueImageFilenames(boolean generateUniqueImageFilenames_){
        htmlEditor.setGenerateUniqueImageFilenames(generateUniqueImageFilenames_);
    }

    /**
     * Runs an editor command as though its UI item had fired.
     */
    public void executeHTMLEditorActionCommand(String actionCommand){
       htmlEditor.actionPerformed(new ActionEvent(htmlEditor, ActionEvent.ACTION_PERFORMED, actionCommand));
    }

    void setToolbarButtonTestMode(boolean testMode){
        // Only visible JComponents on the editing and formatting toolbars change their
        // focusability. Hidden buttons keep their current setting.
        Component comps[] = htmlEditor.getEditingToolBar().getComponents();

        for (int i = 0; i < comps.length; i++){
            if (comps[i] instanceof JComponent && comps[i].isVisible()){
                ((JComponent)comps[i]).setFocusable(testMode);
            }
        }

                     comps = htmlEditor.getFormattingToolBar().getComponents();

        for (int i = 0; i < comps.length; i++){
            if (comps[i] instanceof JComponent && comps[i].isVisible()){
                ((JComponent)comps[i]).setFocusable(testMode);
            }
        }
    }

    public boolean saveFile(){
        return htmlEditor.saveFile();
    }


    public void saveAsEmailMessageFile(String file){
        htmlEditor.saveAsEmailMessageFile(file);
    }

    public boolean saveAsEmailMessageFile(){
        return htmlEditor.saveAsEmailMessageFile();
    }

    public boolean saveDocxFile(){
        return htmlEditor.saveDocxFile();
    }

    public void saveDocxFile(String file){
        htmlEditor.saveDocxFile(file);
    }

    public void saveToLocation(String saveLocation, boolean entireFile){
        htmlEditor.saveToLocation(saveLocation, entireFile);
    }

    public void setGlobalReplacementFontFamilyOnPaste(String replacementFontFamily){
        htmlEditor.setGlobalReplacementFontFamilyOnPaste(replacementFontFamily);
    }

    public void setDontConvertCharacters(boolean convert){
        htmlEditor.setDontConvertCharacters(convert);
    }

    public void exportAsPDF(){
        if (htmlEditor!=null){
            htmlEditor.exportAsPDF();
        }
    }

    public void setDocumentLenghtLimit(int limit, String warningMessage){
        htmlEditor.setDocumentLenghtLimit(limit, warningMessage);
    }

    public void setDocumentLenghtLimitIsForPlainText(boolean limitForPlainText){
        htmlEditor.setDocumentLenghtLimitIsForPlainText(limitForPlainText);
    }

    public void resetDocumentLenghtLimit(){
        htmlEditor.resetDocumentLenghtLimit();
    }

    public boolean isDocumentLenghtLimitIsForPlainText(){
        return htmlEditor.isDocumentLenghtLimitIsForPlainText();
    }

    public int getDocumentSizeLimit(){
        return htmlEditor.getDocumentSizeLimit();
    }

    public void setMaxFileUploadSize(String maxFileUploadSize){
        htmlEditor.setMaxFileUploadSize(maxFileUploadSize);
    }

    public void openRTFFile(String fileURL){
        // The text is parsed as a URL. A malformed URL or any load error is silently ignored,
        // leaving the current document in place.
        try{
            htmlEditor.openRTFFile(new URL(fileURL));
        }catch(Throwable thr){}
    }

    public void openDocxFile(String fileName){
        // The text is taken as a local file path. Open failures are silently ignored.
        try{
            htmlEditor.openDocxFile(new File(fileName));
        }catch(Throwable thr){}
    }

    public void openLocation(String location){
        if (htmlEditor!=null){
            htmlEditor.openLocation(location);
        }
    }

    public void setExternalDictionary(String externalDictionary){
        htmlEditor.setExternalDictionary(externalDictionary);
    }

    public void setAppendExternalDictionaryToExistingOne(boolean append){
        htmlEditor.setAppendExternalDictionaryToExistingOne(append);
    }

    public void setExternalDictionaryEncoding(String externalDictionaryEncoding){
        htmlEditor.setExternalDictionaryEncoding(externalDictionaryEncoding);
    }

    public void setPreviewModeOnly(boolean previewModeOnly){
        htmlEditor.setPreviewModeOnly(previewModeOnly);
    }


    public int getBodyContentLenght(){
        // A second spelling of getBodyContentLength that shares its cache.
        return getBodyContentLength();
    }

    public int getContentLenght(){
        return getContentLength();
    }

    public void openContentBuffer(){
        htmlEditor.openContentBuffer();
    }

    public void appendContentToContentBuffer(String content){
        htmlEditor.appendContentToContentBuffer(content);
    }

    public void closeBufferAndInsert(){
        htmlEditor.closeBufferAndInsert();
    }

    public int getBodyContentLength(){
        // The body HTML is cached on first use, so the host can read the length and then fetch
        // pieces of one unchanged snapshot. Any document change clears the cache through
        // resetBuffers.
        if (bodyContentBuffer == null){
            bodyContentBuffer = getBodyContent();
        }
        return bodyContentBuffer.length();
    }

    public int getContentLength(){
        // Same caching rule as getBodyContentLength, applied to the full document HTML.
        if (contentBuffer == null) {
            contentBuffer = getContent();
        }
        return contentBuffer.length();
    }

    public boolean sendEntireContentAsEmailMessage(String mailHost, int port, String from, String to, String subject){
        return htmlEditor.sendEntireContentAsEmailMessage( mailHost,  port,  from,  to,  subject);
    }

    /**
     * Snapshots used by the length and portion methods. null means stale. They are cleared on
     * every document event and by resetBuffers.
     */
    String contentBuffer = null;
    String bodyContentBuffer = null;
    String multipartContentBuffer = null;

    /**
     * Building the multipart message can be costly, so it is built once and reused until the next
     * document change.
     */
    public int getMultipartMimeMessageContentLength(){
        if (multipartContentBuffer == null) {
            multipartContentBuffer = getContentAsMultipartMimeMessage();
        }
        return multipartContentBuffer.length();
    }

    public String getMultipartMimeMessageContentPortion(int offset, int length){
        if (multipartContentBuffer == null) {
            multipartContentBuffer = getContentAsMultipartMimeMessage();
        }

        // A request past the end returns the remaining tail. With a 1200-character buffer, offset
        // 1000 and length 500 gives 1500 > 1200 and so substring(1000), which is 200 characters.
        // An offset beyond the length throws StringIndexOutOfBoundsException, which is not caught
        // here.
        if (offset + length > multipartContentBuffer.length()){
            return multipartContentBuffer.substring(offset);
        }
        return  multipartContentBuffer.substring(offset, offset + length);
    }

    /**
     * Writes the multipart message to the named file. It returns false and prints the trace on any
     * error, closing a stream opened before the failure.
     */
    public boolean writeContentAsMultipartMessageToFile(String fileName){
        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream(fileName);
            htmlEditor.writeContentAsMultipartMimeMessageToStream(fos);
            fos.close();
            return true;
        }catch(Throwable thr){
            thr.printStackTrace();
            try { if (fos != null) fos.close(); } catch (Throwable ignored) { }
        }
        return false;
    }

    public String getContentAsMultipartMimeMessage(){
        return htmlEditor.getContentAsMultipartMimeMessage();
    }

    public String getBodyContentPortion(int offset, int length){
        // Reads from the same cached body snapshot that getBodyContentLength fills, so chunk
        // offsets stay consistent between calls.
        if (bodyContentBuffer == null) {
            bodyContentBuffer = getBodyContent();
        }
        if (offset + length > bodyContentBuffer.length()){
            return bodyContentBuffer.substring(offset);
        }
        return  bodyContentBuffer.substring(offset, offset + length);
    }

    public String getContentPortion(int offset, int length){
        // Full-content counterpart of getBodyContentPortion, sharing contentBuffer with
        // getContentLength.
        if (contentBuffer == null) {
            contentBuffer = getContent();
        }
        if (offset + length > contentBuffer.length()){
            return contentBuffer.substring(offset);
        }
        return  contentBuffer.substring(offset, offset + length);
    }

    public void closeBufferAndInsertAtCaretPosition(){
        htmlEditor.closeBufferAndInsertAtCaretPosition();
    }

    public int getPlainTextContentLength(){
        // Plain-text length is not cached here. The editor computes it on each call.
        return htmlEditor.getPlainTextContentLenght();
    }

    public int getPlainTextContentLenght() {
        return htmlEditor.getPlainTextContentLenght();
    }

    public String getPlainTextContentPortion(int offset, int length) {
        return htmlEditor.getPlainTextContentPortion(offset, length);
    }

    public void setSourceEditorVisible(boolean visible){
        htmlEditor.setSourceEditorVisible(visible);
    }

    public void setPreviewVisible(boolean visible) {
        htmlEditor.setPreviewVisible(visible);
    }

    public void setVisualEditorFollowsPreview(boolean enabled) {
        htmlEditor.setVisualEditorFollowsPreview(enabled);
    }

    public void setMainMenuVisible(boolean visible){
        htmlEditor.setMainMenuVisible(visible);
    }

    public void setFormattingToolbarVisible(boolean visible){
          htmlEditor.setFormattingToolbarVisible(visible);
    }

    public void setShortcutToolbarVisible(boolean visible){
      htmlEditor.setShortcutToolbarVisible(visible);
    }

    public void setAsYouTypeSpellcheckingEnabled(boolean enabled){
       htmlEditor.setAsYouTypeSpellcheckingEnabled(enabled);
    }

    public boolean isDocumentEdited(){
        return htmlEditor.isDocumentEdited();
    }


    public void setPreferredPasteOperation(int preferredPasteOperation) {
        htmlEditor.setPreferredPasteOperation(preferredPasteOperation);
    }

    public int getPreferredPasteOperation(){
        return htmlEditor.getPreferredPasteOperation();
    }

    public void loadExternalStyleSheet(String externalStyleSheetLocation) {
        htmlEditor.loadExternalStyleSheet(externalStyleSheetLocation);
    }

    public String getBodyUnicodeContent(){
        return  htmlEditor.getBodyUnicodeContent();
    }

    public void setSourceCodeModeOnly(boolean sourceCodeModeOnly){
        htmlEditor.setSourceCodeModeOnly(sourceCodeModeOnly);
    }

    public void setShowBodyContentOnlyInSource(String _showBodyContentOnlyInSource){
         htmlEditor.setShowBodyContentOnlyInSource(_showBodyContentOnlyInSource);
    }


    public String getEditorVersion(){
        return HTMLEditor.getEditorVersion();
    }


    public String getEditorState(){
       // Any state other than 0 or 1 is reported as "PAGE_PREVIEW".
       int state = htmlEditor.getEditorState();
       // 0 is the visual editor, 1 the source editor
       if (state == 0) return "VISUAL_EDITOR";
       if (state == 1) return "SOURCE_EDITOR";

       return "PAGE_PREVIEW";
    }

    public String getExternalStyleSheetLocation() {
      return htmlEditor.getExternalStyleSheetLocation();
    }

    public void loadExternalStyleSheet(StyleSheet styleSheet, String styleSheetURL) {
      htmlEditor.loadExternalStyleSheet(styleSheet, styleSheetURL);
    }

    public void loadInterfaceLanguageFile(String fileURL){
        htmlEditor.loadInterfaceLanguageFile(fileURL);
    }

    public void setExternalStyleSheetForPrint(String externalStyleSheetLocation){
        htmlEditor.setExternalStyleSheetForPrint(externalStyleSheetLocation);
    }

    public void setExternalStyleSheetLocation(String externalStyleSheetLocation){
        htmlEditor.setExternalStyleSheetLocation(externalStyleSheetLocation);
    }

    public void loadStyleSheetRules(String styleSheet) {
        htmlEditor.loadStyleSheetRules(styleSheet);
    }

    public void setResizeImagesAlwaysKeepAspectRatio(boolean resize) {
        htmlEditor.setResizeImagesAlwaysKeepAspectRatio(resize);
    }

    public void setRestrictedHeadingList(String headingList) {
        htmlEditor.setRestrictedHeadingList(headingList);
    }

    public void setRestrictedFontList(String fontList){
        htmlEditor.setRestrictedFontList(fontList);
    }

    public void setRestrictedFontSizesList(String fontList){
        htmlEditor.setRestrictedFontSizesList( fontList);
    }

    public void setDisableSpellcheckerDialog(boolean disable){
        htmlEditor.setDisableSpellcheckerDialog(disable);
    }

    public boolean isDisableSpellcheckerDialog(){
        return htmlEditor.isDisableSpellcheckerDialog();
    }

    public void setDefaultInitialFont(String initialFont){
       htmlEditor.setDefaultInitialFont(initialFont);
    }

    public void switchExternalDictionary(String externalDictionary){
        htmlEditor.switchExternalDictionary(externalDictionary);
    }

    public void loadDefaultDictionary(){
        htmlEditor.loadDefaultDictionary();
    }

    public void setPageLayoutView(boolean enabled){
       htmlEditor.setPageLayoutView(enabled);
    }

    public void setDefaultInitialFontSize(String fontSize) {
       htmlEditor.setDefaultInitialFontSize(fontSize);
    }


    public void setWrapNewLineIntoBR(boolean wrap){
       // Forwards to the editor's wrapNewLineIntoBR method under a setter-style name.
       htmlEditor.wrapNewLineIntoBR(wrap);
    }


    public void setSingleParagraphSpacing(boolean wrap){
       htmlEditor.setSingleParagraphSpacing(wrap);
    }

    public   String getContentAccessibleForScreenReaders(){
         return htmlEditor.getContentAccessibleForScreenReaders();
    }

    public String getBodyContentAccessibleForScreenReaders(){
        return htmlEditor.getBodyContentAccessibleForScreenReaders();
    }

    public void resetDocumentEdited(){
         htmlEditor.resetDocumentEdited();
    }

    public void setPDFExportOutputEncoding(String encoding) {
          htmlEditor.setPDFExportOutputEncoding(encoding);
    }


    public void setFlowToolbarLayout(){
        htmlEditor.setFlowToolbarLayout();
    }

    public void setFlowToolbarLayout(boolean flowLayout){
        // Only true applies the flow layout. false makes no change and does not restore a previous
        // layout.
        if (flowLayout)
        htmlEditor.setFlowToolbarLayout();
    }

	public HTMLEditor getHTMLEditorInstance() {
        // Hands out the live editor, so callers can use features not wrapped here. Edits made
        // through it still reach this bean's document listener.
        return htmlEditor;
	}

    public void start() { }

	/**
	 * Assigned once in the constructor and never reassigned in this class. Some methods check it
	 * for null, while others call it directly.
	 */
	HTMLEditor htmlEditor;
}
