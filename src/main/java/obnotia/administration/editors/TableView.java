package obnotia.administration.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * View of a TABLE: a vertical box of CustomTableRowView rows whose CustomTableCelView cells are
 * placed on a grid of columns. Column widths come from the cells' spans and their HTML or CSS
 * widths (ColumnLayoutHandler), row heights from the tallest cell of each row, and every row and
 * column is separated by the cell spacing. The view is also the factory of its rows and cells.
 */
public class TableView extends BoxView implements ViewFactory {

	/**
	 * Editor mode is the default, so guide lines are painted unless the two-argument constructor
	 * turns them off.
	 */
	public TableView(Element elem) {
		this(elem, true);
	}

	/**
	 * @param editMode true in the editor, where cells without borders get dotted guide lines
	 */
	public TableView(Element elem, boolean editMode) {
		super(elem, View.Y_AXIS);
		this.editMode = editMode;
	}

	boolean editMode;

	/** Minimum, preferred and maximum span of each grid column. */
	SizeRequirements[] columnRequirements = new SizeRequirements[0];

	/** True if a cell has a percentage width. */
	boolean relativeCells;

	/** Percentage width of each column as a fraction, 0 for none. */
	float[] columnPercentages = new float[0];

	int cellSpacing = 2;

	int[] columnOffsets = new int[0];
	int[] columnSpans = new int[0];

	/** Height of each row from the last vertical layout. */
	int[] rowHeights = new int[0];

	CustomTableRowView[] rows = new CustomTableRowView[0];

	boolean gridValid = false;
	boolean spannedRows = false;

	AttributeSet attr;
	CustomBoxPainter painter;
	ColumnLayoutHandler columnHandler = new ColumnLayoutHandler(this);

	public int getRowCount() {
		int count = 0;
		for (int i = 0; i < getViewCount(); i++) {
			if (getView(i) instanceof CustomTableRowView) count++;
		}
		return count;
	}

	public CustomTableRowView getRow(int row) {
		for (int i = 0; i < getViewCount(); i++) {
			if (getView(i) instanceof CustomTableRowView) {
				if (row == 0) return (CustomTableRowView) getView(i);
				row--;
			}
		}
		return null;
	}

	int getRowsOccupied(View v) {
		return getSpanAttribute(v, HTML.Attribute.ROWSPAN);
	}

	int getColumnsOccupied(View v) {
		return getSpanAttribute(v, HTML.Attribute.COLSPAN);
	}

	/**
	 * Only the cell's own attribute counts: the element lookup would otherwise fall back to the
	 * attributes of an enclosing cell.
	 */
	private int getSpanAttribute(View v, HTML.Attribute key) {
		AttributeSet a = v.getElement().getAttributes();
		if (a.isDefined(key)) {
			// Values below 2, including 0 and negative ones, count as 1.
			int n = (int) ObnotiaUtilities.getNumberFromCSString(a.getAttribute(key).toString());
			if (n > 1) return n;
		}
		return 1;
	}

	public int getTopMargin() {
		return ObnotiaUtilities.getTopMargin(this);
	}

	public int getBottomMargin() {
		return ObnotiaUtilities.getBottomMargin(this);
	}

	public int getLeftMargin() {
		return ObnotiaUtilities.getLeftMargin(this);
	}

	protected StyleSheet getStyleSheet() {
		return ((HTMLDocument) getDocument()).getStyleSheet();
	}

	public AttributeSet getAttributes() {
		// The attributes are fetched once and kept until setPropertiesFromAttributes reads them
		// again.
		if (attr == null) attr = getStyleSheet().getViewAttributes(this);
		return attr;
	}

	public void setParent(View parent) {
		super.setParent(parent);
		// Properties are read only once the view is attached; being detached with a null parent
		// leaves them as they were.
		if (parent != null) setPropertiesFromAttributes();
	}

