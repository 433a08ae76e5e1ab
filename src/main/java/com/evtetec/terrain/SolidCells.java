package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

/**
 * Solid cells: cells whose main corners are all positive may be answered as solid without
 * computing density. A referee compares some answers with the game's rule; any difference
 * switches solid cells off for the run.
 */
public final class SolidCells {

	/** Plant mode, used by {@link #plantNow()}. */
	public static final boolean PLANT = Boolean.getBoolean(
			"structure_omg_optimization.terrain.solid_cells.plant");

	/** Cells refereed at the start; {@code check_first} overrides the default. */
	private static final long REFEREE_FIRST = Long.getLong(
			"structure_omg_optimization.terrain.solid_cells.check_first",
			RefereeDiet.first(20_000, 2_000));

	/** Referee every eligible cell. */
	private static final boolean CHECK_ALL = Boolean.getBoolean(
			"structure_omg_optimization.terrain.solid_cells.check_all");

	/** Cells with every main corner above 0 asked. */
	public static final java.util.concurrent.atomic.LongAdder ASKED = new java.util.concurrent.atomic.LongAdder();
	/**
	 * Reported only in the certified log.
	 */
	public static final java.util.concurrent.atomic.LongAdder POSITIVE = new java.util.concurrent.atomic.LongAdder();
	/** Cells with the noodle inactive or bounded. */
	public static final java.util.concurrent.atomic.LongAdder NOODLE_OFF = new java.util.concurrent.atomic.LongAdder();
	/** Of those, the ones decided by the bound. */
	public static final java.util.concurrent.atomic.LongAdder NOODLE_BOUND = new java.util.concurrent.atomic.LongAdder();
	/** Cells where no vein is possible. */
	public static final java.util.concurrent.atomic.LongAdder VEIN_OFF = new java.util.concurrent.atomic.LongAdder();
	/** Cells certified solid. */
	public static final java.util.concurrent.atomic.LongAdder CERTIFIED = new java.util.concurrent.atomic.LongAdder();
	/** Cells left to the game because they are next to a structure. */
	public static final java.util.concurrent.atomic.LongAdder NEAR_BEARD = new java.util.concurrent.atomic.LongAdder();
	/** Cells answered without density. */
	public static final java.util.concurrent.atomic.LongAdder FAST = new java.util.concurrent.atomic.LongAdder();

	/** After {@code REFEREE_FIRST}, every {@code EVERY}-th eligible cell is refereed. */
	private static final long EVERY = RefereeDiet.every(61, 509);

	/** Cells compared with the game's rule. */
	public static final java.util.concurrent.atomic.LongAdder REFEREED = new java.util.concurrent.atomic.LongAdder();
	/** Blocks compared with the game's rule. */
	public static final java.util.concurrent.atomic.LongAdder BLOCKS_COMPARED = new java.util.concurrent.atomic.LongAdder();
	/** Differences between the fast answer and the game's rule. */
	public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();

	private static final java.util.concurrent.atomic.AtomicLong ELIGIBLE = new java.util.concurrent.atomic.AtomicLong();
	private static final java.util.concurrent.atomic.AtomicLong PLANTED = new java.util.concurrent.atomic.AtomicLong();
	private static volatile boolean off;

	private SolidCells() {
	}

	public static boolean usable() {
		// With SkyCells.SKIP_INTERP set, solid cells also need the C2ME array or the vanilla swap.
		return !off && (!SkyCells.SKIP_INTERP || SkyCells.hasC2meArray() || SkyCells.VANILLA_SWAP);
	}

	/** Whether this eligible cell goes to the referee. */
	public static boolean takeReferee() {
		long n = ELIGIBLE.incrementAndGet();
		// The counter is shared by all threads and all cells. CHECK_ALL referees every cell, and
		// otherwise the first REFEREE_FIRST cells, then every EVERY-th.
		return CHECK_ALL || n <= REFEREE_FIRST || n % EVERY == 0;
	}

	public static void asked() {
		ASKED.increment();
		final long n = ASKED.sum();
		if (!TerrainOpt.QUIET && n % 100_000 == 0) {
			EvteTecOptimization.LOGGER.info("[Structure OMG solid cells] coverage: {} cells with every main corner > 0 asked, {} with the noodle inactive or bounded ({} by the bound), {} of those with no vein possible, {} certified solid, {} next to a structure; {} answered by the constant rule, {} compared with the game's rule ({} blocks, {} differences)",
					n, NOODLE_OFF.sum(), NOODLE_BOUND.sum(), VEIN_OFF.sum(), CERTIFIED.sum(), NEAR_BEARD.sum(), FAST.sum(), REFEREED.sum(), BLOCKS_COMPARED.sum(), MISMATCHES.sum());
		}
	}

	public static void certified() {
		CERTIFIED.increment();
		final long n = CERTIFIED.sum();
		if (!TerrainOpt.QUIET && n % 100_000 == 0) {
			EvteTecOptimization.LOGGER.info("[Structure OMG solid cells] {} certified solid cells ({} cells with every main corner > 0, {} of them with the noodle inactive, {} of those with no vein possible), {} answered without density, {} compared with the game's rule ({} blocks), {} differences, {} left to the game next to a structure",
					n, POSITIVE.sum(), NOODLE_OFF.sum(), VEIN_OFF.sum(), FAST.sum(), REFEREED.sum(), BLOCKS_COMPARED.sum(), MISMATCHES.sum(), NEAR_BEARD.sum());
		}
	}

	/** Records a difference and switches solid cells off for the run. */
	public static void mismatch(String what) {
		MISMATCHES.increment();
		// Never reset, so one difference disables solid cells for the rest of the run. Every later
		// mismatch is logged again.
		off = true;
		EvteTecOptimization.LOGGER.error("[Structure OMG solid cells] the fast answer DIFFERS from the game's rule ({}); solid cells are switched OFF for this run", what);
	}

	/** In plant mode, true once: for the 1000th call. */
	public static boolean plantNow() {
		// The equality holds for exactly one call. Later calls return false even in plant mode.
		return PLANT && PLANTED.incrementAndGet() == 1000;
	}
}
