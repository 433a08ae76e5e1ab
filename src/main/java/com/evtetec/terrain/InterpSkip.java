package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Shared state of the interpolation skip: counters, the referee sampling
 * decision and the switch that turns the fast path off after a compared
 * cell differs.
 */
public final class InterpSkip {

	// How many certified cells are compared: all of the first ones, then one in every.
	private static final long CHECK_FIRST = RefereeDiet.first(2000, 300), EVERY = RefereeDiet.every(61, 509);

	/** Set by the system property structure_omg_optimization.terrain.interp_skip.plant. */
	public static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.terrain.interp_skip.plant");

	/** Cells with the noodle certified off. */
	public static final LongAdder ASKED = new LongAdder();

	/** Cells that ran with the updates skipped. */
	public static final LongAdder FAST = new LongAdder();

	/** Solid cells with a possible vein that ran the vein sampler alone. */
	public static final LongAdder VEIN_CELLS = new LongAdder();

	/** Solid cells with a possible noodle that ran the noodle formula. */
	public static final LongAdder NOODLE_CELLS = new LongAdder();

	/** Certified cells compared. */
	public static final LongAdder REFEREED = new LongAdder();

	/** Blocks compared across the referee cells. */
	public static final LongAdder BLOCKS_COMPARED = new LongAdder();

	/** Referee differences (must stay 0 or the fast path is switched off). */
	public static final LongAdder MISMATCHES = new LongAdder();

	private static final AtomicLong SEQ = new AtomicLong();

	private static volatile boolean off; // a referee mismatch: no fast path for the rest of the run

	private InterpSkip() {}

	/** The fast path is reachable: not switched off, and either the C2ME
	 *  interpolator array or the vanilla swap is available. */
	public static boolean usable() {
		// Reads the volatile switch each call, so a mismatch on one thread disables the fast path
		// for all later cells.
		return !off && (SkyCells.hasC2meArray() || SkyCells.VANILLA_SWAP);
	}

	/** Whether this cell is compared: the first CHECK_FIRST cells, after that
	 *  one in EVERY. Logs the counters every 20000 calls. */
	public static boolean takeReferee() {
		// A global sequence across all threads, so which cells are compared depends on the order
		// in which threads arrive.
		long n = SEQ.incrementAndGet();
		if (!TerrainOpt.QUIET && n % 20000 == 0) EvteTecOptimization.LOGGER.info("[Structure OMG interp skip] {} cells with the noodle certified off, {} ran with the updates skipped, {} solid cells with a possible vein ran the vein sampler alone, {} solid cells with a possible noodle ran the noodle formula, {} compared ({} blocks), {} differences",
			ASKED.sum(), FAST.sum(), VEIN_CELLS.sum(), NOODLE_CELLS.sum(), REFEREED.sum(), BLOCKS_COMPARED.sum(), MISMATCHES.sum());
		// n starts at 1; after the first CHECK_FIRST cells only multiples of EVERY are compared,
		// even if EVERY divides an earlier n.
		return n <= CHECK_FIRST || n % EVERY == 0;
	}

	/** A compared block differed with the noodle functions poisoned: switch the fast path off. */
	public static void mismatch(String what) {
		MISMATCHES.increment();
		// The check-then-set is not atomic, so two threads racing may both log; MISMATCHES still
		// counts every call.
		if (!off) {
			off = true;
			EvteTecOptimization.LOGGER.error("[Structure OMG interp skip] a block of a compared cell DIFFERS when the noodle functions are poisoned: {}; switched OFF for this run", what);
		}
	}
}
