package obnotia.administration.editors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.BitSet;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;

/**
 * View of a TR: a horizontal box that puts each cell on the columns TableView laid out. A cell
 * spanning rows is made as high as the rows it covers.
 */
public class CustomTableRowView extends BoxView {

	public CustomTableRowView(Element elem) {
		super(elem, View.X_AXIS);
	}

	/** Handed on to the cells, see CustomLayoutBoxView.setParent. */
	boolean loading = false;

	/** Columns taken by cells spanning down from the rows above. */
	BitSet filledColumns = new BitSet();

	/** Grid column of each cell, from TableView.updateGrid. */
	int[] cellColumns = new int[0];

	int rowIndex;

	/** Height down to the bottom of the lowest cell, more than the row's own with rowspans. */
	int cellExtent;

	AttributeSet attr;
	CustomBoxPainter painter;

	boolean isFilled(int col) {
		return filledColumns.get(col);
	}

	void fillColumn(int col) {
		filledColumns.set(col);
	}

	void clearFilledColumns() {
		filledColumns.clear();
	}

	TableView getTable() {
		View parent = getParent();
		return (parent instanceof TableView) ? (TableView) parent : null;
	}

	public AttributeSet getAttributes() {
		// Cached until changedUpdate. The document must be an HTMLDocument, or a
		// ClassCastException is thrown.
		if (attr == null) attr = ((HTMLDocument) getDocument()).getStyleSheet().getViewAttributes(this);
		return attr;
	}

	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		// Both caches are dropped, so the next paint builds them from the new style.
		attr = null;
		painter = null;
		super.changedUpdate(e, a, f);
	}

	public void replace(int offset, int length, View[] views) {
		super.replace(offset, length, views);
		// Any change of cells marks the table grid as stale, so cellColumns are recomputed before
		// they are used again.
		if (getTable() != null) getTable().gridValid = false;
	}

	/**
	 * Public, so that the table can make the row place its cells again.
	 */
	public void layoutChanged(int axis) {
		super.layoutChanged(axis);
	}

	/**
	 * A cell reaches from the start of its first column to the end of its last one.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		TableView table = getTable();
		if (table == null) {
			super.layoutMajorAxis(targetSpan, axis, offsets, spans);
			return;
		}
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
			spans[i] = 0;
			// A cell without a grid column yet gets zero width at offset 0.
			if (i >= cellColumns.length) continue;
			int col = cellColumns[i];
			// Clamped to the column count, so a colspan past the last column stops there. A column
			// beyond the table leaves the cell at zero.
			int end = Math.min(col + table.getColumnsOccupied(getView(i)), table.columnSpans.length);
			if (col < end) {
				offsets[i] = table.columnOffsets[col];
				// The span includes the spacing between the columns. For example, offsets 0 and
				// 100 with spans 95 and 105 give a colspan-2 cell a width of 205.
				spans[i] = table.columnOffsets[end - 1] + table.columnSpans[end - 1] - offsets[i];
			}
		}
	}

	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		TableView table = getTable();
		cellExtent = targetSpan;
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = 0;
			spans[i] = targetSpan;
			int rs = (table != null) ? table.getRowsOccupied(getView(i)) : 1;
			// rs is 1 without a table, so table is never null past this test.
			if (rs > 1 && rowIndex < table.rowHeights.length) {
				int last = Math.min(rowIndex + rs, table.rowHeights.length) - 1;
				// For example, rowIndex 1, rowspan 2, spacing 2 and heights 30 and 25 give 2 + 55
				// = 57. A rowspan past the last row stops there.
				int span = table.cellSpacing * (last - rowIndex);
				for (int k = rowIndex; k <= last; k++) span += table.rowHeights[k];
				// Never shorter than the row itself.
				spans[i] = Math.max(span, targetSpan);
			}
			cellExtent = Math.max(cellExtent, spans[i]);
		}
	}

	/**
	 * The row's background goes under each of its cells (not under the cells spanning down from
	 * above), then the cells are painted; in the editor, cells without borders are outlined.
	 */
	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = allocation.getBounds();
		if (painter == null) painter = new CustomBoxPainter(getAttributes(), ((HTMLDocument) getDocument()).getStyleSheet(), this);
		for (int i = 0; i < getViewCount(); i++) {
			Rectangle r = getChildAllocation(i, alloc).getBounds();
			// Only the cells' areas are painted, so the gaps left by cell spacing stay unpainted.
			painter.paint(g, r.x, r.y, r.width, r.height, this);
		}
		super.paint(g, allocation);
		TableView table = getTable();
		// Guides are drawn only when the table asks for them, and after the cells, so they lie on
		// top.
		if (table == null || !table.paintsGuides()) return;
		Graphics2D g2 = (Graphics2D) g;
		// Saved, so later painting with this Graphics gets the original stroke back.
		Stroke stroke = g2.getStroke();
		g2.setColor(Color.lightGray);
		// A 1-pixel dotted line: 1 on, 2 off.
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 1, 2 }, 0));
		for (int i = 0; i < getViewCount(); i++) {
			View cell = getView(i);
			AttributeSet a = cell.getAttributes();
			Element e = cell.getElement();
			// Outlined only when all four border widths add up to zero.
			if (ObnotiaUtilities.getCellLeftBorderSize(a, e) + ObnotiaUtilities.getCellTopBorderSize(a, e)
					+ ObnotiaUtilities.getCellRightBorderSize(a, e) + ObnotiaUtilities.getCellBottomBorderSize(a, e) == 0) {
				Rectangle r = getChildAllocation(i, alloc).getBounds();
				// Less 1, so the line stays inside the cell's rectangle.
				g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			}
		}
		g2.setStroke(stroke);
	}
}
