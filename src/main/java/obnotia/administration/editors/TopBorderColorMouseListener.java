/*
 * Forwards every mouse release it receives to the owning BorderDesignPanel's
 * topBorderColorMouseReleased method, keeping no state besides that owner.
 */
package obnotia.administration.editors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TopBorderColorMouseListener extends MouseAdapter {
    private final BorderDesignPanel owner;

    TopBorderColorMouseListener(BorderDesignPanel owner) {
        this.owner = owner;
    }

    public void mouseReleased(MouseEvent evt) {
        owner.topBorderColorMouseReleased(evt);
    }
}
