package obnotia.administration.printing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import obnotia.administration.editors.CustomBoxPainter;
import obnotia.administration.editors.CustomEmptyXMLTagView;
import obnotia.administration.editors.CustomFormInputView;
import obnotia.administration.editors.CustomListView;
import obnotia.administration.editors.EditorHTMLDocument;
import obnotia.administration.editors.HTMLEditor;
import obnotia.administration.editors.ObnotiaUtilities;
import obnotia.common.PrintableView;

/**
 * <p>Implements <b>PDF</b> generation by implementing  the java.awt.print.Printable interface.<br><br>
 *
 */

public class PrintingSystem implements Printable {

    /* Holds the current page we want to print */
    int currentPage = -1;

    /* Holds the HTMLEditor that has the HTML text to be printed */
    JEditorPane printableEditor;

    /* The current Y coordinate  */
    double pageEndY = 0;

    /* The current Y coordinate from where we start to paint */
    double pageStartY = 0;

    /* If set to true then we need to scale the width */
    boolean scaleWidthToFit = true;

    /* Holds the page format */
    PageFormat pageFormat;

    /* A job to pass to the PrinterJob to render the page */
    PrinterJob printerJob;

    /* Tells if the print was canceled */
    boolean printCancelled = false;

    /**
     * Finds out if the print job was cancelled
     * @return boolean
     */
    public boolean isPrintCancelled() { return printCancelled; }

    /**
     * Sets the editor whose content is printed
     */
    public void setPrintableEditor(JEditorPane editor) { this.printableEditor = editor; }

    /**
     * Resets the pagination state to the first page
     */
    public void resetToStart() {
        currentPage = -1;
        pageEndY = 0;
        pageStartY = 0;
        paintedViews = new Vector();
    }

    public PageFormat getCurrentPageFormat() {
        return pageFormat;
    }

    /**
     * The PrintingSystem constructor
     */
    public PrintingSystem() {
        printCancelled = false;
        printerJob = PrinterJob.getPrinterJob();
        PageFormat defaultPage = printerJob.defaultPage();
        pageFormat =printerJob.pageDialog(defaultPage);
        // The page dialog hands back the very object it was given when the user cancels, so an
        // identical reference means the dialog was dismissed and printing is marked cancelled.
        if (pageFormat == defaultPage) {
            printCancelled = true;
        }
        else printCancelled = false;
    }

    public PrintingSystem(boolean quickPrint, PageFormat defaultPageFormat) {

        printCancelled = false;
        printerJob = PrinterJob.getPrinterJob();
        printerJob.defaultPage(defaultPageFormat);
        if (quickPrint) {
            pageFormat = defaultPageFormat;
            printCancelled = false;
        }
        else {
            pageFormat =printerJob.pageDialog(defaultPageFormat);
            // Cancelling the page dialog returns the passed-in format unchanged, so reference
            // equality marks the print as cancelled.
            if (pageFormat == defaultPageFormat) {
                printCancelled = true;
            }
            else printCancelled = false;
        }
    }

    public PrintingSystem(boolean quickPrint) {

        printCancelled = false;
        printerJob = PrinterJob.getPrinterJob();
        PageFormat defaultPage = printerJob.defaultPage();
        if (quickPrint) {
            // Quick print skips the page dialog entirely, so a quick-print instance is never
            // marked cancelled.
            pageFormat = printerJob.defaultPage();
            printCancelled = false;
        }
        else {
            pageFormat =printerJob.pageDialog(defaultPage);
            if (pageFormat == defaultPage) {
                printCancelled = true;
            }
            else printCancelled = false;
        }
    }


     /* Not used variable */
    boolean resized = false;

    /* Holds the scale ratio */
    double scale = 1.0;

    /* Holds the root veiw of the page */
    View rootView;

    /* Holds the header and footer HTML and their root views */
    String headerString = null;
    String footerString = null;
    View rootHeaderView = null;
    View rootFooterView = null;

    /**Holds the header text*/
    String headerStringText = null ;
    String footerStringText = null ;

