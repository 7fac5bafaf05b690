package obnotia.administration.editors;

/**
 * Attaches the table shadow views queued by the preview factory to their tables, repaints once
 * and empties the queue, as ShadowRepaintTask does for the editing factory.
 */
class PreviewShadowRepaintTask extends ShadowRepaintTask {

	PreviewShadowRepaintTask(CustomPreviewHTMLEditorKit.CustomPreviewHTMLFactory owner) {
		// Works on the preview factory's own shadows queue, not the editing factory's.
		super(owner.shadows);
	}
}
