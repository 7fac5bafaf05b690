package obnotia.administration.editors;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles window events.
 */
class ParagraphPropertiesDialogWindowListener extends WindowAdapter {

  private final ParagraphPropertiesDialog dialog;

  /**
   * Each listener serves one dialog, and the close event goes to that dialog's closeDialog, so a
   * frame close and a button close end the same way.
   */
  ParagraphPropertiesDialogWindowListener(ParagraphPropertiesDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Routes the window close through closeDialog, which hides and disposes the dialog.
   */
  public void windowClosing(WindowEvent evt) {
    dialog.closeDialog(evt);
  }
}