    /**Holds the first page header text*/
    String firstPageHeaderString = null ;
    View firstPageHeaderView = null;
    String firstPageHeaderStringText = null ;

    /* Holds the header editor */
    HTMLEditor htmlHeaderEditor;

    /* Holds the footer editor */
    HTMLEditor htmlFooterEditor;

    /**Sets the Printable header.
     * @param headerString HTML - formated header
     */
    public void setHeader(String headerString){
        this.headerString = headerString;
        htmlHeaderEditor = new HTMLEditor(false, false, false, false, false, false);
        htmlHeaderEditor.setPrintingHost(true);
        // The wrapping class is how printView later recognises header views and pins them to the
        // top margin.
        htmlHeaderEditor.setContent_("<div class=\"obnotiaPDFGeneratorHeader\">" + headerString + "</div>");
        htmlHeaderEditor.setPrintingHost(true);
        htmlHeaderEditor.updateUI();
        rootHeaderView = htmlHeaderEditor.getInternalJEditorPane().getUI().getRootView(htmlHeaderEditor.getInternalJEditorPane());
        try {
            // Any failure to read the text is swallowed, leaving the plain-text copy null.
            headerStringText = htmlHeaderEditor.getInternalJEditorPane().getDocument().getText(0, htmlHeaderEditor.getInternalJEditorPane().getDocument().getLength());
        } catch (Throwable thr) {
        }


    }

    /**Sets the First Page Printable header.
     * @param headerString HTML - formated header
     */
    public void setFirstPageHeader(String headerString){
        firstPageHeaderString = headerString;
            HTMLEditor firstPageHeaderEditor = new HTMLEditor(false,false,false,false,false,false);
            firstPageHeaderEditor.setPrintingHost(true);
            firstPageHeaderEditor.setContent_("<div class=\"obnotiaPDFGeneratorFirstPageHeader\">" + headerString + "</div>");
            firstPageHeaderEditor.setPrintingHost(true);
            firstPageHeaderEditor.updateUI();
            firstPageHeaderView = firstPageHeaderEditor.getInternalJEditorPane().getUI().getRootView(firstPageHeaderEditor.getInternalJEditorPane());
            try {
                firstPageHeaderStringText = firstPageHeaderEditor.getInternalJEditorPane().getDocument().getText(0, firstPageHeaderEditor.getInternalJEditorPane().getDocument().getLength());
            } catch (Throwable thr) {
            }
    }

    /**Sets the Printable footer.
     * @param footerString HTML - formated footer
     */
    public void setFooter(String footerString){
        this.footerString = footerString;
        htmlFooterEditor = new HTMLEditor(false,false,false,false,false,false);
        htmlFooterEditor.setPrintingHost(true);
        htmlFooterEditor.setContent_("<div class=\"obnotiaPDFGeneratorFooter\">" + footerString + "</div>");
        htmlFooterEditor.setPrintingHost(true);
        htmlFooterEditor.updateUI();
        rootFooterView = htmlFooterEditor.getInternalJEditorPane().getUI().getRootView(htmlFooterEditor.getInternalJEditorPane());
        try {
            footerStringText = htmlFooterEditor.getInternalJEditorPane().getDocument().getText(0, htmlFooterEditor.getInternalJEditorPane().getDocument().getLength());
        } catch (Throwable thr) {
        }
    }

    /* Flag that tells if we want to generate the page numbers */
    boolean generatePageNumbers = false;

    /* Holds the page number text */
    String pageNumberText=null;

    /**Generates page numbers at the bottom of the printed page.
     * @param text String that indicates the page number to be disaplayed at the bottom of the page
     * The current page number is given by @#ObnotiaHTMLEditor-PageNumber#@ and the total pages number by
     * @#ObnotiaHTMLEditor-TotalPagesNumber#@
     *
     */
    public void setGeneratePageNumbers(String text){
            generatePageNumbers = true;
            pageNumberText = text;
        }

