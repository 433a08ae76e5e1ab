/*
 * Collects process-wide counters for the terrain optimizations and reports them. Other code
 * increments the public LongAdder fields and calls announce once per mechanism name. The first
 * announce registers a shutdown hook that writes and logs statsLine. When the stats-file property
 * is set, it also starts a daemon that rewrites the file every five seconds through writeStats.
 * failOpen logs only the first failure across all callers, and reset clears the adders between
 * measurements; all state is static and shared by every thread.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counters for the structure_omg_terrain mechanisms.
 *
 * <p>Counts are kept in {@link LongAdder}s so increments from several worldgen
 * threads stay exact without contention.
 * {@code -Dstructure_omg_optimization.quiet_hot_counters=true} sets {@link #QUIET}.
 */
public final class TerrainOpt {
    /**
     * Read once at class initialisation; true only when the property's value is "true", ignoring
     * case, otherwise false.
     */
    public static final boolean QUIET =
            Boolean.getBoolean("structure_omg_optimization.quiet_hot_counters");

    /** When set, a daemon rewrites this file with the summary line every few
        seconds, and the shutdown hook writes it once more. */
    private static final String STATS_FILE =
            System.getProperty("structure_omg.terrain.stats_file");

    /**
     * statsLine reports these as beardifier instances, rigids, junctions and column builds; each
     * is a running total that only reset brings back to zero.
     */
    public static final LongAdder INSTANCES = new LongAdder();
    public static final LongAdder RIGIDS = new LongAdder();
    public static final LongAdder JUNCTIONS = new LongAdder();
    public static final LongAdder COLUMN_BUILDS = new LongAdder();
    /**
     * SEEN is the denominator of the kept-per-column percentage: with 4 seen and 3 kept, statsLine
     * prints 3/4 (75.00%).
     */
    public static final LongAdder COLUMN_RIGIDS_SEEN = new LongAdder();
    public static final LongAdder COLUMN_RIGIDS_KEPT = new LongAdder();
    /**
     * statsLine prints FULL_SET in brackets after COMPUTES, as in "computes 10 (full set 2)".
     */
    public static final LongAdder COMPUTES = new LongAdder();
    public static final LongAdder FULL_SET = new LongAdder();
    public static final LongAdder SUBS_BUILT = new LongAdder();
    /**
     * The verify pair counts checks and disagreements; statsLine prints both totals without a
     * ratio.
     */
    public static final LongAdder VERIFY_CALLS = new LongAdder();
    public static final LongAdder VERIFY_MISMATCHES = new LongAdder();

    /**
     * CORNER_HITS over CORNER_COLUMNS gives the cache-served percentage; with no columns counted
     * the percentage prints as a dash.
     */
    public static final LongAdder CORNER_COLUMNS = new LongAdder();
    public static final LongAdder CORNER_HITS = new LongAdder();
    public static final LongAdder CORNER_VERIFY_COLUMNS = new LongAdder();
    public static final LongAdder CORNER_VERIFY_MISMATCHES = new LongAdder();
    /** Every corner hook call. */
    public static final LongAdder CORNER_CALLS = new LongAdder();
    /** Corner hook calls without a column table. */
    public static final LongAdder CORNER_NO_TABLE = new LongAdder();
    /** Corner hook calls that were not a slice fill. */
    public static final LongAdder CORNER_NOT_SLICE = new LongAdder();

    /** Cell interpolators per chunk. */
    public static volatile int INTERPOLATORS;

    /** Array rebuilds skipped. */
    public static final LongAdder D1_SKIPS = new LongAdder();
    /** Array rebuilds checked. */
    public static final LongAdder D1_CHECKS = new LongAdder();
    /**
     * Counts rebuild checks whose result disagreed; statsLine prints it after the skipped and
     * checked totals.
     */
    public static final LongAdder D1_MISMATCHES = new LongAdder();

    /** Interpolated columns seen. */
    public static final LongAdder INTERP_COLUMNS = new LongAdder();
    /** Interpolated columns served. */
    public static final LongAdder INTERP_HITS = new LongAdder();
    /**
     * Interpolated columns that were verified, and those that disagreed; the served percentage
     * uses INTERP_HITS over INTERP_COLUMNS instead.
     */
    public static final LongAdder INTERP_VERIFIED = new LongAdder();
    public static final LongAdder INTERP_MISMATCHES = new LongAdder();
    /** Columns left to the game's own path. */
    public static final LongAdder INTERP_BYPASS = new LongAdder();

    /** Ore-vein rules found inert. */
    public static final LongAdder VEIN_INERT = new LongAdder();
    /** Ore-vein rules kept. */
    public static final LongAdder VEIN_ACTIVE = new LongAdder();
    /**
     * statsLine labels VEIN_VERIFIED as "compared", followed by the vein mismatch total.
     */
    public static final LongAdder VEIN_VERIFIED = new LongAdder();
    public static final LongAdder VEIN_MISMATCHES = new LongAdder();

