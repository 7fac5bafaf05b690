/*
 * Reads the relationship, style and numbering parts of a DOCX archive and walks each one with a
 * RelParserCallback. The callback fills the resource, style, list style and list id maps of the
 * owning HTMLDocxDocument. HTMLDocxDocument runs this before AdvancedParser, so those maps are
 * filled before the main document walk. Each part is parsed into the shared document field and
 * dumped at once.
 */
package obnotia.administration.editors.parser.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RelParser {
	Document document;
	HTMLDocxDocument docxDocument;
	static DocumentBuilder builder;
	public RelParser() {
	}
	public RelParser(HTMLDocxDocument docxDocument){
		this.docxDocument = docxDocument;
	}
	public void parse(String fileName){
		File f = new File(fileName);
		parse(f);
	}
	public void parse(File f){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		ZipFile zipFile = null;
		try{
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new CustomEntityResolver());
			// The archive is local here and is closed before returning, unlike in AdvancedParser,
			// which keeps it open for dumpDocument.
			zipFile = new ZipFile(f);
			
			//get resource relationships
			ZipEntry entry = zipFile.getEntry("word/_rels/document.xml.rels");
			// A missing part is skipped. A parse or read error in one part leaves the try block,
			// so the parts after it are not read.
			if(entry!=null){
				InputStream is = zipFile.getInputStream(entry);
				document = builder.parse(is);
				is.close();
				// Dumping here, before the next getEntry, keeps each part's tree from being
				// replaced before it is walked.
				dumpDocument();
			}
			
			//get styles
			entry = zipFile.getEntry("word/styles.xml");
			if(entry!=null){
				InputStream is = zipFile.getInputStream(entry);
				document = builder.parse(is);
				is.close();
				dumpDocument();
			}
			
			//get list styles
			entry = zipFile.getEntry("word/numbering.xml");
			if(entry!=null){
				InputStream is = zipFile.getInputStream(entry);
				document = builder.parse(is);
				is.close();
				dumpDocument();
			}
			zipFile.close();
			
		}
		catch(SAXParseException spe){
			spe.printStackTrace();
		}
		catch(SAXException sxe){
			sxe.getException();
		}
		catch(ParserConfigurationException pce){
			pce.printStackTrace();
		}
		catch(IOException ioe){
			ioe.printStackTrace();
		}
		finally{
			// A part that fails to parse still releases the archive.
			try{ if(zipFile!=null) zipFile.close(); } catch(IOException ioe){ }
		}
	}
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	static CustomEntityResolver entityResolver = new CustomEntityResolver();
	public void parseString(String content){
		String dtdString = "<!DOCTYPE html  PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0//EN\" \"http://www.w3.org/TR/MathML2/dtd/xhtml-math11-f.dtd\">";
		
		//prepend the DTD declaration to the content
		
		content = dtdString+"\n"+content;
		try{
			// Created once into a static field and reused by every instance; parse(File) uses its
			// own local builder instead.
			if(builder==null){
				builder = factory.newDocumentBuilder();
				builder.setEntityResolver(entityResolver);
				builder.setErrorHandler(new CustomErrorHandler());
			}
			document = builder.parse(new InputSource(new StringReader(content)));
		}
		catch(Throwable spe){
			JOptionPane.showMessageDialog(null,"Bad content: "+spe.getMessage(),"parsing error",JOptionPane.ERROR_MESSAGE);
		}
	}
	public void dumpDocument(){
		try{
			ElementIterator iterator = new ElementIterator(document);
			// A fresh callback for each part keeps style and list flags from one part out of the
			// next. Results go only into the docxDocument maps.
			RelParserCallback callback = new RelParserCallback(docxDocument);
			iterator.setCallback(callback);
			iterator.dumpNode(document.getDocumentElement());
		}
		catch(Throwable thr){
			thr.printStackTrace();
		}
	}
	public static void main(String args[]){
	}
}
