/*
 * Rewrites HTML pasted from MS Word into simpler HTML: it rebuilds Word's list paragraphs as
 * nested ul and ol lists, parses each <style> block with a Swing StyleSheet and copies every
 * class's declarations into style attributes, and strips o:p and tbody tags. cleanHTML drives the
 * steps. On the newer path they edit the shared buffer content in place, while replaceAll and
 * replaceAllIfFollows search its lowercase twin, so the two must keep the same length. writeStyle
 * renders a style's declarations into the shared styleBuffer, which getStyleClasses and
 * getStyleClassesOlder reset before each rule. When HTMLEditor.jvm_older is set, string versions
 * built on ObnotiaUtilities do the work instead.
 */
package obnotia.administration.editors;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

/**
 *
 * This class does some magic to perfect the HTML output of MS Word,
 * thsi class is used statically to do some basic magic.
 *
 */
public class HTMLCleaner {

	/**
	 * Working copy of the HTML being cleaned; each step edits it in place, and cleanHTML returns
	 * its final text.
	 */
	StringBuffer content;
	/**
	 * Lowercase twin of content used for searching: a match found here is replaced at the same
	 * offset in both buffers, so the two must have equal length and be rebuilt together whenever
	 * content is replaced.
	 */
	StringBuffer lowerCaseContent;
	/**
	 * Holds the most recently parsed <style> block; each block found replaces it before its
	 * classes are inlined.
	 */
	StyleSheet internalStyleSheet; //extracted style sheet

	/**
	 * cleans the html
	 */
	public String cleanHTML(String htmlString) {
		// The older-JVM path works on immutable strings and returns early, without list rebuilding
		// or style discarding.
		if (HTMLEditor.jvm_older) {
			content = new StringBuffer(htmlString);
			lowerCaseContent = new StringBuffer(htmlString.toLowerCase());
			String result = extractStyleSheetOlder(htmlString);
			result = ObnotiaUtilities.replaceAll(result, "<o:p>", "");
			result =ObnotiaUtilities.replaceAll(result, "</o:p>", "");
			result = ObnotiaUtilities.replaceAll(result, "<tbody>","");
			result = ObnotiaUtilities.replaceAll(result, "</tbody>","");
			// Only this path rewrites span tags as font tags.
			result = ObnotiaUtilities.replaceAll(result, "<span", "<font");
			result =ObnotiaUtilities.replaceAll(result, "</span>", "</font>");
			// The VML image tag is renamed to img only when the text holds no img tag at all; one
			// img anywhere leaves every imagedata tag alone.
			if (result.indexOf("<v:imagedata ") != -1 && result.indexOf("<img ") == -1) {
				result =ObnotiaUtilities.replaceAll(result, "<v:imagedata ", "<img ");
			}
			return result;
		}
		try {
			content = new StringBuffer(htmlString);
			// Lists are rebuilt first, on the raw text; getFullStyleSheet must run before
			// adjustLists because getListType(String) reads the @list rules from
			// extractedStyleSheet.
			if (HTMLEditor.convertAutomaticallyMSWordLists) {
				getFullStyleSheet();
				adjustLists();
			}
			// The lowercase twin is built only now, after adjustLists has changed content's
			// length, so offsets found in it still match content.
			lowerCaseContent = new StringBuffer(content.toString().toLowerCase());
			// Inlining classes needs the style blocks still present, and it runs before the tag
			// clean-ups, which all search the twin buffer.
			extractStyleSheet();
			clearOPTags();
			clearTBody();
			clearFragments();
			if (content.indexOf("<v:imagedata ") != -1 && content.indexOf("<img ") == -1) {
				replaceAll(content, "<v:imagedata ", "<img ");
			}
			// Runs last, so it also removes the style attributes just produced from classes.
			if (discardStyles) {
				content = discardAllStyleInformation();
			}
		}catch(Throwable throwable) {
			throwable.printStackTrace();
		}

		return content.toString();
	}

	/**
	 * clears the OP tags
	 */
	void clearOPTags() {
		replaceAll(content, "<o:p>", "");
		replaceAll(content, "</o:p>", "");
	}
	/**
	 * converst the span tags to font tags
	 */
	void convertSpanTags() {
		// Matching ignores case through replaceAll, so <SPAN is caught too; attributes after the
		// tag name stay on the font tag.
		replaceAll(content, "<span", "<font");
		replaceAll(content, "</span>", "</font>");
	}

	/**
	 * clears the tbody constructions
	 */
	void clearTBody() {
		replaceAll(content, "<tbody>", "");
		replaceAll(content, "</tbody>", "");
	}