    /** Biome conditions folded in the rule tree. */
    public static final LongAdder RULE_FOLDED = new LongAdder();
    /** Rules left out. */
    public static final LongAdder RULE_PRUNED = new LongAdder();
    /** Rule-tree compiles compared. */
    public static final LongAdder RULE_COMPARED = new LongAdder();
    /**
     * Rule-tree compiles that disagreed when compared.
     */
    public static final LongAdder RULE_MISMATCHES = new LongAdder();

    // Noise volumes.
    public static final LongAdder NOISE_CALLS = new LongAdder();
    /**
     * Noise volumes that were verified, and those that disagreed.
     */
    public static final LongAdder NOISE_VERIFIED = new LongAdder();
    public static final LongAdder NOISE_MISMATCHES = new LongAdder();

    /** Surface levels asked, served, verified and mismatched. */
    public static final LongAdder LEVEL_ASKED = new LongAdder();
    public static final LongAdder LEVEL_HITS = new LongAdder();
    public static final LongAdder LEVEL_VERIFY = new LongAdder();
    public static final LongAdder LEVEL_MISMATCHES = new LongAdder();

    /**
     * Aquifer counters; reset clears them together with the rest.
     */
    public static final LongAdder AQ_CHUNKS = new LongAdder();
    public static final LongAdder AQ_CALLS = new LongAdder();
    public static final LongAdder AQ_SHORTCUTS = new LongAdder();
    public static final LongAdder AQ_BOUND_BUILDS = new LongAdder();
    public static final LongAdder AQ_VERIFY_CALLS = new LongAdder();
    public static final LongAdder AQ_VERIFY_MISMATCHES = new LongAdder();

    /**
     * reset clears these together with the other adders.
     */
    public static final LongAdder FIDDLE_HITS = new LongAdder();
    public static final LongAdder FIDDLE_VERIFY = new LongAdder();
    public static final LongAdder FIDDLE_VERIFY_MISMATCHES = new LongAdder();

    /**
     * reset clears these together with the other adders.
     */
    public static final LongAdder BIOME_HITS = new LongAdder();
    public static final LongAdder BIOME_VERIFY = new LongAdder();
    public static final LongAdder BIOME_VERIFY_MISMATCHES = new LongAdder();

    /**
     * Names already logged by announce; a concurrent set, so two threads announcing the same name
     * still log it once.
     */
    private static final Set<String> NAMED = ConcurrentHashMap.newKeySet();
    /**
     * Flips once, so the shutdown hook and stats thread are set up on the first announce only.
     */
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean();
    /**
     * Flips on the first failOpen call; later failures, whatever their name, are not logged.
     */
    private static final AtomicBoolean FAILED = new AtomicBoolean();

    /**
     * Holds static members only and is never instantiated.
     */
    private TerrainOpt() {
    }

