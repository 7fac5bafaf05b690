package obnotia.administration.editors;

/**
 * Walks a line of tiles (the columns of a table) for calculateTiledLayout. The space between two
 * tiles is the larger of the trailing space of the first and the leading space of the second.
 */
abstract class TiledLayoutHandler {

	/**
	 * Highest adjustment weight; tiles of a lower weight are grown or shrunk first.
	 */
	static final int WorstAdjustmentWeight = 2;

	abstract int getCount();

	abstract void setIndex(int i);

	abstract void setOffset(int offs);

	abstract void setSpan(int span);

	abstract float getMinimumSpan(float parentSpan);

	abstract float getPreferredSpan(float parentSpan);

	abstract float getMaximumSpan(float parentSpan);

	abstract float getLeadingCollapseSpan();

	abstract float getTrailingCollapseSpan();

	abstract int getAdjustmentWeight();

	/**
	 * Gives every tile an offset and a span so that the tiles and the spaces between them fill
	 * targetSpan. Each tile starts at its preferred span. Free space goes to the tiles of weight 0
	 * first, in proportion to their preferred spans and up to their maximum, then to the next
	 * weight; what is still left is shared by all tiles regardless of their maximum. Missing space
	 * is taken in proportion to what each tile can give above its minimum, weight 0 first; below
	 * the minimums the tiles overflow the target.
	 */
	static void calculateTiledLayout(TiledLayoutHandler it, int targetSpan) {
		int n = it.getCount();
		float[] min = new float[n];
		float[] pref = new float[n];
		float[] max = new float[n];
		float[] span = new float[n];
		float[] space = new float[n + 1];
		int[] weight = new int[n];
		float trailing = 0;
		float used = 0;

		for (int i = 0; i < n; i++) {
			it.setIndex(i);
			float leading = it.getLeadingCollapseSpan();
			// Two neighbours share one gap: the larger of the first tile's trailing space and the
			// next tile's leading space. Example: 4 and 2 give a gap of 4, not 6.
			space[i] = (i == 0) ? leading : Math.max(leading, trailing);
			trailing = it.getTrailingCollapseSpan();
			min[i] = it.getMinimumSpan(targetSpan);
			pref[i] = it.getPreferredSpan(targetSpan);
			// The maximum is never below the preferred span.
			max[i] = Math.max(it.getMaximumSpan(targetSpan), pref[i]);
			weight[i] = it.getAdjustmentWeight();
			span[i] = pref[i];
			used += space[i] + pref[i];
		}
		space[n] = (n > 0) ? trailing : 0;
		// A positive excess is free space and a negative one is missing space.
		float excess = targetSpan - used - space[n];

		// The levels stop once less than half a pixel is left to share.
		for (int level = 0; level <= WorstAdjustmentWeight && Math.abs(excess) >= 0.5f; level++) {
			if (excess > 0) {
				excess = grow(span, pref, max, weight, level, excess);
			} else {
				float room = 0;
				for (int i = 0; i < n; i++) {
					if (weight[i] == level) room += span[i] - min[i];
				}
				if (room <= 0) continue;
				// The factor is capped at 1, so no tile drops below its minimum; what still cannot
				// be taken overflows.
				float share = Math.min(1f, -excess / room);
				for (int i = 0; i < n; i++) {
					if (weight[i] == level) {
						float d = (span[i] - min[i]) * share;
						span[i] -= d;
						excess += d;
					}
				}
			}
		}
		if (excess >= 0.5f) {
			// Space that no maximum allowed is shared by all tiles, with no limit.
			grow(span, pref, null, null, 0, excess);
		}

		// The ends are rounded rather than the spans, so the rounding errors never add up.
		float position = 0;
		int start = 0;
		for (int i = 0; i < n; i++) {
			position += space[i];
			// Example: three spans of 10.4 give offsets 0, 10, 21 and spans 10, 11, 10, which end
			// at 31 just as 31.2 would.
			start = Math.round(position);
			position += span[i];
			it.setIndex(i);
			it.setOffset(start);
			it.setSpan(Math.round(position) - start);
		}
	}

	/**
	 * Shares excess among the tiles of the given weight in proportion to their preferred spans
	 * (equally when these are all 0), never past max. Null arrays stand for every tile and no
	 * maximum. Returns the part that could not be given.
	 */
	private static float grow(float[] span, float[] pref, float[] max, int[] weight, int level, float excess) {
		while (excess >= 0.5f) {
			float basis = 0;
			int count = 0;
			for (int i = 0; i < span.length; i++) {
				if ((weight == null || weight[i] == level) && (max == null || span[i] < max[i])) {
					basis += pref[i];
					count++;
				}
			}
			if (count == 0) break;
			float given = 0;
			for (int i = 0; i < span.length; i++) {
				if ((weight == null || weight[i] == level) && (max == null || span[i] < max[i])) {
					// Tiles that all prefer 0 share equally, so no division by zero occurs.
					float d = (basis > 0) ? excess * pref[i] / basis : excess / count;
					if (max != null && span[i] + d > max[i]) d = max[i] - span[i];
					span[i] += d;
					given += d;
				}
			}
			excess -= given;
			// Stops when almost nothing more could be given, so the loop cannot run forever.
			if (given < 0.5f) break;
		}
		return excess;
	}
}