    /** Allows you to dynamically calculate the total pages of the document;
     * @param graphics
     *  @param pageFormat
     * @return the total number of pages
     */
    public int getTotalPagesNumber(Graphics graphics,PageFormat pageFormat){
        int totalPages = 0;
        calculating = true;
        // Dry-runs the renderer page by page, on a scratch image so nothing is drawn on the page
        // being printed, until it reports NO_SUCH_PAGE. The calculating flag stops print from
        // starting this count again and again.
        while(print(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics(),pageFormat,totalPages)==Printable.PAGE_EXISTS){
            totalPages++;
        }
        calculating = false;
        // Pagination state advanced during the dry run must be cleared, or the real pass would
        // begin where counting ended.
        resetToStart();
        return totalPages;
    }

    /* Holds the total pages number */
    public int totalPagesNumber = -1;

    /* Flag that indicates that we're trying to calculate the total pages number */
    boolean calculating = false;

    /**
     * Prints the current page.  Renders all the views in the rootView for
     * the current page, together with the header, footer and page number.
    */
    public int print(Graphics graphics, PageFormat pageFormat, int page) {

        ////calculate the number of pages////
        if ((generatePageNumbers) && (!calculating)){
            if (pageNumberText.indexOf("@#ObnotiaHTMLEditor-TotalPagesNumber#@")!=-1){
                // The count is taken only once per instance; later pages reuse the cached value.
                if (totalPagesNumber == -1){
                    totalPagesNumber = getTotalPagesNumber(graphics, pageFormat);
                }
               // The placeholder is replaced in the stored text itself, so on later pages indexOf
               // fails and the count is not rerun.
               pageNumberText = ObnotiaUtilities.replaceAll(pageNumberText,"@#ObnotiaHTMLEditor-TotalPagesNumber#@",totalPagesNumber+"");
             }
        }
        if ((!calculating)&&(headerString!=null)&&(headerString.indexOf("@#ObnotiaHTMLEditor-TotalPagesNumber#@")!=-1)){
            if (totalPagesNumber == -1){
                totalPagesNumber = getTotalPagesNumber(graphics, pageFormat);
            }
           // Same one-time substitution for the header, whose editor setHeader rebuilds with it. Later
           // pages then see only the current-page placeholder.
           setHeader(ObnotiaUtilities.replaceAll(headerString,"@#ObnotiaHTMLEditor-TotalPagesNumber#@",totalPagesNumber+""));
        }
        if ((!calculating)&&(footerString!=null)&&(footerString.indexOf("@#ObnotiaHTMLEditor-TotalPagesNumber#@")!=-1)){
            if (totalPagesNumber == -1){
                totalPagesNumber = getTotalPagesNumber(graphics, pageFormat);
            }
           setFooter(ObnotiaUtilities.replaceAll(footerString,"@#ObnotiaHTMLEditor-TotalPagesNumber#@",totalPagesNumber+""));
        }

        Graphics2D g2 = (Graphics2D) graphics;

        rootView = printableEditor.getUI().getRootView(printableEditor);

        /**Calculate the span for all the rootView.
         */
        float span = rootView.getMinimumSpan(View.X_AXIS); // The range which has to be displayed.

        /**Make the correct scale so that every thing fits.
         */
        if (scaleWidthToFit &&  (span > pageFormat.getImageableWidth())) {

            /** Scale the components so that the widths of root view and
               *  printable area match.
               */
            scale =(pageFormat.getImageableWidth() / span);
        }

        /**Tell the rootview how much of the responsobility it has to take.
         *  The base View class doesn't know anything about how to step over
         *  subviews and align them, it just renders what is given.
         */
         rootView.setSize((int)pageFormat.getImageableWidth(),Integer.MAX_VALUE);


        /**Scale everything that has to be painted on the device.
         */
        g2.scale(scale, scale);

        /**Clip the rootview so that only the visible area is visible
         */
        g2.setClip((int)(pageFormat.getImageableX()/scale),(int)(pageFormat.getImageableY()/scale),
                   (int)(pageFormat.getImageableWidth()/scale),(int)(pageFormat.getImageableHeight()/scale));


        // A PrinterJob may ask for the same page index more than once, so the offsets advance only
        // when a higher page is requested. Repeat calls redraw the same slice.
        if (page > currentPage){
            currentPage = page;
            // The next page starts where the previous page actually ended. If page 0 had a
            // 700-unit clip but a leaf stopped it at 650, page 1 starts at 650.
            pageStartY += pageEndY;
            // Starts as the full clip height; printView lowers it to the top of any leaf that
            // would straddle the bottom edge.
            pageEndY = g2.getClipBounds().getHeight();
        }

        /**Messure where top of the rootView should be printed to get the current scrolling.
         */
        g2.translate(g2.getClipBounds().getX(),g2.getClipBounds().getY());

        /** Render the rootView.
          * The rootView has responsobility to step over its children and thayt
          * the children may shape * them.
          */
        Rectangle allocation = new Rectangle(0,
                                (int)-(pageStartY),
                                (int)(pageFormat.getImageableWidth()*scale),
                                (int)pageFormat.getImageableHeight());

        /*Paint the Header of the page*/
       if ((firstPageHeaderView != null) && (page == 0)) {
           if (firstPageHeaderView != null){
                 // The width is divided by scale so that, once scaled, the header spans the whole
                 // imageable width; the height is then scaled back for the rectangle.
                 firstPageHeaderView.setSize((int) (pageFormat.getImageableWidth()/scale), Integer.MAX_VALUE);
                int headerPageHeight = (int) (firstPageHeaderView.getPreferredSpan(View.Y_AXIS)*scale);
                 Rectangle headerRect = new Rectangle(allocation.x, allocation.y, allocation.width, headerPageHeight);
                 printView(g2, headerRect, firstPageHeaderView);
           }
       } else if (rootHeaderView != null) {
           // Page-number placeholders force the header to be rebuilt on every page with a 1-based
           // number, for example currentPage 0 prints as 1.
           if (headerString.indexOf("@#ObnotiaHTMLEditor-PageNumber#@")!=-1){
               String currentPageNumberText = ObnotiaUtilities.replaceAll(headerString,"@#ObnotiaHTMLEditor-PageNumber#@",(currentPage+1)+"");
               htmlHeaderEditor.setContent_("<div class=\"obnotiaPDFGeneratorHeader\">" + currentPageNumberText + "</div>");
               htmlHeaderEditor.setPrintingHost(true);
               htmlHeaderEditor.updateUI();
               rootHeaderView = htmlHeaderEditor.getInternalJEditorPane().getUI().getRootView(htmlHeaderEditor.getInternalJEditorPane());
           }
           rootHeaderView.setSize((int) (pageFormat.getImageableWidth()/scale), Integer.MAX_VALUE);
           int headerPageHeight = (int) (rootHeaderView.getPreferredSpan(View.Y_AXIS)*scale);
           Rectangle headerRect = new Rectangle(allocation.x,allocation.y,allocation.width,headerPageHeight);
           printView(g2, headerRect,rootHeaderView);
       }
       /*Finish paining the Header of the page*/

       /*Paint the Footer of the page*/
       if (rootFooterView != null) {
           // Same per-page rebuild for the footer when it carries the page-number placeholder.
           if (footerString.indexOf("@#ObnotiaHTMLEditor-PageNumber#@")!=-1){
                   String currentPageNumberText = ObnotiaUtilities.replaceAll(footerString,"@#ObnotiaHTMLEditor-PageNumber#@",(currentPage+1)+"");
                   htmlFooterEditor.setContent_("<div class=\"obnotiaPDFGeneratorFooter\">" + currentPageNumberText + "</div>");
                   htmlFooterEditor.setPrintingHost(true);
                   htmlFooterEditor.updateUI();
                   rootFooterView = htmlFooterEditor.getInternalJEditorPane().getUI().getRootView(htmlFooterEditor.getInternalJEditorPane());
               }
           rootFooterView.setSize((int) (pageFormat.getImageableWidth()/scale), Integer.MAX_VALUE);
           int footerPageHeight = (int) (rootFooterView.getPreferredSpan(View.Y_AXIS)*scale);
           Rectangle footerRect = new Rectangle(allocation.x,allocation.y,allocation.width,footerPageHeight);
           printView(g2, footerRect,rootFooterView);
       }
       /*Finish Paining the Footer of the page*/

       /*Paint the Page Number of the page*/
       if (generatePageNumbers) {
           // A fresh editor is built for each page because the number text differs from page to
           // page.
           HTMLEditor pageNumberEditor = new HTMLEditor(false, false, false, false, false,false);
           pageNumberEditor.setPrintingHost(true);
           String currentPageNumberText = ObnotiaUtilities.replaceAll(pageNumberText,"@#ObnotiaHTMLEditor-PageNumber#@",(currentPage+1)+"");
           pageNumberEditor.setContent_("<div class=\"obnotiaPDFGeneratorPageNumber\">" + currentPageNumberText + "</div>");
           pageNumberEditor.setPrintingHost(true);
           pageNumberEditor.updateUI();
           View rootPageNumberView = pageNumberEditor.getInternalJEditorPane().getUI().getRootView(pageNumberEditor.getInternalJEditorPane());
           rootPageNumberView.setSize((int) (pageFormat.getImageableWidth()/scale), Integer.MAX_VALUE);
           int footerPageHeight = (int) (rootPageNumberView.getPreferredSpan(View.Y_AXIS)*scale);
           Rectangle footerRect = new Rectangle(allocation.x,allocation.y,allocation.width,footerPageHeight);
           printView(g2, footerRect, rootPageNumberView);
       }
       /*Finish Paining the Page Number of the page*/
       if (printView(g2, allocation, rootView)) {
            return PAGE_EXISTS;
        }
        // Running out of pages resets pagination, so the next pass or count starts again from page
        // 0.
        pageStartY = 0;
        pageEndY = 0;
        currentPage = -1;
        return NO_SUCH_PAGE;
    }


