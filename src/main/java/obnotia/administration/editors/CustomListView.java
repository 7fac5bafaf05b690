/*
 * Renders an HTML list block in a Swing text view, stacking item views vertically and drawing each
 * item's marker beside its allocation, normally to its left. On each paint, paint reloads the
 * START number and the stylesheet's list painter, then hands over to the superclass paint.
 * paintChild, the per-child hook, picks a marker from the element's HTML TYPE and DIR attributes,
 * its tag, the container orientation and the CSS list-style, display and float values. Squares,
 * circles, disc bullets, images and CJK ideographic numbers are drawn by local helpers, and most
 * remaining cases go to the stylesheet's ListPainter. The helpers share one vertical placement:
 * getCorrectOffset gives a starting y, and each helper refines it from the first row of the item's
 * first paragraph.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

/**
 * Builds on CustomBlockView, whose inherited padding, stylesheet access and child painting are
 * used here; this subclass adds the insets, the start number and all marker drawing.
 */
public class CustomListView extends CustomBlockView {
    
    /**
     * Lays out children along the Y axis, so list items stack vertically.
     */
    public CustomListView(Element elem) {
        super(elem, View.Y_AXIS);
    }
    
    /**
     * Left inset: left padding plus the left border width, in pixels.
     * @return The inset in pixels.
     */
    @Override
    public short getLeftInset() {
        // The sum is narrowed to short, so values above 32767 wrap; for example, padding 6 and a 2
        // pixel left border give 8.
        return (short)(getLeftPadding()+ObnotiaUtilities.getCellLeftBorderSize(getAttributes(), getElement()));
    }
    
    /**
     * Mirror of getLeftInset for the right side: right padding plus the right border width read
     * from the element's attributes, narrowed to short the same way.
     */
    @Override
    public short getRightInset() {
        return (short)(getRightPadding()+ObnotiaUtilities.getCellRightBorderSize(getAttributes(), getElement()));
    }
    
