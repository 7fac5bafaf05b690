/*
 * Builds HTML from a DOCX body DOM as the Callback of a depth-first walk: startNode and endNode
 * receive every node, and fields track the current paragraph, run, list, table and cell. Opening
 * tags are written late by openParagraph, openRun, openTable and openCell, once the property
 * elements before the content have been read; the end of a property element, the first content or
 * the end of the element triggers them. Ignored subtrees are marked in skipNode until endNode
 * reaches that same node. setDocumentFile must be called before the walk for images to be copied,
 * and getResultingContent adds the html and body wrapper.
 */
package obnotia.administration.editors.parser.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Turns word/document.xml into HTML: paragraphs, runs, lists, tables, links and images. Uses the
 * maps RelParser filled in the HTMLDocxDocument; images are copied out of the package during the
 * walk, since the archive is closed right after it.
 */
public class ParserCallback implements Callback{
	HTMLDocxDocument docxDocument;
	ZipFile zipFile;
	/**
	 * Holds only the body HTML; getResultingContent wraps it.
	 */
	StringBuffer resultingContent = new StringBuffer();
	public ParserCallback(HTMLDocxDocument docxDocument){
		this.docxDocument = docxDocument;
	}
	public void setDocumentFile(ZipFile zipFile){
		this.zipFile = zipFile;
	}
	public String getResultingContent(){
		return "<html><head></head><body>\n"+resultingContent.toString()+"</body></html>";
	}

	/**
	 * Subtrees that give no content: deletions, revision records, text boxes, field codes.
	 */
	static final String[] skippedNodes = {"w:del","w:moveFrom","w:rPrChange","w:pPrChange","w:tblPrChange",
		"w:tcPrChange","w:trPrChange","w:instrText","w:delText","mc:Fallback","w:sectPr","w:txbxContent","w:sdtPr"};
	/**
	 * Root of the subtree being ignored. While set, startNode returns at once, so nested skips
	 * never replace it, and endNode does nothing until this node ends.
	 */
	Node skipNode = null;

	public void startNode(Node node){
		// Empty text nodes are dropped here and in endNode alike.
		if(!isNodeValid(node) || skipNode!=null) return;
		String name = node.getNodeName();
		for(int i = 0; i<skippedNodes.length; i++){
			if(skippedNodes[i].equals(name)){
				skipNode = node;
				return;
			}
		}
		//the run properties of a paragraph only format its mark
		if(name.equals("w:rPr") && parentName(node).equals("w:pPr")){
			skipNode = node;
			return;
		}
		// Every node not skipped reaches handleNode, even ones it does not recognise.
		handleNode(node);
	}

	/**
	 * Paragraph state, reset at each w:p. paragraphOpened says whether its tag is already written;
	 * paragraphHasContent says whether anything was written inside, else a non-breaking space
	 * fills it.
	 */
	boolean inParagraph = false;
	boolean paragraphOpened = false;
	boolean paragraphHasContent = false;
	String paragraphType = "p";
	String paragraphStyleId = null;
	StringBuffer currentParagraphStyle = new StringBuffer();
	String currentNumId = null;
	int currentNumLevel = 0;
	/**
	 * numId of the list now open; listsStack holds "ol" or "ul" for each open level, deepest on
	 * top.
	 */
	String listNumId = null;
	Stack listsStack = new Stack();
	boolean inRun = false;
	/**
	 * True when openRun wrote a span that the end of the run must close.
	 */
	boolean runTypeOpened = false;
	StringBuffer currentRunStyle = new StringBuffer();
	boolean underline = false;
	boolean strike = false;
	boolean linkOpened = false;
	/**
	 * Image fields are gathered between the start and end of w:drawing or w:pict and used at its
	 * end.
	 */
	String imageTarget = null;
	String imageWidth = null;
	String imageHeight = null;
	/**
	 * Package path to temporary file URL, so an image used twice is copied once.
	 */
	Hashtable extractedImages = new Hashtable();
	StringBuffer currentTableStyle = new StringBuffer();
	String tableAlign = null;
	boolean tablePending = false;
	/**
	 * CSS borders each new cell starts with, from the table's inside borders or its grid style;
	 * pushed on tablesStack at a nested table and restored at its end.
	 */
	String lastBorderDef = "";
	Stack tablesStack = new Stack();
	StringBuffer currentCellStyle = new StringBuffer();
	/**
	 * Span values for the cell's td; cellPending stays true until openCell writes it.
	 */
	String lastCellColSpan = null;
	String lastCellRowSpan = null;
	boolean cellPending = false;

