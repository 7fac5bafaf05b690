/*
 * Decides editability from the element's "editable" attribute with two different tests. An element
 * is deletable when the attribute is absent or exactly "true", and readonly only for "false" in
 * any case, so "FALSE" is readonly and undeletable, while "yes" is neither.
 */
package obnotia.administration.editors.extensions;

import javax.swing.text.Element;

/**
 * Default implementation based on attribute 'editable'
 */
public class DefaultReadonlyEditabilityEvaluator implements ElementEditabilityEvaluator
{
  public boolean isElementDeletable(Element element)
  {
    Object edAttr = element.getAttributes().getAttribute("editable");
    if (edAttr != null)
    {
      if (!edAttr.toString().equals("true"))
         return false;
    }

    return true;    
  }

  public boolean isElementReadonly(Element element)
  {    
    Object edAttr = element.getAttributes().getAttribute("editable");
    if (edAttr == null)
       return false;    

    if ("false".equalsIgnoreCase(edAttr.toString()))
       return true;
    else
       return false;
  }

}