    /**
     * Fetches the alignment for the given axis.  Both the
     * vertical and the horizontal alignment are centered.
     *
     *
     * @param axis View.X_AXIS or View.Y_AXIS
     * @return the desired alignment, where 0.0 indicates the origin
     *  and 1.0 the full span away from the origin
     */
    public float getAlignment(int axis) {
        // Any axis other than X_AXIS or Y_AXIS throws IllegalArgumentException.
        switch (axis) {
            case View.X_AXIS:
                return 0.5f;
            case View.Y_AXIS:
                return 0.5f;
            default:
                throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }
    
    /**
     * Both refreshes must come before the superclass paint, because marker drawing reads start and
     * listPainter.
     */
    public void paint(Graphics g, Shape allocation) {
        // Passing this makes start follow this list element's own START attribute.
        getStart(this);
        // Also sets listPainter, which stays null until this has run at least once.
        setPropertiesFromAttributes();
        super.paint(g, allocation);
    }
    
    /**
     * Draws only the marker for the child at index, without painting the item's content. It makes
     * the same marker choice as paintChild, apart from the cjk-ideographic case, which only
     * paintChild handles.
     */
    public void paintOnlyBulletsForChild( Graphics g, Rectangle alloc, int index ) {
        AttributeSet ats = getElement().getAttributes();
        // ats holds the element's own HTML attributes, while getAttributes() returns the view's
        // resolved attributes, which carry the CSS list-style values. This test is false only for
        // a UL whose TYPE is absent or exactly "disc" (case-sensitive equals); ordered lists,
        // other tags and UL lists with other TYPE values take this branch.
        if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("disc")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL) {
            // Within this branch, the test is false only for a UL whose TYPE is exactly "circle"
            // in a container that is not right-to-left; that case goes to paintCircle below.
            if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("circle")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL || getContainer().getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT) {
                if (ats.getAttribute(HTML.Attribute.DIR) != null && ats.getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl")) {
                    // For DIR rtl the painter is given the allocation's right edge as x instead of
                    // alloc.x; for example, x 20 and width 300 give 320.
                    int x = alloc.x + alloc.width;
                    int y = getCorrectOffset(index, alloc);
                    listPainter.paint(g, x, y, alloc.width, alloc.height, this, index);
                } else {
                    int y = getCorrectOffset(index, alloc);
                    // A square is chosen by an HTML TYPE of square on a UL (case-insensitive) or,
                    // failing that, by a CSS list-style-type of square on this view, which also
                    // catches ordered lists.
                    boolean square = (ats.getAttribute(HTML.Attribute.TYPE) != null && ats.getAttribute(HTML.Attribute.TYPE).toString().equalsIgnoreCase("square") && ats.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.UL);
                    if (!square) square = (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("square"));
                    // A null container counts as left-to-right here; in a right-to-left container
                    // the square case goes to the ListPainter instead.
                    if (square && (getContainer() == null || getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT))
                        paintSquare(g, index, alloc, y);
                    else
                        listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                }
            } else {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Reached only by a UL with TYPE exactly "circle" in a container that is not
                // right-to-left. Antialiasing is switched on for the outline and afterwards set to
                // the default value, not restored to whatever the Graphics held before.
                int y = getCorrectOffset(index, alloc);
                paintCircle(g, index, alloc, y);
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            }
        } else {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Plain or disc UL. Antialiasing stays on for every marker drawn in this branch and is
            // reset to the default at its end.
            if ( ats.getAttribute(HTML.Attribute.DIR) != null && ats.getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl")) {
                int x = alloc.x + alloc.width;
                int y = getCorrectOffset(index, alloc);
                // In right-to-left lists, an item whose own display is inline gets no marker.
                if (getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline"))
                    listPainter.paint(g, x, y, alloc.width, alloc.height, this, index);
            } else {
                int y = getCorrectOffset(index, alloc);
                // A CSS square style on the list is checked before the item's display, so inline
                // items still get a square here.
                boolean square = (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("square"));
                if (square)
                    paintSquare(g, index, alloc, y);
                else if (getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) {
                    if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("disc")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL) {
                        if ((getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1) && (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1))
                            listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                    } else if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("disc") && getContainer() != null && getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT) {
                        // Reached for a CSS disc style in a non-null container that is not
                        // right-to-left. With no list-style-image on the list or the item,
                        // paintBullet may draw the disc. An image on the item goes to paintImage,
                        // and an image set only on the list is left to the ListPainter.
                        if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) == null && getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) == null) {
                            // The none tests are substring matches with indexOf, so any value
                            // containing "none" suppresses the bullet: either the list's
                            // list-style shorthand or the item's list-style-type.
                            if ((getAttributes().getAttribute(CSS.Attribute.LIST_STYLE) == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE).toString() == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE).toString().indexOf("none") == -1) && (getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1)) {
                                // The bullet is also skipped when the item or the whole list is
                                // inline, or when the stylesheet floats the item left or right.
                                if ((getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) && (getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) && !ObnotiaUtilities.isFloatLeftView(getView(index), getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(getView(index), getStyleSheet()))
                                    paintBullet(g, index, alloc, y);
                            }
                        } else if (getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) != null) {
                            // The item's list-style-image value is passed as its raw string, and
                            // paintImage builds the URL from it.
                            paintImage(g, index, alloc, y, getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE).toString());
                        } else
                            listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                        
                    } else if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("circle") && getContainer() != null && getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT) {
                        // A CSS circle is drawn here only in a non-null, left-to-right container;
                        // a null or right-to-left container falls through to the ListPainter call
                        // below.
                        paintCircle(g, index, alloc, y);
                    } else
                        listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                }
            }
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
    }
    
    /**
     * Draws the item's marker, then lets the superclass paint the item itself.
     */
    protected void paintChild(Graphics g, Rectangle alloc, int index) {
        AttributeSet ats = getElement().getAttributes();
        
        // The cjk-ideographic style is read through AlternativeCSSAttribute rather than
        // CSS.Attribute, and it comes before every HTML TYPE, DIR and CSS test below.
        boolean chineseList = (getAttributes().getAttribute(AlternativeCSSAttribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(AlternativeCSSAttribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("cjk-ideographic"));
        if (chineseList) {
            // The number is drawn first and then the item content. The early return keeps the
            // super.paintChild call at the end from painting the item a second time.
            int y = getCorrectOffset(index, alloc);
            paintChineseList(g, index, alloc, y);
            super.paintChild(g, alloc, index);
            return;
        }
        
        // This is the same decision tree as in paintOnlyBulletsForChild; a change to the marker
        // rules in one method needs the same change in the other to keep marker-only painting in
        // step.
        if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("disc")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL) {
            if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("circle")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL || getContainer().getComponentOrientation() == ComponentOrientation.RIGHT_TO_LEFT) {
                if (ats.getAttribute(HTML.Attribute.DIR) != null && ats.getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl")) {
                    int x = alloc.x + alloc.width;
                    int y = getCorrectOffset(index, alloc);
                    listPainter.paint(g, x, y, alloc.width, alloc.height, this, index);
                } else {
                    int y = getCorrectOffset(index, alloc);
                    boolean square = (ats.getAttribute(HTML.Attribute.TYPE) != null && ats.getAttribute(HTML.Attribute.TYPE).toString().equalsIgnoreCase("square") && ats.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.UL);
                    if (!square) square = (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("square"));
                    
                    if (square && (getContainer() == null || getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT))
                        paintSquare(g, index, alloc, y);
                    else
                        listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                }
            } else {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int y = getCorrectOffset(index, alloc);
                paintCircle(g, index, alloc, y);
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            }
        } else {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if ( ats.getAttribute(HTML.Attribute.DIR) != null && ats.getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl")) {
                int x = alloc.x + alloc.width;
                int y = getCorrectOffset(index, alloc);
                if (getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline"))
                    listPainter.paint(g, x, y, alloc.width, alloc.height, this, index);
            } else {
                int y = getCorrectOffset(index, alloc);
                boolean square = (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("square"));
                if (square)
                    paintSquare(g, index, alloc, y);
                else if (getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) {
                    if ((ats.getAttribute(HTML.Attribute.TYPE) != null && !ats.getAttribute(HTML.Attribute.TYPE).equals("disc")) || ats.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL) {
                        if ((getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1) && (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1))
                            listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                    } else if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("disc") && getContainer() != null && getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT) {
                        if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) == null && getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) == null) {
                            if ((getAttributes().getAttribute(CSS.Attribute.LIST_STYLE) == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE).toString() == null || getAttributes().getAttribute(CSS.Attribute.LIST_STYLE).toString().indexOf("none") == -1) && (getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString() == null || getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().indexOf("none") == -1)) {
                                if ((getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getView(index).getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) && (getAttributes().getAttribute(CSS.Attribute.DISPLAY) == null || !getAttributes().getAttribute(CSS.Attribute.DISPLAY).toString().equalsIgnoreCase("inline")) && !ObnotiaUtilities.isFloatLeftView(getView(index), getStyleSheet()) && !ObnotiaUtilities.isFloatRightView(getView(index), getStyleSheet()))
                                    paintBullet(g, index, alloc, y);
                            }
                        } else if (getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE) != null) {
                            paintImage(g, index, alloc, y, getView(index).getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_IMAGE).toString());
                        } else
                            listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                    } else if (getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE) != null && getAttributes().getAttribute(CSS.Attribute.LIST_STYLE_TYPE).toString().equalsIgnoreCase("circle") && getContainer() != null && getContainer().getComponentOrientation() !=  ComponentOrientation.RIGHT_TO_LEFT)
                        paintCircle(g, index, alloc, y);
                    else
                        listPainter.paint( g, alloc.x, y, alloc.width, alloc.height, this, index );
                }
            }
            
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
        // Runs for every path except the cjk-ideographic one and comes after the marker, so item
        // content is painted over any pixels it shares with the marker.
        super.paintChild(g, alloc, index);
    }
    
    /**
     * Draws a filled 5 by 5 square left of the item allocation. It draws only when the child at
     * index is an LI element; other children get no marker.
     */
    void paintSquare(Graphics g, int index, Rectangle alloc, int y) {
        View cv = getView(index);
        AttributeSet ats = cv.getElement().getAttributes();
        Object name = ats.getAttribute(StyleConstants.NameAttribute);
        if (name == HTML.Tag.LI){
            int x = alloc.x;
            int squareY = y;
            int squareHeight = alloc.height;
            float squareAlignement = 0.0f;
            // When the item's first child is a P or implied paragraph with at least one row, the
            // marker's top and reference height come from that first row instead of the whole
            // item. This lines the marker up with the first line of text.
            if (cv.getViewCount() > 0) {
                View pView = cv.getView(0);
                AttributeSet pAtts = pView.getElement().getAttributes();
                Object cName = pAtts.getAttribute(StyleConstants.NameAttribute);
                if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                    if ( pView.getViewCount() > 0 ) {
                        // The row is found in two steps: first the paragraph's box inside the
                        // item, then the first row inside that box. If either step returns null,
                        // the defaults from alloc and y remain.
                        Shape ppa = cv.getChildAllocation(0, alloc);
                        if ( ppa != null ) {
                            Shape pa = pView.getView(0).getChildAllocation(0, ppa);
                            if ( pa != null ) {
                                Rectangle rect = (pa instanceof Rectangle) ?
                                    (Rectangle)pa : pa.getBounds();
                                // The row's vertical alignment, a fraction from 0 to 1, later
                                // shifts the marker down by that share of the row height.
                                squareAlignement = pView.getView(0).getAlignment(View.Y_AXIS);
                                squareY = rect.y;
                                squareHeight = rect.height;
                            }
                        }
                    }
                }
            }
            
            // squareY then becomes max(top, top + alignment*height - size). For example, row top
            // 40, height 20 and alignment 0.8 give 40 + 16 - 5 = 51. Alignment 0 would give 35, so
            // max keeps 40 and the marker never rises above the row top.
            int squareSize = 5;
            
            // correct squareY
            squareY = Math.max(squareY, squareY + (int)(squareAlignement * squareHeight) - squareSize);
            
            // This leaves a 5 pixel gap between the marker and the allocation: alloc.x 100 puts
            // the square's left edge at x 90.
            x = x - squareSize - 5;
            
            String color = null;
            AttributeSet attribs = getAttributes();
            // An explicitly defined CSS color on the list is used when the stylesheet can parse
            // it. If parsing yields null, the Graphics keeps its current color, because color is
            // then non-null and the fallback below is skipped.
            if (attribs.getAttribute(CSS.Attribute.COLOR) != null && attribs.isDefined(CSS.Attribute.COLOR)) {
                color = attribs.getAttribute(CSS.Attribute.COLOR).toString();
                Color colorValue = getStyleSheet().stringToColor(color);
                if (colorValue != null) g.setColor(colorValue);
            }
            // Without a CSS color, the view's foreground is used, and black is the last resort.
            if (color == null)
                if (StyleConstants.getForeground(getAttributes()) != null) g.setColor(StyleConstants.getForeground(getAttributes()));
                else g.setColor(Color.black);
            // The square is raised 2 pixels above squareY; paintBullet, paintCircle and paintImage
            // use the same shift.
            g.fillRect(x, squareY - 2, squareSize, squareSize);
        }
    }
    
    /**
     * Draws the item's number as CJK ideographic text followed by an enumeration comma, left of an
     * LI item's allocation. It uses the same first-row lookup and color rules as paintSquare.
     */
    void paintChineseList(Graphics g, int index, Rectangle alloc, int y) {
        View cv = getView(index);
        AttributeSet ats = cv.getElement().getAttributes();
        Object name = ats.getAttribute(StyleConstants.NameAttribute);
        if (name == HTML.Tag.LI){
            int x = alloc.x;
            int squareY = y;
            int squareHeight = alloc.height;
            float squareAlignement = 0.0f;
            if (cv.getViewCount() > 0) {
                View pView = cv.getView(0);
                AttributeSet pAtts = pView.getElement().getAttributes();
                Object cName = pAtts.getAttribute(StyleConstants.NameAttribute);
                if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                    if ( pView.getViewCount() > 0 ) {
                        Shape ppa = cv.getChildAllocation(0, alloc);
                        if ( ppa != null ) {
                            Shape pa = pView.getView(0).getChildAllocation(0, ppa);
                            if ( pa != null ) {
                                Rectangle rect = (pa instanceof Rectangle) ?
                                    (Rectangle)pa : pa.getBounds();
                                squareAlignement = pView.getView(0).getAlignment(View.Y_AXIS);
                                squareY = rect.y;
                                squareHeight = rect.height;
                            }
                        }
                    }
                }
            }
            
            // Here the size only feeds the vertical correction; the horizontal position comes from
            // the text width instead.
            int squareSize = 5;
            
            String color = null;
            AttributeSet attribs = getAttributes();
            if (attribs.getAttribute(CSS.Attribute.COLOR) != null && attribs.isDefined(CSS.Attribute.COLOR)) {
                color = attribs.getAttribute(CSS.Attribute.COLOR).toString();
                Color colorValue = getStyleSheet().stringToColor(color);
                if (colorValue != null) g.setColor(colorValue);
            }
            if (color == null)
                if (StyleConstants.getForeground(getAttributes()) != null) g.setColor(StyleConstants.getForeground(getAttributes()));
                else g.setColor(Color.black);
            
            // correct squareY
            squareY = Math.max(squareY, squareY + (int)(squareAlignement * squareHeight) - squareSize);
            
            // The number is the item index offset by start, so index 0 with the default start of 1
            // asks getChineseNumber for 1. A number outside the ranges that getChineseNumber
            // handles leaves only the comma.
            String ch = getChineseNumber(index + start) + "、";
            // The font comes from the view's resolved attributes. If it is null, x stays at
            // alloc.x and no baseline shift is applied.
            Font font = getStyleSheet().getFont(getAttributes());
            g.setFont(font);
            if (font != null){
                FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
                int stringheight = fm.getAscent();
                // The text ends 10 pixels left of the allocation: alloc.x 100 and a 24 pixel wide
                // string start it at x 66.
                x = x - fm.stringWidth(ch) - 10;
                squareY = squareY + (stringheight / 2);
            }
            
            // drawString takes a baseline y. squareY was first moved down by half the ascent and
            // is now moved 2 up; for example, ascent 14 gives a net shift of 5 pixels down.
            g.drawString(ch,  x, squareY - 2);
            
        }
    }
    
    /**
     * The default numbering origin is 1. getStart sets it again on every paint.
     */
    int start = 1;
    /**
     * Supplied by the stylesheet for this view's attributes and replaced on each
     * setPropertiesFromAttributes call. Every fallback marker path calls it, so it must be set
     * before painting reaches them.
     */
    private StyleSheet.ListPainter listPainter;
    
    /**
     * Copies a parseable START attribute into start. Values that are missing, not strings or not
     * numbers give the default of 1. Negative numbers are accepted.
     */
    void getStart(View parent) {
        // Reset first, so a START attribute removed since the last paint falls back to 1 instead
        // of keeping the old value.
        start = 1;
        Element element = parent.getElement();
        if (element != null){
            AttributeSet attr = element.getAttributes();
            if (attr != null && attr.isDefined(HTML.Attribute.START)) {
                Object startValue = attr.getAttribute(HTML.Attribute.START);
                // Only string values are parsed. "3" gives 3, while " 3" or "3a" makes parseInt
                // fail and leaves 1.
                if (startValue != null && startValue instanceof String) {
                    try {
                        int iStart = Integer.parseInt((String)startValue);
                        start = iStart;
                        
                    }
                    catch (NumberFormatException nfe){ }
                }
            }
        }
    }
    
    /**
     * Maps a count to CJK ideographic numerals. 0 to 10 and the exact values 100, 1000, 10000 and
     * 100000000 come straight from the table. 11 to 99 and 101 to 999 are built recursively from
     * those digits. Anything else, including negatives and numbers such as 1001, yields an empty
     * string.
     */
    String getChineseNumber(int index) {
        
        switch(index) {
            case 0 : return "零";
            case 1 : return "一";
            case 2 : return "二";
            case 3 : return "三";
            case 4 : return "四";
            case 5 : return "五";
            case 6 : return "六";
            case 7 : return "七";
            case 8 : return "八";
            case 9 : return "九";
            case 10: return "十";
            case 100: return "百";
            case 1000 : return "千";
            case 10000 :return "萬";
            case 100000000 : return "億";
            default:
                if (index < 100 && index > 10) {
                    // For a non-negative index the subtracted term is always zero, so this is just
                    // index/10. For example, 23 gives tens 2 and units 3, which renders as the
                    // digit for two, the tens character, and the digit for three.
                    int tens = (index/10) - (index%10)/10 ;
                    // units is what remains after removing tens*10. When it is 0, as for 40, the
                    // result ends at the tens character with no trailing digit.
                    int units = (index - tens*10);
                    if (units == 0)
                        return getChineseNumber(tens) + "十";
                    else return getChineseNumber(tens) + "十" + getChineseNumber(units);
                } else if (index < 1000 && index > 100) {
                    // The same pattern applied to hundreds. For 305, hundreds is 3, tens is 0
                    // and units is 5, so the zero character is inserted between the hundreds and
                    // the units.
                    int hundreds = (index/100) - (index%100)/100 ;
                    // Tens are taken from the remainder after the hundreds, so for 305 the
                    // remainder is 5 and tens is 0.
                    int tens = ((index - hundreds*100)/10) - ((index - hundreds*100)%10)/10 ;
                    int units = (index - hundreds*100 - tens*10);
                    // There are four shapes: exact hundreds such as 700, a zero character when
                    // only the tens are empty (305), no units digit for 350, and all three parts
                    // for 357. A tens digit of 1 is still written, so 110 puts the one digit
                    // before the tens character.
                    if (units == 0 && tens == 0)
                        return getChineseNumber(hundreds) + "百";
                    else if (tens == 0) return getChineseNumber(hundreds) + "百" + "零" + getChineseNumber(units);
                    else if (units == 0) return getChineseNumber(hundreds) + "百" + getChineseNumber(tens) + "十";
                    else return getChineseNumber(hundreds) + "百" + getChineseNumber(tens) + "十" + getChineseNumber(units);
                }
        }
        return "";
    }
    
    /**
     * Draws the image named by a CSS list-style-image value left of an LI item, placed like the
     * other marker shapes. The image width serves as the marker size for both the vertical
     * correction and the horizontal offset.
     */
    void paintImage(Graphics g, int index, Rectangle alloc, int y, String value) {
        try {
            // The reference is resolved against the stylesheet base of the document, which must be
            // an EditorHTMLDocument. A malformed URL, another document type or any other failure
            // is swallowed by the catch below, and no marker appears.
            URL url = new URL(((EditorHTMLDocument)getElement().getDocument()).getStyleSheet().getBase(), ObnotiaUtilities.convertStyleDeclarationtoURL(value));
            ImageIcon image = new ImageIcon(url);
            View cv = getView(index);
            AttributeSet ats = cv.getElement().getAttributes();
            Object name = ats.getAttribute(StyleConstants.NameAttribute);
            if (name == HTML.Tag.LI){
                int x = alloc.x;
                int squareY = y;
                int squareHeight = alloc.height;
                float squareAlignement = 0.0f;
                if (cv.getViewCount() > 0) {
                    View pView = cv.getView(0);
                    AttributeSet pAtts = pView.getElement().getAttributes();
                    Object cName = pAtts.getAttribute(StyleConstants.NameAttribute);
                    if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                        if ( pView.getViewCount() > 0 ) {
                            Shape ppa = cv.getChildAllocation(0, alloc);
                            if ( ppa != null ) {
                                Shape pa = pView.getView(0).getChildAllocation(0, ppa);
                                if ( pa != null ) {
                                    Rectangle rect = (pa instanceof Rectangle) ?
                                        (Rectangle)pa : pa.getBounds();
                                    squareAlignement = pView.getView(0).getAlignment(View.Y_AXIS);
                                    squareY = rect.y;
                                    squareHeight = rect.height;
                                }
                            }
                        }
                    }
                }
                
                // The width is read with the container as observer. A 16 pixel wide image puts its
                // left edge 21 pixels left of alloc.x.
                int squareSize = image.getImage().getWidth(getContainer());
                
                // correct squareY
                squareY = Math.max(squareY, squareY + (int)(squareAlignement * squareHeight) - squareSize);
                
                x = x - squareSize - 5;
                
                // Passing the container as the ImageObserver lets the component repaint as image
                // data arrives.
                g.drawImage(image.getImage(), x, squareY - 2, getContainer());
            }
        } catch(Throwable thr) {}
    }
    
    /**
     * Uses the same layout and color rules as paintSquare, but fills a 5 by 5 oval to form the
     * disc bullet.
     */
    void paintBullet(Graphics g, int index, Rectangle alloc, int y) {
        View cv = getView(index);
        AttributeSet ats = cv.getElement().getAttributes();
        Object name = ats.getAttribute(StyleConstants.NameAttribute);
        if (name == HTML.Tag.LI){
            int x = alloc.x;
            int squareY = y;
            int squareHeight = alloc.height;
            float squareAlignement = 0.0f;
            if (cv.getViewCount() > 0) {
                View pView = cv.getView(0);
                AttributeSet pAtts = pView.getElement().getAttributes();
                Object cName = pAtts.getAttribute(StyleConstants.NameAttribute);
                if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                    if ( pView.getViewCount() > 0 ) {
                        Shape ppa = cv.getChildAllocation(0, alloc);
                        if ( ppa != null ) {
                            Shape pa = pView.getView(0).getChildAllocation(0, ppa);
                            if ( pa != null ) {
                                Rectangle rect = (pa instanceof Rectangle) ?
                                    (Rectangle)pa : pa.getBounds();
                                squareAlignement = pView.getView(0).getAlignment(View.Y_AXIS);
                                squareY = rect.y;
                                squareHeight = rect.height;
                            }
                        }
                    }
                }
            }
            
            int squareSize = 5;
            
            // correct squareY
            squareY = Math.max(squareY, squareY + (int)(squareAlignement * squareHeight) - squareSize);
            
            x = x - squareSize - 5;
            
            String color = null;
            AttributeSet attribs = getAttributes();
            if (attribs.getAttribute(CSS.Attribute.COLOR) != null && attribs.isDefined(CSS.Attribute.COLOR)) {
                color = attribs.getAttribute(CSS.Attribute.COLOR).toString();
                Color colorValue = getStyleSheet().stringToColor(color);
                if (colorValue != null) g.setColor(colorValue);
            }
            if (color == null)
                if (StyleConstants.getForeground(getAttributes()) != null) g.setColor(StyleConstants.getForeground(getAttributes()));
                else g.setColor(Color.black);
            g.fillOval(x, squareY - 2, squareSize, squareSize);
        }
    }
    
    /**
     * Uses the same layout and color rules as paintSquare, but draws only the outline of a 5 by 5
     * oval.
     */
    void paintCircle(Graphics g, int index, Rectangle alloc, int y) {
        View cv = getView(index);
        AttributeSet ats = cv.getElement().getAttributes();
        Object name = ats.getAttribute(StyleConstants.NameAttribute);
        if (name == HTML.Tag.LI){
            int x = alloc.x;
            int squareY = y;
            int squareHeight = alloc.height;
            float squareAlignement = 0.0f;
            if (cv.getViewCount() > 0) {
                View pView = cv.getView(0);
                AttributeSet pAtts = pView.getElement().getAttributes();
                Object cName = pAtts.getAttribute(StyleConstants.NameAttribute);
                if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                    if ( pView.getViewCount() > 0 ) {
                        Shape ppa = cv.getChildAllocation(0, alloc);
                        if ( ppa != null ) {
                            Shape pa = pView.getView(0).getChildAllocation(0, ppa);
                            if ( pa != null ) {
                                Rectangle rect = (pa instanceof Rectangle) ?
                                    (Rectangle)pa : pa.getBounds();
                                squareAlignement = pView.getView(0).getAlignment(View.Y_AXIS);
                                squareY = rect.y;
                                squareHeight = rect.height;
                            }
                        }
                    }
                }
            }
            
            int squareSize = 5;
            
            // correct squareY
            squareY = Math.max(squareY, squareY + (int)(squareAlignement * squareHeight) - squareSize);
            
            x = x - squareSize - 5;
            
            String color = null;
            AttributeSet attribs = getAttributes();
            if (attribs.getAttribute(CSS.Attribute.COLOR) != null && attribs.isDefined(CSS.Attribute.COLOR)) {
                color = attribs.getAttribute(CSS.Attribute.COLOR).toString();
                Color colorValue = getStyleSheet().stringToColor(color);
                if (colorValue != null) g.setColor(colorValue);
            }
            if (color == null)
                if (StyleConstants.getForeground(getAttributes()) != null) g.setColor(StyleConstants.getForeground(getAttributes()));
                else g.setColor(Color.black);
            // drawOval outlines a box one pixel wider and taller than fillOval does with the same
            // arguments, so the circle spans 6 pixels.
            g.drawOval(x, squareY - 2, squareSize, squareSize);
        }
    }
    
    /**
     * Returns the starting y for an item's marker and is used by every marker path. It starts at
     * the item's top and is refined only when the item's first child is a CustomParagraphView with
     * at least one row.
     */
    int getCorrectOffset(int index, Rectangle alloc) {
        int y = alloc.y;
        View child = getView(index);
        int stringheight = 0;
        // A fixed 12 point plain Serif font supplies the reference text height. Its ascent, not
        // the list's own font, decides when a first row counts as taller than the text.
        Font font = new Font("Serif", Font.PLAIN, 12);
        if (font != null){
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
            stringheight = fm.getAscent();
        }
        
        if (child.getViewCount() > 0) {
            if (child.getView(0) instanceof CustomParagraphView) {
                // The paragraph's top margin is the only adjustment used for P and implied
                // paragraphs.
                int top = ((CustomParagraphView)child.getView(0)).getTopMargin();
                View paragraphView = child.getView(0);
                // using the allocation we can calculate the correct y offset of the numbers
                Rectangle paragraphAlloc = (Rectangle)child.getChildAllocation(0, alloc);
                if (paragraphView.getViewCount() > 0) {
                    Rectangle firstRowAlloc = (Rectangle)paragraphView.getChildAllocation(0, paragraphAlloc);
                    Object cName = paragraphView.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                    // For a P or implied paragraph, the row geometry is ignored and the offset is
                    // the item top plus the paragraph's top margin; for example, alloc.y 200 and
                    // margin 8 give 208.
                    if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                        y = alloc.y + top;
                    } else if (firstRowAlloc.height > stringheight){
                        // first row taller than the text: center the marker on it
                        int total = firstRowAlloc.y + firstRowAlloc.height / 2 - stringheight / 2;
                        // Example: row y 100, height 30 and ascent 12 give 100 + 15 - 6 = 109,
                        // capped at the item's bottom edge. A row no taller than the ascent just
                        // uses its own top.
                        y = Math.min(total, alloc.y + alloc.height);
                    } else y = firstRowAlloc.y;
                }
            }
        }
        return y;
    }
    
    /**
     * Refreshes the inherited block properties first and then the list painter, so a stylesheet or
     * attribute change is picked up on the next paint.
     */
    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        listPainter = getStyleSheet().getListPainter(getAttributes());
    }
}
