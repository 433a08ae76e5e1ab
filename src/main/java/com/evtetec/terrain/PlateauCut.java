package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cuts the constant top plateau of density columns. For each column shape the plateau is
 * learned from {@value #LEARN} full columns: if they all end in the same constant and the
 * shortest plateau spans at least {@value #MIN_RUN} layers, later columns compute only the
 * lower layers and fill the rest with that constant. A referee compares some cut columns with
 * the game's full column; one difference switches the cut off for the run.
 *
 * <p>{@code -Dstructure_omg_optimization.terrain.plateau_cut.plant=true} fills the cut layers
 * with the next value above the constant instead, so the referee has a difference to catch.
 */
public final class PlateauCut {

	/** Columns per shape learned from before the cut arms itself. */
	private static final long LEARN = 32;
	/** Shortest top plateau, in layers, that arms the cut. */
	private static final int MIN_RUN = 6;

	/**
	 * When true, assemble fills the cut layers with Math.nextUp of the constant, so every refereed
	 * cut column differs from the game's column.
	 */
	public static final boolean PLANT = Boolean.getBoolean(
			"structure_omg_optimization.terrain.plateau_cut.plant");
	/** Referee schedule for cut columns: the first {@code CHECK_FIRST}, then every {@code EVERY}-th. */
	private static final long CHECK_FIRST = RefereeDiet.first(1000, 100);
	private static final long EVERY = RefereeDiet.every(61, 509);

	/** Columns assembled from a computed part and the plateau constant. */
	public static final java.util.concurrent.atomic.LongAdder CUT = new java.util.concurrent.atomic.LongAdder();
	/** Layers filled instead of computed. */
	public static final java.util.concurrent.atomic.LongAdder LAYERS_SKIPPED = new java.util.concurrent.atomic.LongAdder();
	/** Columns computed in full. */
	public static final java.util.concurrent.atomic.LongAdder FULL = new java.util.concurrent.atomic.LongAdder();
	/** Referee checks of cut columns. */
	public static final java.util.concurrent.atomic.LongAdder CHECKED = new java.util.concurrent.atomic.LongAdder();
	/** Referee mismatches of cut columns. */
	public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();

	/** Learned state per shape tag, kept per owner; owners are held weakly. */
	private static final java.util.Map<Object, ConcurrentHashMap<Integer, State>> OWNERS =
			java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
	/**
	 * The state map bound to this thread by bind. A thread with no binding gets a new empty map on
	 * each call, so it learns nothing and is never cut.
	 */
	private static final ThreadLocal<ConcurrentHashMap<Integer, State>> CURRENT = new ThreadLocal<>();
	/**
	 * Set once by switchOff and never cleared, so the cut stays off for the rest of the run.
	 */
	private static volatile boolean off;

	/**
	 * A null owner clears this thread's binding. Each owner gets its own learned shapes, and an
	 * owner's state is dropped once the owner is no longer reachable.
	 */
	public static void bind(Object owner) {
		CURRENT.set(owner == null ? null : OWNERS.computeIfAbsent(owner, o -> new ConcurrentHashMap<>()));
	}

	private static ConcurrentHashMap<Integer, State> states() {
		ConcurrentHashMap<Integer, State> map = CURRENT.get();
		// This map is stored nowhere, so anything put into it is lost when the call returns.
		return map != null ? map : new ConcurrentHashMap<>();
	}

	private static final class State {
		/** Columns learned from so far. */
		final AtomicLong seen = new AtomicLong();
		/** Referee draws for cut columns of this shape. */
		final AtomicLong checks = new AtomicLong();
		/** Shortest top plateau seen so far, in layers. */
		volatile int minRun = Integer.MAX_VALUE;
		/** Bits of the plateau constant. */
		volatile long kBits;
		/**
		 * Tells a stored constant of all-zero bits apart from no constant yet.
		 */
		volatile boolean haveK;
		/**
		 * Set when the columns disagree on the constant or the plateau is too thin. Once set, the
		 * shape is never learned from again and never cut.
		 */
		volatile boolean disagree;
		/** Number of layers to compute, 0 = not armed. */
		volatile int p;
		/**
		 * Only written when the cut arms. Before that it keeps its default of 0.0.
		 */
		volatile double k;
	}

	private PlateauCut() {
	}

	public static boolean usable() {
		return !off;
	}

	public static void switchOff(String why) {
		if (!off) {
			off = true;
			EvteTecOptimization.LOGGER.error("[Structure OMG plateau cut] switched OFF for this run: {}", why);
		}
	}

	/**
	 * Learns from one fully computed column: the top plateau is the run of layers with exactly
	 * the same bits as the top layer. Once enough columns agree on the constant, the cut is armed.
	 */
	public static void learn(int tag, double[] column) {
		final State state = states().computeIfAbsent(tag, t -> new State());
		// An armed or rejected shape skips the scan and does not change its learned state.
		if (state.p != 0 || state.disagree) return;

		final int len = column.length;
		// Raw bits are compared, so 0.0 and -0.0, or two NaNs with different bits, count as
		// different constants.
		final long last = Double.doubleToRawLongBits(column[len - 1]);
		int run = 0;
		while (run < len && Double.doubleToRawLongBits(column[len - 1 - run]) == last) run++;

		// haveK, kBits, minRun and seen must change together. Without the lock, two threads could
		// both seed kBits or arm from a half-updated minRun.
		synchronized (state) {
			if (!state.haveK) {
				state.kBits = last;
				state.haveK = true;
			} else if (state.kBits != last) {
				// Different top constants: never cut this shape.
				state.disagree = true;
				return;
			}
			state.minRun = Math.min(state.minRun, run);

			// p is tested again under the lock so that only one thread arms the shape and logs it.
			if (state.seen.incrementAndGet() >= LEARN && state.p == 0) {
				// The lowest plateau layer stays computed; the ones above it are filled.
				if (state.minRun >= MIN_RUN) {
					state.k = Double.longBitsToDouble(state.kBits);
					// For example, len 33 and minRun 10 give a plateau of layers 23..32. Then p =
					// 33 - 9 = 24: layers 0..23 are computed, including plateau layer 23, and the
					// 9 layers above are filled.
					state.p = len - (state.minRun - 1);
					EvteTecOptimization.LOGGER.info("[Structure OMG plateau cut] learned from {} columns: the top {} of {} layers hold the constant {}; the first {} are computed, the rest filled",
							LEARN, len - state.p, len, state.k, state.p);
				} else {
					// Too thin for a cut: never redo the scan for this shape.
					state.disagree = true;
				}
			}
		}
	}

	/** The number of layers to compute for a column of {@code length}, or 0 when the shape is not cut. */
	public static int layers(int tag, int length) {
		final State state = states().get(tag);
		// A column no longer than p is not cut, for example a column of a different length under
		// the same tag.
		return state == null || state.p <= 0 || state.p >= length || state.disagree ? 0 : state.p;
	}

	/** The plateau constant learned for {@code tag} ({@code NaN} if nothing is known). */
	public static double constant(int tag) {
		final State state = states().get(tag);
		return state == null ? Double.NaN : state.k;
	}

	/** Whether this cut column goes to the referee: the first {@code CHECK_FIRST}, then every {@code EVERY}-th. */
	public static boolean takeReferee(int tag) {
		final State state = states().get(tag);
		if (state == null) return false;
		// The count is per shape, so each shape gets its own first CHECK_FIRST checks.
		long n = state.checks.incrementAndGet();
		return n <= CHECK_FIRST || n % EVERY == 0;
	}

	/**
	 * Copies the computed layers and fills the rest with the plateau constant (with the next
	 * value above it when planting).
	 */
	public static void assemble(double[] output, double[] part, double k) {
		final int computed = part.length;
		System.arraycopy(part, 0, output, 0, computed);
		// nextUp gives the smallest double above k, so the column differs by one bit step from the
		// game's.
		final double fill = PLANT ? Math.nextUp(k) : k;
		Arrays.fill(output, computed, output.length, fill);
		CUT.increment();
		LAYERS_SKIPPED.add(output.length - computed);
		// The sum is read after the increment and is not exact under concurrency, so the log at a
		// multiple of 10000 can be skipped or repeated.
		final long n = CUT.sum();
		if (!TerrainOpt.QUIET && n % 10_000 == 0) {
			EvteTecOptimization.LOGGER.info("[Structure OMG plateau cut] {} columns cut ({} layers not computed), {} full columns, {} compared with the game's full column, {} differences",
					n, LAYERS_SKIPPED.sum(), FULL.sum(), CHECKED.sum(), MISMATCHES.sum());
		}
	}

	/** The referee: compares the assembled and the game's column bit by bit; a difference switches the cut off. */
	public static boolean same(double[] assembled, double[] reference, int tag) {
		CHECKED.increment();
		// The loop runs over the reference's length, so assembled must be at least that long.
		for (int i = 0; i < reference.length; i++) {
			// The comparison is bit for bit, so -0.0 against 0.0 counts as a difference.
			if (Double.doubleToRawLongBits(assembled[i]) != Double.doubleToRawLongBits(reference[i])) {
				MISMATCHES.increment();
				switchOff("column of shape " + tag + ", layer " + i + ": assembled "
						+ assembled[i] + " against the game's " + reference[i]);
				return false;
			}
		}
		return true;
	}
}
