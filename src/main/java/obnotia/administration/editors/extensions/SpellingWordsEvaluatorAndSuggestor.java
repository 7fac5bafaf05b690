/*
 * Contract for checking a word's spelling and getting suggested replacements as a Vector.
 */
package obnotia.administration.editors.extensions;

import java.util.Vector;

public interface SpellingWordsEvaluatorAndSuggestor
{
  public boolean isKnownWord(String word);
  public Vector getSuggestionsForWord(String word);
}
