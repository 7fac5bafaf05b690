/*
 * Passes each mouse press to the dialog's okButtonMousePressed, so it acts on press rather than on
 * click; every other mouse event does nothing.
 */
package obnotia.administration.editors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles mouse events.
 */
class CheckBoxFormFieldPropertiesDialogOkButtonMouseListener extends MouseAdapter {

  private final CheckBoxFormFieldPropertiesDialog dialog;

  CheckBoxFormFieldPropertiesDialogOkButtonMouseListener(CheckBoxFormFieldPropertiesDialog dialog) {
    this.dialog = dialog;
  }

  public void mousePressed(MouseEvent evt) {
    dialog.okButtonMousePressed(evt);
  }
}