	void clearFragments() {
		// not implemented so far
	}

	/**
	 * Replaces every occurrence of toReplace, ignoring case: the search runs on lowerCaseContent,
	 * where the lowercase form of toReplace is what matches, and the same span is then replaced in
	 * the given buffer and in the twin so their offsets stay equal. Each search starts again at
	 * the beginning of the buffer. For example, with content "<O:P>x" the twin holds "<o:p>x",
	 * "<o:p>" is found at 0 and both become "x".
	 */
	void replaceAll(StringBuffer content, String toReplace, String replaceWith) {
		if (HTMLEditor.jvm_older) {
			String result = ObnotiaUtilities.replaceAll(content.toString(), toReplace, replaceWith);
			content = new StringBuffer(result);
			lowerCaseContent = new StringBuffer(result.toLowerCase());
			return;
		}
		int foundIndex = 0;
		StringBuffer resultLine = lowerCaseContent;
		while (foundIndex != -1) {
			// Three forms are tried in turn; since the buffer is lowercase, a toReplace with
			// capitals, such as a class name, is found through its lowercase form.
			int indexOfXHTMLTag = resultLine.indexOf(toReplace,foundIndex);
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toLowerCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toUpperCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				foundIndex = -1;
			} else {
				// The twin receives the same replacement text, so both buffers grow or shrink by
				// the same amount.
				resultLine.replace(indexOfXHTMLTag, indexOfXHTMLTag + toReplace.length(), replaceWith);
				content.replace(indexOfXHTMLTag, indexOfXHTMLTag + toReplace.length(), replaceWith);
			}
		}
	}
	/**
	 * Like replaceAll, but a match is replaced only when the text right after it equals one of
	 * ifFollows; a null ifFollows replaces every match. With followers {" ", ">"}, "class=mso" is
	 * not replaced inside "class=msonormal>", because the next character is "n". A rejected match
	 * moves the search one character on; a replaced one moves it on by toReplace's length.
	 */
	void replaceAllIfFollows(StringBuffer content, String toReplace, String replaceWith, String ifFollows[]) {
		if (HTMLEditor.jvm_older) {
			String result = ObnotiaUtilities.replaceAllIfFollows(content.toString(), toReplace, replaceWith, ifFollows);
			content = new StringBuffer(result);
			lowerCaseContent = new StringBuffer(result.toLowerCase());
			return;
		}
		int foundIndex = 0;
		StringBuffer resultLine = lowerCaseContent;
		while (foundIndex != -1) {

			int indexOfXHTMLTag = resultLine.indexOf(toReplace,foundIndex);
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toLowerCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toUpperCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				foundIndex = -1;
			} else {
				if (ifFollows != null) {
					boolean follows = false;
					for (int i=0; i < ifFollows.length; i++) {
						int followsStringLength = ifFollows[i].length();
						// A match too near the end of the text for the follower to fit is not
						// followed by it.
						if (indexOfXHTMLTag + toReplace.length() + followsStringLength <= resultLine.length()) {
							// The follower is cut from the lowercase twin, so it is compared with
							// lowercased text.
							String followingString = resultLine.substring(indexOfXHTMLTag+toReplace.length(), indexOfXHTMLTag + toReplace.length() + followsStringLength);
							if (followingString.equals(ifFollows[i])) {
								follows = true;
								break;
							}
						}
					}
					if (!follows) {
						foundIndex = indexOfXHTMLTag + 1;
						continue;
					}
				}
				resultLine.replace(indexOfXHTMLTag, indexOfXHTMLTag + toReplace.length(), replaceWith);
				content.replace(indexOfXHTMLTag, indexOfXHTMLTag + toReplace.length(), replaceWith);
				foundIndex = indexOfXHTMLTag + toReplace.length();
			}
		}
	}

	/**
	 * this function extracts the style sheet from the content and puts the content in the varsaible internalStyleSheet
	 */
	String extractStyleSheetOlder(String content) {
		try {
			String styleContent;
			int styleStart = content.indexOf("<style");
			int styleEnd =  content.indexOf("</style>");
			if (styleStart == -1 || styleEnd == -1) {
				return content;
			}

			while (styleStart != -1) {

				// Adding 8, the length of "</style>", keeps the closing tag in the rule text
				// handed to addRule.
				styleContent  =  content.substring(styleStart, styleEnd+8);
				internalStyleSheet = new VerbatimStyleSheet();
				internalStyleSheet.addRule(styleContent);

				content = getStyleClassesOlder(content);
				// The next block is searched for after the previous closing tag; a later "<style"
				// with no closing tag makes substring throw, and the exception is printed and the
				// text so far returned.
				styleStart = content.indexOf("<style", styleEnd);
				styleEnd = content.indexOf("</style>", styleStart);

			}
		}catch(Throwable except) {
			except.printStackTrace();
		}
		return content;
	}

	String extractedStyleSheet = "";
	/**
	 * gets only the lists style defs
	 */
	void getFullStyleSheet() {
		// Copies only the first style block, closing tag included, as it stands; any exception is
		// ignored and leaves the previous value.
		try {
			String styleContent;
			int styleStart = content.indexOf("<style");
			int styleEnd =  content.indexOf("</style>");
			if (styleStart == -1 || styleEnd == -1) {
				return;
			}
			styleContent  =  content.substring(styleStart, styleEnd+8);
			extractedStyleSheet = styleContent;
		}catch(Throwable thr) {

		}
	}

	/**
	 * this function extracts the style sheet from the content and puts the content in the varsaible internalStyleSheet
	 */
	void extractStyleSheet() {
		// On the older path the string version does the work and its result becomes content.
		if (HTMLEditor.jvm_older) {
			String result = extractStyleSheetOlder(content.toString());
			content = new StringBuffer(result);
			return;
		}
		try {
			String styleContent;
			// Same loop as extractStyleSheetOlder, but parsing into a CleanerStyleSheet and
			// inlining through getStyleClasses, which edits content directly.
			int styleStart = content.indexOf("<style");
			int styleEnd =  content.indexOf("</style>");
			if (styleStart == -1 || styleEnd == -1) {
				return;
			}
			while (styleStart != -1) {

				styleContent  =  content.substring(styleStart, styleEnd+8);
				internalStyleSheet = new CleanerStyleSheet();
				internalStyleSheet.addRule(styleContent);

				getStyleClasses();
				styleStart = content.indexOf("<style", styleEnd);
				styleEnd = content.indexOf("</style>", styleStart);

			}
		}catch(Throwable except) {
			except.printStackTrace();
		}
	}

	/**
	 * Maps a class name, taken after the first dot of a selector, to its complete style='...'
	 * attribute text; replaceClassesWithStyles and its older twin read it.
	 */
	Hashtable styleDefinitions = new Hashtable();

	/**
	 * converts all style definitions with class css names to STYLE="" definitions, the thid arg will be really substituted aftwrfard
	 */
	public String getStyleClassesOlder(String content) {
		Vector styleClasses = new Vector();
		StyleSheet styles = internalStyleSheet;
		String styleString = "";
		Enumeration rules = styles.getStyleNames();
		styleBuffer = new StringBuffer();
		writeStyle("*",styles.getStyle("*"), false);
		String ampersandString = styleBuffer.toString();
		if (ampersandString == null) {
			ampersandString = "";
		} else {
			ampersandString = ampersandString + ";";
		}
		while (rules.hasMoreElements()) {

			String name = (String)rules.nextElement();
			styleBuffer = new StringBuffer();
			writeStyle(name,styles.getStyle(name), false);
			String styleDefinition = "style='"+styleBuffer.toString() + "'";
			// A selector such as "p.MsoNormal" is stored as "MsoNormal"; one without a dot, such
			// as "h1", keeps its name and is later matched as a tag name.
			if (name.indexOf(".") != -1) {
				name = name.substring(name.indexOf(".")+1);
			}
			styleDefinitions.put(name, styleDefinition);
			if (!name.equals("default")) {
				styleClasses.addElement(name);
			}

		}
		// now i have all the style classes and all the definitions update the content, time to eat

		content = replaceClassesWithStylesOlder(content);
		return content;
	}

	/**
	 * converts all style definitions with class css names to STYLE="" definitions, the thid arg will be really substituted aftwrfard
	 */
	public Vector getStyleClasses() {
		Vector styleClasses = new Vector();
		styleDefinitions = new Hashtable();
		StyleSheet styles = internalStyleSheet;
		String styleString = "";
		Enumeration rules = styles.getStyleNames();
		// check for the * style which will be available for all styles
		styleBuffer = new StringBuffer();
		// When there is no "*" rule, writeStyle writes nothing and the empty prefix gets no ";".
		writeStyle("*",styles.getStyle("*"), false);
		String ampersandString = styleBuffer.toString();
		if (ampersandString == null) {
			ampersandString = "";
		} else {
			if (ampersandString.trim().equals("")) {

			}  else {
				ampersandString = ampersandString + ";";
			}
		}
		while (rules.hasMoreElements()) {

			String name = (String)rules.nextElement();
			styleBuffer = new StringBuffer();
			writeStyle(name,styles.getStyle(name), false);
			String styleDefinition = "style='"+ampersandString + styleBuffer.toString() + "'";
			if (name.indexOf(".") != -1) {
				name = name.substring(name.indexOf(".")+1);
			}
			styleDefinitions.put(name, styleDefinition);
			// "default" is the name of the built-in style every StyleContext holds, so it is left
			// out of the returned list but still kept in the table.
			if (!name.equals("default")) {
				styleClasses.addElement(name);
			}

		}
		// now i have all the style classes and all the definitions update the content, time to eat

		replaceClassesWithStyles();
		return styleClasses;
	}

	/**
	 * tries to adjust the lists if there are some messed up staff
	 */
	void adjustLists() {
		// get first
		String currListType = "<ul>";
		int currLevel = 1;
		// Each Middle and Last item is compared with the list paragraph just before it in the text
		// as pasted, so that separate lists do not share one level.
		String pasted = content.toString();
		int at = -1;
		int j = 0;
		while (j != -1) {
			// Each tag is cut at its first ">"; e.g. "<p class=MsoListParagraphCxSpFirst
			// style='mso-list:l0 level1 lfo1'" gives level 1 and list id "l0", so the rule looked
			// up is "@list l0:level1".
			j = content.indexOf("<p class=MsoListParagraphCxSpFirst", j);
			int pEnd = content.indexOf(">", j);

			if (j != -1) {
				// get list level
				int level = getListLevel(content.substring(j,pEnd));
				String listType = "<ul>";
				// get the @list style sheet
				String listID = getListID(content.substring(j,pEnd));
				listType = getListType("@list "+listID + ":level"+level);
				currLevel = level;
				// The opening tag becomes a list opener plus an li; the paragraph's </p> is left
				// in place.
				content.replace(j,pEnd+1, listType + "<li class=MsoListParagraphCxSpFirst>");
				currListType = listType;
				// The search resumes after the inserted text, so the rewritten tag is not scanned
				// again.
				j = j+ (listType + "<li class=MsoListParagraphCxSpFirst>").length();
			}
		}
		int k = 0;
		while (k != -1) {
			k = content.indexOf("<p class=MsoListParagraphCxSpMiddle", k);
			if (k != -1) {
				// The n-th Middle tag in content is the n-th in pasted, since earlier passes
				// insert no "<p class=" text; at tracks it there.
				at = pasted.indexOf("<p class=MsoListParagraphCxSpMiddle", at + 1);
				// The level to compare with is that of the list paragraph of any kind just before
				// this one in pasted; e.g. a First at level 1 followed by a Middle at level 2
				// opens a nested list, and a next Middle at level 1 then closes one list.
				currLevel = listLevelBefore(pasted, "CxSp", at, currLevel);
				int pEnd = content.indexOf(">", k);
				// get list level
				int level = getListLevel(content.substring(k,pEnd));
				String listType = "<ul>";
				// get the @list style sheet
				String listID = getListID(content.substring(k,pEnd));
				listType = getListType("@list "+listID + ":level"+level);
				// Equal level ends the previous item; a deeper one opens a list inside the open
				// item without ending it; a shallower one closes one list per level of difference,
				// e.g. two closing tags going from 3 to 1, before starting a new item.
				if (level == currLevel) {
					content.replace(k,pEnd+1, "</li><li class=MsoListParagraphCxSpMiddle>");
					k = k+ ("</li><li class=MsoListParagraphCxSpMiddle>").length();
				} else if (level > currLevel) {
					listType = getListType("@list "+listID + ":level"+level);
					content.replace(k,pEnd+1, listType+"<li class=MsoListParagraphCxSpMiddle>");
					currListType = listType;
					k = k+ (listType + "<li class=MsoListParagraphCxSpMiddle>").length();
				} else {
					String endListType = "</ul>";
					// The closing tag kind follows the last list opened in these passes.
					if (currListType.startsWith("<ol")) {
						endListType = "</ol>";
					}
					String closeList = "";
					for (int count = level; count < currLevel; count++) {
						closeList = closeList + endListType;
					}
					content.replace(k,pEnd+1, closeList+"</li><li class=MsoListParagraphCxSpMiddle>");
					k = k+ ((closeList + "</li><li class=MsoListParagraphCxSpMiddle>")).length();
				}
				currLevel = level;
			}
		}
		int i = 0;
		at = -1;
		while (i != -1) {
			i = content.indexOf("<p class=MsoListParagraphCxSpLast", i);
			int pEnd = content.indexOf(">", i);
			int pIndex = -1;
			if (i != -1) {
				// at is reset so that Last tags in content and pasted are paired in order, as the
				// Middle ones were.
				at = pasted.indexOf("<p class=MsoListParagraphCxSpLast", at + 1);
				currLevel = listLevelBefore(pasted, "CxSp", at, currLevel);
				// The level of the nearest First item before this one, 1 if none, sets how many
				// lists are closed after this item.
				int firstLevel = listLevelBefore(pasted, "CxSpFirst", at, 1);
				// get list level
				int level = getListLevel(content.substring(i,pEnd));
				// Level changes are handled as for Middle items, except that the closing tags here
				// are always </ul>.
				if (level < currLevel) {
					// close the paraphraphs first by some lists
					String closeList = "";
					for (int count = level; count < currLevel; count++) {
						closeList = closeList + "</ul>";
					}
					content.replace(i,pEnd+1, "</li>" + closeList+"<li class=MsoListParagraphCxSpLast>");
					i = i+ (("</li>" + closeList+"<li class=MsoListParagraphCxSpLast>")).length();
				} else if (level > currLevel) {
					String listType = getListType("@list "+getListID(content.substring(i,pEnd)) + ":level"+level);
					content.replace(i,pEnd+1, listType+"<li class=MsoListParagraphCxSpLast>");
					i = i+ (listType + "<li class=MsoListParagraphCxSpLast>").length();
				} else {
					content.replace(i,pEnd+1, "</li><li class=MsoListParagraphCxSpLast>");
					i = i+ ("</li><li class=MsoListParagraphCxSpLast>").length();
				}
				// The paragraph end after the last item becomes the end of the item and of each
				// list still open since the first item. The lists opened here are all <ul>.
				pIndex = content.indexOf("</p>", i);
				// With the first item at level 1 and this last item at level 2, the </p> becomes
				// "</li></ul></ul>", closing both lists.
				if (pIndex != -1) {
					String closeList = "</li>";
					for (int count = firstLevel; count <= level; count++) {
						closeList = closeList + "</ul>";
					}
					content.replace(pIndex,pIndex + 4, closeList);
					i = pIndex + closeList.length();
				}
				currLevel = level;
			}
		}
		int kk = 0;
		boolean listFound = false;
		while (kk != -1) {
			// Only list paragraphs still written as <p> match here, since the earlier passes
			// turned every First, Middle and Last paragraph into an li.
			kk = content.indexOf("<p class=MsoListParagraph", kk);
			if (kk != -1) {
				int pEnd = content.indexOf(">", kk);
				// get list level
				int level = getListLevel(content.substring(kk,pEnd));
				String listType = "<ul>";
				// currLevel carries on from the last item rewritten before; a deeper paragraph
				// opens a list whose kind is read from its bullet text, a shallower one closes a
				// single list whatever the gap.
				if (level == currLevel) {
					content.replace(kk,pEnd+1, "</li><li class=MsoListParagraph>");
					kk = kk+ ("</li><li class=MsoListParagraph>").length();
				} else if (level > currLevel) {
					listType = getListType(kk);
					content.replace(kk,pEnd+1, listType+"<li class=MsoListParagraph>");
					currListType = listType;
					kk = kk+ (listType + "<li class=MsoListParagraph>").length();
				} else {
					String endListType = "</ul>";
					if (currListType.startsWith("<ol")) {
						endListType = "</ol>";
					}
					content.replace(kk,pEnd+1, endListType+"</li><li class=MsoListParagraph>");
					kk = kk+ ((endListType + "</li><li class=MsoListParagraph>")).length();
				}
				currLevel = level;
			}
		}
		int l = 0;
		while (l != -1) {
			// The bullet blocks are removed only now, because getListType(int) in the previous
			// pass reads the bullet from them.
			l = content.indexOf("<![if !supportLists]>",l);
			int pIndex = -1;
			if (l != -1) {
				pIndex = content.indexOf("<![endif]>", l);
				if (pIndex != -1) {
					content.replace(l,pIndex + ("<![endif]>").length(), "");
				}
				l++;
			}
		}

	}

	String getListType(String listDef) {
		int listDefIndex = extractedStyleSheet.indexOf(listDef);
		if (listDefIndex != -1) {
			int indexOfLeftBrace = extractedStyleSheet.indexOf("{", listDefIndex);
			if (indexOfLeftBrace != -1) {
				int indexOfRightBrace = extractedStyleSheet.indexOf("}",indexOfLeftBrace+1);
				if (indexOfRightBrace != -1) {
					String listTypeDef = extractedStyleSheet.substring(indexOfLeftBrace +1, indexOfRightBrace);
					if (listTypeDef != null && listTypeDef.indexOf("mso-level-number-format:") != -1) {
						int formatIndex = listTypeDef.indexOf("mso-level-number-format:");
						// For "mso-level-number-format:alpha-lower;" the value read is
						// "alpha-lower".
						int indexOfComma = listTypeDef.indexOf(";", formatIndex + ("mso-level-number-format:").length());
						String bulletType = listTypeDef.substring(formatIndex + ("mso-level-number-format:").length(), indexOfComma);
						if (bulletType.equalsIgnoreCase("roman-upper")) {
							return "<ul type=\"I\">";
						} else if (bulletType.equalsIgnoreCase("roman-lower")) {
							return "<ul type=\"i\">";
						} else if (bulletType.equalsIgnoreCase("alpha-lower")) {
							return "<ul type=\"a\">";
						} else if (bulletType.equalsIgnoreCase("alpha-upper")) {
							return "<ul type=\"A\">";
						} else if (bulletType.equalsIgnoreCase("bullet")) {
							return "<ul>";
						} else {
							return "<ul>";
						}

					} else {
						return "<ul type=\"1\">";
					}

				}
			}
		}
		return "<ul>";
	}

	/**
	 * Chooses the list opener from the bullet text in the next supportLists block at or after
	 * position i: after the tag marked mso-list:Ignore, a leading span is skipped and the first
	 * character read. A non-letter gives <ul>; i, v or x gives a lower roman <ol>, another
	 * lowercase letter a lower alpha <ol> starting at its place in the alphabet, capitals the same
	 * in upper case. For "c)" the result is <ol type="a" start="3">.
	 */
	String getListType(int i) {
		int l = i;
		l = content.indexOf("<![if !supportLists]>",l);
		int pIndex = -1;
		if (l != -1) {
			pIndex = content.indexOf("<![endif]>", l);
			if (pIndex != -1) {
				String s =  content.substring(l + ("<![if !supportLists]>").length() + 1, pIndex);
				int index = s.indexOf("style='mso-list:Ignore'>");
				if (index > -1) {
					String listStr = s.substring(index + ("style='mso-list:Ignore'>").length()) ;
					if (listStr.startsWith("<span ")) {
						listStr = listStr.substring(listStr.indexOf("</span>") + ("</span>").length());
					}

					char charAt = (listStr.charAt(0));
					// Only ASCII letters pass: '@' and '{' are the characters just before 'A' and
					// just after 'z'.
					if (!Character.isLetter(charAt) || (int)'@' >= (int)charAt || (int)charAt >= ((int)'{') ) {
						return "<ul>";
					}
					if (Character.isLowerCase(charAt)) {
						if (charAt == 'i' || charAt == 'v' || charAt == 'x') {
							return "<ol type=\"i\">";
						} else {
							// 96 is one less than 'a', so 'a' starts at 1 and 'c' at 3.
							int startsAt = (int)charAt - 96;
							return "<ol type=\"a\" start=\""+startsAt+"\">";
						}
					} else { //upper case
						if (charAt == 'I' || charAt == 'V' || charAt == 'X') {
							return "<ol type=\"I\">";
						} else {
							// 64 is one less than 'A', so 'A' starts at 1 and 'C' at 3.
							int startsAt = (int)charAt - 64;
							return "<ol type=\"A\" start=\""+startsAt+"\">";
						}
					}
				}
			}
		}
		return "<ul>";
	}

	/**
	 * The level of the nearest list paragraph of the given kind before position at of the pasted
	 * text, or ifNone when there is none.
	 */
	int listLevelBefore(String pasted, String kind, int at, int ifNone) {
		// Searching from at - 1 excludes the paragraph at at itself; e.g. with a level-1 First
		// paragraph before the Middle at at, the result is 1. An at of -1 finds nothing and yields
		// ifNone.
		int prev = pasted.lastIndexOf("<p class=MsoListParagraph" + kind, at - 1);
		return prev == -1 ? ifNone : getListLevel(pasted.substring(prev, pasted.indexOf(">", prev)));
	}

	/**
	 * Reads the number between "level" and the next space in a tag, e.g. 3 from "mso-list:l1
	 * level3 lfo2"; a tag without "level", or with a non-number there, gives 1.
	 */
	int getListLevel(String s) {
		int level = 1;
		int indexLevel = s.indexOf("level");
		if (indexLevel != -1) {
			String levelString = s.substring(indexLevel+ ("level").length() ,  s.indexOf(" ", indexLevel));
			try {
				int l = Integer.parseInt(levelString);
				return l;
			} catch (Throwable thr) {
				return level;
			}
		}
		return level;
	}

	/**
	 * Reads the list id between "mso-list:" and the next space, e.g. "l1" from "mso-list:l1 level3
	 * lfo2"; without "mso-list:" the id is "l0".
	 */
	String getListID(String s) {
		String ID = "l0";
		int indexID = s.indexOf("mso-list:");
		if (indexID != -1) {
			ID =  s.substring(indexID+("mso-list:").length() , s.indexOf(" ", indexID));
			return ID;
		}
		return ID;
	}
	/**
	 * replaces each class definition in the document with an actual CSS definition in style=""
	 */
	void replaceClassesWithStyles() {
		String currentSearchedClass;
		String currentStyleDef;
		Enumeration keys = styleDefinitions.keys();
		// try to find the classes in content

		StringBuffer lowerContent = new StringBuffer(content.toString().toLowerCase());
		while (keys.hasMoreElements()) {
			currentSearchedClass = (String)keys.nextElement();
			currentStyleDef = (String)styleDefinitions.get(currentSearchedClass);
			if (!discardStyles) {
				// E.g. with key "MsoNormal" mapped to "style='color: red'", <p class=MsoNormal>
				// becomes <p style='color: red'>.
				replaceAllIfFollows(content, "class="+currentSearchedClass, currentStyleDef, new String[]{" ",">"});
				replaceAllIfFollows(content, "<"+currentSearchedClass, "<"+currentSearchedClass + " " + currentStyleDef, new String[]{" ",">"});
				replaceAll(content, "class=\""+currentSearchedClass + "\"", currentStyleDef);
				replaceAll(content, "'\"", "'");
				// A class style followed by the tag's own style attribute becomes one attribute.
				replaceAll(content, "' style='", "; ");
			} else {
				replaceAll(content, "class="+currentSearchedClass, "");
				replaceAll(content, "' style='", "");
			}
		}
	}
	/**
	 * replaces each class definition in the document with an actual CSS definition in style=""
	 */
	String replaceClassesWithStylesOlder(String content) {
		String currentSearchedClass;
		String currentStyleDef;
		Enumeration keys = styleDefinitions.keys();
		// try to find the classes in content
		StringBuffer lowerContent = new StringBuffer(content.toString().toLowerCase());

		while (keys.hasMoreElements()) {
			currentSearchedClass = (String)keys.nextElement();
			currentStyleDef = (String)styleDefinitions.get(currentSearchedClass);
			if (!discardStyles) {

				content = ObnotiaUtilities.replaceAllIfFollows(content, "class="+currentSearchedClass, currentStyleDef, new String[]{" ",">"});
				content = ObnotiaUtilities.replaceAllIfFollows(content, "<"+currentSearchedClass, "<"+currentSearchedClass + " " + currentStyleDef, new String[]{" ",">"});
				content = ObnotiaUtilities.replaceAll(content, "' style='", "; ");
				content = ObnotiaUtilities.replaceAllIfFollows(content, "class=\""+currentSearchedClass,  currentStyleDef, new String[]{" ",">","\""});
				content = ObnotiaUtilities.replaceAll(content, "'\"", "'");
			} else {
				content = ObnotiaUtilities.replaceAll(content, "class="+currentSearchedClass, "");
				content = ObnotiaUtilities.replaceAll(content, "' style='", "");
			}
		}
		return content;
	}

	/**
	 * When set, writeStyle adds this font family to each style before reading its attributes, so
	 * every generated style attribute names it.
	 */
	String replacementFontFamily = null;
	//everything goes to the osme string bufer
	StringBuffer styleBuffer;
	/**
	 * Appends the CSS declarations of style to styleBuffer as "name: value" pairs joined by ";",
	 * skipping attributes that are not CSS.Attribute. Margin shorthand is written as the four side
	 * properties by the CSS one-to-four value rule, each block starting and ending with ";":
	 * margin "0 5pt" gives ";margin-top: 0;margin-bottom: 0;margin-right: 5pt;margin-left: 5pt;".
	 * Returns whether any non-margin declaration was written; a null style writes nothing.
	 */
	boolean writeStyle(String name, Style style,boolean outputStyle) {
		boolean didOutputStyle = false;
		if (style == null) {
			return false;
		}
		if (replacementFontFamily != null) {
			style.addAttribute(CSS.Attribute.FONT_FAMILY, replacementFontFamily);
		}
		Enumeration attributes = style.getAttributeNames();
		if (attributes != null) {
			while(attributes.hasMoreElements()) {
				Object attribute = attributes.nextElement();
				// only write out attributes for CSS
				if (attribute instanceof CSS.Attribute) {
					String value = style.getAttribute(attribute).toString();
					if (attribute == CSS.Attribute.MARGIN) {
						value = value.trim();
						StringTokenizer st = new StringTokenizer(value, " ");
						int i = 0;
						CSS.Attribute[] cssattr = {
							CSS.Attribute.MARGIN_TOP,
								CSS.Attribute.MARGIN_RIGHT,
								CSS.Attribute.MARGIN_BOTTOM,
								CSS.Attribute.MARGIN_LEFT};
						int tokenCount = st.countTokens();

						// More than four values are read as four; the loop stops after the fourth
						// side.
						if (tokenCount > 4) {
							tokenCount = 4;
						}
						write(";");
						while(st.hasMoreTokens() && i < cssattr.length) {
							String nextToken = st.nextToken();
							if (tokenCount == 4) {
								write(cssattr[i] + "");
								write(": "  );
								write(nextToken);
								write(";");
								i++;
							} else if (tokenCount == 2) {
								write(cssattr[0] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[2] +"");
								write(": ");
								write(nextToken);
								write(";");
								nextToken = st.nextToken();
								write(cssattr[1] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[3] +"");
								write(": ");
								write(nextToken);
								write(";");
								break;
							} else if (tokenCount == 1) {
								write(cssattr[0] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[1] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[2] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[3] +"");
								write(": ");
								write(nextToken);
								write(";");
								break;
							} else if (tokenCount == 3) {
								write(cssattr[0] +"");
								write(": ");
								write(nextToken);
								write(";");
								nextToken = st.nextToken();
								write(cssattr[1] +"");
								write(": ");
								write(nextToken);
								write(";");
								write(cssattr[3] +"");
								write(": ");
								write(nextToken);
								write(";");
								nextToken = st.nextToken();
								write(cssattr[2] +"");
								write(": ");
								write(nextToken);
								write(";");
								break;
							}
						}
					} else {
						if (value != null) {
							if (!outputStyle) {
								outputStyle = true;
							}
							if (!didOutputStyle) {
								didOutputStyle = true;
							} else {
								// A ";" separates declarations only when the buffer does not
								// already end with one, as it does after a margin.
								if (styleBuffer != null && styleBuffer.length() > 0 && styleBuffer.charAt(styleBuffer.length() - 1) != ';') {
									write(";");
								}
							}
							write(attribute.toString());
							write(": ");
							write(value);
						}
					}
				}
			}
		}
		return didOutputStyle;
	}

	void write(String output) {
		styleBuffer.append(output);
	}

	/**
	 * When true, class attributes are removed rather than inlined, and cleanHTML then strips style
	 * attributes.
	 */
	boolean discardStyles = false;
	public void setDiscardStyleInfo(boolean discardStyles) {
		this.discardStyles = discardStyles;
	}

	/**
	 * Runs the cleaner on a small sample; the result is dropped.
	 */
	public static void main(String args[]) {
		HTMLCleaner htmlClean = new HTMLCleaner();
		htmlClean.cleanHTML("<o:p>bobo e goliam<tbody> pirliak</tbody><o:p>he-he bobe");
	}

	/**
	 * Removes style attributes from content in place and returns the same buffer. Only one quoting
	 * form is handled per call: single quotes if any " style='" occurs, double quotes otherwise.
	 * Each removed attribute runs from its leading space through its closing quote.
	 */
	public StringBuffer discardAllStyleInformation() {
		int foundIndex = 0;
		StringBuffer resultLine = content;
		String toReplace = " style=\"";
		String endToReplace = "\"";
		String replaceWith = "";
		if (resultLine.indexOf(" style='") != -1) {
			toReplace = " style='";
			endToReplace = "'";
		}
		while (foundIndex != -1) {
			int indexOfXHTMLTag = resultLine.indexOf(toReplace,foundIndex);
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toLowerCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				indexOfXHTMLTag = resultLine.indexOf(toReplace.toUpperCase(),foundIndex);
			}
			if (indexOfXHTMLTag == -1) {
				foundIndex = -1;
			} else {
				// 7 is the length of " style=" and 1 skips the opening quote, so the search starts
				// inside the value; e.g. for " style='color:red'" at 10 the closing quote at 27 is
				// found and characters 10 to 27 are removed.
				int indexOfEndXHTMLTag = resultLine.indexOf(endToReplace,indexOfXHTMLTag +7+1);
				resultLine.replace(indexOfXHTMLTag,indexOfEndXHTMLTag+1,replaceWith);
			}
		}
		return resultLine;
	}
}
