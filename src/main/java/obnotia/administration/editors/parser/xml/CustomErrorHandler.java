package obnotia.administration.editors.parser.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Ignores warnings and recoverable errors; a fatal error is thrown so the caller can report it.
 */
public class CustomErrorHandler implements ErrorHandler{
	public CustomErrorHandler(){
	}
	/**
	 * Returning normally lets the parse go on past warnings and recoverable errors.
	 */
	public void warning(SAXParseException e){
	}
	public void error(SAXParseException e){
	}
	public void fatalError(SAXParseException e) throws SAXException{
		// Rethrowing stops the parse at the first fatal error and hands it to the caller of parse.
		throw e;
	}
}
