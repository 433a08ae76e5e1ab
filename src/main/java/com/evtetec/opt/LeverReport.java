/*
 * Counts and prints, through a log sink the caller supplies, how much work each optional lever has
 * done. start logs a one-time header, starts a low-priority daemon loop and registers an exit
 * hook; all three funnel into report. For each TABLE row, report loads the lever class by name and
 * reads its static counters through read. It then files the row as engaged, requested but idle,
 * carrying differences or fallbacks, or asked for but absent. The loop keeps the last emitted text
 * in lastLine to suppress repeats, while the exit hook logs regardless of it.
 */
package com.evtetec.opt;

import com.evtetec.platform.GameVersion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

/**
 * Lever report. Once started, a daemon thread waits a minute and then, every 20 seconds, logs
 * which levers are engaged (their work counter is above zero), which were requested via
 * -Dstructure_omg_optimization.x=true but never engaged, and any difference or fallback counts.
 * A line is only logged when it differs from the previous one. A shutdown hook logs the final
 * picture. Counters are read through reflection, so a lever this build does not carry reads as
 * absent. Every failure here is swallowed.
 */
public final class LeverReport {
    /**
     * Joined with row[0] to form the system property that marks a lever as requested, so the row
     * "terrain.plateau_cut" is looked up as "structure_omg_optimization.terrain.plateau_cut";
     * requested() strips it again for display.
     */
    private static final String P = "structure_omg_optimization.";

    /** Prefix of every report line. */
    public static final String TAG = "[Structure OMG levers] ";
    /**
     * Sleep between reports after the first one, so reports land about 60 s, 80 s, 100 s and so on
     * after start, plus the time each report takes to build.
     */
    private static final long PERIOD_MS = 20_000L;

    /** Delay before the first report. */
    private static final long FIRST_AFTER_MS = 60_000L;

