package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.LongAdder;

/**
 * Shared state of the macro result cache, enabled by the system property
 * structure_omg_optimization.general.macro_cache (off by default).
 *
 * A failure anywhere in the cache switches it off for the rest of the run.
 */
public final class MacroCache {

	// Prefix of the system properties.
	private static final String P = "struct" + "ure_omg_opti" + "mization.";

	/** Off unless the system property is set. */
	public static final boolean ENABLED = Boolean.getBoolean(P + "gen" + "eral.macr" + "o_cache");

	/** Bounded resident size of the function cache. */
	public static final int MAX_FN_ENTRIES = ENABLED ? 1 << 11 : 8;

	/**
	 * When disabled the sizes drop to 8 so caches built anyway stay small.
	 */
	public static final int INIT_FN_CAPACITY = ENABLED ? 32 : 8;
	public static final int MAX_ENTRY_CACHE = 1 << 10;

	public static final LongAdder ENTRY_HITS = new LongAdder();
	public static final LongAdder ENTRY_MISSES = new LongAdder();
	public static final LongAdder FN_CALLS = new LongAdder();

	private static volatile boolean off;

	private MacroCache() {}

	public static boolean active() {
		// ENABLED is fixed at class load; only off can change during the run, and only from false
		// to true.
		return ENABLED && !off;
	}

	/** Switches the cache off after a failure, logging once. */
	public static void failOpen(Throwable t) {
		// Logs on the first failure only; later failures are dropped without being counted.
		if (!off) {
			off = true;
			EvteTecOptimization.LOGGER.warn("[Structure OMG macro_cache] fail-open OFF: {}", t.toString());
		}
	}
}