    /**
     * Quickly starts the printing process.
     */
    public void print(JEditorPane hostEditor) {

        // Nothing is printed after the page dialog was cancelled.
        if (printCancelled) return;
        printableEditor = hostEditor;
        showPrintDialog();
    }

    int hyperlinkEncountered = 0;

    /* Holds the index of the child view currently being printed */
    int currentViewIndex = 0;

    Rectangle currentAlloc;


   /*Vector containing the painted Views particular to the Printing Process */
   Vector paintedViews = new Vector();


   /* Gets the pageNumber element */
   public Element getPageNumberElement(View view){
      // Walks up from the view's element to the nearest ancestor carrying this class; returns null
      // if no ancestor has it.
      Element e = view.getElement();
      while (e!=null){
        if((e.getAttributes().getAttribute(HTML.Attribute.CLASS) != null) && (e.getAttributes().getAttribute(HTML.Attribute.CLASS).toString().equalsIgnoreCase("obnotiaPDFGeneratorPageNumber")) &&
           (e.getAttributes().containsAttribute(HTML.Attribute.CLASS,e.getAttributes().getAttribute(HTML.Attribute.CLASS)))){
            return e;
        }
        else {
            e=e.getParentElement();
        }
      }
     return e;
   }

   /* Gets the footer element */
   public Element getFooterElement(View view){
      Element e = view.getElement();
      while (e!=null){
        if((e.getAttributes().getAttribute(HTML.Attribute.CLASS) != null) && (e.getAttributes().getAttribute(HTML.Attribute.CLASS).toString().equalsIgnoreCase("obnotiaPDFGeneratorFooter")) &&
           (e.getAttributes().containsAttribute(HTML.Attribute.CLASS,e.getAttributes().getAttribute(HTML.Attribute.CLASS)))){
            return e;
        }
        else {
            e=e.getParentElement();
        }
      }
    return e;
   }