    /** {property suffix, class, work counter, difference counter or null} per lever. */
    private static final String[][] TABLE = {
        {"terrain.surface_compile", "com.evtetec.terrain.SurfaceCompile", "TREES", "FALLBACK"},
        {"terrain.surface_deep", "com.evtetec.terrain.SurfaceDeep", "TREES", "MISMATCHES"},
        {"terrain.sky_cells_low", "com.evtetec.terrain.SkyCells", "LOW_FAST", "LOW_MISMATCHES"},
        {"terrain.aquifer_uniform", "com.evtetec.terrain.AquiferUniform", "FAST", "MISMATCHES"},
        {"terrain.biome_depth_groups", "com.evtetec.terrain.BiomeDepthGroups", "COLUMN_ANSWERS",
            "MISMATCHES"},
        {"terrain.interp_skip", "com.evtetec.terrain.InterpSkip", "FAST", "MISMATCHES"},
        {"terrain.beard_reach", "com.evtetec.terrain.BeardReach", "FAR", "MISMATCHES"},
        {"terrain.beardifier_filter", "com.evtetec.terrain.TerrainOpt", "VERIFY_CALLS", "VERIFY_MISMATCHES"},
        {"terrain.beardifier_guard", "com.evtetec.terrain.BoxGuardBeardifier", "GUARDS", "MISMATCHES"},
        {"terrain.plateau_cut", "com.evtetec.terrain.PlateauCut", "CUT", "MISMATCHES"},
        {"terrain.surface_deep263", "com.evtetec.terrain.v263.RulePrune", "DEEP_TREES", null},
        {"terrain.aquifer_uniform263", "com.evtetec.terrain.v263.AquiferUniform263", "FAST", "MISMATCHES"},
        {"terrain.is_stone_flag", "com.evtetec.terrain.v263.IsStoneMemo", "HITS", "MISMATCHES"},
        {"terrain.biolith_cols", "com.evtetec.terrain.v263.BiolithColumns", "ANSWERS", "MISMATCHES"},
        {"terrain.dofill_sky_skip", "com.evtetec.terrain.v263.DoFillSky", "ARMED", "MISMATCHES"},
        // The lever class and its work counter depend on the game version.
        {"terrain.ore_target_compile",
            GameVersion.is263() ? "com.evtetec.terrain.v263.OreTargetCompile"
        : "com.evtetec.terrain.OreFeatureFast262",
            GameVersion.is263() ? "FAST" : "HITS", "MISMATCHES"},
        {"structure.start_size_index", "com.evtetec.opt.StartSizeIndex", "HITS", "MISMATCH"},
        {"structure.template_build_list", "com.evtetec.opt.TemplateLoadFast", "BUILD_LISTS",
            "BUILD_FALLBACK"},
        {"terrain.ore_sky", "com.evtetec.terrain.OreSky", "SKY", "MISMATCHES"},
        {"terrain.ore_sky.calls", "com.evtetec.terrain.OreSky", "CALLS", null},
        {"terrain.ore_sky.reaches", "com.evtetec.terrain.OreSky", "REACHES", null},
        {"structure.step_groups", "com.evtetec.opt.StepGroups", "HITS", null},
        {"terrain.biome_fiddle_cache", "com.evtetec.terrain.v263.BiomeFiddleCache", "HITS", "MISMATCHES"},
        {"structure.jigsaw_list_cache", "com.evtetec.v263.JigsawListCache", "CALLS", "MISMATCHES"},
        {"terrain.surface_flat", "com.evtetec.terrain.v263.FlatRules", "TREES", "FALLBACK"},
        {"terrain.fiddle_mask", "com.evtetec.terrain.v263.BiomeFiddleMask", "CHECKED", "MISMATCHES"},
        {"terrain.dofill_fast", "com.evtetec.terrain.v263.DoFillFast", "CHUNKS", "MISMATCHES"},
        {"terrain.range_lazy", "com.evtetec.terrain.v263.RangeChoiceLazy", "SKIPPED", "MISMATCHES"},
        {"terrain.range_lazy.all_in", "com.evtetec.terrain.v263.RangeChoiceLazy", "ALL_IN", null},
        {"terrain.range_lazy.all_out", "com.evtetec.terrain.v263.RangeChoiceLazy", "ALL_OUT", null},
        {"terrain.range_lazy.mixed", "com.evtetec.terrain.v263.RangeChoiceLazy", "MIXED", null},
        {"terrain.possible_biomes_memo", "com.evtetec.terrain.v263.PossibleBiomesMemo", "HITS",
            "MISMATCHES"},
        {"terrain.surface_level_cache", "com.evtetec.terrain.v263.SurfaceLevelCache", "CALLS", "MISMATCHES"},
        {"terrain.tb_seq_prune", "com.evtetec.terrain.v263.TerraBlenderSeqPrune", "SEQUENCES", "MISMATCHES"},
        {"terrain.tb_seq_prune.children", "com.evtetec.terrain.v263.TerraBlenderSeqPrune", "CHILDREN", null},
        {"terrain.tb_seq_prune.inert_dropped", "com.evtetec.terrain.v263.TerraBlenderSeqPrune",
            "INERT_DROPPED", null},
        {"terrain.tb_seq_prune.flattened", "com.evtetec.terrain.v263.TerraBlenderSeqPrune", "FLATTENED", null},
        {"terrain.tb_seq_prune.checked_trees", "com.evtetec.terrain.v263.TerraBlenderSeqPrune",
            "CHECKED_TREES", null},
        {"terrain.surface_level_cache.columns", "com.evtetec.terrain.v263.SurfaceLevelCache", "COLUMNS", null},
        {"terrain.surface_level_cache.hits", "com.evtetec.terrain.v263.SurfaceLevelCache", "HITS", null},
        {"terrain.surface_level_cache.bypass", "com.evtetec.terrain.v263.SurfaceLevelCache", "BYPASS", null},
        {"structure.jigsaw_free_boxes", "com.evtetec.v263.JigsawFreeBoxes", "TESTS", "MISMATCHES"},
        {"structure.jigsaw_free_boxes.roots", "com.evtetec.v263.JigsawFreeBoxes", "ROOTS", null},
        {"structure.jigsaw_free_boxes.removes", "com.evtetec.v263.JigsawFreeBoxes", "REMOVES", null},
        {"structure.jigsaw_free_boxes.checked", "com.evtetec.v263.JigsawFreeBoxes", "CHECKED", null},
        {"structure.jigsaw_free_boxes.fallback", "com.evtetec.v263.JigsawFreeBoxes", "FALLBACK", null},
        {"structure.jigsaw_list_cache262", "com.evtetec.opt.JigsawListCache262", "CALLS", "MISMATCHES"},
        {"structure.jigsaw_list_cache262.built", "com.evtetec.opt.JigsawListCache262", "BUILT", null},
        {"structure.jigsaw_list_cache262.refereed", "com.evtetec.opt.JigsawListCache262", "REFEREED", null},
        {"compat.scalablelux_status", "com.evtetec.opt.DiagCounters", "SLX_CUT", null},
        {"compat.scalablelux_status.forgot_chunks", "com.evtetec.opt.DiagCounters", "SLX_FORGOT", null},
        {"diag.beardifier_zero", "com.evtetec.opt.DiagCounters", "BEARD_ZEROED", null},
        {"diag.beardifier_emptied", "com.evtetec.opt.DiagCounters", "BEARD_EMPTIED", null},
        {"diag.beardifier_nocontrib", "com.evtetec.opt.DiagCounters", "BEARD_NOCONTRIB", null},
        {"diag.chunk_waits", "com.evtetec.opt.ChunkWaitStats", "CALLS", null},
        {"structure.jigsaw_dup_rewind", "com.evtetec.v263.JigsawDupRewind", "REWOUND", "MISMATCHES"},
        {"structure.jigsaw_dup_rewind.candidates", "com.evtetec.v263.JigsawDupRewind", "CANDIDATES", null},
        {"structure.jigsaw_dup_rewind.dups", "com.evtetec.v263.JigsawDupRewind", "DUPS", null},
        {"structure.jigsaw_dup_rewind.checked", "com.evtetec.v263.JigsawDupRewind", "CHECKED", null},
        {"structure.jigsaw_dup_rewind.fail_checked", "com.evtetec.v263.JigsawDupRewind", "FAIL_CHECKED",
            null},
        {"structure.jigsaw_dup_rewind.fallback", "com.evtetec.v263.JigsawDupRewind", "FALLBACK", null},
        {"structure.jigsaw_dup_rewind.next_ints", "com.evtetec.v263.JigsawDupRewind", "NEXT_INTS", null},
        {"structure.jigsaw_sort_skip", "com.evtetec.v263.JigsawSortSkip", "SKIPPED", "MISMATCHES"},
        {"structure.jigsaw_sort_skip.calls", "com.evtetec.v263.JigsawSortSkip", "CALLS", null},
        {"structure.jigsaw_sort_skip.checked", "com.evtetec.v263.JigsawSortSkip", "CHECKED", null},
        {"terrain.dofill_fast.updates_skipped", "com.evtetec.terrain.v263.DoFillFast", "UPDATES_SKIPPED",
            null},
        {"terrain.dofill_fast.voxels_no_aquifer", "com.evtetec.terrain.v263.DoFillFast", "VOXELS_NO_AQUIFER",
            null},
        {"terrain.improved_noise_fast", "com.evtetec.terrain.ImprovedNoiseFast", "CALLS", "MISMATCHES"},
        {"terrain.tb_ns_collapse262", "com.evtetec.terrain.TerraBlenderNsCollapse262", "COLLAPSED_ONE",
            "MISMATCHES"},
        {"terrain.tb_ns_collapse262.base", "com.evtetec.terrain.TerraBlenderNsCollapse262", "COLLAPSED_BASE",
            null},
        {"terrain.tb_ns_collapse262.multi", "com.evtetec.terrain.TerraBlenderNsCollapse262", "MULTI_NS", null},
        {"terrain.noise_wrap_plan", "com.evtetec.terrain.NoiseWrapPlan", "EXEC_HITS", "MISMATCHES"},
        {"terrain.noise_wrap_plan.full", "com.evtetec.terrain.NoiseWrapPlan", "FULL_DENSITY_SHORTCUTS", null},
        {"terrain.noise_wrap_plan.climate", "com.evtetec.terrain.NoiseWrapPlan", "CLIMATE_SHORTCUTS", null},
        {"terrain.biome_uniform_quart",
            GameVersion.is263() ? "com.evtetec.terrain.v263.BiomeUniformQuart263"
        : "com.evtetec.terrain.BiomeUniformQuart262",
            "UNIFORM_HITS", "MISMATCHES"},
        {"terrain.end_island_cache",
            GameVersion.is263() ? "com.evtetec.terrain.v263.EndIslandCache263"
        : "com.evtetec.terrain.EndIslandCache262",
            "HITS", "MISMATCHES"},
        {"terrain.ruletest_array", "com.evtetec.terrain.v263.RuleTestArray", "CALLS", null},
        {"terrain.perlin_get_fast263", "com.evtetec.terrain.v263.PerlinGetFast263", "CALLS", "MISMATCHES"},
        {"terrain.density_buf_fast", "com.evtetec.terrain.v263.DensityBufferOps", "CALLS", "MISMATCHES"},
        {"terrain.surface_col_fast262", "com.evtetec.terrain.SurfaceBlockColumnFast262", "HITS", "MISMATCHES"},
        {"terrain.surface_col_fast263", "com.evtetec.terrain.v263.MaterialBlockColumnFast263", "HITS",
            "MISMATCHES"},
        {"general.macro_cache.hits", "com.evtetec.terrain.MacroCache", "ENTRY_HITS", null},
        {"general.macro_cache.miss", "com.evtetec.terrain.MacroCache", "ENTRY_MISSES", null},
        {"terrain.banded_height262", "com.evtetec.terrain.BandedIterateColumn262", "BAND1_HITS", "MISMATCHES"},
        {"terrain.banded_height262.fallbacks", "com.evtetec.terrain.BandedIterateColumn262", "BAND2_FALLBACKS",
            null},
        {"heights.pair", "com.evtetec.heightmap.HeightPair", "PAIRS", "MISMATCHES"},
        {"heights.shared_l2", "com.evtetec.heightmap.SharedHeightL2", "HITS", null},
        {"terrain.climate263.exact", "com.evtetec.terrain.v263.ClimateColumns263", "HITS_EXACT", "MISMATCHES"},
        {"terrain.climate263.col", "com.evtetec.terrain.v263.ClimateColumns263", "HITS_COL", null},
        {"terrain.climate263.l2", "com.evtetec.terrain.v263.ClimateColumns263", "HITS_L2", null},
        {"terrain.climate263.bypassed_2d", "com.evtetec.terrain.v263.ClimateColumns263", "BYPASSED_2D", null},
        {"terrain.ore_fast263.empty", "com.evtetec.terrain.v263.OreFeatureFast263", "SKIPPED_EMPTY", null},
        {"terrain.ore_fast263.single", "com.evtetec.terrain.v263.OreFeatureFast263", "SINGLE_HIT", null},
        {"terrain.sky_cut262", "com.evtetec.terrain.SkyCut262", "COLUMNS_CUT", "MISMATCHES"},
        {"terrain.sky_cut262.layers", "com.evtetec.terrain.SkyCut262", "LAYERS_SKIPPED", null},
        {"terrain.sky_cut262.height_tops", "com.evtetec.terrain.SkyCut262", "HEIGHT_TOPS_CUT", null},
        {"terrain.prelim_surface262", "com.evtetec.terrain.FastPrelimSurface262", "CALLS", "MISMATCHES"},
        {"terrain.aquifer_column_263", "com.evtetec.terrain.v263.SurfaceMacroTileCache263", "TILE_HITS",
            "MISMATCHES"},
        {"terrain.aquifer_column_263.tile_fills", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "TILE_FILLS", null},
        {"terrain.aquifer_column_263.tile_checked", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "CHECKED", null},
        {"terrain.aquifer_column_263.wrapped", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "COL_WRAPPED", "COL_MISMATCHES"},
        {"terrain.aquifer_column_263.safe_hits", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "COL_SAFE_RUN_HITS", null},
        {"terrain.aquifer_column_263.band_hits", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "COL_BAND_REUSE_HITS", null},
        {"terrain.aquifer_column_263.checked", "com.evtetec.terrain.v263.SurfaceMacroTileCache263",
            "COL_CHECKED_CHUNKS", null}};
    /**
     * Set by the first start call so that later calls return at once.
     */
    private static volatile boolean started;
    /**
     * Starts empty, and report never returns an empty string (it always begins with "engaged: "),
     * so the first periodic report is always logged; only loop reads or writes this.
     */
    private static volatile String lastLine = "";

