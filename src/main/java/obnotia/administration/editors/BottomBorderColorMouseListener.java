/*
 * Forwards every mouse release it receives to the owning BorderDesignPanel's
 * bottomBorderColorMouseReleased method, keeping no state besides that owner.
 */
package obnotia.administration.editors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BottomBorderColorMouseListener extends MouseAdapter {
    private final BorderDesignPanel owner;

    BottomBorderColorMouseListener(BorderDesignPanel owner) {
        this.owner = owner;
    }

    public void mouseReleased(MouseEvent evt) {
        owner.bottomBorderColorMouseReleased(evt);
    }
}
