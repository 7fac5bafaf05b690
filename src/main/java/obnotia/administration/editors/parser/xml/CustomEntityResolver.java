/*
 * Resolves every external entity, whatever its ids, to an empty input, so the DOCTYPE that
 * parseString prepends, or any other DTD reference, is never read from its system id.
 */
package obnotia.administration.editors.parser.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class CustomEntityResolver implements EntityResolver{
	static String dtdContent;

	public CustomEntityResolver(){
		
	}
	public InputSource resolveEntity(String publicId, String systemId)
    {
		//every external entity resolves to empty content
		try{
      return new InputSource(new StringReader(""));
    }
    catch(Throwable thr){
    	thr.printStackTrace();
    }
    return null;
    }
}
