/*
 * Shows a modal dialog that edits the href, target and class of an HTML anchor, with a browse
 * button and a bookmark list to help fill in the URL. The caller calls setHtmlPanel before
 * initDialogFields, because the style list and relative paths come from that editor. It then loads
 * the current attributes with initDialogFields, shows the dialog, and reads getNewAttributes once
 * the dialog closes. The cancel flag links the two halves: Ok clears it, while Cancel and closing
 * the window set it, and getNewAttributes returns null when it is set.
 */
package obnotia.administration.editors;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import obnotia.administration.editors.extensions.BrowsableComponent;
import obnotia.administration.editors.filechooser.CustomFileChooser;

/**
 * This component implements a dialog for setting hypertext link
 * properties.
 */
public class HyperlinkPropertiesDialog extends javax.swing.JDialog
    implements java.awt.event.ItemListener {

  /** Creates new form HyperlinkPropertiesDialog */
  public HyperlinkPropertiesDialog(java.awt.Frame parent, boolean modal) {
    super(parent, true);
    initComponents();
    // Registered after initComponents because the combo box only exists once that method has run;
    // itemStateChanged turns a chosen bookmark into a "#name" URL.
    bookmarkComboBox.addItemListener(this);
  }

  /** Creates new form HyperlinkPropertiesDialog */
  public HyperlinkPropertiesDialog(java.awt.Dialog parent, boolean modal) {
    super(parent, true);
    initComponents();
    bookmarkComboBox.addItemListener(this);
  }

  /**
   * When non-null, takes precedence over fileChooser and remoteFileDialog in
   * browseButtonActionPerformed.
   */
  BrowsableComponent browsable;
  private javax.swing.JLabel urlLabel;
  private javax.swing.JSeparator layoutSeparator;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JLabel targetFrameLabel;
  private javax.swing.JLabel hyperlinkPropertiesLabel;
  private javax.swing.JComboBox targetFrameComboBox;
  private javax.swing.JComboBox styleClassComboBox;
  private javax.swing.JLabel styleClassLabel;
  private javax.swing.JButton cancelButton;
  private javax.swing.JComboBox bookmarkComboBox;
  private javax.swing.JSeparator buttonsSeparator;
  private javax.swing.JLabel bookmarkLabel;
  private javax.swing.JButton browseButton;
  private javax.swing.JTextField urlTextField;
  private javax.swing.JButton okButton;

  JFileChooser fileChooser;

  /**
   * Set by initDialogFields; getNewAttributes reads it to carry over the old anchor's attributes,
   * so initDialogFields must run first.
   */
  AttributeSet attributes;

  private void initComponents() {

    jPanel1 = new javax.swing.JPanel();
    hyperlinkPropertiesLabel = new javax.swing.JLabel();
    layoutSeparator = new javax.swing.JSeparator();
    targetFrameLabel = new javax.swing.JLabel();
    targetFrameComboBox = new javax.swing.JComboBox();
    urlTextField = new javax.swing.JTextField();
    browseButton = new javax.swing.JButton();
    cancelButton = new javax.swing.JButton();
    buttonsSeparator = new javax.swing.JSeparator();
    urlLabel = new javax.swing.JLabel();
    bookmarkLabel = new javax.swing.JLabel();
    bookmarkComboBox = new javax.swing.JComboBox();
    okButton = new javax.swing.JButton();
    styleClassComboBox = new javax.swing.JComboBox();
    styleClassLabel = new javax.swing.JLabel();

    setTitle("Hyperlink Properties");
    setResizable(false);
    addWindowListener(new HyperlinkPropertiesDialogWindowListener(this));

    // With a null layout, each component is placed only by its own setBounds call, so moving one
    // means editing its fixed pixel bounds.
    jPanel1.setLayout(null);

    hyperlinkPropertiesLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    hyperlinkPropertiesLabel.setText("Hyperlink Properties");
    jPanel1.add(hyperlinkPropertiesLabel);
    hyperlinkPropertiesLabel.setBounds(16, 10, 166, 16);

    jPanel1.add(layoutSeparator);
    layoutSeparator.setBounds(190, 18, 230, 2);

    targetFrameLabel.setText("Target frame:");
    jPanel1.add(targetFrameLabel);
    targetFrameLabel.setBounds(206, 100, 108, 16);

    targetFrameComboBox.setEditable(true);
    // The empty first entry means "no target": getNewAttributes drops TARGET when it is selected.
    targetFrameComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] {"", "_self", "_top", "_blank", "_parent"}));
    targetFrameComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        targetFrameComboBoxActionPerformed(evt);
      }
    });

    jPanel1.add(targetFrameComboBox);
    targetFrameComboBox.setBounds(320, 96, 100, 24);

    jPanel1.add(urlTextField);
    urlTextField.setBounds(82, 54, 216, 24);

    browseButton.setText("Browse");
    browseButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        browseButtonActionPerformed(evt);
      }
    });

    jPanel1.add(browseButton);
    browseButton.setBounds(320, 56, 100, 24);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jPanel1.add(cancelButton);
    cancelButton.setBounds(294, 200, 126, 26);

    jPanel1.add(buttonsSeparator);
    buttonsSeparator.setBounds(20, 180, 400, 2);

    urlLabel.setText("URL:");
    jPanel1.add(urlLabel);
    urlLabel.setBounds(14, 60, 58, 16);

    bookmarkLabel.setText("Bookmark:");
    jPanel1.add(bookmarkLabel);
    bookmarkLabel.setBounds(14, 100, 80, 16);

    bookmarkComboBox.setEditable(true);
    jPanel1.add(bookmarkComboBox);
    bookmarkComboBox.setBounds(100, 98, 100, 22);

    okButton.setText("Ok");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });
    // This listener calls okButtonMousePressed on press, so focus moves to Ok before the click's
    // action fires.
    okButton.addMouseListener(new HyperlinkPropertiesDialogOkButtonMouseListener(this));

    jPanel1.add(okButton);
    okButton.setBounds(164, 200, 120, 26);

    styleClassComboBox.setEditable(true);
    styleClassComboBox.setFocusCycleRoot(true);
    styleClassComboBox.setVerifyInputWhenFocusTarget(false);
    jPanel1.add(styleClassComboBox);
    styleClassComboBox.setBounds(100, 128, 100, 22);

    styleClassLabel.setText("Style:");
    jPanel1.add(styleClassLabel);
    styleClassLabel.setBounds(14, 130, 78, 16);

    getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

    pack();
  }

  final void okButtonMousePressed(java.awt.event.MouseEvent evt) {
    // Runs on mouse press, before okButtonActionPerformed, so focus leaves any field being edited
    // before the dialog closes.
    okButton.requestFocus();
  }

  private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // Clearing cancel is what lets getNewAttributes return the edited set instead of null.
    cancel = false;
    setVisible(false);
    dispose();
  }

  private void targetFrameComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
  }

  private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    setVisible(false);
    cancel = true;
    dispose();
  }

  /**
   * A null argument leaves the browse button's enabled state as it was.
   */
  public void setCustomBrowsable(BrowsableComponent browsable) {
    this.browsable = browsable;
    if (browsable != null) {
      browseButton.setEnabled(true);
    }
  }

  /**
   * Tries sources in a fixed order: the custom browsable first, then the file chooser, then the
   * remote file dialog. If none is set, the click does nothing. On cancel or failure the URL field
   * keeps its text.
   */
  private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
    if (browsable != null) {
      browsable.show();
      if (browsable.isActionCancelled()) {
        return;
      }
      try {
        urlTextField.setText(browsable.getResultingURL());
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    if (fileChooser != null) {
      fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
      // The filter is reset on each browse, so a filter set by an earlier use of a shared chooser
      // does not carry over.
      if (fileChooser instanceof CustomFileChooser) {
        ((CustomFileChooser)fileChooser).resetFilter();
      }
      int returnVal = fileChooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        try {
          // The chosen file's URL is turned into a path relative to the edited page by htmlPanel,
          // so setHtmlPanel must have been called.
          urlTextField.setText(htmlPanel.getRelativePath(fileChooser.getSelectedFile().toURL().toString()));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (remoteFileDialog != null) {
      try {
        remoteFileDialog.setVisible(true);
        String selectedURL = remoteFileDialog.getSelectedFile();
        // A null selection, such as the remote dialog being closed without a pick, leaves the URL
        // field unchanged.
        if (selectedURL != null) {
          urlTextField.setText(selectedURL);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Closes the dialog */
  final void closeDialog(java.awt.event.WindowEvent evt) {
    // Called by the window listener on a window close, and handled like Cancel, so
    // getNewAttributes returns null.
    cancel = true;
    setVisible(false);
    dispose();
  }

  public void setVisible(boolean b) {
    // The size is fixed at 440x270 on every call. When showing, the dialog is centered over its
    // parent. For example, a parent at x=100 and 800 wide gives x = 100 + 400 - 220 = 280.
    // getLocationOnScreen requires the parent to be showing on screen.
    setSize(440, 270);
    if (b) {
      setLocation(
          (int)(getParent().getLocationOnScreen().x + getParent().getBounds().getWidth() / 2 - getBounds().getWidth() / 2),
          (int)(getParent().getLocationOnScreen().y + getParent().getBounds().getHeight() / 2 - getBounds().getHeight() / 2)
            );
    }
    super.setVisible(b);
    if (b) {
      urlTextField.requestFocus();
    }
  }

  /**
   * Starts false, so getNewAttributes does not return null unless Cancel or a window close has set
   * it.
   */
  boolean cancel = false;

  HTMLEditor htmlPanel;

  RemoteFileDialog remoteFileDialog;

  public void initDialogFields(AttributeSet attribs) {
    attributes = attribs;
    // Swing stores an inline anchor's attributes as a nested set under the HTML.Tag.A key. The
    // cast assumes that nested set is a SimpleAttributeSet; any other type throws
    // ClassCastException.
    SimpleAttributeSet href = (SimpleAttributeSet)attribs.getAttribute(HTML.Tag.A);
    if (href != null) {
      String hyperlinkURL = (String)href.getAttribute(HTML.Attribute.HREF);
      if (hyperlinkURL != null && href.containsAttribute(HTML.Attribute.HREF, hyperlinkURL)) {
        urlTextField.setText(hyperlinkURL);
      } else {
        urlTextField.setText("");
      }
    } else {
      urlTextField.setText("");
    }

    if (href != null) {
      String targetFrame = (String)href.getAttribute(HTML.Attribute.TARGET);
      if (targetFrame != null && href.containsAttribute(HTML.Attribute.TARGET, targetFrame)) {
        // A reserved target is lowercased so that, for example, "_BLANK" matches the "_blank"
        // preset; a frame name keeps its case.
        targetFrameComboBox.setSelectedItem(targetFrame.startsWith("_") ? targetFrame.toLowerCase() : targetFrame);
      } else {
        targetFrameComboBox.setSelectedItem("");
      }
    } else {
      targetFrameComboBox.setSelectedItem("");
    }

    // The style list is rebuilt from htmlPanel on each call, so classes added to the editor since
    // the last use appear.
    styleClassComboBox.setModel(new DefaultComboBoxModel(htmlPanel.getStyleClasses()));
    if (href != null) {
      String styleClass = (String)href.getAttribute(HTML.Attribute.CLASS);
      if (styleClass != null && href.containsAttribute(HTML.Attribute.CLASS, styleClass)) {
        styleClassComboBox.setSelectedItem(styleClass);
      } else {
        // Index -1 clears the selection, so getNewAttributes writes no CLASS unless the user types
        // or picks one.
        styleClassComboBox.setSelectedIndex(-1);
      }
    } else {
      styleClassComboBox.setSelectedIndex(-1);
    }
    styleClassComboBox.setRenderer(htmlPanel.getStyleClassRendererInstance());

    okButton.requestFocus();
  }

  /**
   * Starts from a copy of every attribute of the old anchor except Swing's internal model and name
   * keys, then overrides class, href and target from the fields. For example, an old anchor
   * {href=a.html, title=x} with URL b.html, target _blank and no style gives A -> {title=x,
   * href=b.html, target=_blank}.
   */
  public AttributeSet getNewAttributes() {
    if (cancel) {
      return null;
    }
    SimpleAttributeSet newAttribs = new SimpleAttributeSet();

    SimpleAttributeSet hrefSet = new SimpleAttributeSet();
    if (attributes.getAttribute(HTML.Tag.A) != null) {
      Enumeration attributeNames = ((AttributeSet)attributes.getAttribute(HTML.Tag.A)).getAttributeNames();
      while (attributeNames.hasMoreElements()) {
        Object name = attributeNames.nextElement();
        // Identity comparison works here because ModelAttribute and NameAttribute are shared
        // constant keys.
        if ((name != StyleConstants.ModelAttribute) && (name != StyleConstants.NameAttribute)) {
          Object value = ((AttributeSet)attributes.getAttribute(HTML.Tag.A)).getAttribute(name);
          if (value != null && name != null) {
            hrefSet.addAttribute(name, value);
          }
        }
      }
    }

    if (styleClassComboBox.getSelectedItem() != null && !styleClassComboBox.getSelectedItem().equals("")) {
      hrefSet.addAttribute(HTML.Attribute.CLASS, styleClassComboBox.getSelectedItem());
    } else {
      // Removes any CLASS copied from the old anchor, so clearing the style box removes the class.
      hrefSet.removeAttribute(HTML.Attribute.CLASS);
    }

    // A URL of only spaces counts as empty, and the untrimmed text is what gets stored. With no
    // URL, the result holds no anchor at all, which tells the caller to unlink.
    if (!urlTextField.getText().trim().equals("") && urlTextField.getText() != null) {
      hrefSet.addAttribute(HTML.Attribute.HREF, urlTextField.getText());
      newAttribs.addAttribute(HTML.Tag.A, hrefSet);
      if (!targetFrameComboBox.getSelectedItem().equals("") && targetFrameComboBox.getSelectedItem() != null) {
        hrefSet.addAttribute(HTML.Attribute.TARGET, targetFrameComboBox.getSelectedItem());
      } else {
        // Removes a TARGET copied from the old anchor when the empty entry is chosen.
        hrefSet.removeAttribute(HTML.Attribute.TARGET);
      }
    } else {
      newAttribs.removeAttribute(HTML.Tag.A);
    }
    return newAttribs;
  }

  /**
   * The browse button is enabled exactly when a chooser is given.
   */
  public void initFileDialog(JFileChooser fileCh) {
    if (fileCh == null) {
      browseButton.setEnabled(false);
    } else {
      browseButton.setEnabled(true);
    }
    fileChooser = fileCh;
  }
  public void initRemoteFileDialog(RemoteFileDialog remoteFD) {
    // The button is disabled only when both sources are null. Call this after initFileDialog,
    // since a later initFileDialog(null) would disable the button even with a remote dialog set.
    if (remoteFD == null && fileChooser == null) {
      browseButton.setEnabled(false);
    } else {
      browseButton.setEnabled(true);
    }
    remoteFileDialog = remoteFD;
  }

  /**
   * Puts an empty first entry before the bookmarks so that no bookmark can be selected. An empty
   * vector throws inside the try and is left as is; a null one gives an empty list.
   */
  public void setBookmarks(Vector bookmarks) {
    try {
      if ((bookmarks != null) && (bookmarks.elementAt(0) != null) &&
          !bookmarks.elementAt(0).equals("")) {
        // Inserts into the caller's own vector, so the caller sees the extra empty entry.
        bookmarks.insertElementAt("", 0);
      }
    } catch (Exception exc) {
    }
    bookmarkComboBox.setModel(bookmarks != null ? new DefaultComboBoxModel(bookmarks) : new DefaultComboBoxModel());
  }

  public void setHtmlPanel(HTMLEditor htmlEditor) {
    this.htmlPanel = htmlEditor;
  }

    public void itemStateChanged(java.awt.event.ItemEvent itemEvent) {
        // Selecting "top" sets the URL to "#top". The empty entry leaves the URL unchanged, and
        // the listener reads the current selection on both select and deselect events.
        if (itemEvent.getSource() == bookmarkComboBox) {
            if (bookmarkComboBox.getSelectedItem() != null &&
                !((String)bookmarkComboBox.getSelectedItem()).trim().equals("")) {
                urlTextField.setText("#" + bookmarkComboBox.getSelectedItem());
            }
        }
    }
}