    public static void announce(String what) {
        // add returns true only for a name not yet present, so each mechanism logs one ACTIVE line
        // however often it is announced.
        if (NAMED.add(what)) {
            EvteTecOptimization.LOGGER.info(
                    "TerrainOpt: {} ACTIVE (verify={})", what, OmgOpt.terrainVerify);
        }
        // compareAndSet lets exactly one caller do the setup even when first announces race;
        // without it each call would add another hook and thread.
        if (ANNOUNCED.compareAndSet(false, true)) {
            // At exit, writes the file a last time and logs the same summary line.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                writeStats();
                EvteTecOptimization.LOGGER.info(statsLine());
            }, "TerrainOpt-summary"));
            if (STATS_FILE != null && !STATS_FILE.isEmpty()) {
                // Rewrites the file every 5000 ms until interrupted.
                Thread t = new Thread(() -> {
                    try {
                        while (true) {
                            writeStats();
                            Thread.sleep(5000);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }, "TerrainOpt-stats");
                // As a daemon the loop does not keep the JVM from exiting.
                t.setDaemon(true);
                t.start();
            }
        }
    }

    public static void failOpen(String what, Throwable e) {
        // Only the first failure across all names is logged; the caller still gets no exception
        // from here.
        if (FAILED.compareAndSet(false, true)) {
            EvteTecOptimization.LOGGER.error(
                    "TerrainOpt: {} failed open (vanilla path used from now on where it happened): {}",
                    what, e.toString());
        }
    }

    /**
     * Each adder is summed as it is read; LongAdder.sum is not a snapshot, so under concurrent
     * increments the totals may come from slightly different moments.
     */
    public static String statsLine() {
        // Kept in a local so the zero test and the divisor use the same value.
        long seen = COLUMN_RIGIDS_SEEN.sum();
        return String.format(
                "TerrainOpt counters: beardifier instances %d, rigids %d, junctions %d, column builds %d,"
                        + " rigids kept per column %d/%d (%s%%), computes %d (full set %d), sub-beardifiers built %d,"
                        + " verify calls %d, verify mismatches %d"
                        + " | corner columns %d, served from the cache %d (%s%%), verify columns %d mismatches %d"
                        + " | corner hook calls %d (no table %d, not a slice fill %d)"
                        + " | surface levels asked %d, served %d, verified %d, MISMATCHES %d"
                        + " | array rebuilds skipped %d (checked %d, MISMATCHES %d)"
                        + " | interpolators per chunk %d"
                        + " | noise volumes %d (verified %d, MISMATCHES %d)"
                        + " | interpolated columns %d, served %d (%s%%), verified %d, MISMATCHES %d,"
                        + " left to the game %d"
                        + " | ore-vein rules inert %d, kept %d, compared %d, MISMATCHES %d"
                        + " | rule tree: biome conditions folded %d, rules left out %d,"
                        + " compiles compared %d, MISMATCHES %d",
                INSTANCES.sum(), RIGIDS.sum(), JUNCTIONS.sum(), COLUMN_BUILDS.sum(),
                COLUMN_RIGIDS_KEPT.sum(), seen,
                seen == 0 ? "-" : String.format("%.2f", 100.0 * COLUMN_RIGIDS_KEPT.sum() / seen),
                COMPUTES.sum(), FULL_SET.sum(), SUBS_BUILT.sum(), VERIFY_CALLS.sum(), VERIFY_MISMATCHES.sum(),
                CORNER_COLUMNS.sum(), CORNER_HITS.sum(),
                CORNER_COLUMNS.sum() == 0 ? "-" : String.format("%.2f", 100.0 * CORNER_HITS.sum() / CORNER_COLUMNS.sum()),
                CORNER_VERIFY_COLUMNS.sum(), CORNER_VERIFY_MISMATCHES.sum(),
                CORNER_CALLS.sum(), CORNER_NO_TABLE.sum(), CORNER_NOT_SLICE.sum(),
                LEVEL_ASKED.sum(), LEVEL_HITS.sum(), LEVEL_VERIFY.sum(), LEVEL_MISMATCHES.sum(),
                D1_SKIPS.sum(), D1_CHECKS.sum(), D1_MISMATCHES.sum(),
                INTERPOLATORS,
                NOISE_CALLS.sum(), NOISE_VERIFIED.sum(), NOISE_MISMATCHES.sum(),
                INTERP_COLUMNS.sum(), INTERP_HITS.sum(),
                INTERP_COLUMNS.sum() == 0 ? "-" : String.format("%.2f", 100.0 * INTERP_HITS.sum() / INTERP_COLUMNS.sum()),
                INTERP_VERIFIED.sum(), INTERP_MISMATCHES.sum(), INTERP_BYPASS.sum(),
                VEIN_INERT.sum(), VEIN_ACTIVE.sum(), VEIN_VERIFIED.sum(), VEIN_MISMATCHES.sum(),
                RULE_FOLDED.sum(), RULE_PRUNED.sum(), RULE_COMPARED.sum(), RULE_MISMATCHES.sum());
    }

    /**
     * Sets every adder in the array to zero, one by one; INTERPOLATORS is a plain int outside the
     * array and keeps its last value.
     */
    public static void reset() {
        for (LongAdder a : new LongAdder[]{INSTANCES, RIGIDS, JUNCTIONS, COLUMN_BUILDS, COLUMN_RIGIDS_SEEN,
                COLUMN_RIGIDS_KEPT, COMPUTES, FULL_SET, SUBS_BUILT, VERIFY_CALLS, VERIFY_MISMATCHES,
                CORNER_COLUMNS, CORNER_HITS, CORNER_VERIFY_COLUMNS, CORNER_VERIFY_MISMATCHES,
                CORNER_CALLS, CORNER_NO_TABLE, CORNER_NOT_SLICE,
                LEVEL_ASKED, LEVEL_HITS, LEVEL_VERIFY, LEVEL_MISMATCHES,
                D1_SKIPS, D1_CHECKS, D1_MISMATCHES,
                NOISE_CALLS, NOISE_VERIFIED, NOISE_MISMATCHES,
                INTERP_COLUMNS, INTERP_HITS, INTERP_VERIFIED, INTERP_MISMATCHES, INTERP_BYPASS,
                VEIN_INERT, VEIN_ACTIVE, VEIN_VERIFIED, VEIN_MISMATCHES,
                RULE_FOLDED, RULE_PRUNED, RULE_COMPARED, RULE_MISMATCHES,
                AQ_CHUNKS, AQ_CALLS, AQ_SHORTCUTS, AQ_BOUND_BUILDS, AQ_VERIFY_CALLS, AQ_VERIFY_MISMATCHES,
                FIDDLE_HITS, FIDDLE_VERIFY, FIDDLE_VERIFY_MISMATCHES,
                BIOME_HITS, BIOME_VERIFY, BIOME_VERIFY_MISMATCHES}) {
            a.reset();
        }
    }

    /** Best-effort tmp-file-then-move so a concurrent reader never sees a
        half-written line; any I/O failure is swallowed. */
    private static void writeStats() {
        // No property, or an empty one, means no file, so the shutdown hook's call does nothing.
        if (STATS_FILE == null || STATS_FILE.isEmpty()) {
            return;
        }
        try {
            Path target = Path.of(STATS_FILE);
            // The temp file sits beside the target, so stats.txt becomes stats.txt.tmp and the
            // move stays within one directory.
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, statsLine() + "\n", StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets each write overwrite the previous line.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ignored) {
            // stats are best-effort
        }
    }
}
