package obnotia.administration.editors.parser.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks a DOM tree depth first, telling the callback where each node starts and ends.
 */
public class ElementIterator {
	Document document;
	Callback callback;
	public ElementIterator(Document document){
		this.document = document;
	}
	/**
	 * Must be set before dumpNode, which calls the callback without a null check.
	 */
	public void setCallback(Callback callback){
		this.callback = callback;
	}
	/**
	 * Calls startNode, walks all children (text nodes included), then calls endNode.
	 */
	public void dumpNode(Node node){
		callback.startNode(node);
		NodeList children = node.getChildNodes();
		for(int i = 0; i<children.getLength(); i++){
			// Each level of nesting adds one level of recursion, so a very deep tree uses that
			// much stack.
			dumpNode(children.item(i));
		}
		callback.endNode(node);
	}
}
