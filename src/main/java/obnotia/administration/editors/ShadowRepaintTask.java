/*
 * Runs one pass over a queue of CustomTableView shadows: detached ones are appended back to their
 * attached view, the container of the last shadow is repainted once, and the queue is emptied. Any
 * error is printed instead of thrown.
 */
package obnotia.administration.editors;

import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

class ShadowRepaintTask implements Runnable {

    private final Vector shadows;

    ShadowRepaintTask(CustomHTMLFactory factory) {
      // Shares the factory's vector, so shadows queued there are the ones this task handles.
      this(factory.shadows);
    }

    /** Works on the queue of any factory; the preview factory's is PreviewShadowRepaintTask. */
    ShadowRepaintTask(Vector shadows) {
      this.shadows = shadows;
    }

        public void run() {
        try {

            Enumeration queuedShadows = shadows.elements();
            CustomTableView shadow;
            Container container = null;
            while (queuedShadows.hasMoreElements()) {
                shadow = (CustomTableView) queuedShadows.nextElement();
                // Only shadows with no parent are appended, so an attached one is not added twice.
                if (shadow.getParent() == null) {
                    shadow.getAttachedView().append(shadow);
                }
                container = shadow.getContainer();
            }

            if (container != null) {
                try {
                    container.repaint();
                } catch (Exception except) {}
            }
            // Cleared after the repaint, so a later run handles only shadows queued after this
            // one.
            shadows.removeAllElements();

        } catch (Throwable throwable) {
              throwable.printStackTrace();

        }
        
      }

    }
