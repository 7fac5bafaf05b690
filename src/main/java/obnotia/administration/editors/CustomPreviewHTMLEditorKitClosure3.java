package obnotia.administration.editors;

/**
 * Attaches the table shadow views queued by the preview factory to their tables, repaints once
 * and empties the queue, as ShadowRepaintTask does for the editing factory.
 */
class CustomPreviewHTMLEditorKitClosure3 extends ShadowRepaintTask {

	CustomPreviewHTMLEditorKitClosure3(CustomPreviewHTMLEditorKit.CustomPreviewHTMLFactory owner) {
		super(owner.shadows);
	}
}
