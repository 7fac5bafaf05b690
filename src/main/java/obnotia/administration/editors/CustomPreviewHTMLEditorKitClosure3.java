package obnotia.administration.editors;

import java.awt.Container;

/**
 * Attaches the table shadow views queued by the preview factory to their tables, repaints once
 * and empties the queue.
 */
class CustomPreviewHTMLEditorKitClosure3 implements Runnable {

	private final CustomPreviewHTMLEditorKit.CustomPreviewHTMLFactory owner;

	CustomPreviewHTMLEditorKitClosure3(CustomPreviewHTMLEditorKit.CustomPreviewHTMLFactory owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			Container container = null;
			for (int i = 0; i < owner.shadows.size(); i++) {
				CustomTableView shadow = (CustomTableView) owner.shadows.elementAt(i);
				if (shadow.getParent() == null)
					shadow.getAttachedView().append(shadow);
				container = shadow.getContainer();
			}
			if (container != null)
				container.repaint();
			owner.shadows.removeAllElements();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}
}