	/**
	 * Reads the cell spacing (HTML cellspacing arrives as CSS border-spacing, default 2) and sets
	 * the insets to the table's padding and border; its margins are added by the parent box.
	 */
	void setPropertiesFromAttributes() {
		attr = getStyleSheet().getViewAttributes(this);
		painter = new CustomBoxPainter(attr, getStyleSheet(), this);
		// Reset first, so a table whose border-spacing was removed goes back to 2; a negative
		// value also keeps 2.
		cellSpacing = 2;
		Object spacing = attr.getAttribute(CSS.getAttribute("border-spacing"));
		if (spacing != null) {
			int n = (int) ObnotiaUtilities.getNumberFromCSString(spacing.toString());
			if (n >= 0) cellSpacing = n;
		}
		Element e = getElement();
		// Each inset is cast to short, as setInsets takes shorts.
		setInsets((short) (ObnotiaUtilities.getTopPadding(this) + ObnotiaUtilities.getCellTopBorderSize(attr, e)),
				(short) (ObnotiaUtilities.getLeftPadding(this) + ObnotiaUtilities.getCellLeftBorderSize(attr, e)),
				(short) (ObnotiaUtilities.getBottomPadding(this) + ObnotiaUtilities.getCellBottomBorderSize(attr, e)),
				(short) (ObnotiaUtilities.getRightPadding(this) + ObnotiaUtilities.getCellRightBorderSize(attr, e)));
	}

	public ViewFactory getViewFactory() {
		return this;
	}

	/**
	 * Rows and cells are made here; every other element goes to the factory of the parent.
	 */
	public View create(Element elem) {
		Object name = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
		if (name == HTML.Tag.TR) return new CustomTableRowView(elem);
		if (name == HTML.Tag.TD || name == HTML.Tag.TH) return new CustomTableCelView(elem);
		// For a view with a parent, super.getViewFactory() returns the parent's factory, so this
		// call does not come back to this method.
		return super.getViewFactory().create(elem);
	}

