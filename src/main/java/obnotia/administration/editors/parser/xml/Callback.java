/*
 * Methods a DOM walk calls on node entry and exit, plus a validity test and the text produced.
 */
package obnotia.administration.editors.parser.xml;

import org.w3c.dom.Node;

public interface Callback {
	public void startNode(Node node);
	public void endNode(Node node);
	public void handleNode(Node node);
	public boolean isNodeValid(Node node);
	public String getResultingContent();
}