    /* Gets the header element */
   public Element getHeaderElement(View view){
      Element e = view.getElement();
      while (e!=null){
        if((e.getAttributes().getAttribute(HTML.Attribute.CLASS) != null) && (e.getAttributes().getAttribute(HTML.Attribute.CLASS).toString().equalsIgnoreCase("obnotiaPDFGeneratorHeader")) &&
           (e.getAttributes().containsAttribute(HTML.Attribute.CLASS,e.getAttributes().getAttribute(HTML.Attribute.CLASS)))){
            return e;
        }
        else {
            e=e.getParentElement();
        }
      }
    return e;
   }

   /*Gets the first page header element*/
   public Element getFirstPageHeaderElement(View view){
      Element e = view.getElement();
      while (e!=null){
        if((e.getAttributes().getAttribute(HTML.Attribute.CLASS) != null) && (e.getAttributes().getAttribute(HTML.Attribute.CLASS).toString().equalsIgnoreCase("obnotiaPDFGeneratorFirstPageHeader")) &&
           (e.getAttributes().containsAttribute(HTML.Attribute.CLASS,e.getAttributes().getAttribute(HTML.Attribute.CLASS)))){
            return e;
        }
        else {
            e=e.getParentElement();
        }
      }
    return e;
   }


    private boolean printView(Graphics2D g2, Shape allocation, View view) {

        boolean pageExists = false;
        Rectangle clipRectangle = new Rectangle(g2.getClipBounds());
        // Both y assignments end with y = 0, so only the body slice in scaled units, from 0 to
        // imageableHeight/scale, counts as on-page.
        clipRectangle.y = (int)(pageFormat.getImageableY()/scale);
        clipRectangle.height = (int)(pageFormat.getImageableHeight()/scale);
        clipRectangle.y = 0;

        /////Modify the allocation's Y coordinate so that we won't see them painted on the next page/////////
        boolean pageHeader = false;
        // Header and first-page-header views are drawn at -imageableY, above the body, whatever
        // the page offset.
        if (getHeaderElement(view)!=null){
            pageHeader = true;
            if(getHeaderElement(view)==view.getElement())
                ((Rectangle)allocation).y = (int)-(pageFormat.getImageableY());
        }
        if (getFirstPageHeaderElement(view)!=null){
            pageHeader = true;
            if(getFirstPageHeaderElement(view)==view.getElement())
                ((Rectangle)allocation).y = (int)-(pageFormat.getImageableY());
        }
        // Footer and page-number views are drawn at the bottom edge of the scaled imageable area.
        if (getFooterElement(view)!=null){
            pageHeader = true;
            if(getFooterElement(view)==view.getElement())
                ((Rectangle)allocation).y = (int)(pageFormat.getImageableHeight()/scale);
        }
        if (getPageNumberElement(view)!=null){
            pageHeader = true;
            if(getPageNumberElement(view)==view.getElement())
                ((Rectangle)allocation).y = (int)(pageFormat.getImageableHeight()/scale);

        }
        // For decorations the clip is widened to their own box; it is restored before every return
        // that follows.
        if (pageHeader) g2.setClip(allocation);

        Rectangle scaledAllocation = (Rectangle) allocation;

        // Views hidden by the style sheet are skipped and never count toward the page existing.
        if ((view != null) && (view.getAttributes() != null) &&
            ObnotiaUtilities.isViewNotVisible(view,((HTMLDocument)view.getElement().getDocument()).getStyleSheet())) {
            if (pageHeader) g2.setClip(clipRectangle);
            return pageExists;
        }

        /**If the view has children then paint each of those.
         */
        if (view.getViewCount() > 0) {

            if (view instanceof BoxView) {

                Rectangle a = (Rectangle)allocation;
                /**If this BoxView or its children intersect the clip area then paint.
                 */
                try {
                    // The html root gets no box painting; only inner boxes get backgrounds and
                    // borders.
                    if ((!view.getElement().getName().equals("html") )){
                        if (clipRectangle.intersects((a))){
                            CustomBoxPainter boxPainter = new CustomBoxPainter(view.getAttributes(),
                                                                                   ((HTMLDocument)view.getDocument()).getStyleSheet(),
                                                                                   view);
                            boxPainter.paint(g2,a.x,a.y,a.width,a.height,view);
                            ObnotiaUtilities.paintViewBorder(view,a,g2);
                        }
                   }
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            }

            /**Get the allocation of each child and paint out in relation to
               *this allocation.
               */
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape childAllocation = view.getChildAllocation(i, allocation);
                if (childAllocation != null) {
                    currentViewIndex = i;
                    currentAlloc = (Rectangle)allocation;
                    View childView = view.getView(i);
                     // A parent counts as printed if any child was; list bullets are drawn only
                     // beside children that were painted.
                     if (printView(g2, childAllocation, childView)){
                        if (view instanceof CustomListView) {
                            ((CustomListView)view).paintOnlyBulletsForChild(g2,(Rectangle)childAllocation,i);
                        }
                    pageExists = true;
                    }
                }
            }
        }
        //// Leaf node //////
        else {
         // Only leaves at or below the top of the slice count; decoration views always count and
         // always paint.
         if ((allocation.getBounds().getY() >= clipRectangle.getY())||(pageHeader)){
             pageExists = true;
             // A leaf taller than a whole page can never fit, so it is painted clipped rather than
             // pushed forward forever.
             if(((allocation.getBounds().getHeight()>clipRectangle.getHeight()) && (allocation.intersects(clipRectangle)))||(pageHeader)){
                view.paint(g2, allocation);
             } else
             if(!(allocation.getBounds().getY() >= clipRectangle.getY()) && (((Rectangle)allocation).y>=0))
                  {
                      if(allocation.getBounds().getY()<pageEndY){
                      }
                  }
                  else{
                      // A leaf is painted only if it fits entirely above the bottom edge. A partly
                      // fitting leaf instead pulls pageEndY up to its top, so the next page starts
                      // with it.
                      if(allocation.getBounds().getMaxY() <= clipRectangle.getMaxY()){

                          if((view instanceof CustomFormInputView) ||
                             (view instanceof CustomEmptyXMLTagView))
                          {
                              // Component views are rendered as images; the early return still
                              // restores the decoration clip first.
                              printComponentView(view,g2,(Rectangle)allocation);
                              if (pageHeader) g2.setClip(clipRectangle);
                              return pageExists;
                          }
                          else {
                              view.paint(g2, allocation);
                              if (view instanceof PrintableView) {
                              }
                         }
                      }else if ((allocation.getBounds().getY()<clipRectangle.getMaxY())&&(pageEndY > allocation.getBounds().getY())){
                          pageEndY = allocation.getBounds().getY();
                      }
                  }
         }
        }
        if (pageHeader) g2.setClip(clipRectangle);
        return pageExists;
    }

