/*
 * Turns the nodes of the relationship, style and numbering parts into map entries on the
 * HTMLDocxDocument. It maps relationship Id to Target, style id to a CSS declaration string,
 * abstract list id plus level to list CSS, and list id to abstract list id. handleNode runs on
 * each node's entry: it sets the inStyle and inList flags and appends CSS fragments to
 * currentRunStyle. endNode, on leaving w:style, a list w:lvl or w:abstractNum, stores the
 * collected string and resets it. This state lives in fields across calls, so one instance serves
 * one document walk.
 */
package obnotia.administration.editors.parser.xml;

import java.util.Hashtable;
import java.util.Stack;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class RelParserCallback implements Callback{
	Hashtable nodes_editors_map = new Hashtable();
	HTMLDocxDocument docxDocument;
	StringBuffer resultingContent = new StringBuffer();
	public RelParserCallback(HTMLDocxDocument docxDocument){
		this.docxDocument = docxDocument;
	}
	public String getResultingContent(){
		return resultingContent.toString();
	}
	/**
	 * Holds each valid node from startNode until its endNode; endNode does nothing when the stack
	 * is empty.
	 */
	Stack nodesWaiting = new Stack();
	public void startNode(Node node){
		// Empty text nodes are neither pushed nor handled, so the stack stays matched with
		// endNode, which skips them too.
		if(!isNodeValid(node)) return;
		nodesWaiting.push(node);
		//handle every type of node here
		handleNode(node);
	}
	public void endNode(Node node){
		if(!isNodeValid(node)) return;
		if(!nodesWaiting.isEmpty()){

			nodesWaiting.pop();
			
			// Styles are stored on leaving w:style, because only by then have all of its child
			// property nodes appended to currentRunStyle.
			if(node.getNodeName().equals("w:style")){
				//end of the style... store it
				if(node.getAttributes().getNamedItem("w:styleId")!=null){
					// Prepending puts the fixed family and 11pt size first, so a size the style
					// sets itself still wins as the later CSS declaration. For example, w:sz 24
					// gives the fixed family, font-size:11pt and then font-size:12.0pt.
					if(currentStyleId.equals("DefaultParagraphFont")){
						//the default paragraph font gets a fixed family and size
						currentRunStyle = "font-family:Calibri;font-size:11pt;"+currentRunStyle;
					}
					// A repeated style id overwrites the earlier entry. A w:style without a
					// styleId is never stored here.
					docxDocument.getStylesMap().put(currentStyleId,currentRunStyle);
					currentStyleId = "";
					currentRunStyle="";
				}
				inStyle = false;
				
			}
			if(node.getNodeName().equals("w:lvl") && inList==true){
				// The key is the two strings joined, so abstract list 3 at level 1 is stored as
				// 31.
				String listID = currentNumId+currentNumLevel;
				docxDocument.getListStylesMap().put(listID,currentRunStyle);
				// Resetting per level keeps one level's declarations out of the next level's
				// entry.
				currentRunStyle = "";
			}
			if(node.getNodeName().equals("w:abstractNum")){
				// Leaving the abstract list clears inList, so later w:lvl and w:numFmt nodes are
				// ignored and w:ind is handled again.
				if(inList==true){
					currentRunStyle = "";
					inList = false;
				}
			}
		}
	}
	boolean inDel = false;
	boolean inrPrChange = false;
	boolean runTypeOpened = false;
	boolean inPr = false;
	boolean inTcPr = false;
	boolean inTblPr = false;
	boolean inTblBorders = false;
	boolean inTcBorders = false;
	boolean inImage = false;
	boolean inStyle = false;
	boolean inList = false;
	String currentNumId = "";
	String currentNumLevel = "";
	String currentStyleId = "";
	String currentParagraphStyle = "";
	/**
	 * Accumulates name:value; declarations for the current style or list level, so when read as
	 * CSS a later declaration of a property overrides an earlier one.
	 */
	String currentRunStyle = "";
	String currentCellStyle = "";
	String currentTableStyle = "";
	String lastBorderDef = "";
	String paragraphType = "p";
	String runType = "span";
	String lastCellColSpan = "";
	Stack tablesStack = new Stack();
	String lastParagraphType = "p";
	int currentLevel = 0;
	int lastLevel = 0;
	public void handleNode(Node node){
		if(docxDocument!=null){
			// Relationship nodes add an Id to Target entry to the resources map; a node without Id
			// is skipped.
			if(node.getNodeName().equals("Relationship")){
				//parses all the resource tags
				if(node.getAttributes().getNamedItem("Id")!=null){
					String id = node.getAttributes().getNamedItem("Id").getNodeValue();
					String target = node.getAttributes().getNamedItem("Target").getNodeValue();
					if(target!=null){
						docxDocument.getResourcesMap().put(id,target);
					}
				}
			}
			else if(node.getNodeName().equals("w:style")){
				inStyle = true;
				// Cleared on each new style, so a style lacking a styleId does not carry its
				// declarations into the next one.
				currentRunStyle ="";
				if(node.getAttributes().getNamedItem("w:styleId")!=null){
					currentStyleId = node.getAttributes().getNamedItem("w:styleId").getNodeValue();
				}
			}
			
			else if(node.getNodeName().equals("w:abstractNum")){
				// Entering an abstract list: the w:lvl, w:numFmt and w:lvlJc nodes after it are
				// read only while inList is true.
				inList = true;
				currentRunStyle ="";
				//get the abstract num id
				if(node.getAttributes().getNamedItem("w:abstractNumId")!=null){
					currentNumId = node.getAttributes().getNamedItem("w:abstractNumId").getNodeValue();
				}
			}
			//level definition inside an abstract list
			else if(node.getNodeName().equals("w:lvl")&& inList==true){
			
				if(node.getAttributes().getNamedItem("w:ilvl")!=null){
					currentNumLevel = node.getAttributes().getNamedItem("w:ilvl").getNodeValue();
				
				}
			}
			
			else if(node.getNodeName().equals("w:numFmt")&& inList==true){
				if(node.getAttributes().getNamedItem("w:val")!=null){
					// Word numbering formats are mapped to CSS list-style-type names. Any other
					// value, such as ordinal, is used unchanged and gives
					// list-style-type:ordinal;.
					String listTypeValue = node.getAttributes().getNamedItem("w:val").getNodeValue();
					//convert to a CSS list style type
					if(listTypeValue.equalsIgnoreCase("lowerLetter")){
						listTypeValue = "lower-alpha";
					}
					else if(listTypeValue.equalsIgnoreCase("upperLetter")){
						listTypeValue = "upper-alpha";
					}
					else if(listTypeValue.equalsIgnoreCase("lowerRoman")){
						listTypeValue = "lower-roman";
					}
					else if(listTypeValue.equalsIgnoreCase("upperRoman")){
						listTypeValue = "upper-roman";
					}
					else if(listTypeValue.equalsIgnoreCase("decimal")){
						listTypeValue = "decimal";
					}
					else if(listTypeValue.equalsIgnoreCase("bullet")){
						//apply some checking for bullet types list
						listTypeValue = "disc";
						// The bullet symbol comes from a sibling w:lvlText in the same level: o
						// selects circle and the other listed symbol selects square. The loop does
						// not stop at a match, so the last matching sibling decides; with no match
						// the type stays disc.
						Node parentNode = node.getParentNode();
						NodeList allNodes = parentNode.getChildNodes();
						for(int i = 0; i<allNodes.getLength(); i++){
							Node currNode = allNodes.item(i);
							if(currNode.getNodeName().equals("w:lvlText") && currNode.getAttributes().getNamedItem("w:val")!=null && currNode.getAttributes().getNamedItem("w:val").getNodeValue().equals("o")){
								listTypeValue = "circle";
							}
							else if(currNode.getNodeName().equals("w:lvlText") && currNode.getAttributes().getNamedItem("w:val")!=null && currNode.getAttributes().getNamedItem("w:val").getNodeValue().equals("\uF0A7")){
								listTypeValue = "square";
							}
						}
					
					}
				
					currentRunStyle = currentRunStyle+"list-style-type:"+listTypeValue+";";
				}
			}
			else if(node.getNodeName().equals("w:lvlJc") && inList==true){
			
				if(node.getAttributes().getNamedItem("w:val")!=null){
					String listAlignValue = node.getAttributes().getNamedItem("w:val").getNodeValue();
				}
			}
			//list instance referencing an abstract list definition
			else if(node.getNodeName().equals("w:abstractNumId")){
				if(node.getAttributes().getNamedItem("w:val")!=null){

					// This is an element named w:abstractNumId, not the attribute of that name. It
					// is not gated by inList; when its parent carries w:numId, that id is mapped
					// to this element's w:val.
					String abstractNumId = node.getAttributes().getNamedItem("w:val").getNodeValue();
					
					Node parent = node.getParentNode();
					if(parent.getAttributes().getNamedItem("w:numId")!=null){
						//map the num id to the abstract num id
						docxDocument.getListNumDecodeMap().put(parent.getAttributes().getNamedItem("w:numId").getNodeValue(),abstractNumId);
					}
				}
			}
		
			else if(node.getNodeName().equals("w:b") && inStyle==true){
				// Run properties count only inside a style. A w:val of 0 or none turns the
				// property off, while a missing or any other w:val turns it on, so a w:b with no
				// w:val adds font-weight:bold;. The same rule is used for w:i, w:u and w:strike.
				if(node.getAttributes().getNamedItem("w:val")!=null && (node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("0") || (node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("none")))){
				//if the tag is disabled... dont enable it
				}
				else{
					currentRunStyle = currentRunStyle+"font-weight:bold;";
				}
			}
			else if(node.getNodeName().equals("w:i") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null && (node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("0") || (node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("none")))){
				//if the tag is disabled... dont enable it
				}
				else{
					currentRunStyle = currentRunStyle+"font-style:italic;";
				}
			}
			else if(node.getNodeName().equals("w:u") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null && (node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("0") || (node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("none")))){
				//if the tag is disabled... dont enable it
				}
				else{
					if(inrPrChange==false){
						// Underline keeps an earlier strikethrough: after w:strike the string
						// already holds line-through, so this appends text-decoration:underline
						// line-through; and the later declaration keeps both. w:strike below does
						// the mirror case.
						currentRunStyle = currentRunStyle +"text-decoration:underline"+(currentRunStyle.indexOf("line-through")>=0 ? " line-through" : "")+";";
					}
				}
			}
			else if(node.getNodeName().equals("w:strike") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null && (node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("0") || (node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("none")))){
				//if the tag is disabled... dont enable it
				}
				else{
					if(inrPrChange==false){
						currentRunStyle = currentRunStyle+"text-decoration:"+(currentRunStyle.indexOf("underline")>=0 ? "underline " : "")+"line-through;";
					}
				}
			}
			else if(node.getNodeName().equals("w:color") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null){
					// auto is passed through as color:auto; any other value is taken as hex digits
					// and prefixed, so FF0000 becomes color:#FF0000;.
					if(node.getAttributes().getNamedItem("w:val").getNodeValue().equalsIgnoreCase("auto")){
						currentRunStyle = currentRunStyle+"color:"+node.getAttributes().getNamedItem("w:val").getNodeValue()+";";
					}
					else{
						currentRunStyle = currentRunStyle+"color:#"+node.getAttributes().getNamedItem("w:val").getNodeValue()+";";
					}
				}
			}
			else if(node.getNodeName().equals("w:vertAlign") && inStyle==true){
				if(inrPrChange==false){
					//only if styling rules are not inside inrPrChange
					if(node.getAttributes().getNamedItem("w:val")!=null){
						// Only superscript and subscript map to CSS; other values such as baseline
						// add nothing.
						if(node.getAttributes().getNamedItem("w:val").getNodeValue().equals("superscript")){
							//super
							currentRunStyle = currentRunStyle+"vertical-align:super;";
						}
						else if(node.getAttributes().getNamedItem("w:val").getNodeValue().equals("subscript")){
							//sub
							currentRunStyle = currentRunStyle+"vertical-align:sub;";
						}
					}
				}
			}
			else if(node.getNodeName().equals("w:highlight") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null){
					// The highlight name is used as the CSS color as it stands, so yellow gives
					// background-color:yellow;.
					currentRunStyle = currentRunStyle+"background-color:"+node.getAttributes().getNamedItem("w:val").getNodeValue()+";";
				}
			}
			else if(node.getNodeName().equals("w:rFonts") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:hAnsi")!=null){
					currentRunStyle = currentRunStyle+"font-family:"+node.getAttributes().getNamedItem("w:hAnsi").getNodeValue()+";";
				}
			}
			else if(node.getNodeName().equals("w:sz") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:val")!=null){
					try{
						// For example, w:val 24 gives font-size:12.0pt; because the float division
						// prints one decimal. A non-numeric value is skipped without adding
						// anything.
						float fontSize = Float.parseFloat(node.getAttributes().getNamedItem("w:val").getNodeValue());
						///numbers are in pt but twice as big... so /2
						currentRunStyle = currentRunStyle+"font-size:"+(fontSize/2)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
			}
			//p alignment
			else if(node.getNodeName().equals("w:jc") && inStyle==true){
				// Only center, left, right and both map to text-align; other values add nothing.
				if(node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equals("center")){
					//enable center
					currentRunStyle = currentRunStyle+"text-align:center;";
				}
			
				else if(node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equals("left")){
					//enable left
					currentRunStyle = currentRunStyle+"text-align:left;";
				}
				else if(node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equals("right")){
					//enable right
					currentRunStyle = currentRunStyle+"text-align:right;";
				}
				else if(node.getAttributes().getNamedItem("w:val")!=null && node.getAttributes().getNamedItem("w:val").getNodeValue().equals("both")){
					//enable justification
					currentRunStyle = currentRunStyle+"text-align:justify;";
				}
			}
			//line-height // margin-top // margin-bottom
			else if(node.getNodeName().equals("w:spacing") && inStyle==true){
				if(node.getAttributes().getNamedItem("w:line")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:line").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"line-height:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
				if(node.getAttributes().getNamedItem("w:before")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:before").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"margin-top:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
				if(node.getAttributes().getNamedItem("w:after")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:after").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"margin-bottom:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
			}
			//margin-left // margin-right // text-indent
			else if(node.getNodeName().equals("w:ind") && inList==false){
				// Indentation is gated on not being inside an abstract list rather than on
				// inStyle, so list levels get no margins while styles do. For example, w:left 720
				// gives margin-left:36.0pt;.
				if(node.getAttributes().getNamedItem("w:left")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:left").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"margin-left:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
				if(node.getAttributes().getNamedItem("w:right")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:right").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"margin-right:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
				if(node.getAttributes().getNamedItem("w:firstLine")!=null){
					try{
						float margin = Float.parseFloat(node.getAttributes().getNamedItem("w:firstLine").getNodeValue());
						//values are in twentieths of a point... so /20
						currentRunStyle = currentRunStyle+"text-indent:"+(margin/20)+"pt;";
					}
					catch(Throwable thr){
						
					}
				}
			}
			
		}
		
	}
	
	public boolean isNodeValid(Node node){
		String name = node.getNodeName();
		// Only text nodes whose data is the empty string are rejected; whitespace-only text is
		// still valid and is pushed.
		if(name.equals("#text")){
			String data = ((Text)node).getData();
			if(data.equals("")) return false;
		}
		return true;
	}
}