    /**
     * Holds only static state, so no instances are made.
     */
    private LeverReport() {
    }

    /**
     * Starts the report thread and the exit hook; later calls do nothing.
     */
    public static void start(Consumer<String> log) {
        // Every call after the first ends here without logging a second header or adding a second
        // thread or hook.
        if (started) {
            return;
        }
        // Set before the try, so a start whose header or thread setup throws is still not
        // attempted again.
        started = true;
        try {
            // The header shows raw property values as given, including ones other than "true", and
            // says nothing about whether those levers exist in this jar.
            log.accept(TAG + "build " + jarName() + ", java "
                    + System.getProperty("java.version") + ", options asked for: "
                    + requested());
            // The 60 s wait and all later reports run on this thread, so start returns to its
            // caller at once.
            Thread t = new Thread(() -> loop(log), "EvteTec-LeverReport");
            // Daemon, because loop never returns on its own and would otherwise keep the JVM from
            // exiting.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // Runs once at JVM shutdown on its own thread and logs report(true) even when it
            // matches lastLine; the inner catch keeps a failing sink from throwing during
            // shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    log.accept(TAG + "at exit: " + report(true));
                } catch (Throwable ignored) {
                }
            }, "EvteTec-LeverReport-exit"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Produces the first report after FIRST_AFTER_MS and then one every PERIOD_MS. It ends only on
     * interrupt or when report or the sink throws; after that no periodic lines follow, though the
     * exit hook still runs.
     */
    private static void loop(Consumer<String> log) {
        try {
            Thread.sleep(FIRST_AFTER_MS);
            while (true) {
                String line = report(false);
                // Counts are part of the text, so any counter change produces a new line; a report
                // is skipped only when every list and every count is unchanged.
                if (!line.equals(lastLine)) {
                    lastLine = line;
                    log.accept(TAG + line);
                }
                // Sleeps after logging, so the gap between reports is PERIOD_MS plus the time
                // report takes.
                Thread.sleep(PERIOD_MS);
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable ignored) {
        }
    }

    /**
     * File name of the jar this class was loaded from.
     */
    private static String jarName() {
        // Reads the location of the code source that loaded this class and keeps the part after
        // the last separator, so a location ending in "/mods/a.jar" yields "a.jar".
        try {
            String loc = LeverReport.class.getProtectionDomain().getCodeSource().getLocation().toString();
            // Takes whichever of '/' or '\\' comes later, so both separator styles work; with
            // neither present, i is -1 and the whole location is kept.
            int i = Math.max(loc.lastIndexOf('/'), loc.lastIndexOf('\\'));
            String name = i >= 0 ? loc.substring(i + 1) : loc;
            // A location ending in a separator, such as a class directory, leaves an empty name,
            // so the full location is returned instead.
            return name.isEmpty() ? loc : name;
        } catch (Throwable t) {
            // Any failure along the chain, for example a code source that is null, gives this
            // fixed text instead of aborting the header.
            return "unknown";
        }
    }

    /**
     * Every structure_omg_optimization.* system property, as sorted key=value pairs.
     */
    private static String requested() {
        // The TreeMap orders entries by suffix, so the header lists them the same way regardless
        // of the iteration order of the Properties.
        Map<String, String> on = new TreeMap<>();
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            // String.valueOf covers any non-String keys or values that were put into the system
            // properties.
            String k = String.valueOf(e.getKey());
            if (k.startsWith(P)) {
                on.put(k.substring(P.length()), String.valueOf(e.getValue()));
            }
        }
        // With no matching property the header says so explicitly instead of printing an empty
        // list.
        if (on.isEmpty()) {
            return "(none by -D, defaults and config only)";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : on.entrySet()) {
            // A single space goes between pairs but not before the first, e.g.
            // "terrain.plateau_cut=true terrain.fiddle_mask=false".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads a field of class c by name through reflection, including private ones via
     * setAccessible, using get(null) so the field must be static. A missing field throws
     * NoSuchFieldException to report's generic catch.
     */
    private static long read(Class<?> c, String field) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        Object v = f.get(null);
        // A LongAdder is summed across its cells, an AtomicLong is read directly, and any boxed
        // Number is widened to long.
        if (v instanceof LongAdder) {
            return ((LongAdder) v).sum();
        }
        if (v instanceof AtomicLong) {
            return ((AtomicLong) v).get();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Any other field type reads as -1; report only acts on values above zero, so such a
        // counter shows neither as engaged nor as a difference.
        return -1;
    }

    /**
     * Builds one report line; atExit drops the "(so far)" note.
     */
    public static String report(boolean atExit) {
        // The four buckets, filled in TABLE order, each become one section of the line.
        List<String> worked = new ArrayList<>();
        List<String> never = new ArrayList<>();
        List<String> diffs = new ArrayList<>();
        List<String> absent = new ArrayList<>();
        // Lever classes are resolved through the same loader that loaded this class.
        ClassLoader cl = LeverReport.class.getClassLoader();
        for (String[] row : TABLE) {
            // Only a value equal to "true", ignoring case, counts as a request; "1" or "yes" do
            // not, even though requested() still lists them.
            boolean asked = "true".equalsIgnoreCase(System.getProperty(P + row[0]));
            long work;
            // Stays 0 for rows whose difference counter is null, so those rows never add a diffs
            // entry.
            long diff = 0;
            try {
                // Passing true runs the lever class's static initialiser if it has not run yet, so
                // its counter fields are set before being read.
                Class<?> c = Class.forName(row[1], true, cl);
                work = read(c, row[2]);
                if (row[3] != null) {
                    diff = read(c, row[3]);
                }
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                if (asked) {
                    absent.add(row[0]);
                }
                continue;   // this build does not carry the lever
            } catch (Throwable t) {
                if (asked) {
                    absent.add(row[0] + "(" + t.getClass().getSimpleName() + ")");
                }
                continue;
            }
            // Sub-counter rows such as "terrain.ore_sky.calls" land here too, so one class can add
            // several entries, e.g. "terrain.ore_sky=40 terrain.ore_sky.calls=900".
            if (work > 0) {
                worked.add(row[0] + "=" + work);
            } else if (asked) {
                never.add(row[0]);
            }
            // The label depends only on the difference counter's name. A FALLBACK of 3 gives
            // "terrain.surface_compile fallbacks=3", while COL_MISMATCHES reads as "MISMATCHES=".
            // A row that uses FALLBACK as its work counter, such as
            // "structure.jigsaw_free_boxes.fallback", appears under engaged instead.
            if (diff > 0) {
                // FALLBACK counters are reported as fallbacks, not as mismatches.
                boolean fallbackOnly = "FALLBACK".equals(row[3]) || "BUILD_FALLBACK".equals(row[3]);
                diffs.add(row[0] + (fallbackOnly ? " fallbacks=" : " MISMATCHES=") + diff);
            }
        }
        // With one busy lever and nothing else to note, the output is "engaged:
        // terrain.plateau_cut=12 | REQUESTED BUT NEVER ENGAGED (so far): - |
        // differences/fallbacks: -". The absent section is appended only when something is in it.
        return "engaged: " + (worked.isEmpty() ? "(none yet)" : String.join(" ", worked))
                + " | REQUESTED BUT NEVER ENGAGED" + (atExit ? "" : " (so far)") + ": "
                + (never.isEmpty() ? "-" : String.join(" ", never))
                + " | differences/fallbacks: " + (diffs.isEmpty() ? "-" : String.join(" ", diffs))
                + (absent.isEmpty() ? "" : " | asked but not in this build: " + String.join(" ", absent));
    }
}
