package obnotia.administration.editors;

import java.util.Hashtable;

/**
 * Registry of the custom XML tags the editor reads, shows and writes. Tag names are kept in lower
 * case without a namespace prefix, the form in which the HTML parser reports them.
 */
public class CustomXMLTagsGrammarSpecification {

	/** Tag name to Boolean: TRUE for an empty tag, FALSE for a tag with content. */
	static Hashtable grammar = new Hashtable();

	/** Tag name to "BLOCK_TAG" or "INLINE_TAG"; no entry means inline. */
	static Hashtable renderingModes = new Hashtable();

	/** Tag name to the class name of the GenericEmptyXMLTagComponent that draws an empty tag. */
	static Hashtable componentMapping = new Hashtable();

	/** When true every tag with content is laid out as a block, whatever its mode. */
	public static boolean treatAllBlockTagsAsBlocks = false;

	/**
	 * Registers a custom tag. renderingMode is "BLOCK_TAG" or "INLINE_TAG" (null for inline);
	 * componentClassName, for an empty tag, names a GenericEmptyXMLTagComponent subclass with a
	 * public no-argument constructor (null shows the tag as a red marker).
	 */
	public static void registerTag(String tagName, boolean empty, String renderingMode, String componentClassName) {
		String name = tagName.toLowerCase();
		grammar.put(name, empty ? Boolean.TRUE : Boolean.FALSE);
		if (renderingMode != null)
			renderingModes.put(name, renderingMode);
		else
			renderingModes.remove(name);
		if (componentClassName != null)
			componentMapping.put(name, componentClassName);
		else
			componentMapping.remove(name);
	}

	public static Hashtable getGrammarSpecification() {
		return grammar;
	}

	public static Hashtable getRenderingModesSpecification() {
		return renderingModes;
	}

	public static Hashtable getGrammarComponentMapping() {
		return componentMapping;
	}

	public static boolean isTreatAllBlockTagsAsBlocks() {
		return treatAllBlockTagsAsBlocks;
	}

	public static boolean isTagRegistered(String tagName) {
		return grammar.containsKey(tagName);
	}

	/**
	 * True for a tag with content that the view factories lay out as a block.
	 */
	public static boolean isTagRenderingAsBlock(String tagName) {
		if (!Boolean.FALSE.equals(grammar.get(tagName)))
			return false;
		String mode = (String) renderingModes.get(tagName);
		return treatAllBlockTagsAsBlocks || (mode != null && !mode.equals("INLINE_TAG"));
	}
}
