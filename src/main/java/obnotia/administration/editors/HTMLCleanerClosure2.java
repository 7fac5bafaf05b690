package obnotia.administration.editors;

/**
 * Style sheet of the cleaner that keeps each declaration as written, so shorthands such as
 * margin reach writeStyle unexpanded: the same as HTMLCleanerClosure.
 */
class HTMLCleanerClosure2 extends HTMLCleanerClosure {

	HTMLCleanerClosure2(HTMLCleaner cleaner) {
		super(cleaner);
	}
}
