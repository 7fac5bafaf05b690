package obnotia.administration.editors;

import javax.swing.text.AttributeSet;
import javax.swing.text.View;
import javax.swing.text.html.CSS;

/**
 * Supplies per-column minimum, preferred and maximum spans, offsets and adjustment weights for
 * TableView's tiled layout, using CSS width hints from the cells.
 */
class ColumnLayoutHandler extends TiledLayoutHandler
{

	TableView tv = null;

	public ColumnLayoutHandler(TableView tv)
	{
		this.tv = tv;
	}

	void disablePercentages()
	{
		percentages = null;
	}

	/**
	 * Rebuilds percentages as pixel widths for each column and marks with weight 1 every column
	 * whose width was set explicitly; columns with no width keep weight 0. Any failure is printed
	 * and leaves the arrays partly filled.
	 */
	private void updatePercentagesAndAdjustmentWeights(int span)
	{
		try
		{

			// Also recalculate the percentages based on the minimum
			// allocations of each of the views in the appropriate column.

			// clear the weights

			adjustmentWeights = new int[tv.columnRequirements.length];
			for (int i = 0; i < tv.columnRequirements.length; i++)
			{
				adjustmentWeights[i] = 0;
			}

			// loop through each cell again to pick up any columns that
			// have actual values assigned. If a specific size is
			// specified, thats how it is allocated. Do this to the
			// minimum size, because the views will internally choose
			// their actual size.  The columns with actual sizes are
			// then used in the computation of actual columns with
			// percentages.

			if (tv.relativeCells)
			{
				percentages = new int[tv.columnRequirements.length];
			}
			else
			{
				percentages = new int[tv.columnRequirements.length];
			}
			int nrows = tv.getRowCount();
			int totalcolumnspan = 0;
			View cellView;
			int rowIndex, colIndex;
			rowIndex = 0;
			colIndex = 0;
			for (rowIndex = 0; rowIndex < nrows; rowIndex++)
			{
				totalcolumnspan = 0;
				CustomTableRowView row = tv.getRow(rowIndex);
				int col = 0;
				int ncells = row.getViewCount();
				int totalCurrentSpan = 0;

				for (int cell = 0; cell < ncells; cell++)
				{
					cellView = row.getView(cell);

					// This code increments the column index to the 1st unoccupied
					// column index. A sample scenario is if the 2 x 2 cell in the
					// HTML is left out on one row and must be added on the next.

					while (row.isFilled(col))
					{
						col++;
					}
					// grab the attributes for each view and check for the width
					// attribute.

					colIndex = col;

					tv.getRowsOccupied(cellView);
					int colSpan = tv.getColumnsOccupied(cellView);
					int perColumn = colSpan;

						AttributeSet attributes = cellView.getAttributes();
						Object width = attributes.getAttribute(CSS.Attribute.WIDTH);
						if (width == null)
						{
							width = attributes.getAttribute(AlternativeCSSAttribute.WIDTH);
						}
						if (width != null)
						{
							boolean isPercentage = width.toString().endsWith("%");
							float value = ObnotiaUtilities.getNumberFromCSString(width.toString());

							int len = (int) value;
							if (isPercentage)
							{
								// Turns "50%" into 0.5. A width of 100% is divided among the cells
								// of the row, or across the cell's colSpan when it is the only
								// cell; that share is already per column.
								value = (Float.parseFloat(width.toString().substring(0, width.toString().indexOf("%"))) / 100f);

								if ((value == 1) && ncells > 1)
								{
									value = (value / ncells);
								}
								else if ((value == 1) && (ncells == 1))
								{
									value = (value / colSpan);
									perColumn = 1;
								}
							}
							if (isPercentage)
							{
								// Pixel width for each spanned column; for example 0.5 of a 600
								// span across 2 columns gives 150 each.
								len = (int) (value * span / perColumn);
							}
							for (int i = 0; i < colSpan; i++)
							{
								if (isPercentage && percentages != null)
								{
									percentages[colIndex + i] = len;
									// Clamps the share so the row never goes past span; a value of
									// 1 or more takes the whole remainder.
									if (value >= 1 || percentages[colIndex + i] + totalcolumnspan > span)
									{
										percentages[colIndex + i] = span - totalcolumnspan;
									}

									totalcolumnspan += percentages[colIndex + i];
									// Gives any leftover span to this column when its index equals
									// the cell count and it spans a single column.
									if ((colIndex + i == ncells) && totalcolumnspan < span && colSpan == 1)
									{
										percentages[colIndex + i] += span - totalcolumnspan;
										totalcolumnspan += (span - totalcolumnspan);
									}
								}
								else
								{
									totalcolumnspan += len;
								}
								adjustmentWeights[colIndex + i] = 1;
							}
						}
					// Steps over every column this cell spans.
					col += (colSpan - 1);
					col++;
				}
			}
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
		}
	}

	/**
	 * The arrays are kept by reference, and the setOffset and setSpan calls write into the
	 * caller's arrays.
	 */
	public void setLayoutArrays(int[] offsets, int[] spans, int targetSpan)
	{
		this.offsets = offsets;
		this.spans = spans;

		updatePercentagesAndAdjustmentWeights(targetSpan);

	}

	int getCount()
	{
		return tv.columnRequirements.length;
	}

	/**
	 * Selects the column that the following getter and setter calls work on.
	 */
	void setIndex(int i)
	{
		col = i;
	}

	void setOffset(int offs)
	{
		offsets[col] = offs;
	}

	int getOffset()
	{
		return offsets[col];
	}

	void setSpan(int span)
	{
		spans[col] = span;
	}

	int getSpan()
	{
		return spans[col];
	}

	float getMinimumSpan(float parentSpan)
	{
		// A non-zero percentage width raises the requirement but never goes below the column's own
		// minimum.
		if (percentages != null && percentages[col] != 0)
		{
			return Math.max(percentages[col], tv.columnRequirements[col].minimum);
		}
		return tv.columnRequirements[col].minimum;
	}

	float getPreferredSpan(float parentSpan)
	{
		if (percentages != null && percentages[col] != 0)
		{
			return Math.max(percentages[col], tv.columnRequirements[col].preferred);
		}
		return tv.columnRequirements[col].preferred;
	}

	float getMaximumSpan(float parentSpan)
	{
		if (percentages != null && (percentages[col] != 0))
		{
			float maxSpan = Math.max(percentages[col], tv.columnRequirements[col].maximum);
			// A column sized by percentage is capped at the parent span.
			if (parentSpan < maxSpan)
			{
				return parentSpan;
			}
			return maxSpan;
		}
		return tv.columnRequirements[col].maximum;
	}

	float getLeadingCollapseSpan()
	{
		return tv.cellSpacing;
	}

	float getTrailingCollapseSpan()
	{
		return tv.cellSpacing;
	}

	int getAdjustmentWeight()
	{
		return adjustmentWeights[col];
	}
	private int col;
	private int[] percentages;
	private int[] adjustmentWeights;
	private int[] offsets;
	private int[] spans;
}
