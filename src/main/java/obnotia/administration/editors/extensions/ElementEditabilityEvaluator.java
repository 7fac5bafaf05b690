package obnotia.administration.editors.extensions;

import javax.swing.text.Element;

/**
 * Interface used to extend selective element editability
 */
public interface ElementEditabilityEvaluator
{
  /**
   * Called per element; a true result means the element must not be changed.
   */
  public boolean isElementReadonly(Element element);  
  /**
   * A false result means the element must be kept when content is removed.
   */
  public boolean isElementDeletable(Element element);
}
