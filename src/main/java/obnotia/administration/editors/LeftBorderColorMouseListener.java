/*
 * Forwards every mouse release it receives to the owning BorderDesignPanel's
 * leftBorderColorMouseReleased method, keeping no state besides that owner.
 */
package obnotia.administration.editors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LeftBorderColorMouseListener extends MouseAdapter {
    private final BorderDesignPanel owner;

    LeftBorderColorMouseListener(BorderDesignPanel owner) {
        this.owner = owner;
    }

    public void mouseReleased(MouseEvent evt) {
        owner.leftBorderColorMouseReleased(evt);
    }
}
