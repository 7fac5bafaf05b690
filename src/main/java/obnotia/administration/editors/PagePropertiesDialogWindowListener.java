/*
 * Routes the window-closing event of a PagePropertiesDialog to its closeDialog method, so the
 * title-bar close takes the dialog's own close path.
 */
package obnotia.administration.editors;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles window events.
 */
class PagePropertiesDialogWindowListener extends WindowAdapter {

  private final PagePropertiesDialog dialog;

  PagePropertiesDialogWindowListener(PagePropertiesDialog dialog) {
    this.dialog = dialog;
  }

  public void windowClosing(WindowEvent evt) {
    dialog.closeDialog(evt);
  }
}
