package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

/**
 * Census of computed corner columns: how many layers are negative at the top, how many of
 * those lie above the aquifer level, and how many are positive at the bottom, also with
 * margins of 0.1 and 0.3. Enabled with
 * {@code -Dstructure_omg_optimization.terrain.slice_cut_census=true}; logs every 4096 columns.
 */
public final class SliceCutCensus {

	public static final boolean ON = Boolean.getBoolean(
			"structure_omg_optimization.terrain.slice_cut_census");

	private static final java.util.concurrent.atomic.LongAdder COLUMNS = new java.util.concurrent.atomic.LongAdder();
	private static final java.util.concurrent.atomic.LongAdder LAYERS = new java.util.concurrent.atomic.LongAdder();
	/** Negative layers at the top of the column. */
	private static final java.util.concurrent.atomic.LongAdder NEG_TOP = new java.util.concurrent.atomic.LongAdder();
	/** Of those, the layers above the aquifer level. */
	private static final java.util.concurrent.atomic.LongAdder ALLOWED = new java.util.concurrent.atomic.LongAdder();
	/** Columns without an aquifer level. */
	private static final java.util.concurrent.atomic.LongAdder NOT_AQUIFER = new java.util.concurrent.atomic.LongAdder();
	/** Positive layers at the bottom of the column (also above 0.1 and 0.3). */
	private static final java.util.concurrent.atomic.LongAdder POS_BOTTOM = new java.util.concurrent.atomic.LongAdder();
	private static final java.util.concurrent.atomic.LongAdder POS_BOTTOM_01 = new java.util.concurrent.atomic.LongAdder();
	private static final java.util.concurrent.atomic.LongAdder POS_BOTTOM_03 = new java.util.concurrent.atomic.LongAdder();
	/** Top layers below -0.1 and -0.3. */
	private static final java.util.concurrent.atomic.LongAdder NEG_TOP_01 = new java.util.concurrent.atomic.LongAdder();
	private static final java.util.concurrent.atomic.LongAdder NEG_TOP_03 = new java.util.concurrent.atomic.LongAdder();

	private SliceCutCensus() {
	}

	/** The census of one computed corner column. */
	public static void column(double[] output, int minY, int cellHeight, int skipAboveY) {
		final int len = output.length;
		int top = len;
		while (top > 0 && output[top - 1] < 0D) top--;
		int bottom = 0;
		while (bottom < len && output[bottom] > 0D) bottom++;
		int bottom01 = 0;
		while (bottom01 < len && output[bottom01] > 0.1D) bottom01++;
		int bottom03 = 0;
		while (bottom03 < len && output[bottom03] > 0.3D) bottom03++;
		int top01 = 0;
		while (top01 < len && output[len - 1 - top01] < -0.1D) top01++;
		int top03 = 0;
		while (top03 < len && output[len - 1 - top03] < -0.3D) top03++;
		POS_BOTTOM.add(bottom);
		POS_BOTTOM_01.add(bottom01);
		POS_BOTTOM_03.add(bottom03);
		NEG_TOP_01.add(top01);
		NEG_TOP_03.add(top03);
		COLUMNS.increment();
		LAYERS.add(len);
		NEG_TOP.add(len - top);
		// Integer.MAX_VALUE marks a column with no aquifer level. Such a column adds nothing to
		// ALLOWED.
		if (skipAboveY == Integer.MAX_VALUE) {
			NOT_AQUIFER.increment();
		} else {
			// First layer above skipAboveY.
			final int maxAboveWater = Math.max(0, Math.floorDiv(skipAboveY + 1 - minY + cellHeight - 1, cellHeight));
			// Only layers that are both in the negative top run and at or above that layer are
			// counted. The count is never negative.
			ALLOWED.add(Math.max(0, len - Math.max(top, maxAboveWater)));
		}
		final long n = COLUMNS.sum();
		// The census logs on multiples of 4096. Under concurrency a multiple can be missed or
		// logged twice.
		if ((n & 0xFFF) == 0) {
			// Dividing by max(1, layers) keeps every percentage finite before any layer is
			// counted.
			EvteTecOptimization.LOGGER.info("[Structure OMG slice cut census] {} corner columns computed, {} layers: {} layers on top already negative ({} %), {} of them above the aquifer level ({} % of all layers); columns without the game's aquifer {}; deep positive layers {} % (margin 0.1: {} %, 0.3: {} %); negative top layers with margin 0.1: {} %, 0.3: {} %",
					n, LAYERS.sum(), NEG_TOP.sum(),
					String.format("%.1f", 100.0 * NEG_TOP.sum() / Math.max(1, LAYERS.sum())),
					ALLOWED.sum(), String.format("%.1f", 100.0 * ALLOWED.sum() / Math.max(1, LAYERS.sum())),
					NOT_AQUIFER.sum(),
					String.format("%.1f", 100.0 * POS_BOTTOM.sum() / Math.max(1, LAYERS.sum())),
					String.format("%.1f", 100.0 * POS_BOTTOM_01.sum() / Math.max(1, LAYERS.sum())),
					String.format("%.1f", 100.0 * POS_BOTTOM_03.sum() / Math.max(1, LAYERS.sum())),
					String.format("%.1f", 100.0 * NEG_TOP_01.sum() / Math.max(1, LAYERS.sum())),
					String.format("%.1f", 100.0 * NEG_TOP_03.sum() / Math.max(1, LAYERS.sum())));
		}
	}
}