    /** Paints form inputs and embedded component views as images.
     *
     */
    void printComponentView(View view, Graphics g2, Rectangle allocation){
        try{
            if (view instanceof CustomEmptyXMLTagView){
                    Component c = ((CustomEmptyXMLTagView)view).getComponent();
                    int width = c.getWidth();
                    int height = c.getHeight();
                    Image img = c.createImage(width, height);
                    Graphics gg = img.getGraphics();
                    c.paintAll(gg);
                    g2.drawImage(img,allocation.x,allocation.y, width, height,c);
                    return;
            }
            Component c = ((CustomFormInputView)view).getComponent();
            if(c==null) return;
            // The editable component sits as the first child of its parent container, possibly
            // wrapped in a JPanel.
            c=c.getParent();

            Component toPaint;
            if(((Container)c).getComponent(0) instanceof JPanel) {
                JPanel panel=(JPanel)((Container)c).getComponent(0);
                toPaint = panel.getComponent(0);
                toPaint.setBounds(allocation);
            } else {
                toPaint = ((Container)c).getComponent(0);
            }

            if (toPaint instanceof PrintableView){
                Image img = ((PrintableView)toPaint).getImage();
                // Printable components are drawn at their image's own size, not at the allocation
                // size.
                int width = img.getWidth(toPaint);
                int height = img.getHeight(toPaint);
                g2.drawImage(img,allocation.x,allocation.y, width, height,toPaint);
            } else {
                int width = allocation.width;
                int height = allocation.height;
                Image img = toPaint.createImage(width, height);
                Graphics gg = img.getGraphics();
                toPaint.paintAll(gg);
                g2.drawImage(img,allocation.x,allocation.y, width, height,toPaint);
            }

        }
        catch (Throwable thr) {
        }
    }

