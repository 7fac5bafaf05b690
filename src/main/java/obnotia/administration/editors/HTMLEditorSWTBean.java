/*
 * An AWT Panel that hosts a single HTMLEditor, sized to fill the panel, and forwards each public
 * call to it unchanged. The constructor sets a system property before creating the editor, and
 * update is overridden, so the panel's background is not erased before repaints. The forwarding
 * methods up to openLocation skip the call when htmlEditor is null; those with results then return
 * an empty string. The methods after them call the editor directly and so require it to be
 * present.
 */
package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Panel;

public class HTMLEditorSWTBean extends Panel {
	public HTMLEditorSWTBean() {
		try {
			try {
				// Any failure to set the property, including an error or exception thrown by
				// System.setProperty, is swallowed so that construction still creates and adds the
				// editor.
				System.setProperty("sun.awt.noerasebackground", "true"); //NOI18N
			} catch (NoSuchMethodError error) {
			}
		} catch (Throwable t) {
		}
		// With BorderLayout, add without a constraint places the editor in the center region, so
		// it takes the whole panel area.
		setLayout(new BorderLayout());
		htmlEditor = new HTMLEditor();
		add (htmlEditor);
	}


	/**
	 * Component.update would clear the panel with its background color before painting; calling
	 * paint directly skips that clear, in line with the property set in the constructor.
	 */
	public void update(Graphics g) {
		paint(g);
	}


	/**
	 * Package-private, so other classes in this package can read or replace it; the null checks
	 * below treat a null value as having no editor.
	 */
	HTMLEditor htmlEditor;


  public void setContent(String htmlContent) {
    if (htmlEditor != null) htmlEditor.setContent(htmlContent);
  }


  public void insertContent(String htmlContent) {
    if (htmlEditor != null) htmlEditor.insertContent(htmlContent);
  }


  public void insertPlainText(String htmlContent) {
    if (htmlEditor != null) htmlEditor.insertPlainText(htmlContent);
  }


  public void setRemovedToolbarItems(String itemList) {
    if (htmlEditor != null) htmlEditor.setRemovedToolbarItems(itemList);
  }


  public void setRemovedMenuItems(String itemList) {
    if (htmlEditor != null) htmlEditor.setRemovedMenuItems(itemList);
  }


  public void setRemovedMenus(String itemList) {
    if (htmlEditor != null) htmlEditor.setRemovedMenus(itemList);
  }


  public void setStatusBarVisible(boolean visible) {
    if (htmlEditor != null) htmlEditor.setStatusBarVisible(visible);
  }


  public void setPopupMenuVisible(boolean visible) {
    if (htmlEditor != null) htmlEditor.setPopupMenuVisible(visible);
  }


  /**
   * Returns an empty string rather than null when there is no editor, as getPlainText and
   * getBodyContent also do.
   */
  public String getContent() {
    if (htmlEditor != null) return htmlEditor.getContent();
    return "";
  }


  public String getPlainText() {
    if (htmlEditor != null) return htmlEditor.getPlainText();
    return "";
  }


  public void setToolBarVisible(boolean visible) {
    if (htmlEditor != null) htmlEditor.setToolBarVisible(visible);
  }


  public String getBodyContent() {
    if (htmlEditor != null) return htmlEditor.getBodyContent();
    return "";
  }


  public void insertImage(String imageURL) {
    if (htmlEditor != null) htmlEditor.insertImage(imageURL);
  }


  public void insertLink(String linkURL) {
    if (htmlEditor != null) htmlEditor.insertLink(linkURL);
  }


  public void setDefaultCharset(String encoding) {
    if (htmlEditor != null) htmlEditor.setDefaultCharset(encoding);
  }


  public void openLocation(String location) {
    if (htmlEditor != null) htmlEditor.openLocation(location);
  }


  /**
   * From here on, calls have no null check and throw NullPointerException if htmlEditor is null.
   */
  public void setExternalDictionary(String externalDictionary) {
  	htmlEditor.setExternalDictionary(externalDictionary);
  }


