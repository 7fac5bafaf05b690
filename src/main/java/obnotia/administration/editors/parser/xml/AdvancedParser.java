/*
 * Reads the main document part of a DOCX archive, or a markup string, into a DOM tree, then walks
 * it with a ParserCallback to produce the content stored on the owning HTMLDocxDocument. parse
 * must run before dumpDocument. parse leaves the archive open in zipFile and the tree in document.
 * dumpDocument walks that tree, hands the open archive to the callback, and closes the archive.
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

public class AdvancedParser {
	Document document;
	HTMLDocxDocument docxDocument;
	ZipFile zipFile;
	static DocumentBuilder builder;
	public AdvancedParser() {
	}
	public AdvancedParser(HTMLDocxDocument docxDocument){
		this.docxDocument = docxDocument;
	}
	public void parse(String fileName){
		File f = new File(fileName);
		parse(f);
	}
	public void parse(File f){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{

			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new CustomEntityResolver());
			// The archive stays open after parse returns, because dumpDocument uses it and is the
			// place that closes it.
			zipFile = new ZipFile(f);
			ZipEntry entry = zipFile.getEntry("word/document.xml");
			// Without a word/document.xml entry, document is left unchanged, which is null on a
			// new instance.
			if(entry!=null){
				InputStream is = zipFile.getInputStream(entry);
				document = builder.parse(is);
				is.close();
			}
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
	}
	/**
	 * These shared statics serve only parseString; parse(File) builds its own factory, builder and
	 * resolver on each call.
	 */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	static CustomEntityResolver entityResolver = new CustomEntityResolver();
	public void parseString(String content){
		String dtdString = "<!DOCTYPE html  PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0//EN\" \"http://www.w3.org/TR/MathML2/dtd/xhtml-math11-f.dtd\">";
		
		//prepend the DTD declaration to the content
		
		content = dtdString+"\n"+content;
		try{
			// The builder is created once and kept in a static field, so every instance and every
			// later call reuses it.
			if(builder==null){
				builder = factory.newDocumentBuilder();
				builder.setEntityResolver(entityResolver);
				builder.setErrorHandler(new CustomErrorHandler());
			}
			// On any failure the error goes to a dialog and document keeps its previous value.
			document = builder.parse(new InputSource(new StringReader(content)));
		}
		catch(Throwable spe){
			JOptionPane.showMessageDialog(null,"Bad content: "+spe.getMessage(),"parsing error",JOptionPane.ERROR_MESSAGE);
		}
	}
	public void dumpDocument(){
		try{
			ElementIterator iterator = new ElementIterator(document);
			ParserCallback callback = new ParserCallback(docxDocument);
			//pass the zip file reference to the callback object
			callback.setDocumentFile(zipFile);
			iterator.setCallback(callback);
			iterator.dumpNode(document.getDocumentElement());
			
			docxDocument.setContent(callback.getResultingContent());
			zipFile.close();
		}
		catch(Throwable thr){
			thr.printStackTrace();
			// A failed walk, e.g. with no document part, still releases the archive.
			try{ if(zipFile!=null) zipFile.close(); } catch(IOException ioe){ }
		}
	}
	public static void main(String args[]){
	}
}
