/*
 * Paints a CSS-style background for a Swing HTML text view: a fill colour, plus an optional
 * background image that is placed and tiled according to background-repeat and
 * background-position. The constructor reads the element's background shorthand and
 * background-color into the new* string fields, turns the colour text into bg, and loads the image
 * through a static cache keyed by the declaration text. Each paint call reloads the image if the
 * background value object has changed, fills bg and clips to the box. It then re-parses the
 * shorthand so its repeat and position words override the separate attributes, and draws one image
 * or a grid, row or column of tiles. The constructor stores attr last, and both paint methods and
 * getBackgroundValue read it, so construction must finish before any of them runs.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

@SuppressWarnings ({ "all" })
public class CustomBoxPainter{

    // Order matters here. parseBackground resets all six new* fields and fills them from the
    // shorthand. parseBackgroundColor then replaces newColor when background-color is set, so the
    // longhand colour wins over one given in the shorthand. The colour text is then turned into
    // bg, and the image is loaded before attr is stored.
    public CustomBoxPainter(AttributeSet attributes,  StyleSheet ss, View view) {
      super ();

      this.view = view;
      this.ss = ss;

      parseBackground (attributes,  ss);
      parseBackgroundColor (attributes,  ss);

      // An empty newColor means neither property gave a colour, so bg comes from the style sheet's
      // own background lookup for these attributes.
      if (!newColor.equals("")){
        if (newColor.startsWith("rgba(")) {
          // Drops the leading 'rgba(' and the last character, taken to be ')'; 'rgba(255,0,0,0.5)'
          // leaves '255,0,0,0.5'.
          String colors = newColor.substring(5, newColor.length()-1);
          if (!colors.trim().equals("") && !colors.trim().equals(",,,")) {
            StringTokenizer st = new StringTokenizer(colors, ",");
            float[] rgb = new float[4];
            int i=0;
            // Exactly four comma-separated parts are required. With any other count bg keeps its
            // current value, null on a new painter, so no fill is painted.
            if (st.countTokens() == 4) {
              while (st.hasMoreTokens()) {
                try{
                  rgb[i] = Float.parseFloat(st.nextToken().trim());
                  // A component above 1 is read as 0-255 and scaled into 0-1, so 255 becomes 1.0
                  // and 0.5 stays 0.5. A value of exactly 1 is kept as 1.0, which is full
                  // intensity, not 1/255.
                  if (rgb[i] > 1)
                    rgb[i] = rgb[i]/(float)255;
                }catch (Throwable thr) {
                  // A part that fails to parse is printed and left at 0. The index still advances,
                  // so later parts keep their slots.
                  thr.printStackTrace();
                }
                i++;
              }
              try{
                // Color throws IllegalArgumentException for any component outside 0-1, such as a
                // negative number. That is caught here and bg keeps its earlier value.
                bg = new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
              }catch (Throwable thr) {
                thr.printStackTrace();
              }
            }
          }
        }
        else if (newColor.startsWith("rgb(")) {
          // Same as the rgba branch, but with three parts and an opaque colour: 'rgb(0, 128, 255)'
          // gives 0, about 0.502 and 1.0.
          String colors = newColor.substring(4, newColor.length()-1);
          if (!colors.trim().equals("") && !colors.trim().equals(",,,")) {
            StringTokenizer st = new StringTokenizer(colors, ",");
            float[] rgb = new float[3];
            int i=0;
            if (st.countTokens() == 3) {
              while (st.hasMoreTokens()) {
                try{
                  rgb[i] = Float.parseFloat(st.nextToken().trim());
                  if (rgb[i] > 1)
                    rgb[i] = rgb[i]/(float)255;
                }catch (Throwable thr) {
                  thr.printStackTrace();
                }
                i++;
              }
              try{
                bg = new Color(rgb[0], rgb[1], rgb[2]);
              }catch (Throwable thr) {
                thr.printStackTrace();
              }
            }
          }
        }
        else if (newColor.startsWith("transparent"))
          bg = null;
        else
          bg = ss.stringToColor(newColor);
      }
      else
        bg = ss.getBackground(attributes);
      getBackgroundImage (attributes);
      this.attr = attributes;
    }

    // Pieces of the background shorthand, rebuilt by every parseBackground call; an empty string
    // means the piece was absent. newPosition keeps the position words space-separated in source
    // order, and newImage keeps the whole url(...) text.
    String newPosition = "";
    String newRepeat = "";
    String newURL = "";
    String newColor = "";
    String newImage = "";
    String newAttachment = "";

    // Splits the background shorthand into colour, image, repeat, position and attachment, with
    // the hidden background attribute taking precedence over CSS background. Only the first
    // comma-separated layer is used, and the cut avoids the inside of an rgb(...) form. Function
    // forms are removed whole before the rest is split on spaces, so that their inner spaces and
    // commas do not produce stray words.
    void parseBackground(AttributeSet attr, StyleSheet ss) {
      // Resetting first means an element without a background ends up with all pieces empty, not
      // with leftovers from an earlier call.
      newPosition = "";
      newRepeat = "";
      newURL = "";
      newColor = "";
      newImage = "";
      newAttachment = "";

      Object background = attr.getAttribute (HiddenValue.BACKGROUND);
      if (background == null)
        background = attr.getAttribute (CSS.Attribute.BACKGROUND);
      if (background != null && background.toString () != null) {
        String value = background.toString();
        value = ObnotiaUtilities.replaceAll(value, "!important", "");
        // Keeps only the first layer: 'url(a.png) no-repeat, red' becomes 'url(a.png) no-repeat'.
        // When rgb( is present, the cut is at the first comma after its closing parenthesis, so
        // 'rgb(1,2,3) url(b.png), x' keeps 'rgb(1,2,3) url(b.png)'.
        if (value.indexOf(",") != -1) {
          // check if rgb( or rgba(
          int rgbIndex = value.indexOf("rgb(");
          // 'rgb(' does not occur inside 'rgba(', hence the second lookup.
          if (rgbIndex == -1)
            rgbIndex = value.indexOf("rgba(");
          if (rgbIndex != -1) {
            int rgbEnd = value.indexOf(")", rgbIndex);
            int commaIndex = value.indexOf(",", rgbEnd);
            if (commaIndex != -1)
              value = value.substring(0, commaIndex);
          }
          else{
            int commaIndex = value.indexOf(",");
            if (commaIndex != -1)
              value = value.substring(0, commaIndex);
          }
        }
        // Each function form is cut out from its name to the next ')', stored, and removed from
        // value. If both rgb( and rgba( occur, the rgba text is the one left in newColor.
        if (value.indexOf("rgb(") != -1) {
          newColor = value.substring(value.indexOf("rgb("), value.indexOf(")", value.indexOf("rgb("))+1);
          value = ObnotiaUtilities.replaceAll(value, newColor, "");
        }
        if (value.indexOf("rgba(") != -1) {
          newColor = value.substring(value.indexOf("rgba("), value.indexOf(")", value.indexOf("rgba("))+1);
          value = ObnotiaUtilities.replaceAll(value, newColor, "");
        }
        if (value.indexOf("url(") != -1) {
          newImage = value.substring(value.indexOf("url("), value.indexOf(")", value.indexOf("url("))+1);
          value = ObnotiaUtilities.replaceAll(value, newImage, "");
        }
        // Remaining words are classified one at a time. A later word of the same kind overwrites
        // newColor, newRepeat or newAttachment, while position words accumulate.
        StringTokenizer st = new StringTokenizer(value, " ");
        while (st.hasMoreTokens()) {
          String nextToken = st.nextToken();
          // Cuts a word at its comma unless it is an rgb form, so 'red,' becomes 'red'.
          if (!nextToken.startsWith("rgb(") && !nextToken.startsWith("rgba(") && nextToken.indexOf(",") != -1)
            nextToken = nextToken.substring(0, nextToken.indexOf(","));
          if (nextToken.toLowerCase().startsWith ("url(") || nextToken.toLowerCase().startsWith ("none"))
            continue;
          // The colour test runs first. A word starting with '#', or any word of three or more
          // characters that the style sheet can turn into a colour, becomes the colour and is not
          // tested as a repeat or position word.
          if (nextToken.toLowerCase().startsWith("#") || (ss.stringToColor(nextToken) != null && nextToken.length() >= 3)) {
            newColor = nextToken;
          }
          else if (nextToken.toLowerCase().equals("repeat") || nextToken.toLowerCase().equals("repeat-x") || nextToken.toLowerCase().equals("repeat-y") || nextToken.toLowerCase().equals("no-repeat")) {
            newRepeat = nextToken.toLowerCase();
          }
          else if (nextToken.toLowerCase().equals("top") || nextToken.toLowerCase().equals("center") || nextToken.toLowerCase().equals("right") || nextToken.toLowerCase().equals("left")
              || nextToken.toLowerCase().equals("bottom") || nextToken.toLowerCase().equals("left") || nextToken.toLowerCase().endsWith("%") || nextToken.toLowerCase().endsWith("px")
              || nextToken.toLowerCase().endsWith("em") || Character.isDigit(nextToken.charAt(0))) {
            // Keywords, percentages, px and em lengths and words starting with a digit are
            // appended. For example, 'url(x.png) no-repeat right 10px' ends with newRepeat
            // 'no-repeat' and newPosition 'right 10px'.
            newPosition += " "+nextToken;
          }
          else if (nextToken.toLowerCase().equals("scroll") || nextToken.toLowerCase().equals("fixed")) {
            newAttachment = nextToken.toLowerCase();
          }
        }
        // Removes the leading space that the first append adds.
        newPosition = newPosition.trim();
      }
    }
    // Runs after parseBackground in the constructor, so an explicit background-color replaces any
    // colour found in the shorthand. The text is kept as given; the constructor converts it to bg.
    void parseBackgroundColor(AttributeSet attr, StyleSheet ss) {
      Object background = attr.getAttribute (CSS.Attribute.BACKGROUND_COLOR);
      if (background != null && background.toString () != null) {
        newColor = background.toString();
      }
    }


    // Fill colour for the whole box; null means no fill, as for 'transparent' or an rgb/rgba value
    // with the wrong number of parts.
    public Color bg;      

    // Icon drawn for the background image, null until a load succeeds. For a small repeated image,
    // paint swaps its pixels for the pre-tiled buffer.
    ImageIcon image;    
    // Pre-tiled copy of a small repeating image, built once in paint. Setting it to null forces a
    // rebuild after the image changes.
    BufferedImage buffImg;

    // Declaration text last passed into a fresh load. paint compares it by reference with
    // getBackgroundValue(), so an equal string held in a different object also counts as a change
    // and triggers a reload, which the static cache then answers.
    Object cachedBackgroundValue;    

    /**
     * Entry point for a deferred paint (PaintRunnable); paints as paint does.
     */
    public void paint_ (Graphics g, float x, float y, float w, float h, View v) {
      paint(g, x, y, w, h, v);
    }

    // Draws the background into the box (x, y, w, h). It reloads the image when the background
    // value object differs from the cached one, fills bg, narrows the clip to the box, resolves
    // repeat and position, then draws. Failures are printed and swallowed, and the caller's clip
    // is restored after drawing.
    public void paint (Graphics g, float x, float y, float w, float h, View v) {
      // The reload reads the attributes of the view passed in as v, while the rest of paint reads
      // the stored attr and this.view.
      if (cachedBackgroundValue != getBackgroundValue()) {
        buffImg = null;
        image = null;
        getBackgroundImage(v.getAttributes ());
      }
      try {
        if (bg != null) {
          g.setColor (bg);
          g.fillRect ((int)x, (int)y, (int)w, (int)h);
        }
        if (image != null) {
          // Saved so that the caller's clip can be restored; when there is no clip, nothing is
          // narrowed to the box.
          Rectangle clip = g.getClipRect ();
          if (clip != null) {
            // For the body element, h is raised to at least the height of the container's
            // grandparent, cast to JScrollPane, so the image fills the visible area when the
            // content is shorter. With no container, no clipRect is applied for the body.
            if (this.view.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
              if (view.getContainer () != null) {
                int height = ((JScrollPane)view.getContainer().getParent().getParent()).getHeight();
                if (height > h)
                  h = height;
                g.clipRect ((int)x, (int)y, (int)w, (int)h);
              }
            }
            else
              g.clipRect ((int)x, (int)y, (int)w, (int)h);
          }
          try {
            Object repeat = attr.getAttribute (CSS.Attribute.BACKGROUND_REPEAT);
            Object position = attr.getAttribute (CSS.Attribute.BACKGROUND_POSITION);
            // Falls back to a plain string key when the CSS position attribute is absent.
            if ((position == null || position.toString() == null) && attr.getAttribute ("background-position") != null)
              position = attr.getAttribute ("background-position");
            Object background = attr.getAttribute (HiddenValue.BACKGROUND);
            if (background == null)
              background = attr.getAttribute (CSS.Attribute.BACKGROUND);
            // Re-parsing here lets the shorthand's repeat and position words override the separate
            // attributes. It uses the style sheet of the view's document, which is cast to
            // EditorHTMLDocument; a failed cast is caught below and nothing is drawn.
            parseBackground (attr, ((EditorHTMLDocument)view.getElement().getDocument()).getStyleSheet());

            if (!newRepeat.equals(""))
              repeat = newRepeat;
            if (!newPosition.equals(""))
              position = newPosition;

            // Both values are normalised to strings: a missing position becomes '' and a missing
            // repeat defaults to 'repeat', as CSS does.
            if (position != null) {
              position = position.toString();
              if (position == null)
                position = "";
            }
            else
              position = "";
            if (repeat != null) {
              repeat = repeat.toString();
              if (repeat == null)
                repeat = "repeat";
            }
            else
              repeat = "repeat";

            int imageWidth = image.getIconWidth();
            int imageHeight = image.getIconHeight();

            // A zero or negative size means the icon holds no usable image, for example after a
            // failed load. The clip is restored here because the normal restore below is skipped
            // by the return.
            if (imageHeight <= 0 || imageWidth <= 0) {
              if (clip != null)
                g.setClip (clip.x, clip.y, clip.width, clip.height);
              return;
            }
            // "repeat", with or without a position, uses the tile loop below.
            if (((String)repeat).equals("repeat")) {
              // A tile under 50x50 is painted once into a buffer ten tiles wide and ten high, so
              // the grid below needs a hundredth as many paintIcon calls; a 16x16 tile becomes
              // 160x160. Later paints find buffImg set and draw the enlarged icon directly.
              if (imageWidth < 50 && imageHeight < 50 && buffImg == null) {
                // optimize drawing!!!
                int multiplier = 10;
                buffImg = new BufferedImage (multiplier*imageWidth, multiplier*imageHeight, BufferedImage.TYPE_INT_ARGB);
                // The loops run up to and including the buffer size, so the last row and column
                // start on the buffer's edge and fall outside it. The first ten in each direction
                // cover every pixel.
                for (int i = 0; i <= multiplier*imageWidth; i+=imageWidth)
                  for (int j = 0; j <= multiplier*imageHeight; j+=imageHeight)
                    image.paintIcon (null, buffImg.getGraphics(), i, j);
                imageWidth = multiplier*imageWidth;
                imageHeight = multiplier*imageHeight;
                // The cached entry is a separate ImageIcon, so it still holds the single tile
                // after this swap.
                image.setImage (buffImg);
              }
              {
                int newX = (int)x;
                int newY = (int)y;
                // Only two-word positions move the origin. A single word such as 'center', or an
                // empty position, keeps the origin at the box corner, and any words after the
                // second are ignored.
                if (position != null) {
                  StringTokenizer st = new StringTokenizer(position.toString());
                  int tokNumber = st.countTokens();
                  if (tokNumber >= 2) {
                    String x_ = st.nextToken();
                    String y_ = st.nextToken();
                    if (x_.indexOf("%") != -1) {
                      x_ = x_.substring(0, x_.indexOf("%"));
                      // Integer.parseInt rejects a fractional percentage such as '12.5'; the
                      // exception reaches the outer catch and no image is drawn on this paint.
                      int percentX = Integer.parseInt(x_);
                      // A percentage offset places the image at (w - image width)*p/100. With
                      // w=400, 50% and a 40-pixel image that gives x+180.
                      newX = (int)((w - imageWidth)*percentX/100f + x);
                    }
                    else
                      try {
                        // In this branch every non-percent word, keywords such as 'right'
                        // included, goes through ObnotiaUtilities.getNumberFromCSString and is
                        // added to the box origin. If that call throws, the origin stays at x.
                        newX = (int)(ObnotiaUtilities.getNumberFromCSString(x_) + x);
                      }
                      catch (Throwable thr) {
                      }
                    if (y_.indexOf("%") != -1) {
                      y_ = y_.substring(0, y_.indexOf("%"));
                      int percentY = Integer.parseInt(y_);
                      newY = (int)((h - imageHeight)*percentY/100f + y);
                    }
                    else
                      try {
                        newY = (int)(ObnotiaUtilities.getNumberFromCSString(y_) + y);
                      }
                      catch (Throwable thr) {
                      }
                  }
                }
                // Steps back by whole tiles so the tiling also covers the box above and left of
                // the resolved origin, and tiles as much further as it starts before the box.
                while (newX > (int)x)
                  newX -= imageWidth;
                while (newY > (int)y)
                  newY -= imageHeight;
                // Example: with x=0, a resolved newX of 30 and 160-pixel tiles, the loop gives
                // newX=-130 and w grows by 130. Tiling then runs from -130 to the box's right
                // edge, and one tile starts exactly at 30.
                w += x - newX;
                h += y - newY;
                y = newY;
                x = newX;

                // Tiles that start left of or above the box are cut by the clip set earlier, when
                // there was one.
                for (int i = (int)x; i < (int)x + w; i+=imageWidth)
                  for (int j = (int)y; j < (int)y + h; j+=imageHeight)
                    image.paintIcon (null, g, i, j);
              }
            }
            else if (((String)repeat).equals("repeat-x")) {
              // repeat-x draws one row of tiles. Known bottom and centre phrases set its vertical
              // place directly; anything else goes through the two-word parser.
              int offset_y = (int)y;

              // With h=100 and a 20-pixel image, the bottom phrases give y+80 and the centre
              // phrases give y+40. The centre offset halves the image height with integer
              // division, so a 21-pixel image also gives y+40.
              if (position.equals("0 100%") || position.equals("bottom center") || position.equals("center bottom")
                  || position.equals("50% 100%"))
                offset_y = (int)y + (int)(h - imageHeight);
              else
                if (position.equals("left center") || position.equals("center left") || position.equals("left")
                    || position.equals("0 50%") || position.equals("center center") || position.equals("center")
                    || position.equals("50% 50%"))
                  offset_y = (int)y + (int)(h/(float)2 - imageHeight/2);
                else {
                  int newX = (int)x;
                  int newY = (int)y;
                  if (position != null) {
                    StringTokenizer st = new StringTokenizer(position.toString());
                    int tokNumber = st.countTokens();
                    if (tokNumber >= 2) {
                      String x_ = st.nextToken();
                      String y_ = st.nextToken();
                      if (x_.indexOf("%") != -1) {
                        x_ = x_.substring(0, x_.indexOf("%"));
                        int percentX = Integer.parseInt(x_);
                        newX = (int)((w - imageWidth)*percentX/100f + x);
                      }
                      else
                        try {
                          // Unlike the repeat branch, left and right (and top and bottom below)
                          // are recognised before numeric conversion. 'right' puts the image's
                          // right edge on the box's right edge.
                          if (x_.trim().equalsIgnoreCase("left"))
                            newX = (int)x;
                          else if (x_.trim().equalsIgnoreCase("right"))
                            newX = (int)(x + w - imageWidth);
                          else
                            newX = (int)(ObnotiaUtilities.getNumberFromCSString(x_) + x);
                        }
                        catch (Throwable thr) {
                        }
                      if (y_.indexOf("%") != -1) {
                        y_ = y_.substring(0, y_.indexOf("%"));
                        int percentY = Integer.parseInt(y_);
                        newY = (int)((h - imageHeight)*percentY/100f + y);
                      }
                      else
                        try {
                          if (y_.trim().equalsIgnoreCase("top"))
                            newY = (int)y;
                          else if (y_.trim().equalsIgnoreCase("bottom"))
                            newY = (int)(y + h - imageHeight);
                          else
                            newY = (int)(ObnotiaUtilities.getNumberFromCSString(y_) + y);
                        }
                        catch (Throwable thr) {
                        }
                    }
                  }
                  offset_y = newY;
                  // The row starts at the resolved x but keeps width w, and there is no stepping
                  // back, so the part of the box left of a positive offset gets no image.
                  x = newX;
                }

              for (int i = (int)x; i < (int)x + w; i+=imageWidth)
                image.paintIcon (null, g, i, offset_y);
            }
            else if (((String)repeat).equals("repeat-y")) {
              // repeat-y mirrors repeat-x on the other axis: a single column placed by right,
              // centre or top phrases, otherwise by the two-word parser, which also moves the
              // column's start to the resolved y. 'top' centres the column horizontally.
              int offset_x = (int)x;
              if (position.equals("100% 0"))
                offset_x = (int)x + (int)(w - imageWidth);
              else
                if (position.equals("top center") || position.equals("center top") || position.equals("top")
                    || position.equals("50% 0") || position.equals("center center") || position.equals("center")
                    || position.equals("50% 50%"))
                  offset_x = (int)x + (int)(w/(float)2 - imageWidth/2);
                else
                  if (position.equals("right center") || position.equals("center right") || position.equals("right")
                      || position.equals("100% 50%"))
                    offset_x = (int)x + (int)(w - imageWidth);
                  else {
                    int newX = (int)x;
                    int newY = (int)y;
                    if (position != null) {
                      StringTokenizer st = new StringTokenizer(position.toString());
                      int tokNumber = st.countTokens();
                      if (tokNumber >= 2) {
                        String x_ = st.nextToken();
                        String y_ = st.nextToken();
                        if (x_.indexOf("%") != -1) {
                          x_ = x_.substring(0, x_.indexOf("%"));
                          int percentX = Integer.parseInt(x_);
                          newX = (int)((w - imageWidth)*percentX/100f + x);
                        }
                        else
                          try {
                            if (x_.trim().equalsIgnoreCase("left"))
                              newX = (int)x;
                            else if (x_.trim().equalsIgnoreCase("right"))
                              newX = (int)(x + w - imageWidth);
                            else
                              newX = (int)(ObnotiaUtilities.getNumberFromCSString(x_) + x);
                          }
                          catch (Throwable thr) {
                          }
                        if (y_.indexOf("%") != -1) {
                          y_ = y_.substring(0, y_.indexOf("%"));
                          int percentY = Integer.parseInt(y_);
                          newY = (int)((h - imageHeight)*percentY/100f + y);
                        }
                        else
                          try {
                            if (y_.trim().equalsIgnoreCase("top"))
                              newY = (int)y;
                            else if (y_.trim().equalsIgnoreCase("bottom"))
                              newY = (int)(y + h - imageHeight);
                            else
                              newY = (int)(ObnotiaUtilities.getNumberFromCSString(y_) + y);
                          }
                          catch (Throwable thr) {
                          }
                      }
                    }
                    offset_x = newX;
                    y = newY;
                  }

              for (int j = (int)y; j < (int)y + h; j+=imageHeight)
                image.paintIcon (null, g, offset_x, j);
            }
            else if ( ( position.equals("top left") || position.equals("left top") || position.equals("0 0") || position.equals("top")
                        || position.equals("left 0") || position.equals("0 left")
                      )
                    )
              image.paintIcon (null, g, (int)x, (int)y);
            else if ( ( position.equals("top center") || position.equals("center top") || position.equals("top") || position.equals("50% 0") ) )
              image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y);
            else if ( ( position.equals("right top") || position.equals("top right") || position.equals("100% 0")
                        || position.equals("right 0") || position.equals("0 right")
                      )
                    )
              image.paintIcon (null, g, (int)(x + w - imageWidth), (int)y);
            else if ( ( position.equals("left center") || position.equals("center left") || position.equals("left") || position.equals("0 50%") ) )
              image.paintIcon (null, g, (int)x, (int)y + (int)(h/(float)2 - imageHeight/2));
            else if ( ( position.equals("right center") || position.equals("center right")|| position.equals("right") || position.equals("100% 50%") ) )
              image.paintIcon (null, g, (int)(x + w - imageWidth), (int)y + (int)(h/(float)2 - imageHeight/2));
            else if ( ( position.equals("center center") || position.equals("center") || position.equals("50% 50%") ) )
              image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y + (int)(h/(float)2 - imageHeight/2));
            else if ( ( position.equals("bottom center") || position.equals("center bottom")|| position.equals("50% 100%") ) )
              image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y + (int)(h - imageHeight));
            else if ( ( position.equals("bottom left") || position.equals("left bottom") || position.equals("0 100%") || position.equals("bottom") ) )
              image.paintIcon (null, g, (int)x, (int)y + (int)(h - imageHeight));
            else if ( ( position.equals("bottom right") || position.equals("right bottom") || position.equals("100% 100%") ) )
              image.paintIcon (null, g, (int)x + (int)(w - imageWidth), (int)y + (int)(h - imageHeight));
            else {
              // Reached for any repeat value other than the three tiling ones, no-repeat included,
              // when no phrase above matched. The phrase tests run in order, so 'top' matches the
              // top-left test and never reaches top-centre. Here 'right 10px' puts the image's
              // right edge on the box's right edge and its top at y plus the converted 10px.
              int newX = (int)x;
              int newY = (int)y;
              if (position != null) {
                StringTokenizer st = new StringTokenizer(position.toString());
                int tokNumber = st.countTokens();
                if (tokNumber >= 2) {
                  String x_ = st.nextToken();
                  String y_ = st.nextToken();
                  if (x_.indexOf("%") != -1) {
                    x_ = x_.substring(0, x_.indexOf("%"));
                    int percentX = Integer.parseInt(x_);
                    newX = (int)((w - imageWidth)*percentX/100f + x);
                  }
                  else
                    try {
                      if (x_.trim().equalsIgnoreCase("left"))
                        newX = (int)x;
                      else if (x_.trim().equalsIgnoreCase("right"))
                        newX = (int)(x + w - imageWidth);
                      else
                        newX = (int)(ObnotiaUtilities.getNumberFromCSString(x_) + x);
                    }
                    catch (Throwable thr) {
                    }
                  if (y_.indexOf("%") != -1) {
                    y_ = y_.substring(0, y_.indexOf("%"));
                    int percentY = Integer.parseInt(y_);
                    newY = (int)((h - imageHeight)*percentY/100f + y);
                  }
                  else
                    try {
                      if (y_.trim().equalsIgnoreCase("top"))
                        newY = (int)y;
                      else if (y_.trim().equalsIgnoreCase("bottom"))
                        newY = (int)(y + h - imageHeight);
                      else
                        newY = (int)(ObnotiaUtilities.getNumberFromCSString(y_) + y);
                    }
                    catch (Throwable thr) {
                    }
                }
              }
              // With fewer than two words, the image lands on the box's top-left corner.
              image.paintIcon (null, g, newX, newY);
            }

          }
          catch (Throwable thr) {
            // Any failure while positioning or drawing is printed and the image is skipped; the
            // clip is still restored below.
            thr.printStackTrace ();
          }
          // Undoes the clipRect narrowing so that whatever the caller paints next sees its own
          // clip.
          if (clip != null)
    	      g.setClip (clip.x, clip.y, clip.width, clip.height);
        }
      }
      catch (Throwable thr) {
        thr.printStackTrace ();
      }
    }


    // ImageObserver whose imageUpdate prints a message on every call. When the flags lack ALLBITS,
    // it wraps the image in a new icon stored in image, asks the view to lay out again, and
    // returns false so that no further updates arrive. With ALLBITS set, it returns true.
    private class ImageHandler implements ImageObserver {
      public boolean imageUpdate(Image img,
                                 int flags,
                                 int x,
                                 int y,
                                 int newWidth,
                                 int newHeight)
      {
        System.out.println("loading!!!");
        if ( (flags & ImageObserver.ALLBITS) == 0 ) {
          image = new ImageIcon (img);
          System.out.println("finished!!!");
          safePreferenceChanged();
          return false; //no further updates needed.
        } else
          return true;
      }
    }


    // Does the same reload, fill and clip steps as paint but places the image more simply. Repeat
    // and position come only from the separate CSS attributes, with no re-parse of the shorthand,
    // and repeated tiling always starts at the box corner. A percentage here puts the image's far
    // edge at the percentage point: w=400, 50% and a 40-pixel image give x+160, where paint gives
    // x+180.
    public void paint_orig (Graphics g, float x, float y, float w, float h, View v) {
      if (cachedBackgroundValue != getBackgroundValue()) {
        buffImg = null;
        image = null;
        getBackgroundImage(v.getAttributes ());
      }
      try {
        if (bg != null) {
          g.setColor (bg);
          g.fillRect ((int)x, (int)y, (int)w, (int)h);
        }
        if (image != null) {
          Rectangle clip = g.getClipRect ();
          if (clip != null) {
            if (this.view.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
              if (view.getContainer () != null) {
                int height = ((JScrollPane)view.getContainer().getParent().getParent()).getHeight();
                if (height > h)
                  h = height;
                g.clipRect ((int)x, (int)y, (int)w, (int)h);
              }
            }
            else
              g.clipRect ((int)x, (int)y, (int)w, (int)h);
          }
          try {
            Object repeat = attr.getAttribute (CSS.Attribute.BACKGROUND_REPEAT);
            Object position = attr.getAttribute (CSS.Attribute.BACKGROUND_POSITION);

            if (position != null) {
              position = position.toString();
              if (position == null)
                position = "";
            }
            else
              position = "";
            if (repeat != null) {
              repeat = repeat.toString();
              if (repeat == null)
                repeat = "repeat";
            }
            else
              repeat = "repeat";

            int imageWidth = image.getIconWidth();
            int imageHeight = image.getIconHeight();

            if (imageHeight <= 0 || imageWidth <= 0) {
              if (clip != null)
                g.setClip (clip.x, clip.y, clip.width, clip.height);
              return;
            }
            // Builds the same ten-by-ten buffer as paint; the tile grid then starts at (x, y) with
            // no position offset.
            if (((String)repeat).equals("repeat")) {
              if (imageWidth < 50 && imageHeight < 50 && buffImg == null) {
                // optimize drawing!!!
                int multiplier = 10;
                buffImg = new BufferedImage (multiplier*imageWidth, multiplier*imageHeight, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i <= multiplier*imageWidth; i+=imageWidth)
                  for (int j = 0; j <= multiplier*imageHeight; j+=imageHeight)
                    image.paintIcon (null, buffImg.getGraphics(), i, j);
                imageWidth = multiplier*imageWidth;
                imageHeight = multiplier*imageHeight;
                image.setImage (buffImg);
              }
              for (int i = (int)x; i < (int)x + w; i+=imageWidth)
                for (int j = (int)y; j < (int)y + h; j+=imageHeight)
                  image.paintIcon (null, g, i, j);
            }
            else
              if (((String)repeat).equals("repeat-x")) {
                int offset_y = (int)y;

                // Any position containing 'bottom' aligns the row with the bottom, so 'bottom
                // center' and 'center bottom' stop here even though the centring list names them
                // too.
                if (((String)position).indexOf("bottom") != -1 || position.equals("0 100%"))
                  offset_y = (int)y + (int)(h - imageHeight);
                else
                  if (position.equals("left center") || position.equals("center left") || position.equals("left")
                      || position.equals("0 50%") || position.equals("bottom center") || position.equals("center bottom")
                      || position.equals("50% 100%") || position.equals("center center") || position.equals("center")
                      || position.equals("50% 50%"))
                    offset_y = (int)y + (int)(h/(float)2 - imageHeight/2);

                for (int i = (int)x; i < (int)x + w; i+=imageWidth)
                  image.paintIcon (null, g, i, offset_y);
              }
              else
                if (((String)repeat).equals("repeat-y")) {
                  int offset_x = (int)x;
                  // Any position containing 'right' puts the column on the right edge, so 'right
                  // center' and 'right' stop here rather than in the centring list.
                  if (((String)position).indexOf("right") != -1 || position.equals("100% 0"))
                    offset_x = (int)x + (int)(w - imageWidth);
                  else
                    if (position.equals("top center") || position.equals("center top") || position.equals("top")
                        || position.equals("50% 0") || position.equals("right center") || position.equals("center right")
                        || position.equals("right") || position.equals("100% 50%") || position.equals("center center")
                        || position.equals("center") || position.equals("50% 50%"))
                      offset_x = (int)x + (int)(w/(float)2 - imageWidth/2);

                  for (int j = (int)y; j < (int)y + h; j+=imageHeight)
                    image.paintIcon (null, g, offset_x, j);
                }
                else
                  if ( ( position.equals("top left") || position.equals("left top") || position.equals("0 0") || position.equals("top")
                       )
                      )
                    image.paintIcon (null, g, (int)x, (int)y);
                  else
                    if ( ( position.equals("top center") || position.equals("center top") || position.equals("top") || position.equals("50% 0") ) )
                      image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y);
                    else
                      if ( ( position.equals("right top") || position.equals("top right") || position.equals("100% 0") || position.equals("right")
                           )
                          )
                        image.paintIcon (null, g, (int)(x + w - imageWidth), (int)y);
                      else
                        if ( ( position.equals("left center") || position.equals("center left") || position.equals("left") || position.equals("0 50%") ) )
                          image.paintIcon (null, g, (int)x, (int)y + (int)(h/(float)2 - imageHeight/2));
                        else
                          if ( ( position.equals("right center") || position.equals("center right")|| position.equals("right") || position.equals("100% 50%") ) )
                            image.paintIcon (null, g, (int)(x + w - imageWidth), (int)y + (int)(h/(float)2 - imageHeight/2));
                          else
                            if ( ( position.equals("center center") || position.equals("center") || position.equals("50% 50%") ) )
                              image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y + (int)(h/(float)2 - imageHeight/2));
                            else
                              if ( ( position.equals("bottom center") || position.equals("center bottom")|| position.equals("50% 100%") ) )
                                image.paintIcon (null, g, (int)x + (int)(w/(float)2 - imageWidth/2), (int)y + (int)(h - imageHeight));
                              else
                                if ( ( position.equals("bottom left") || position.equals("left bottom") || position.equals("0 100%") || position.equals("bottom") ) )
                                  image.paintIcon (null, g, (int)x, (int)y + (int)(h - imageHeight));
                                else
                                  if ( ( position.equals("bottom right") || position.equals("right bottom") || position.equals("100% 100%") ) )
                                    image.paintIcon (null, g, (int)x + (int)(w - imageWidth), (int)y + (int)(h - imageHeight));
                                  else {
                                    // Fallback for phrases the chain does not name. It needs
                                    // exactly two words, so a three-word position keeps the
                                    // corner; 'right' alone already matched the top-right test
                                    // above.
                                    int newX = (int)x;
                                    int newY = (int)y;
                                    if (position != null) {
                                      StringTokenizer st = new StringTokenizer(position.toString());
                                      int tokNumber = st.countTokens();
                                      if (tokNumber == 2) {
                                        String x_ = st.nextToken();
                                        String y_ = st.nextToken();
                                        if (x_.indexOf("%") != -1) {
                                          x_ = x_.substring(0, x_.indexOf("%"));
                                          int percentX = Integer.parseInt(x_);
                                          newX = (int)(w*percentX/100f - image.getIconWidth() + x);
                                        }
                                        else
                                          try {
                                            newX = (int)(ObnotiaUtilities.getNumberFromCSString(x_) + x);
                                          }
                                          catch (Throwable thr) {
                                          }
                                        if (y_.indexOf("%") != -1) {
                                          y_ = y_.substring(0, y_.indexOf("%"));
                                          int percentY = Integer.parseInt(y_);
                                          // The vertical percentage works the same way: the
                                          // image's bottom edge sits at that fraction of h below
                                          // y.
                                          newY = (int)(h*percentY/100f - image.getIconHeight() + y);
                                        }
                                        else
                                          try {
                                            newY = (int)(ObnotiaUtilities.getNumberFromCSString(y_) + y);
                                          }
                                          catch (Throwable thr) {
                                          }
                                      }
                                    }
                                    image.paintIcon (null, g, newX, newY);
                                  }

          }
          catch (Throwable thr) {
            thr.printStackTrace ();
          }
          if (clip != null)
    	      g.setClip (clip.x, clip.y, clip.width, clip.height);
        }
      }
      catch (Throwable thr) {
        thr.printStackTrace ();
      }
    }


    // Gives the object used to detect a change of background image: the CSS background-image
    // attribute, else the alternative one, else the HTML background attribute. A non-empty image
    // from the shorthand replaces all three. It reads the stored attr, so it needs a fully
    // constructed painter.
    Object getBackgroundValue() {
      Object value = attr.getAttribute (CSS.Attribute.BACKGROUND_IMAGE);
      if (value == null)
        value = attr.getAttribute (AlternativeCSSAttribute.BACKGROUND_IMAGE);
      if (value == null)
        value = attr.getAttribute (HTML.Attribute.BACKGROUND);
      try {
        if (!newImage.equals(""))
          value = newImage;
      }
      catch (Throwable thr) {
      }
      return value;
    }

    // Chooses the image declaration for attr and loads it through getBackgroundImage(String),
    // which also sets image. Nothing is loaded when the host editor is set not to load document
    // images; any failure while finding the editor is ignored and loading goes on.
    ImageIcon getBackgroundImage (AttributeSet attr) {
      try {
         HTMLEditor htmlEditor = ObnotiaUtilities.getHostHTMLEditor(this.view);
         if (htmlEditor != null) {
            if (htmlEditor.isDontLoadDocumentImages() == true)
               return null;
         }
      }
      catch (Throwable thr) {
      }
      // The alternative attribute is used only when it is defined directly in this set rather than
      // inherited, and is not 'none'. The CSS and HTML attributes likewise have to be defined
      // here; an inherited value falls through to the shorthand image.
      Object value = attr.getAttribute (CSS.Attribute.BACKGROUND_IMAGE);
      if (value == null) {
        // check alternative CSS attribute!
        value = attr.getAttribute (AlternativeCSSAttribute.BACKGROUND_IMAGE);
        if (value != null && value.toString() != null && !value.toString().equals("none") && attr.isDefined (AlternativeCSSAttribute.BACKGROUND_IMAGE))
          return getBackgroundImage (value.toString());
      }

      if (value == null) 
        value = attr.getAttribute (HTML.Attribute.BACKGROUND);      
      if (value != null && value.toString() != null && !value.toString().equals("none") && (attr.isDefined (CSS.Attribute.BACKGROUND_IMAGE) || attr.isDefined(HTML.Attribute.BACKGROUND)))
         return getBackgroundImage (value.toString());
      // Last choice is the url(...) text that parseBackground took from the shorthand, which is
      // why the constructor parses before it loads.
      if (!newImage.equals(""))
        return getBackgroundImage (newImage);
      return null;
    }

    // Shared by all painters and keyed by the raw declaration text, such as 'url(a.png)'. It holds
    // the first icon loaded for each key, and this class only ever adds entries.
    static Hashtable imageCache = new Hashtable ();

    // Returns the icon for a declaration and stores it in image. A cache hit gives a fresh
    // ImageIcon over the cached image and leaves cachedBackgroundValue untouched. On a miss, a
    // value starting with 'none' yields null; any other value is recorded in cachedBackgroundValue
    // and loaded only if no image is held yet.
    ImageIcon getBackgroundImage (String value) {
      String keyValue = value;      
      
      if (imageCache.get(keyValue) != null) {
         image = new ImageIcon(((ImageIcon)imageCache.get(keyValue)).getImage());
         return image;
      }
      
      if (value != null && !value.startsWith("none")) {
        cachedBackgroundValue = value;        
        // When image is already set, loading is skipped and the current icon is returned and
        // cached under this key. paint clears image before calling, so a changed value really is
        // loaded.
        if (image == null) {
          try {
            String convertedString = ObnotiaUtilities.convertStyleDeclarationtoURL (value.toString());
            
            // data: URIs are not loaded, and neither is text that still contains parentheses after
            // conversion; both return null and leave image unset.
            if (convertedString.startsWith("data:"))
            {
               return null;
            }
            
            if (convertedString.toString().indexOf("(") != -1 && convertedString.toString().indexOf(")") != -1) {
               return null;
            }
            
            // The text is resolved against the style sheet's base URL, so a relative path is
            // looked up next to that base. A malformed URL throws MalformedURLException, which the
            // catch turns into null.
            URL url = new URL (ss.getBase (), convertedString);
            if (url != null) {
              // ImageIcon waits for the image to load before returning. A failed load still yields
              // an icon, which is cached too and whose size paint checks before drawing.
              image = new ImageIcon(url);
            }            
            
            if (image != null && keyValue != null && !imageCache.containsKey(keyValue)) {
               imageCache.put(keyValue, new ImageIcon(image.getImage()));
            }            
          }
          catch (Throwable thr) {
            return null;
          }
        }
        if (image != null && keyValue != null && !imageCache.containsKey(keyValue)) {
           imageCache.put(keyValue, new ImageIcon(image.getImage()));
        }               
        return image;
      }
      return null;
    }



    // Behaves exactly as ImageHandler: on an update without ALLBITS it replaces image, prints,
    // asks for a new layout and returns false.
    private class CImageHandler implements ImageObserver {
      public boolean imageUpdate(Image img,
                                 int flags,
                                 int x,
                                 int y,
                                 int newWidth,
                                 int newHeight)
      {
        System.out.println("loading!!!");
        if ( (flags & ImageObserver.ALLBITS) == 0 ) {
          image = new ImageIcon (img);
          System.out.println("finished!!!");
          safePreferenceChanged();
          return false; //no further updates needed.
        } else
          return true;
      }
    }

    /*
      In case this method is called from outside the event dispatch thread, the operation will be queued
      as Runnable to run on a thread in the AWT event queue.
    */
    private void safePreferenceChanged () {
      // preferenceChanged(null, true, true) marks both the width and height preferences of the
      // view as changed and passes that to its parent, so a newly loaded image size is laid out
      // again.
      if (SwingUtilities.isEventDispatchThread())
        view.preferenceChanged (null, true, true);
      else{
        SwingUtilities.invokeLater (new Runnable () {
          public void run () {
            view.preferenceChanged (null, true, true);
          }
        });
      }
    }



    // Style sheet that supplies colour conversion and the base URL for images; set once by the
    // constructor.
    StyleSheet ss;      
    // View being painted. It is used for the body check, the document's style sheet, the host
    // editor lookup and layout requests.
    View view; 
    // Attributes read by both paint methods and getBackgroundValue; the constructor stores them as
    // its final step.
    AttributeSet attr;  
  }
