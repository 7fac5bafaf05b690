/*
 * Removes prohibited HTML tags from a string by splitting it on '<' and '>' and tracking whether
 * each token lies inside a tag. Each constructor filters at once, and the result is read through
 * getFilteredContent. The two flags change isProhibitedTag, so they must be set before
 * filterContent runs. The one-argument constructor uses the defaults: tables prohibited, fonts
 * allowed.
 */
package obnotia.administration.editors;

import java.util.StringTokenizer;

/**
 * Title:        HTMLFilter
 * Description:  Simple class allowing to remove forbidden HTML tags.
 */
public class HTMLFilter {
	public HTMLFilter(String content) {
		filterContent(content);
	}


	public HTMLFilter(String content,
										boolean fontProhibited,
										boolean tableProhibited) {
		setFontIsProhibited(fontProhibited);
		setTableIsProhibited(tableProhibited);
		filterContent(content);
	}


	public void filterContent (String content) {
		StringBuffer filteredContentBuffer = new StringBuffer();
		// With returnDelims set to true, '<' and '>' come back as tokens of their own, so "<b>x"
		// gives "<", "b", ">", "x".
		StringTokenizer st = new StringTokenizer(content, "<>", true);
		boolean inTag = false;
		boolean skipping = false;
		boolean skipClose = false;
		String previousTag = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("<")) {
				inTag = true;
			} else if (token.equals(">")) {
				if (skipping) {
					skipClose = true;
					skipping = false;
				}
				inTag = false;
			}
			if (inTag && isProhibitedTag(token.toLowerCase())) {
				skipping = true;
				previousTag = "";
			} else {
				if (token.equals("<")) {
					// The '<' is held back until the tag text shows whether the tag is kept, and a
					// prohibited tag clears it. Example: "<b>x<script>y</script>" becomes "<b>xy",
					// because only the tags are dropped and the text between them stays. A
					// trailing '<' with nothing after it is never appended.
					previousTag = "<";
				} else {
					// skipClose is set only by the '>' that ends a prohibited tag, so only that
					// '>' is dropped before the flag is reset.
					if (!skipClose) {
						filteredContentBuffer.append(previousTag + token);
						previousTag = "";
					}
					skipClose = false;
				}
			}
		}
		filteredContent = filteredContentBuffer.toString();
	}


	public String getFilteredContent() {
		return filteredContent;
	}


	/**
	 * Tests a prefix of the lowercased tag text, including attributes, so "th" also matches
	 * "thead" and "head" also matches "header". Span is removed together with font.
	 */
	boolean isProhibitedTag(String tag) {
		if (tableIsProhibited) {
			if (tag.startsWith("table") || tag.startsWith("/table")) return true;
			if (tag.startsWith("tr") || tag.startsWith("/tr")) return true;
			if (tag.startsWith("th") || tag.startsWith("/th")) return true;
			if (tag.startsWith("td") || tag.startsWith("/td")) return true;
		}
		if (tag.startsWith("form") || tag.startsWith("/form")) return true;
		if (tag.startsWith("script") || tag.startsWith("/script")) return true;
		if (tag.startsWith("body") || tag.startsWith("/body")) return true;
		if (tag.startsWith("html") || tag.startsWith("/html")) return true;
		if (tag.startsWith("head") || tag.startsWith("/head")) return true;
		if (tag.startsWith("body") || tag.startsWith("/body"))return true;
		if (tag.startsWith("link")) return true;
		if (tag.startsWith("!--")) return true;
		if (tag.startsWith("noscript") || tag.startsWith("/noscript")) return true;
		if (tag.startsWith("title") || tag.startsWith("/title")) return true;
		if (tag.startsWith("o:") || tag.startsWith("/o:")) return true;
		if (tag.startsWith("style") || tag.startsWith("/style")) return true;
		if (tag.startsWith("!doctype")) return true;
		if (fontIsProhibited) {
			if (tag.startsWith("font") || tag.startsWith("/font")) return true;
		}
		if (fontIsProhibited) {
			if (tag.startsWith("span") || tag.startsWith("/span")) return true;
		}
		return false;
	}


  boolean fontIsProhibited = false;
  public void setFontIsProhibited(boolean fontIsProhibited) {
		this.fontIsProhibited = fontIsProhibited;
	}


	boolean tableIsProhibited = true;
	public void setTableIsProhibited(boolean tableIsProhibited) {
		this.tableIsProhibited = tableIsProhibited;
	}


	/**
	 * Stays null until filterContent runs, and each constructor runs it.
	 */
	String filteredContent;
}
