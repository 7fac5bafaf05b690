package obnotia.administration.editors;

/**
 * Style sheet of the cleaner that keeps each declaration as written, so shorthands such as
 * margin reach writeStyle unexpanded: the same as VerbatimStyleSheet.
 */
class CleanerStyleSheet extends VerbatimStyleSheet {

	CleanerStyleSheet() {
		// Has no state of its own; all behaviour is VerbatimStyleSheet's.
		super();
	}
}
