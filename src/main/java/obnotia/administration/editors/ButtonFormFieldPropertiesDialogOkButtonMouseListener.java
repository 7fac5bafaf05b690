/*
 * Passes press and release events on the Ok button to the ButtonFormFieldPropertiesDialog given at
 * construction. It adds nothing of its own; the dialog methods do all the work.
 */
package obnotia.administration.editors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles mouse events.
 */
class ButtonFormFieldPropertiesDialogOkButtonMouseListener extends MouseAdapter {

  private final ButtonFormFieldPropertiesDialog dialog;

  ButtonFormFieldPropertiesDialogOkButtonMouseListener(ButtonFormFieldPropertiesDialog dialog) {
    this.dialog = dialog;
  }

  public void mousePressed(MouseEvent evt) {
    dialog.okButtonMousePressed(evt);
  }

  public void mouseReleased(MouseEvent evt) {
    dialog.okButtonMouseReleased(evt);
  }
}
