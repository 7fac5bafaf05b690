/*
 * Declares the layout values a view reports for CSS: whether it is absolutely or relatively
 * positioned, its absolute coordinates, and its four margins.
 */
package obnotia.administration.editors;

public interface CSSLayoutViews {
    public boolean isAbsolutePositioning();
    public boolean isRelativePositioning();
    public int getAbsoluteX();
    public int getAbsoluteY();
    public int getLeftMargin();
    public int getRightMargin();
    public int getTopMargin();
    public int getBottomMargin();
}
