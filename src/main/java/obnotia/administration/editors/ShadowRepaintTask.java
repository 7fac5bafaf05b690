package obnotia.administration.editors;

import java.awt.Container;
import java.util.Enumeration;
import java.util.Vector;

class ShadowRepaintTask implements Runnable {

    private final Vector shadows;

    ShadowRepaintTask(CustomHTMLFactory factory) {
      this(factory.shadows);
    }

    /** Works on the queue of any factory; the preview factory's is PreviewShadowRepaintTask. */
    ShadowRepaintTask(Vector shadows) {
      this.shadows = shadows;
    }

        /**
         * Each queued shadow view that has no parent is appended back to its attached view. Then
         * one repaint is issued and the queue is emptied. Any error is printed, not thrown.
         */
        public void run() {
        try {

            Enumeration allCustom = shadows.elements();
            CustomTableView currCustomView;
            Container container = null;
            while (allCustom.hasMoreElements()) {
                currCustomView = (CustomTableView) allCustom.nextElement();
                if (currCustomView.getParent() == null) {
                    currCustomView.getAttachedView().append(currCustomView);
                }
                // Only the last view's container is kept, so a single repaint covers the whole
                // batch.
                container = currCustomView.getContainer();
            }

            if (container != null) {
                try {
                    container.repaint();
                } catch (Exception except) {}
            }
            shadows.removeAllElements();

        } catch (Throwable throwable) {
              throwable.printStackTrace();

        }
        
      }

    }