    /**
     * Returns the pixel width of a glyph view's text in the current font, or 0 for non-glyph views
     * or on failure.
     */
    int getStringLengthFromView(View view, Graphics2D graphics2D) {
        if (view instanceof GlyphView) {
            try {
                Segment text = ((GlyphView)view).getText(view.getStartOffset(),
                                                    view.getEndOffset());
                return graphics2D.getFontMetrics().stringWidth(text.toString());
            } catch (Throwable th) {
            }
        }
        return 0;
    }

    /* Holds current print style */
    HTMLEditor.CustomStyleSheet printStyle = null;

    /**
     * Enables print preferences (<b>pdf generation preferences</b>)
     */
    public void startPrintingPreferences() {
        EditorHTMLDocument htdoc = (EditorHTMLDocument)printableEditor.getDocument();
        /* Attach the specific stylesheets */
        for (int i = 0; i < htdoc.externalStyles.size(); i++) {
            AttributeSet currentElement = (AttributeSet)htdoc.externalStyles.elementAt(i);
            Enumeration allAttributes = currentElement.getAttributeNames();
            while (allAttributes.hasMoreElements()) {
                Object currentAttributeName = allAttributes.nextElement();
                if ( (currentAttributeName != null) &&
                    (currentAttributeName.toString().equalsIgnoreCase("media"))) {
                    String media = (String)currentElement.getAttribute(currentAttributeName);
                    if ( (media != null) && (media.trim().equalsIgnoreCase("print"))) {
                        String href = (String)currentElement.getAttribute(HTML.Attribute.HREF);
                        if (href != null) {
                            if (printStyle == null) printStyle =
                            ( (HTMLEditor.CustomStyleSheet)htdoc.getStyleSheet()).getStyleSheetInstance();
                            try {
                                printStyle.importStyleSheet(new URL(htdoc.getBase(), href));
                            } catch (Throwable thr) {
                            }
                        }
                    }
                }
            }
        }

        // A print-only style sheet configured on the host editor is merged the same way; load
        // errors are ignored.
        if(ObnotiaUtilities.getHostHTMLEditor(printableEditor).
           getExternalStyleSheetForPrint() != null){
            try {
                if (printStyle == null) printStyle =
                    ( (HTMLEditor.CustomStyleSheet)htdoc.getStyleSheet()).getStyleSheetInstance();
                printStyle.importStyleSheet(new URL(htdoc.getBase(), ObnotiaUtilities.getHostHTMLEditor(printableEditor).
               getExternalStyleSheetForPrint()));
            } catch (Throwable thr) {
            }
        }

        ( (HTMLEditor.CustomStyleSheet)htdoc.getStyleSheet()).printStyle = printStyle;
        // The host enters printing mode and the UI is rebuilt, so the views are laid out again
        // with the print styles.
        ObnotiaUtilities.getHostHTMLEditor(printableEditor).setPrintingHost(true);
        try {
            printableEditor.updateUI();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }


    /**
     * Disables print preferences
     */
    public void endPrintingPreferences() {
        ObnotiaUtilities.getHostHTMLEditor(printableEditor).setPrintingHost(false);

        if (printStyle != null) {
        }
        try{
            printableEditor.updateUI();
        }
        catch (Throwable thr) {
        }
        // Cleared so the next print run builds a fresh print style sheet.
        printStyle = null;
    }

    private void showPrintDialog() {

        /**Invoke print general dialog*/
        boolean proceed = ObnotiaUtilities.getHostHTMLEditor(printableEditor).isDirectPrint();
        if(!proceed) proceed =  printerJob.printDialog();
        if (proceed) {
            printerJob.setPrintable(this, pageFormat);
            try {
                /**Start printing preferences*/
                startPrintingPreferences();

                printerJob.print();
                /**End Printing Prferences*/
                endPrintingPreferences();

            } catch (Throwable printerException) {
                // After a failure the print styles are removed and pagination is reset, so a later
                // attempt starts at page 0.
                printerException.printStackTrace();
                endPrintingPreferences();
                pageStartY = 0;
                pageEndY = 0;
                currentPage = -1;
            }
        }
    }



}