	/**
	 * Chooses by node name and parent name in a fixed order, so a name's meaning depends on where
	 * it sits: w:jc under w:pPr aligns the paragraph, under w:tblPr the table, and w:shd is
	 * handled by paragraph, run or cell rules by its parent.
	 */
	public void handleNode(Node node){
		String name = node.getNodeName();
		String parent = parentName(node);
		if(name.equals("#text")){
			if(parent.equals("w:t")){
				// Only text inside w:t is written; other text nodes, such as white space between
				// elements, are dropped.
				writeContent(escape(((Text)node).getData()));
			}
		}
		else if(name.equals("w:p")){
			// A paragraph opening a cell writes the td first, in case the cell had no w:tcPr.
			openCell();
			inParagraph = true;
			paragraphOpened = false;
			paragraphHasContent = false;
			paragraphType = "p";
			paragraphStyleId = null;
			currentParagraphStyle = new StringBuffer();
			currentNumId = null;
			currentNumLevel = 0;
		}
		else if(parent.equals("w:pPr")){
			paragraphProperty(name, node);
		}
		else if(parent.equals("w:numPr")){
			if(name.equals("w:ilvl")){
				try{
					// A malformed level leaves the level at 0.
					currentNumLevel = Integer.parseInt(attr(node,"w:val"));
				}
				catch(Throwable thr){
				}
			}
			else if(name.equals("w:numId")){
				currentNumId = attr(node,"w:val");
			}
		}
		else if(name.equals("w:r")){
			inRun = true;
			runTypeOpened = false;
			currentRunStyle = new StringBuffer();
			underline = false;
			strike = false;
		}
		else if(parent.equals("w:rPr")){
			runProperty(name, node);
		}
		else if(name.equals("w:tab") && parent.equals("w:r")){
			writeContent("&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		else if((name.equals("w:br") || name.equals("w:cr")) && parent.equals("w:r")){
			writeContent("<br>");
		}
		else if(name.equals("w:noBreakHyphen")){
			writeContent("-");
		}
		else if(name.equals("w:hyperlink")){
			String href = null;
			// A relationship id is resolved through the resources map and an anchor becomes an
			// internal link; with neither, no a tag is written and linkOpened stays false, so
			// endNode writes no closing tag.
			if(attr(node,"r:id")!=null){
				href = (String)docxDocument.getResourcesMap().get(attr(node,"r:id"));
			}
			else if(attr(node,"w:anchor")!=null){
				href = "#"+attr(node,"w:anchor");
			}
			if(href!=null){
				openParagraph();
				resultingContent.append("<a href=\""+escapeAttribute(href)+"\">");
				linkOpened = true;
			}
		}
		else if(name.equals("w:bookmarkStart") && inParagraph && attr(node,"w:name")!=null && !attr(node,"w:name").equals("_GoBack")){
			openParagraph();
			resultingContent.append("<a name=\""+escapeAttribute(attr(node,"w:name"))+"\"></a>");
		}
		else if(name.equals("w:drawing") || name.equals("w:pict")){
			imageTarget = null;
			imageWidth = null;
			imageHeight = null;
		}
		else if(name.equals("wp:extent")){
			//sizes are in EMU, 9525 to a pixel at 96 dpi
			try{
				// e.g. cx 952500 gives a width of 100.
				imageWidth = ""+Math.round(Long.parseLong(attr(node,"cx"))/9525.0);
				imageHeight = ""+Math.round(Long.parseLong(attr(node,"cy"))/9525.0);
			}
			catch(Throwable thr){
			}
		}
		else if(name.equals("a:blip")){
			// The embedded image is looked up by its relationship id; the target may be a package
			// path or an external URL.
			imageTarget = (String)docxDocument.getResourcesMap().get(""+attr(node,"r:embed"));
		}
		else if(name.equals("v:imagedata")){
			imageTarget = (String)docxDocument.getResourcesMap().get(""+attr(node,"r:id"));
		}
		else if(name.equals("v:shape") && attr(node,"style")!=null){
			// VML shapes give their size in the style attribute, in points; 75pt becomes 100
			// pixels.
			imageWidth = pointsToPixels(cssValue(attr(node,"style"),"width"));
			imageHeight = pointsToPixels(cssValue(attr(node,"style"),"height"));
		}
		else if(name.equals("w:tbl")){
			// A table inside a cell first writes that cell's td, and a table ends any open list.
			openCell();
			closeLists();
			tablesStack.push(lastBorderDef);
			lastBorderDef = "";
			currentTableStyle = new StringBuffer("border-collapse:collapse;");
			tableAlign = null;
			tablePending = true;
		}
		else if(parent.equals("w:tblPr")){
			if(name.equals("w:tblStyle") && "TableGrid".equals(attr(node,"w:val"))){
				//Word's plain grid style keeps its borders in styles.xml
				String line = "1px solid #000000;";
				// Added both to the table and to the cell borders, so every cell of the grid gets
				// lines too.
				currentTableStyle.append("border-top:"+line+"border-left:"+line+"border-bottom:"+line+"border-right:"+line);
				lastBorderDef = "border-top:"+line+"border-left:"+line+"border-bottom:"+line+"border-right:"+line;
			}
			else if(name.equals("w:tblW")){
				currentTableStyle.append(width(node));
			}
			else if(name.equals("w:jc") && "center".equals(attr(node,"w:val"))){
				tableAlign = "center";
			}
		}
		else if(parent.equals("w:tblBorders")){
			// Outer sides style the table itself; inside horizontal and vertical lines go to each
			// cell's top and bottom or left and right.
			String side = borderSide(name);
			if(side!=null){
				currentTableStyle.append(border(side, node));
			}
			else if(name.equals("w:insideH")){
				lastBorderDef = lastBorderDef+border("top", node)+border("bottom", node);
			}
			else if(name.equals("w:insideV")){
				lastBorderDef = lastBorderDef+border("left", node)+border("right", node);
			}
		}
		else if(name.equals("w:tr")){
			// A row forces the table tag out in case the table had no w:tblPr.
			openTable();
			resultingContent.append("<tr>");
		}
		else if(name.equals("w:tc")){
			// Each cell starts from the inside borders; its own w:tcBorders are appended later
			// and, being later in the same style, take precedence.
			currentCellStyle = new StringBuffer(lastBorderDef);
			lastCellColSpan = null;
			lastCellRowSpan = null;
			cellPending = true;
		}
		else if(parent.equals("w:tcPr")){
			cellProperty(name, node);
		}
		else if(parent.equals("w:tcBorders")){
			String side = borderSide(name);
			if(side!=null){
				currentCellStyle.append(border(side, node));
			}
		}
	}

	void paragraphProperty(String name, Node node){
		String val = attr(node,"w:val");
		if(name.equals("w:pStyle") && val!=null){
			paragraphStyleId = val;
			// "Heading1" to "Heading6" become h1 to h6, e.g. "Heading2" gives h2; "Heading10" is
			// nine letters long and stays p.
			if(val.length()==8 && val.startsWith("Heading") && val.charAt(7)>='1' && val.charAt(7)<='6'){
				paragraphType = "h"+val.charAt(7);
			}
			currentParagraphStyle.append(style(val));
		}
		else if(name.equals("w:jc") && val!=null){
			if(val.equals("both")) val = "justify";
			else if(val.equals("start")) val = "left";
			else if(val.equals("end")) val = "right";
			// Word's both, start and end are mapped to CSS names; other values pass through.
			currentParagraphStyle.append("text-align:"+val+";");
		}
		else if(name.equals("w:spacing")){
			currentParagraphStyle.append(twips("margin-top", attr(node,"w:before")));
			currentParagraphStyle.append(twips("margin-bottom", attr(node,"w:after")));
			String line = attr(node,"w:line");
			String rule = attr(node,"w:lineRule");
			if(line!=null && (rule==null || rule.equals("auto"))){
				//in 240ths of a line
				try{
					// e.g. 360 gives "line-height:1.5;"; with an exact or atLeast rule the value
					// is in twips, so 480 gives 24.0pt.
					currentParagraphStyle.append("line-height:"+(Float.parseFloat(line)/240)+";");
				}
				catch(Throwable thr){
				}
			}
			else{
				currentParagraphStyle.append(twips("line-height", line));
			}
		}
		else if(name.equals("w:ind") && !isListParagraph()){
			// Not done for list paragraphs, which takes effect only when w:numPr came before w:ind
			// in the same w:pPr, as currentNumId is read then. Both left and start are written; if
			// both exist the later one counts.
			currentParagraphStyle.append(twips("margin-left", attr(node,"w:left")));
			currentParagraphStyle.append(twips("margin-left", attr(node,"w:start")));
			currentParagraphStyle.append(twips("margin-right", attr(node,"w:right")));
			currentParagraphStyle.append(twips("margin-right", attr(node,"w:end")));
			currentParagraphStyle.append(twips("text-indent", attr(node,"w:firstLine")));
			if(attr(node,"w:hanging")!=null){
				// A hanging indent is a negative first-line indent: 360 gives
				// "text-indent:-18.0pt;".
				currentParagraphStyle.append(twips("text-indent", "-"+attr(node,"w:hanging")));
			}
		}
		else if(name.equals("w:shd") && attr(node,"w:fill")!=null && !attr(node,"w:fill").equals("auto")){
			currentParagraphStyle.append("background-color:#"+attr(node,"w:fill")+";");
		}
	}

	void runProperty(String name, Node node){
		String val = attr(node,"w:val");
		if(name.equals("w:rStyle") && val!=null){
			currentRunStyle.append(style(val));
		}
		else if(name.equals("w:b")){
			// An explicit off value writes font-weight:normal, which can override a bold rStyle
			// appended before it.
			currentRunStyle.append(isOn(val) ? "font-weight:bold;" : "font-weight:normal;");
		}
		else if(name.equals("w:i")){
			currentRunStyle.append(isOn(val) ? "font-style:italic;" : "font-style:normal;");
		}
		else if(name.equals("w:u")){
			// Underline and strike are kept as flags because both share the single text-decoration
			// property that openRun writes.
			underline = isOn(val);
		}
		else if(name.equals("w:strike") || name.equals("w:dstrike")){
			strike = isOn(val);
		}
		else if(name.equals("w:color") && val!=null && !val.equals("auto")){
			currentRunStyle.append("color:#"+val+";");
		}
		else if(name.equals("w:highlight") && val!=null && !val.equals("none")){
			// The highlight value is written as a colour name, as it stands.
			currentRunStyle.append("background-color:"+val+";");
		}
		else if(name.equals("w:shd") && attr(node,"w:fill")!=null && !attr(node,"w:fill").equals("auto")){
			currentRunStyle.append("background-color:#"+attr(node,"w:fill")+";");
		}
		else if(name.equals("w:rFonts")){
			// The hAnsi font wins over ascii.
			String font = attr(node,"w:hAnsi");
			if(font==null) font = attr(node,"w:ascii");
			if(font!=null){
				currentRunStyle.append("font-family:"+font+";");
			}
		}
		else if(name.equals("w:sz") && val!=null){
			//half-points
			try{
				// e.g. 24 gives "font-size:12.0pt;".
				currentRunStyle.append("font-size:"+(Float.parseFloat(val)/2)+"pt;");
			}
			catch(Throwable thr){
			}
		}
		else if(name.equals("w:vertAlign") && val!=null){
			if(val.equals("superscript")){
				currentRunStyle.append("vertical-align:super;");
			}
			else if(val.equals("subscript")){
				currentRunStyle.append("vertical-align:sub;");
			}
		}
		else if(name.equals("w:vanish") && isOn(val)){
			//hidden text: skip the rest of the run
			skipNode = node.getParentNode().getParentNode();
			inRun = false;
		}
	}

	void cellProperty(String name, Node node){
		String val = attr(node,"w:val");
		if(name.equals("w:gridSpan")){
			lastCellColSpan = val;
		}
		else if(name.equals("w:tcW")){
			currentCellStyle.append(width(node));
		}
		else if(name.equals("w:shd") && attr(node,"w:fill")!=null && !attr(node,"w:fill").equals("auto")){
			currentCellStyle.append("background-color:#"+attr(node,"w:fill")+";");
		}
		else if(name.equals("w:vAlign") && val!=null){
			// Word's center is CSS middle; top and bottom pass through.
			currentCellStyle.append("vertical-align:"+(val.equals("center") ? "middle" : val)+";");
		}
		else if(name.equals("w:vMerge")){
			// vMerge sits in w:tcPr, whose parent is the cell.
			Node cell = node.getParentNode().getParentNode();
			if("restart".equals(val)){
				// The rowspan is found at the first cell by scanning the rows below.
				lastCellRowSpan = ""+rowSpan(cell);
			}
			else{
				//a continued cell is covered by the rowspan of the cell above
				skipNode = cell;
				// No td is written and the whole cell is skipped, including its end, so no closing
				// td either.
				cellPending = false;
			}
		}
	}

	public void endNode(Node node){
		if(!isNodeValid(node)) return;
		if(skipNode!=null){
			// Only the end of the skipped root clears the skip; ends of nodes inside it are
			// ignored.
			if(skipNode==node) skipNode = null;
			return;
		}
		String name = node.getNodeName();
		if(name.equals("w:pPr")){
			// The paragraph properties are complete, so its tag can be written.
			openParagraph();
		}
		else if(name.equals("w:p")){
			openParagraph();
			if(!paragraphHasContent){
				resultingContent.append("&nbsp;");
			}
			// A list item is not closed here; its closing tag comes with the next item or with
			// closeLists.
			if(listsStack.isEmpty()){
				resultingContent.append("</"+paragraphType+">\n");
			}
			inParagraph = false;
		}
		else if(name.equals("w:rPr") && parentName(node).equals("w:r")){
			// Only a run's own properties open its span; a paragraph mark's w:rPr never reaches
			// here.
			openRun();
		}
		else if(name.equals("w:r")){
			if(runTypeOpened){
				resultingContent.append("</span>");
			}
			inRun = false;
			runTypeOpened = false;
		}
		else if(name.equals("w:hyperlink") && linkOpened){
			resultingContent.append("</a>");
			linkOpened = false;
		}
		else if((name.equals("w:drawing") || name.equals("w:pict")) && imageTarget!=null){
			// The image is written at the end, once extent and target are both known; if the copy
			// fails nothing is written.
			String source = extractImage(imageTarget);
			if(source!=null){
				writeContent("<img src=\""+escapeAttribute(source)+"\""+(imageWidth!=null ? " width=\""+imageWidth+"\"" : "")+(imageHeight!=null ? " height=\""+imageHeight+"\"" : "")+">");
			}
			imageTarget = null;
		}
		else if(name.equals("w:tblPr")){
			openTable();
		}
		else if(name.equals("w:tr")){
			resultingContent.append("</tr>\n");
		}
		else if(name.equals("w:tcPr")){
			openCell();
		}
		else if(name.equals("w:tc")){
			// A cell with no paragraph still gets its td, and lists opened inside the cell are
			// closed before it ends.
			openCell();
			closeLists();
			resultingContent.append("</td>\n");
		}
		else if(name.equals("w:tbl")){
			openTable();
			resultingContent.append("</table>\n");
			// Restores the border definition of the enclosing table.
			lastBorderDef = (String)tablesStack.pop();
		}
		else if(name.equals("w:body")){
			// Lists still open at the end of the body are closed.
			closeLists();
		}
	}

	/**
	 * Writes the paragraph or list item tag once its properties are known.
	 */
	void openParagraph(){
		// Does nothing outside a paragraph or when already written, so callers may call it freely.
		if(!inParagraph || paragraphOpened) return;
		paragraphOpened = true;
		// Every paragraph starts from the DefaultParagraphFont style; its own style follows and so
		// overrides it.
		String base = style("DefaultParagraphFont");
		if(isListParagraph()){
			// Level 0 needs one open list, level 1 two, and so on.
			int depth = currentNumLevel+1;
			// A different numId at level 0 starts a new list instead of continuing the old one; at
			// deeper levels it nests.
			if(!currentNumId.equals(listNumId) && currentNumLevel==0){
				closeLists();
			}
			listNumId = currentNumId;
			// Closes deeper levels, then the previous item at this level; e.g. with two lists open
			// and a level 0 item, one list closes and then the outer item.
			while(listsStack.size()>depth){
				resultingContent.append("</li></"+listsStack.pop()+">\n");
			}
			if(listsStack.size()==depth){
				resultingContent.append("</li>\n");
			}
			while(listsStack.size()<depth){
				// The list style is keyed by the abstract id followed by the level, e.g. abstract
				// "3" at level 1 gives "31".
				String abstractId = (String)docxDocument.getListNumDecodeMap().get(currentNumId);
				String css = (String)docxDocument.getListStylesMap().get(abstractId+listsStack.size());
				if(css==null) css = "";
				// Numbered formats make an ordered list, all others a bulleted one.
				String listType = (css.indexOf("decimal")>=0 || css.indexOf("alpha")>=0 || css.indexOf("roman")>=0) ? "ol" : "ul";
				listsStack.push(listType);
				resultingContent.append("<"+listType+styleAttribute(css)+">");
			}
			resultingContent.append("<li"+styleAttribute(base+currentParagraphStyle)+">");
		}
		else{
			// A plain paragraph ends any open list.
			closeLists();
			if(paragraphStyleId==null){
				//no paragraph style of its own: the Normal style applies
				base = base+style("Normal");
			}
			resultingContent.append("<"+paragraphType+styleAttribute(base+currentParagraphStyle)+">");
		}
	}

	boolean isListParagraph(){
		// A numId of "0" counts as no list.
		return currentNumId!=null && !currentNumId.equals("0");
	}

	void closeLists(){
		while(!listsStack.isEmpty()){
			resultingContent.append("</li></"+listsStack.pop()+">\n");
		}
		listNumId = null;
	}

	void openRun(){
		if(!inRun || runTypeOpened) return;
		// The paragraph tag must come before the span.
		openParagraph();
		if(underline || strike){
			// e.g. both flags give "text-decoration:underline line-through;".
			currentRunStyle.append("text-decoration:"+(underline ? "underline" : "")+(underline && strike ? " " : "")+(strike ? "line-through" : "")+";");
		}
		// A run with no formatting gets no span, and runTypeOpened stays false so none is closed.
		if(currentRunStyle.length()>0){
			resultingContent.append("<span style=\""+currentRunStyle+"\">");
			runTypeOpened = true;
		}
	}

	void writeContent(String content){
		openParagraph();
		openRun();
		resultingContent.append(content);
		// Marks the paragraph as not empty, so no filler space is added at its end.
		paragraphHasContent = true;
	}

	void openTable(){
		if(!tablePending) return;
		tablePending = false;
		resultingContent.append("<table style=\""+currentTableStyle+"\" cellspacing=\"0\""+(tableAlign!=null ? " align=\""+tableAlign+"\"" : "")+">\n");
	}

	void openCell(){
		if(!cellPending) return;
		cellPending = false;
		resultingContent.append("<td"+(lastCellColSpan!=null ? " colspan=\""+lastCellColSpan+"\"" : "")+(lastCellRowSpan!=null ? " rowspan=\""+lastCellRowSpan+"\"" : "")+styleAttribute(currentCellStyle.toString())+">");
	}

	/**
	 * Counts the rows a restarted vertical merge covers, looking at the cells in the same grid
	 * column of the following rows.
	 */
	int rowSpan(Node cell){
		int column = gridColumn(cell);
		int span = 1;
		// Looks at the following siblings of the row, skipping any that are not rows.
		Node row = cell.getParentNode().getNextSibling();
		while(row!=null){
			if(row.getNodeName().equals("w:tr")){
				String merge = null;
				Node other = cellAt(row, column);
				if(other!=null) merge = vMerge(other);
				// Stops at a missing cell, an unmerged cell or a new restart; e.g. restart in one
				// row and continue in the next two gives 3.
				if(merge==null || merge.equals("restart")) break;
				span++;
			}
			row = row.getNextSibling();
		}
		return span;
	}

	/**
	 * Sums the grid spans of earlier cells, e.g. cells spanning 2 and 1 before it give column 3.
	 */
	int gridColumn(Node cell){
		int column = 0;
		Node previous = cell.getPreviousSibling();
		while(previous!=null){
			if(previous.getNodeName().equals("w:tc")) column += gridSpan(previous);
			previous = previous.getPreviousSibling();
		}
		return column;
	}

	Node cellAt(Node row, int column){
		NodeList cells = row.getChildNodes();
		int current = 0;
		for(int i = 0; i<cells.getLength(); i++){
			if(cells.item(i).getNodeName().equals("w:tc")){
				// Only a cell starting exactly at the column is found; one spanning across it
				// gives null.
				if(current==column) return cells.item(i);
				current += gridSpan(cells.item(i));
			}
		}
		return null;
	}

	int gridSpan(Node cell){
		Node span = property(cell,"w:gridSpan");
		try{
			// Without w:gridSpan attr returns null and parsing fails, so a missing or bad span
			// counts as 1.
			return Integer.parseInt(attr(span,"w:val"));
		}
		catch(Throwable thr){
			return 1;
		}
	}

	/**
	 * Returns null for an unmerged cell, else "restart" or "continue".
	 */
	String vMerge(Node cell){
		Node merge = property(cell,"w:vMerge");
		if(merge==null) return null;
		String val = attr(merge,"w:val");
		// A vMerge with no value means continue.
		return val==null ? "continue" : val;
	}

	Node property(Node cell, String name){
		NodeList children = cell.getChildNodes();
		for(int i = 0; i<children.getLength(); i++){
			if(children.item(i).getNodeName().equals("w:tcPr")){
				NodeList properties = children.item(i).getChildNodes();
				for(int j = 0; j<properties.getLength(); j++){
					if(properties.item(j).getNodeName().equals(name)) return properties.item(j);
				}
			}
		}
		return null;
	}

	/**
	 * Copies an image of the package to a temporary file and returns its URL; external targets
	 * are returned as they are.
	 */
	String extractImage(String target){
		// Targets holding a scheme are external and returned as they are.
		if(target.indexOf("://")>=0) return target;
		// Relative targets are under word/, absolute ones from the package root; the loop removes
		// "dir/.." pairs, e.g. "word/../media/a.png" becomes "media/a.png".
		String path = target.startsWith("/") ? target.substring(1) : "word/"+target;
		int i;
		while((i = path.indexOf("/../"))>=0){
			int j = path.lastIndexOf('/', i-1);
			path = path.substring(0, j+1)+path.substring(i+4);
		}
		if(extractedImages.get(path)!=null) return (String)extractedImages.get(path);
		try{
			ZipEntry entry = zipFile.getEntry(path);
			if(entry==null) return null;
			// The suffix keeps the file extension; the file is deleted when the JVM exits.
			File file = File.createTempFile("docx", path.substring(path.lastIndexOf('.')));
			file.deleteOnExit();
			InputStream in = zipFile.getInputStream(entry);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer))>0){
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			String source = file.toURI().toURL().toString();
			extractedImages.put(path, source);
			return source;
		}
		catch(Throwable thr){
			// Any failure prints the trace and gives null, so no img is written.
			thr.printStackTrace();
			return null;
		}
	}

	String styleAttribute(String css){
		return css.length()==0 ? "" : " style=\""+css+"\"";
	}

	String style(String styleId){
		String css = (String)docxDocument.getStylesMap().get(styleId);
		// An unknown style id adds nothing.
		return css==null ? "" : css;
	}

	String borderSide(String name){
		if(name.equals("w:top")) return "top";
		if(name.equals("w:bottom")) return "bottom";
		if(name.equals("w:left") || name.equals("w:start")) return "left";
		if(name.equals("w:right") || name.equals("w:end")) return "right";
		return null;
	}

	/**
	 * A border definition: size in eighths of a point, written in pixels of at least 1, since
	 * thinner lines are not drawn; "auto" colour as black.
	 */
	String border(String side, Node node){
		String val = attr(node,"w:val");
		if(val==null || val.equals("nil") || val.equals("none")){
			return "border-"+side+":none;";
		}
		String type = "solid";
		if(val.equals("double") || val.equals("dotted")) type = val;
		else if(val.startsWith("dash")) type = "dashed";
		long size = 1;
		try{
			// Eighths of a point divided by 6 give pixels: 12 gives 2px, and 4 rounds to 1, the
			// minimum.
			size = Math.max(Math.round(Float.parseFloat(attr(node,"w:sz"))/6), 1);
		}
		catch(Throwable thr){
		}
		String color = attr(node,"w:color");
		color = (color==null || color.equals("auto")) ? "#000000" : "#"+color;
		return "border-"+side+":"+size+"px "+type+" "+color+";";
	}

	String width(Node node){
		String w = attr(node,"w:w");
		String type = attr(node,"w:type");
		if(w==null) return "";
		if("pct".equals(type)){
			// Percent widths are in fiftieths of a percent, so 5000 gives 100.0%; a value already
			// ending in % is used as is.
			if(w.endsWith("%")) return "width:"+w+";";
			try{
				return "width:"+(Float.parseFloat(w)/50)+"%;";
			}
			catch(Throwable thr){
				return "";
			}
		}
		// Twips (dxa) or no type become points; auto and other types give no width.
		return (type==null || type.equals("dxa")) ? twips("width", w) : "";
	}

	/**
	 * A property in twentieths of a point, written in points.
	 */
	String twips(String property, String value){
		if(value==null) return "";
		try{
			// e.g. 240 gives "12.0pt".
			return property+":"+(Float.parseFloat(value)/20)+"pt;";
		}
		catch(Throwable thr){
			return "";
		}
	}

	String cssValue(String style, String property){
		int start = style.indexOf(property+":");
		if(start<0) return null;
		int end = style.indexOf(';', start);
		// e.g. "width:75pt;height:50pt" gives "75pt" for width.
		return style.substring(start+property.length()+1, end<0 ? style.length() : end).trim();
	}

	String pointsToPixels(String value){
		if(value==null || !value.endsWith("pt")) return null;
		try{
			// 96 pixels per 72 points: 75pt gives 100.
			return ""+Math.round(Float.parseFloat(value.substring(0, value.length()-2))*96/72);
		}
		catch(Throwable thr){
			return null;
		}
	}

	boolean isOn(String val){
		// A missing value means on, as in an empty w:b element.
		return val==null || !(val.equals("0") || val.equalsIgnoreCase("false") || val.equalsIgnoreCase("off") || val.equalsIgnoreCase("none"));
	}

	String attr(Node node, String name){
		// Null-tolerant, so callers can pass a node that was not found.
		if(node==null || node.getAttributes()==null) return null;
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute==null ? null : attribute.getNodeValue();
	}

	String parentName(Node node){
		return node.getParentNode()==null ? "" : node.getParentNode().getNodeName();
	}

	/**
	 * Escapes markup characters and keeps leading, trailing and repeated spaces.
	 */
	String escape(String text){
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i<text.length(); i++){
			char c = text.charAt(i);
			if(c=='&') buffer.append("&amp;");
			else if(c=='<') buffer.append("&lt;");
			else if(c=='>') buffer.append("&gt;");
			else if(c==' ' && (i==0 || i==text.length()-1 || text.charAt(i-1)==' ')) buffer.append("&nbsp;");
			else buffer.append(c);
		}
		return buffer.toString();
	}

	String escapeAttribute(String text){
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i<text.length(); i++){
			char c = text.charAt(i);
			if(c=='&') buffer.append("&amp;");
			else if(c=='"') buffer.append("&quot;");
			else buffer.append(c);
		}
		return buffer.toString();
	}

	public boolean isNodeValid(Node node){
		if(node.getNodeName().equals("#text")){
			// Text nodes with no characters count as invalid and are ignored.
			return !((Text)node).getData().equals("");
		}
		return true;
	}
}
