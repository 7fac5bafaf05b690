package obnotia.administration.editors.extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

/**
 * Spelling evaluator backed by word lists of one word a line.
 */
public class DictionarySpellingWordsEvaluatorAndSuggestor implements SpellingWordsEvaluatorAndSuggestor
{
  /** At most this many suggestions are returned. */
  static final int MAX_SUGGESTIONS = 10;

  /** The known words, for look-up, and in the order of the lists, for ranking suggestions. */
  HashSet words = new HashSet();
  /**
   * Holds each word of words exactly once, because addWord appends only what words did not hold
   * yet.
   */
  Vector wordList = new Vector();

  /**
   * Reads the word list at location (a URL, or else a file path) in the given encoding, most
   * frequent words first. Without append the words loaded before are dropped first.
   */
  public void loadDictionary(String location, String encoding, boolean append) throws IOException
  {
    URL url;
    try {
      // A string that is no valid URL is taken as a file path.
      url = new URL(location);
    } catch (MalformedURLException ex) {
      url = new File(location).toURI().toURL();
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), encoding));
    // The whole list is read before anything is cleared, so a failing read leaves the words loaded
    // before in place.
    Vector loaded = new Vector();
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0)
          loaded.addElement(line);
      }
    } finally {
      reader.close();
    }
    if (!append) {
      words.clear();
      wordList.removeAllElements();
    }
    for (int i = 0; i < loaded.size(); i++)
      addWord((String) loaded.elementAt(i));
  }

  public void addWord(String word)
  {
    // A word listed again keeps its first position, so its earlier, more frequent rank wins.
    if (words.add(word))
      wordList.addElement(word);
  }

  /**
   * A word is known when the list holds it as written. A capitalised word, as at the start of a
   * sentence, is also known when its lower case is, and a possessive "'s" is left out.
   */
  public boolean isKnownWord(String word)
  {
    // Null and empty words count as known, so they are never flagged.
    if (word == null || word.length() == 0)
      return true;
    if (words.contains(word))
      return true;
    String lower = word.toLowerCase();
    // Only the first letter may differ: "The" is known through "the", but "THE" is not.
    if (Character.isUpperCase(word.charAt(0)) && word.substring(1).equals(lower.substring(1)) && words.contains(lower))
      return true;
    // Longer than 2, so a bare "'s" is not cut down to an empty word, which would count as known.
    if (word.length() > 2 && (word.endsWith("'s") || word.endsWith("\u2019s")))
      return isKnownWord(word.substring(0, word.length() - 2));
    return false;
  }

  /**
   * Words of the lists within edit distance 2 (1 for words of up to 3 letters), best first: the
   * nearest, and at equal distance those with the same first letter, then in list order.
   */
  public Vector getSuggestionsForWord(String word)
  {
    String lower = word.toLowerCase();
    int max = lower.length() <= 3 ? 1 : 2;
    // The bucket is 2 * distance plus 0 for a same first letter, else 1; distances run from 1 to
    // max, so buckets 0 and 1 stay empty. With max 2 there are 6 buckets.
    Vector[] ranks = new Vector[2 * max + 2];
    for (int i = 0; i < ranks.length; i++)
      ranks[i] = new Vector();

    for (int k = 0; k < wordList.size(); k++) {
      String candidate = (String) wordList.elementAt(k);
      // A length difference above max already means a distance above max, so the costly distance
      // is skipped.
      if (Math.abs(candidate.length() - lower.length()) > max)
        continue;
      int d = distance(lower, candidate.toLowerCase());
      // Distance 0 is the word itself in other case, which is no suggestion.
      if (d == 0 || d > max)
        continue;
      ranks[2 * d + (candidate.length() > 0 && lower.length() > 0
          && Character.toLowerCase(candidate.charAt(0)) == lower.charAt(0) ? 0 : 1)].addElement(candidate);
    }

    boolean capitalised = word.length() > 0 && Character.isUpperCase(word.charAt(0));
    Vector suggestions = new Vector();
    for (int i = 0; i < ranks.length && suggestions.size() < MAX_SUGGESTIONS; i++) {
      for (int j = 0; j < ranks[i].size() && suggestions.size() < MAX_SUGGESTIONS; j++) {
        String s = (String) ranks[i].elementAt(j);
        if (capitalised)
          s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        // Capitalising can make two list words equal, e.g. "paris" and "Paris", so duplicates are
        // skipped.
        if (!suggestions.contains(s))
          suggestions.addElement(s);
      }
    }
    return suggestions;
  }

  /**
   * Edit distance counting an insertion, a deletion, a substitution or a swap of two neighbouring
   * letters as one edit.
   */
  static int distance(String a, String b)
  {
    int[][] d = new int[a.length() + 1][b.length() + 1];
    for (int i = 0; i <= a.length(); i++)
      d[i][0] = i;
    for (int j = 0; j <= b.length(); j++)
      d[0][j] = j;
    for (int i = 1; i <= a.length(); i++) {
      for (int j = 1; j <= b.length(); j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
        // A swap of neighbouring letters counts 1, so "teh" and "the" are at distance 1, not 2.
        if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
          v = Math.min(v, d[i - 2][j - 2] + 1);
        d[i][j] = v;
      }
    }
    return d[a.length()][b.length()];
  }
}