  public void setPreviewModeOnly(boolean previewModeOnly) {
  	htmlEditor.setPreviewModeOnly(previewModeOnly);
  }


  public void openContentBuffer() {
  	htmlEditor.openContentBuffer();
  }


  public void appendContentToContentBuffer(String content) {
  	htmlEditor.appendContentToContentBuffer(content);
  }


  public void closeBufferAndInsert() {
  	htmlEditor.closeBufferAndInsert();
  }


  public int getBodyContentLenght() {
  	return htmlEditor.getBodyContentLenght();
  }


  public int getContentLenght() {
  	return htmlEditor.getContentLenght();
  }


  /**
   * Offset and length go to the editor as given, with no range check at this level;
   * getContentPortion below does the same.
   */
  public String getBodyContentPortion(int offset, int length) {
  	return htmlEditor.getBodyContentPortion(offset, length);
  }


  public String getContentPortion(int offset, int length) {
  	return htmlEditor.getContentPortion(offset, length);
  }


  public void setSourceEditorVisible(boolean visible) {
  	htmlEditor.setSourceEditorVisible(visible);
  }


  public void setPreviewVisible(boolean visible) {
  	htmlEditor.setPreviewVisible(visible);
  }


  public void setAsYouTypeSpellcheckingEnabled(boolean enabled) {
  	htmlEditor.setAsYouTypeSpellcheckingEnabled(enabled);
  }


  public boolean isDocumentEdited() {
  	return htmlEditor.isDocumentEdited();
  }


	public void setPreferredPasteOperation(int preferredPasteOperation) {
		htmlEditor.setPreferredPasteOperation(preferredPasteOperation);
	}


	public int getPreferredPasteOperation() {
		return htmlEditor.getPreferredPasteOperation();
	}


	public void loadExternalStyleSheet(String externalStyleSheetLocation) {
		htmlEditor.loadExternalStyleSheet(externalStyleSheetLocation);
	}


  public String getBodyUnicodeContent() {
  	return htmlEditor.getBodyUnicodeContent();
  }


	public void setSourceCodeModeOnly(boolean sourceCodeModeOnly) {
		htmlEditor.setSourceCodeModeOnly(sourceCodeModeOnly);
	}


	public void setShowBodyContentOnlyInSource(String _showBodyContentOnlyInSource) {
		htmlEditor.setShowBodyContentOnlyInSource(_showBodyContentOnlyInSource);
	}


	public String getExternalStyleSheetLocation() {
		return htmlEditor.getExternalStyleSheetLocation();
	}


	/**
	 * Overload that passes an existing Swing StyleSheet together with its URL, instead of only a
	 * location string.
	 */
	public void loadExternalStyleSheet(javax.swing.text.html.StyleSheet styleSheet, String styleSheetURL) {
		htmlEditor.loadExternalStyleSheet(styleSheet, styleSheetURL);
	}


	public void setExternalStyleSheetLocation(String externalStyleSheetLocation) {
		htmlEditor.setExternalStyleSheetLocation(externalStyleSheetLocation);
	}


	public void loadStyleSheetRules(String styleSheet) {
		htmlEditor.loadStyleSheetRules(styleSheet);
	}


	public void setDefaultInitialFont(String initialFont) {
		htmlEditor.setDefaultInitialFont(initialFont);
	}


	public void setDefaultInitialFontSize(String fontSize) {
		htmlEditor.setDefaultInitialFontSize(fontSize);
	}


	public String getContentAccessibleForScreenReaders() {
		return htmlEditor.getContentAccessibleForScreenReaders();
	}


	public String getBodyContentAccessibleForScreenReaders() {
		return htmlEditor.getBodyContentAccessibleForScreenReaders();
	}


	/**
	 * Hands out the wrapped editor itself, so callers can reach editor methods not forwarded here
	 * without going through the null checks above.
	 */
	public HTMLEditor getHTMLEditorInstance() {
		return htmlEditor;
	}

	/**
	 * Has no body; all setup happens in the constructor.
	 */
	public void start() {
	}
}
