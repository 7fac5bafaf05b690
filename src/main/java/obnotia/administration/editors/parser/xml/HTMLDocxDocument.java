package obnotia.administration.editors.parser.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

/**
 * Holds the maps filled from the relationships, styles and numbering parts, plus the converted
 * body content.
 */
public class HTMLDocxDocument{
	Hashtable resourcesMap = new Hashtable();
	public Hashtable getResourcesMap(){
		return resourcesMap;
	}
	Hashtable stylesMap = new Hashtable();
	public Hashtable getStylesMap(){
		return stylesMap;
	}
	
	Hashtable listStylesMap = new Hashtable();
	public Hashtable getListStylesMap(){
		return listStylesMap;
	}
	Hashtable numIdDecode = new Hashtable();
	/**
	 * Method returns a hashtable that contains the listID -> abstractID mapping
	 * @return hashtable containing the listID -> abstractID mapping
	 */
	public Hashtable getListNumDecodeMap(){
		return numIdDecode;
	}
	/**
	 * Creates an HTML DOCX document
	 * @param file - the DOCX file
	 */
	public HTMLDocxDocument(File file){
		// RelParser runs first so the resource, style and list maps are filled before
		// AdvancedParser hands this document to the body callback.
		RelParser relParser = new RelParser(this);
		relParser.parse(file);
		//parse it to get the content
		AdvancedParser parser = new AdvancedParser(this);
		parser.parse(file);
		parser.dumpDocument();
	}
	public HTMLDocxDocument(String file, String outputFile){
		RelParser relParser = new RelParser(this);
		relParser.parse(file);
		//parse it to get the content
		AdvancedParser parser = new AdvancedParser(this);
		parser.parse(file);
		parser.dumpDocument();
		try{
		// The content is written as UTF-8; any failure is only printed, so this constructor does
		// not throw from the write.
		FileOutputStream fos = new FileOutputStream(outputFile);
		fos.write(content.getBytes("utf-8"));
		fos.close();
		}
		catch(Throwable thr){
			thr.printStackTrace();
		}
	}
	String content = "";
	public void setContent(String c){
		this.content = c;
	}
	public String getContent(){
		return content;
	}
	
	public static void main(String args[]){
	}
	
}