	/**
	 * The updates pass this view as factory, so rows and cells added by editing are ours too.
	 */
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, a, this);
	}

	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, a, this);
	}

	/**
	 * An attribute change inside the table may change spans, widths or borders, so the
	 * properties are read again and the whole table is measured again.
	 */
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.changedUpdate(e, a, this);
		setPropertiesFromAttributes();
		preferenceChanged(null, true, true);
	}

	/**
	 * When an edit may change the columns, the table is painted again out to the pane's right
	 * edge, as it may have grown or shrunk.
	 */
	protected void forwardUpdate(DocumentEvent.ElementChange ec, DocumentEvent e, Shape a, ViewFactory f) {
		boolean wasValid = isLayoutValid(X_AXIS);
		super.forwardUpdate(ec, e, a, f);
		Component c = getContainer();
		// Only a change from valid to invalid width layout repaints, from the table's left edge to
		// the container's right edge.
		if (wasValid && !isLayoutValid(X_AXIS) && a != null && c != null) {
			Rectangle r = a.getBounds();
			c.repaint(r.x, r.y, c.getWidth() - r.x, r.height);
		}
	}

	public void replace(int offset, int length, View[] views) {
		super.replace(offset, length, views);
		// Any change in the children may move cells, so the grid is placed again before the next
		// layout.
		gridValid = false;
	}

	public void preferenceChanged(View child, boolean width, boolean height) {
		// A height-only change keeps the grid, because the grid holds only widths.
		if (width) gridValid = false;
		super.preferenceChanged(child, width, height);
	}

	/**
	 * Places the cells on the grid: a cell takes the first column of its row that no rowspan from
	 * above fills, and fills its columns in the rows it spans below. Then the cells' widths are
	 * gathered into columnRequirements, single-column cells first; a cell over several columns
	 * widens them equally where they are too narrow for it together. A percentage width is shared
	 * by the columns of its cell.
	 */
	void updateGrid() {
		Vector found = new Vector();
		for (int i = 0; i < getViewCount(); i++) {
			if (getView(i) instanceof CustomTableRowView) found.addElement(getView(i));
		}
		rows = new CustomTableRowView[found.size()];
		found.copyInto(rows);
		// Rowspan marks from the last placement are cleared first, or they would push cells aside.
		for (int r = 0; r < rows.length; r++) rows[r].clearFilledColumns();
		relativeCells = false;
		spannedRows = false;
		int ncols = 0;
		for (int r = 0; r < rows.length; r++) {
			CustomTableRowView row = rows[r];
			int n = row.getViewCount();
			row.rowIndex = r;
			row.cellColumns = new int[n];
			int col = 0;
			for (int c = 0; c < n; c++) {
				View cell = row.getView(c);
				while (row.isFilled(col)) col++;
				row.cellColumns[c] = col;
				int rs = getRowsOccupied(cell);
				int cs = getColumnsOccupied(cell);
				if (rs > 1) spannedRows = true;
				// Marks the cell's columns in the rows it spans below, clipped at the last row.
				// Example: a cell in row 0 at column 1 with rowspan 3 and colspan 2 fills columns
				// 1 and 2 in rows 1 and 2.
				for (int k = r + 1; k < r + rs && k < rows.length; k++) {
					for (int j = col; j < col + cs; j++) rows[k].fillColumn(j);
				}
				col += cs;
			}
			// Columns filled from above count as well, even where a row's own cells end sooner.
			ncols = Math.max(ncols, Math.max(col, row.filledColumns.length()));
		}
		columnPercentages = new float[ncols];
		SizeRequirements[] reqs = new SizeRequirements[ncols];
		for (int i = 0; i < ncols; i++) reqs[i] = new SizeRequirements(0, 0, 0, 0.5f);
		// Pass 0 measures single-column cells and collects every percentage; pass 1 fits the
		// multi-column cells around the columns that then exist.
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < rows[r].getViewCount(); c++) {
					View cell = rows[r].getView(c);
					int cs = getColumnsOccupied(cell);
					int col = rows[r].cellColumns[c];
					Object width = cell.getAttributes().getAttribute(CSS.Attribute.WIDTH);
					if (width == null) width = cell.getAttributes().getAttribute(AlternativeCSSAttribute.WIDTH);
					if (pass == 0 && width != null && width.toString().trim().endsWith("%")) {
						relativeCells = true;
						// Example: "50%" on a cell over 2 columns gives each column 0.25, and each
						// column keeps the largest share it gets.
						float share = ObnotiaUtilities.getNumberFromCSString(width.toString().trim().replace('%', ' ')) / 100f / cs;
						for (int i = col; i < col + cs && i < ncols; i++) columnPercentages[i] = Math.max(columnPercentages[i], share);
					}
					if ((cs == 1) != (pass == 0)) continue;
					int end = Math.min(col + cs, ncols);
					// The spacing between the spanned columns belongs to the cell's width.
					// Example: a minimum of 100 over 3 columns with spacing 2 leaves 96 for the
					// columns.
					long min = (long) cell.getMinimumSpan(X_AXIS) - cellSpacing * (end - col - 1);
					// a block without a CSS width leaves its insets out of its minimum
					if (cell instanceof CustomLayoutBoxView && ((CustomLayoutBoxView) cell).getWidthCSSValue() == -1) {
						min += ((CustomLayoutBoxView) cell).getLeftInset() + ((CustomLayoutBoxView) cell).getRightInset();
					}
					long pref = (long) cell.getPreferredSpan(X_AXIS) - cellSpacing * (end - col - 1);
					long max = (long) cell.getMaximumSpan(X_AXIS);
					// What the columns already have is taken off, so only the remaining shortfall
					// is added.
					for (int i = col; i < end; i++) {
						min -= reqs[i].minimum;
						pref -= reqs[i].preferred;
					}
					for (int i = col; i < end; i++) {
						// The shortfall is split over the columns still left, so truncation never
						// loses a pixel. Example: 10 over 3 columns gives 3, 3, 4.
						int k = end - i;
						if (min > 0) {
							reqs[i].minimum += (int) (min / k);
							min -= min / k;
						}
						if (pref > 0) {
							reqs[i].preferred += (int) (pref / k);
							pref -= pref / k;
						}
						// Each column may grow to an equal share of the cell's maximum; the result
						// is kept within int range.
						reqs[i].maximum = (int) Math.min(Integer.MAX_VALUE, Math.max(reqs[i].maximum, max / (end - col)));
					}
				}
			}
		}
		// Keeps minimum <= preferred <= maximum for every column.
		for (int i = 0; i < ncols; i++) {
			reqs[i].preferred = Math.max(reqs[i].preferred, reqs[i].minimum);
			reqs[i].maximum = Math.max(reqs[i].maximum, reqs[i].preferred);
		}
		columnRequirements = reqs;
		gridValid = true;
	}

	/**
	 * The width: the columns and the spacing around them. A pixel width (HTML or CSS) is kept
	 * unless the columns cannot fit in it; without one the table is no wider than its content.
	 * Percentage widths are applied by the parent box.
	 */
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		updateGrid();
		if (r == null) r = new SizeRequirements();
		// There is spacing before, between and after the columns. Example: 3 columns with spacing
		// 2 give 8.
		long spacing = cellSpacing * (columnRequirements.length + 1);
		long min = spacing;
		long pref = spacing;
		// The table grows until every percentage column gets its preferred width as its share,
		// and the other columns theirs in the rest.
		float shares = 0;
		long others = spacing;
		long wanted = 0;
		for (int i = 0; i < columnRequirements.length; i++) {
			min += columnRequirements[i].minimum;
			pref += columnRequirements[i].preferred;
			if (columnPercentages[i] > 0) {
				shares += columnPercentages[i];
				// Example: a column that prefers 100 at 25% needs a table of 400.
				wanted = Math.max(wanted, (long) (columnRequirements[i].preferred / columnPercentages[i]));
			} else {
				others += columnRequirements[i].preferred;
			}
		}
		// Example: 300 for the other columns with 50% taken by percentages needs 600. A sum of 1
		// or more is skipped, since it would divide by zero or by a negative number.
		if (shares > 0 && shares < 1) wanted = Math.max(wanted, (long) (others / (1 - shares)));
		r.minimum = (int) Math.min(min, Integer.MAX_VALUE);
		r.preferred = (int) Math.min(Math.max(pref, wanted), Integer.MAX_VALUE);
		Object width = getAttributes().getAttribute(CSS.Attribute.WIDTH);
		if (width != null && !width.toString().endsWith("%")) {
			// The insets are taken off, so w is the span left for the content.
			int w = (int) ObnotiaUtilities.getNumberFromCSString(width.toString()) - getLeftInset() - getRightInset();
			if (w > 0) {
				r.minimum = Math.max(r.minimum, w);
				// The pixel width becomes the preferred width, but never less than the columns'
				// minimum.
				r.preferred = r.minimum;
			}
		}
		// The maximum equals the preferred width, so the table is never stretched beyond it.
		r.maximum = r.preferred;
		r.alignment = 0;
		return r;
	}

	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		if (r == null) r = new SizeRequirements();
		// Null arrays only measure; the rows are placed in layoutMajorAxis.
		int height = stackRows(getRowHeights(), null, null);
		r.minimum = height;
		r.preferred = height;
		r.maximum = height;
		r.alignment = 0.5f;
		return r;
	}

	/**
	 * Lays the columns out in the width and gives every row the full width; the rows then place
	 * their cells on the columns.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		if (!gridValid) updateGrid();
		columnOffsets = new int[columnRequirements.length];
		columnSpans = new int[columnRequirements.length];
		columnHandler.setLayoutArrays(columnOffsets, columnSpans, targetSpan);
		TiledLayoutHandler.calculateTiledLayout(columnHandler, targetSpan);
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
			spans[i] = targetSpan;
			// Rows are told to lay out again so their cells move to the new column offsets.
			if (getView(i) instanceof CustomTableRowView) ((CustomTableRowView) getView(i)).layoutChanged(X_AXIS);
		}
	}

	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		rowHeights = getRowHeights();
		stackRows(rowHeights, offsets, spans);
	}

	/**
	 * A row is as high as its tallest single-row cell; a cell over several rows makes the last of
	 * them higher if it does not fit in them.
	 */
	int[] getRowHeights() {
		if (!gridValid) updateGrid();
		int[] heights = new int[rows.length];
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < rows[r].getViewCount(); c++) {
					View cell = rows[r].getView(c);
					int rs = getRowsOccupied(cell);
					if ((rs == 1) != (pass == 0)) continue;
					int pref = (int) cell.getPreferredSpan(Y_AXIS);
					// Pass 0 measures single-row cells and pass 1 the spanning ones; any extra
					// height goes to the last spanned row. Example: a cell of 130 over rows of 50
					// and 60 with spacing 2 has 112, so the second row becomes 78.
					int last = Math.min(r + rs, rows.length) - 1;
					int room = cellSpacing * (last - r);
					for (int k = r; k <= last; k++) room += heights[k];
					if (pref > room) heights[last] += pref - room;
				}
			}
		}
		return heights;
	}

	/**
	 * Puts the children one below the other, with the cell spacing above every row and below the
	 * last; other children (a caption) take their preferred height. Returns the total height.
	 * The arrays may be null.
	 */
	int stackRows(int[] heights, int[] offsets, int[] spans) {
		int y = 0;
		int r = 0;
		for (int i = 0; i < getViewCount(); i++) {
			View v = getView(i);
			int span;
			// Rows beyond the measured heights are treated like other children and take their
			// preferred height.
			if (v instanceof CustomTableRowView && r < heights.length) {
				y += cellSpacing;
				span = heights[r++];
				// a cell spanning rows follows the heights of the rows below its own
				if (offsets != null) ((CustomTableRowView) v).layoutChanged(Y_AXIS);
			} else {
				span = (int) v.getPreferredSpan(Y_AXIS);
			}
			if (offsets != null) {
				offsets[i] = y;
				spans[i] = span;
			}
			y += span;
		}
		// Spacing below the last row is added only when there are rows.
		return (r > 0) ? y + cellSpacing : y;
	}

	/**
	 * A point in the lower part of a cell that spans rows belongs to that cell's row.
	 */
	protected View getViewAtPoint(int x, int y, Rectangle alloc) {
		if (spannedRows) {
			for (int i = 0; i < getViewCount(); i++) {
				if (!(getView(i) instanceof CustomTableRowView)) continue;
				CustomTableRowView row = (CustomTableRowView) getView(i);
				Rectangle rowAlloc = new Rectangle(alloc);
				childAllocation(i, rowAlloc);
				// Rows whose cells do not reach below their own allocation, and rows whose cell
				// extent y misses, are passed over.
				if (row.cellExtent <= rowAlloc.height || y < rowAlloc.y || y >= rowAlloc.y + row.cellExtent) continue;
				for (int c = 0; c < row.getViewCount(); c++) {
					if (getRowsOccupied(row.getView(c)) > 1 && row.getChildAllocation(c, rowAlloc).getBounds().contains(x, y)) {
						// The caller receives the allocation of the row, not of the cell.
						alloc.setBounds(rowAlloc);
						return row;
					}
				}
			}
		}
		return super.getViewAtPoint(x, y, alloc);
	}

	/**
	 * In the editor, cells without borders get dotted outlines, unless the pane turns them off.
	 */
	boolean paintsGuides() {
		// Guides need edit mode and a CustomEditorPane as container.
		return editMode && getContainer() instanceof CustomEditorPane && !((CustomEditorPane) getContainer()).isDontPaintInvisibleCells();
	}

	/**
	 * Paints the background, the rows (a row also when only a cell spanning down from it meets
	 * the clip) and the border.
	 */
	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = allocation.getBounds();
		Rectangle clip = g.getClipBounds();
		painter.paint(g, alloc.x, alloc.y, alloc.width, alloc.height, this);
		Rectangle inside = new Rectangle(alloc.x + getLeftInset(), alloc.y + getTopInset(),
				alloc.width - getLeftInset() - getRightInset(), alloc.height - getTopInset() - getBottomInset());
		for (int i = 0; i < getViewCount(); i++) {
			Rectangle r = new Rectangle(inside);
			childAllocation(i, r);
			Rectangle area = new Rectangle(r);
			// A row's area reaches down to its cell extent, so a cell spanning rows is painted
			// when only its lower part meets the clip.
			if (getView(i) instanceof CustomTableRowView) area.height = Math.max(r.height, ((CustomTableRowView) getView(i)).cellExtent);
			if (clip == null || area.intersects(clip)) paintChild(g, r, i);
		}
		// The border is painted after the rows, so it lies on top of them.
		ObnotiaUtilities.paintViewBorder(this, alloc, g);
	}
}
