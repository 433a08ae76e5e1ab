/*
 * Holds the process-wide switches, numeric limits and statistics counters that the optimization
 * code reads and updates. The switches are volatile static fields filled by reload(), which reads
 * each key through TickBudget's config accessors, puts every boolean but terrainVerify behind the
 * master enabled key, clamps numbers to fixed ranges, and pushes settings into AsyncLog,
 * LogFloodGuard, FarMobJanitor, PortalPrefetch and ClassWarmup. The counters are AtomicLongs that
 * other code increments; the note* helpers fold one timing into a sum and a running maximum.
 * state() and counters() format everything as one-line text, and resetCounters() zeroes the
 * counters here and in several other classes. A static block calls reload() once during class
 * initialization, and SAVEDDATA_STEPS is a shared queue of pending saved-data steps.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.GameVersion;
import com.evtetec.roguelike.RoguelikeFastWorldReader;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.tickbudget.TickBudget;
import com.evtetec.util.AsyncLog;
import com.evtetec.util.LogFloodGuard;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;

/**
 * Runtime switches and counters for the optimizations. The switches are read from the
 * config and re-read by {@link #reload()}; {@link #state()} and {@link #counters()} report them.
 */
public final class OmgOpt {
    static final boolean HEIGHT_BANDS_DEFAULT = false;
    static final boolean RANGE_SPLIT_DEFAULT = false;
    /**
     * Upper bound for roguelike.chunk_guard.margin; configChunkMargin clamps with its own literal
     * 32 rather than this constant, so the two values have to be changed together.
     */
    public static final int MAX_CHUNK_MARGIN = 32;

    // ---- universal module switches -----------------------------------------
    public static volatile boolean who = TickBudget.configBool("universal.who", true);
    /**
     * These initializers, like those of who and the carpet-sky switches, read their keys without
     * the master enabled check. The static block's reload() runs later in class initialization and
     * overwrites every one of them with the master-gated result. With enabled=false they therefore
     * end up off, even though the initializer read true.
     */
    public static volatile boolean whoFunctions = TickBudget.configBool("universal.who_functions", true);
    public static volatile boolean asyncLog = TickBudget.configBool("universal.async_log", true);
    public static volatile boolean logFloodGuard = TickBudget.configBool("universal.log_flood_guard", true);
    /**
     * Kept within 20..200 ms, so a configured 500 becomes 200 and 5 becomes 20. whoLogS below is
     * clamped the same way to 10..3600 s, and configWhoIntervalMs and configWhoLogS repeat both
     * clamps for reload().
     */
    public static volatile int whoIntervalMs = Math.max(20, Math.min(200, TickBudget.configInt("universal.who_interval_ms", 100)));
    public static volatile int whoLogS = Math.max(10, Math.min(3600, TickBudget.configInt("universal.who_log_s", 300)));

    // ---- carpet sky ---------------------------------------------------------
    public static volatile boolean carpetSkyOpt = TickBudget.configBool("universal.carpetsky_opt", true);
    public static volatile boolean carpetSkyVerify = TickBudget.configBool("universal.carpetsky_verify", false);
    /**
     * Carpet-sky counters, printed together by counters() under carpet sky coral and zeroed by
     * resetCounters().
     */
    public static final AtomicLong CARPETSKY_SKIPPED = new AtomicLong();
    public static final AtomicLong CARPETSKY_CALCULATED = new AtomicLong();
    public static final AtomicLong CARPETSKY_CONV_SKIPPED = new AtomicLong();
    public static final AtomicLong CARPETSKY_VERIFIED = new AtomicLong();
    public static final AtomicLong CARPETSKY_MISMATCH = new AtomicLong();

    // ---- lithostitched ------------------------------------------------------
    public static volatile boolean lithostitchedOpt = true;
    /**
     * Starts false, just as lithostitchedOpt starts true; reload() replaces both with the
     * master-gated config values during class initialization.
     */
    public static volatile boolean lithostitchedVerify = false;
    public static final AtomicLong LITHOSTITCHED_OPT_CALLS = new AtomicLong();
    public static final AtomicLong LITHOSTITCHED_VERIFIED = new AtomicLong();
    public static final AtomicLong LITHOSTITCHED_MISMATCH = new AtomicLong();

    // ---- entity block smoothing ---------------------------------------------
    public static volatile boolean entityBlockSmoothing = false;
    public static final AtomicLong ENTITY_BLOCK_CHECKS_SKIPPED = new AtomicLong();

    /**
     * Switches declared without an initializer start as false or 0 and get their values when the
     * static block runs reload().
     */
    public static volatile boolean entityIndex;
    public static volatile boolean entityVerify;
    public static volatile boolean predicateFast;
    /**
     * Every verify key read by reload() has false as its config default, so the verify paths stay
     * off unless a key turns them on.
     */
    public static volatile boolean predicateVerify;
    /** Chunk packet budget per tick in ms; 0 means no pacing. */
    public static volatile int chunkSendBudgetMs;

    /**
     * Returns the current volatile value, which changes each time reload() runs.
     */
    public static boolean isEntityBlockSmoothing() { return entityBlockSmoothing; }

    /**
     * Reference point for tickElapsedMs(). It starts at class-load time and is a System.nanoTime
     * value, so it only means something as a difference against another nanoTime reading.
     */
    public static volatile long tickStartNanos = System.nanoTime();

    public static volatile boolean chunkGuard;
    public static volatile boolean chunkPreload;
    /**
     * Kept within 0..32 chunks by configChunkMargin, default 8.
     */
    public static volatile int chunkMargin;
    /**
     * Backed by the universal.nav_walk key. navWalk also needs roguelike enabled and
     * roguelike.nav_walk, so navWalk can only be on when navAuto is.
     */
    public static volatile boolean navAuto;
    public static volatile boolean navWalk;
    public static volatile boolean navVerify;
    public static volatile int navThreshold;
    public static volatile boolean roguelikeFastRead;
    public static volatile boolean roguelikeFastReadVerify;
    public static volatile boolean autosaveSplit;
    public static volatile boolean saveUnsliced;
    public static volatile boolean roguelikeSteppedRooms;
    public static volatile boolean roguelikeSteppedRoomsExtra;
    public static volatile boolean roguelikeAirFlag18;
    public static volatile boolean roguelikeVerticalGate;
    /**
     * 16..256 when roguelike is enabled (default 64); fixed at 64 when it is not.
     */
    public static volatile int roguelikeVerticalDistance;
    public static volatile boolean roguelikeLoadedRoomsCache;
    public static volatile boolean roguelikeFloorSlicing;
    public static volatile boolean spawnerVerticalClamp;
    /**
     * Same 16..256 range and default 64 as the roguelike distance, but gated by the master switch
     * instead.
     */
    public static volatile int spawnerVerticalDistance;
    public static volatile boolean spawnerChunkPacing;
    /**
     * 0..1000 when the master switch is on, default 8; 0 when it is off.
     */
    public static volatile int autosaveSavesPerTick;
    public static volatile boolean mobCountBound;
    /**
     * mobCountBoundChunks is kept within 500..200000 (default 14000) and mobCountBoundDistance
     * within 128..1024 (default 192). With the master switch off, both fall back to those defaults
     * rather than to 0.
     */
    public static volatile int mobCountBoundChunks;
    public static volatile int mobCountBoundDistance;
    public static volatile boolean asyncLevelSave;
    public static volatile boolean asyncPlayerSave;
    public static volatile boolean autosaveReconcile;
    /**
     * counters() prints AUTOSAVE_ENTITY_RESAVED as entity chunks stored again after the sweep;
     * resetCounters() zeroes all three autosave counters.
     */
    public static final AtomicLong AUTOSAVE_ENTITY_RESAVED = new AtomicLong();
    public static final AtomicLong AUTOSAVE_RECONCILE_NANOS = new AtomicLong();
    public static final AtomicLong AUTOSAVE_RECONCILE_MAX_NANOS = new AtomicLong();
    /**
     * Incremented by isDragonPart() each time it is handed an ender dragon part.
     */
    public static final AtomicLong MOBCOUNT_PARTS_SKIPPED = new AtomicLong();

    /**
     * Records one advancements save taking ns nanoseconds, using the worker counters when async is
     * true and the server-thread ones otherwise. Each of the three updates is atomic on its own
     * but not together, so a concurrent counters() can see the count bumped before the time is
     * added. The maximum uses accumulateAndGet with Math::max: with 5_000_000 stored, an ns of
     * 3_000_000 leaves it unchanged, while 8_000_000 replaces it.
     */
    public static void noteAdvancementsSave(long ns, boolean async) {
        (async ? ADVANCEMENTS_ASYNC_SAVES : ADVANCEMENTS_SAVES).incrementAndGet();
        (async ? ADVANCEMENTS_ASYNC_NANOS : ADVANCEMENTS_NANOS).addAndGet(ns);
        (async ? ADVANCEMENTS_ASYNC_MAX_NANOS : ADVANCEMENTS_MAX_NANOS).accumulateAndGet(ns, Math::max);
    }

    /**
     * Same three-way update as noteAdvancementsSave, applied to the stats counters and split the
     * same way by async.
     */
    public static void noteStatsSave(long ns, boolean async) {
        (async ? STATS_ASYNC_SAVES : STATS_SAVES).incrementAndGet();
        (async ? STATS_ASYNC_NANOS : STATS_NANOS).addAndGet(ns);
        (async ? STATS_ASYNC_MAX_NANOS : STATS_MAX_NANOS).accumulateAndGet(ns, Math::max);
    }

    // ---- player-file saves handed to the worker -----------------------------
    public static final AtomicLong ADVANCEMENTS_ASYNC_SAVES = new AtomicLong();
    /**
     * Sums are in nanoseconds. counters() divides them by 1_000_000 and shows whole milliseconds,
     * so a total of 999_999 ns prints as 0 ms.
     */
    public static final AtomicLong ADVANCEMENTS_ASYNC_NANOS = new AtomicLong();
    public static final AtomicLong ADVANCEMENTS_ASYNC_MAX_NANOS = new AtomicLong();
    public static final AtomicLong STATS_ASYNC_SAVES = new AtomicLong();
    public static final AtomicLong STATS_ASYNC_NANOS = new AtomicLong();
    public static final AtomicLong STATS_ASYNC_MAX_NANOS = new AtomicLong();
    // ---- player-file saves on the server thread -----------------------------
    public static final AtomicLong ADVANCEMENTS_SAVES = new AtomicLong();
    public static final AtomicLong ADVANCEMENTS_NANOS = new AtomicLong();
    public static final AtomicLong ADVANCEMENTS_MAX_NANOS = new AtomicLong();
    public static final AtomicLong STATS_SAVES = new AtomicLong();
    public static final AtomicLong STATS_NANOS = new AtomicLong();
    public static final AtomicLong STATS_MAX_NANOS = new AtomicLong();
    // ---- saved data sweep ---------------------------------------------------
    public static volatile boolean savedDataSlice;

    /** A saved-data step; {@code run(true)} is used when the pending steps are drained all at once. */
    @FunctionalInterface
    public interface SavedDataStep extends Runnable {
        /**
         * Runs the step with draining true when SavedDataSteps.drainAll() calls it, and false on
         * the plain Runnable path, so an implementation can tell the two apart. As the single
         * abstract method, this is what a lambda implements.
         */
        void run(boolean draining);

        @Override
        default void run() {
            // A SavedDataStep used as a plain Runnable, for example taken by poll() and then
            // run(), lands here with draining set to false.
            run(false);
        }
    }

    /** Pending saved-data steps, taken one at a time or drained together. */
    public static final class SavedDataSteps extends CopyOnWriteArrayList<Runnable> {
        /**
         * Removes and returns the oldest step, or null when there is none. synchronized only
         * serializes poll() callers with each other; add(), clear() and drainAll() do not take
         * this monitor and go through the list's own locking.
         */
        public synchronized Runnable poll() {
            if (isEmpty()) {
                return null;
            }
            try {
                // Each remove on a CopyOnWriteArrayList copies the backing array, so taking n
                // steps one at a time costs on the order of n squared element copies.
                return remove(0);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Runs every step present when iteration starts, in list order, and then empties the list.
         */
        public void drainAll() {
            // The enhanced for loop over a CopyOnWriteArrayList walks a snapshot taken when the
            // loop begins, so changes made to the list during the drain never throw
            // ConcurrentModificationException.
            for (Runnable step : this) {
                try {
                    // A SavedDataStep is told it is being drained through run(true). The continue
                    // skips the plain run() below, which would otherwise call run(false) on the
                    // same step a second time.
                    if (step instanceof SavedDataStep sds) {
                        sds.run(true);
                        continue;
                    }
                    step.run();
                } catch (Throwable t) {
                    EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] error running saved data step on drain: {}",
                            t.toString());
                }
            }
            // Steps leave the list only here, after all of them have run, so a step that threw is
            // still dropped and will not be retried.
            clear();
        }
    }

    /**
     * One process-wide queue of saved-data steps; poll() and drainAll() are the two ways a step
     * leaves it.
     */
    public static final SavedDataSteps SAVEDDATA_STEPS = new SavedDataSteps();
    public static final AtomicLong SAVEDDATA_SWEEPS = new AtomicLong();
    public static volatile boolean savedDataEverSwept;
    public static volatile boolean savedDataVerify;
    public static final AtomicLong SAVEDDATA_ENCODED = new AtomicLong();
    public static final AtomicLong SAVEDDATA_ENCODE_NANOS = new AtomicLong();
    /**
     * Largest single-tick sweep time, raised through noteSavedDataTick(); counters() prints it in
     * whole milliseconds.
     */
    public static final AtomicLong SAVEDDATA_MAX_TICK_NANOS = new AtomicLong();
    /**
     * The SAVEDDATA_VANILLA_* counters time the game's own all-at-once encode, apart from the
     * sliced SAVEDDATA_ENCODE_NANOS, so counters() can show the two side by side.
     */
    public static final AtomicLong SAVEDDATA_VANILLA_COLLECTS = new AtomicLong();
    public static final AtomicLong SAVEDDATA_VANILLA_NANOS = new AtomicLong();
    public static final AtomicLong SAVEDDATA_VANILLA_MAX_NANOS = new AtomicLong();
    /**
     * counters() explains a SAVEDDATA_VERIFY_MISMATCH as an entry that changed between the start
     * of the sweep and its encode, with the current bytes written.
     */
    public static final AtomicLong SAVEDDATA_VERIFY_ENTRIES = new AtomicLong();
    public static final AtomicLong SAVEDDATA_VERIFY_MISMATCH = new AtomicLong();
    public static volatile boolean roguelikeBranchOpt;
    public static volatile boolean roguelikeNearestOpt;
    public static volatile boolean neighborGuard;
    public static volatile boolean dormantTickers;
    public static volatile boolean dormantTickersVerify;
    public static volatile boolean roguelikeNearestVerify;
    public static volatile boolean entityTagGuard;
    public static volatile boolean typeTagIndex;
    public static volatile boolean nbtKeyFilter;
    public static volatile boolean c2meEnabled;
    public static volatile boolean c2meAutoSaveRateLimit;
    /**
     * 1..100 ms when c2me is enabled (default 20); 0 when c2me or the master switch is off.
     */
    public static volatile int c2meAutoSaveRateLimitMs;
    public static volatile boolean c2meRegionBoundaryGuard;
    public static volatile boolean suppressUnsafeReadWarnings;

    /**
     * Keeps SAVEDDATA_MAX_TICK_NANOS at the largest ns seen, and a smaller ns leaves it unchanged.
     * accumulateAndGet retries internally until its update lands, so concurrent callers need no
     * lock.
     */
    public static void noteSavedDataTick(long ns) {
        SAVEDDATA_MAX_TICK_NANOS.accumulateAndGet(ns, Math::max);
    }

    /**
     * Same running maximum, kept for the vanilla all-at-once encode time.
     */
    public static void noteSavedDataVanillaMax(long ns) {
        SAVEDDATA_VANILLA_MAX_NANOS.accumulateAndGet(ns, Math::max);
    }

    /** True for ender dragon parts, which are counted as skipped. */
    public static boolean isDragonPart(Object entity) {
        // Only EnderDragonPart instances match. Each match bumps MOBCOUNT_PARTS_SKIPPED once per
        // call, so asking twice about the same part counts it twice. Any other object, and null,
        // returns false without counting.
        if (entity instanceof EnderDragonPart) {
            MOBCOUNT_PARTS_SKIPPED.incrementAndGet();
            return true;
        }
        return false;
    }

    /**
     * Printed last by counters() as c2me unsafe reads muted.
     */
    public static final AtomicLong UNSAFE_READS_MUTED = new AtomicLong();
    public static volatile boolean nettyChunkCoalesce;
    public static final AtomicLong NETTY_BATCHES_COALESCED = new AtomicLong();
    public static volatile boolean dropUnstuckScan;
    public static volatile boolean terrainBeardifier;
    public static volatile boolean terrainVerify;
    public static volatile boolean terrainAquifer;
    public static volatile boolean terrainBiomeMemo;
    public static volatile boolean terrainCornerCache;
    public static volatile boolean fastPaletteNbt;
    public static volatile boolean jitTuning;
    public static volatile boolean playerTrackerReplay;
    public static volatile boolean playerTrackerReplayVerify;
    public static volatile boolean structurePiecePrecheck;
    public static volatile boolean terrainClimateColumns;
    public static volatile boolean terrainBiomeDepthGroups;
    public static volatile boolean terrainAquiferUniform;
    public static volatile boolean terrainBeardifierGuard;
    public static volatile boolean terrainSkyCells;
    public static volatile boolean terrainSolidCells;
    public static volatile boolean terrainInterpSkip;
    public static volatile boolean terrainInterpSkipVein;
    public static volatile boolean terrainSolidVeinRule;
    public static volatile boolean terrainSolidNoodleRule;
    public static volatile boolean terrainBeardReach;
    public static volatile boolean terrainCornerPrefetch;
    public static volatile boolean terrainPlateauCut;
    public static volatile boolean structureStartPrefetch;
    public static volatile boolean terrainNoisePrefetch;
    public static volatile boolean terrainBeardSign;
    public static volatile boolean terrainSkyCellsStraddle;
    public static volatile boolean terrainSkyCellsLow;
    public static volatile boolean terrainSolidNoodleBound;
    public static volatile boolean structureJigsawListCache;
    public static volatile boolean ringsDiskCache;
    public static volatile boolean terrainAccessCache;
    public static volatile boolean templateHotSet;
    /**
     * 0..16 when the master switch is on, default 4; 0 when it is off.
     */
    public static volatile int spawnWarmupRadius;
    public static volatile boolean spawnWarmupIdle;
    public static volatile boolean terrainNoiseVolume;
    public static volatile boolean terrainInterpCache;
    public static volatile boolean terrainVeinInert;
    public static volatile boolean terrainRulePrune;
    public static volatile boolean terrainRulePruneYield;
    public static volatile boolean terrainSkyTruncate;
    public static volatile boolean terrainHeightBands;
    public static volatile boolean terrainRangeSplit;
    public static volatile boolean terrainDoFillSky;
    public static volatile boolean terrainBiolithCols;
    public static volatile boolean terrainSurfaceDeep263;
    public static volatile boolean entityTrackingOpt;
    public static volatile boolean entityTrackIndex;
    public static volatile boolean entityTrackVerify;
    public static volatile boolean brainBehaviorReuse;
    public static volatile boolean farMobAiPacing;
    public static final AtomicLong FAR_MOB_AI_PACED = new AtomicLong();
    public static volatile boolean dynamicGoalPacing;
    /**
     * This initializer and the interval's 4 run before the static block, so reload() replaces them
     * with config values. The range is an integer key widened to double, neither clamped nor gated
     * by the master switch.
     */
    public static volatile double dynamicGoalPacingRange = 32.0;
    /**
     * At least 2 after reload(), with no upper bound, so a configured 1 or 0 becomes 2.
     */
    public static volatile int dynamicGoalPacingInterval = 4;
    public static final AtomicLong GOAL_SELECTOR_PACED = new AtomicLong();
    public static volatile boolean animalBrainPacing;
    public static final AtomicLong ANIMAL_BRAIN_PACED = new AtomicLong();
    public static volatile boolean spawnerStructureFastpath;
    public static final AtomicLong SPAWNER_FASTPATH_HITS = new AtomicLong();
    public static final AtomicLong C2ME_REGION_GUARD_ANSWERS = new AtomicLong();
    public static final AtomicLong C2ME_AUTOSAVE_POLLS_LIMITED = new AtomicLong();
    public static volatile boolean spawnerStructureFastpathVerify;
    public static final AtomicLong SPAWNER_FASTPATH_VERIFIED = new AtomicLong();
    public static final AtomicLong SPAWNER_FASTPATH_MISMATCH = new AtomicLong();
    public static volatile boolean friendsAndFoesOpt;

    /**
     * Returns the current volatile value, which changes each time reload() runs.
     */
    public static boolean isFarMobAiPacing() { return farMobAiPacing; }

    public static final AtomicLong FRIENDS_AND_FOES_THROTTLED = new AtomicLong();
    public static volatile boolean ticketActiveCache;
    public static volatile boolean ticketActiveVerify;
    /**
     * At least 1 (default 100) with the master switch on; 100 when it is off.
     */
    public static volatile int ticketActiveVerifyInterval;
    /**
     * counters() prints a literal 400 in its forced after 400 ticks text, so that text does not
     * follow this constant if the constant changes.
     */
    public static final int MAX_CHUNK_DEFERS = 400;

    static {
        // Runs reload() while the class initializes. Static initializers run in source order, so
        // every switch above already holds its initializer value, which reload() then overwrites.
        // The counters declared below this block are still null at this point, so reload() must
        // not touch them. A switch given an initializer below this block would overwrite the value
        // reload() had just set.
        reload();
    }

    // ---- counters -----------------------------------------------------------
    public static final AtomicLong ENTITY_FAST = new AtomicLong();
    public static final AtomicLong ENTITY_EMPTY = new AtomicLong();
    public static final AtomicLong ENTITY_SKIPPED = new AtomicLong();
    public static final AtomicLong ENTITY_VERIFIED = new AtomicLong();
    /**
     * counters() prints these two together as entity lists swapped and the entities in them, under
     * the bounded mob count.
     */
    public static final AtomicLong MOBCOUNT_SWAPPED = new AtomicLong();
    public static final AtomicLong MOBCOUNT_SWAPPED_ENTITIES = new AtomicLong();
    public static final AtomicLong ENTITY_MISMATCH = new AtomicLong();
    public static final AtomicLong TAGIDX_FAST = new AtomicLong();
    public static final AtomicLong TAGIDX_EMPTY = new AtomicLong();
    public static final AtomicLong TAGIDX_SKIPPED = new AtomicLong();
    public static final AtomicLong TAGIDX_DECLINED = new AtomicLong();
    public static final AtomicLong TAGIDX_VERIFIED = new AtomicLong();
    public static final AtomicLong TAGIDX_MISMATCH = new AtomicLong();
    public static final AtomicLong NBT_FILTERED = new AtomicLong();
    public static final AtomicLong NBT_SKIPPED = new AtomicLong();
    public static final AtomicLong NBT_REDONE = new AtomicLong();
    public static final AtomicLong NBT_VERIFIED = new AtomicLong();
    public static final AtomicLong NBT_MISMATCH = new AtomicLong();
    public static final AtomicLong NBT_PRED_FILTERED = new AtomicLong();
    public static final AtomicLong PRED_FAST = new AtomicLong();
    public static final AtomicLong PRED_FALLBACK = new AtomicLong();
    public static final AtomicLong PRED_VERIFIED = new AtomicLong();
    public static final AtomicLong PRED_MISMATCH = new AtomicLong();
    /**
     * counters() divides CHUNKSEND_NANOS by CHUNKSEND_SENT to get a per-chunk figure in
     * microseconds. CHUNKSEND_MAX_NS holds the longest batch and is shown in whole milliseconds.
     */
    public static final AtomicLong CHUNKSEND_BATCHES = new AtomicLong();
    public static final AtomicLong CHUNKSEND_PACED = new AtomicLong();
    public static final AtomicLong CHUNKSEND_DEFERRED = new AtomicLong();
    public static final AtomicLong CHUNKSEND_SENT = new AtomicLong();
    public static final AtomicLong CHUNKSEND_NANOS = new AtomicLong();
    public static final AtomicLong CHUNKSEND_MAX_NS = new AtomicLong();
    public static final AtomicLong NAV_WINDOWS = new AtomicLong();
    public static final AtomicLong NAV_AUTO = new AtomicLong();
    public static final AtomicLong NAV_REBUILDS = new AtomicLong();
    public static final AtomicLong NAV_GIVEUPS = new AtomicLong();
    public static final AtomicLong NAV_MOBS = new AtomicLong();
    public static final AtomicLong NAV_ARMED = new AtomicLong();
    public static final AtomicLong NAV_BLOCKS = new AtomicLong();
    public static final AtomicLong NAV_TESTED = new AtomicLong();
    public static final AtomicLong NAV_ASKS = new AtomicLong();
    public static final AtomicLong NAV_STALE = new AtomicLong();
    public static final AtomicLong NAV_RECOMPUTED = new AtomicLong();
    /**
     * counters() prints NAV_NANOS as a total containing NAV_RECONCILE_NANOS and NAV_ASK_NANOS.
     * NAV_OPEN_NANOS is printed as extra time on top of that total.
     */
    public static final AtomicLong NAV_NANOS = new AtomicLong();
    public static final AtomicLong NAV_REUSED = new AtomicLong();
    public static final AtomicLong NAV_RECONCILE_NANOS = new AtomicLong();
    public static final AtomicLong NAV_ASK_NANOS = new AtomicLong();
    public static final AtomicLong NAV_OPEN_NANOS = new AtomicLong();
    public static final AtomicLong NAV_VERIFIED = new AtomicLong();
    public static final AtomicLong NAV_MISMATCH = new AtomicLong();
    public static final AtomicLong NAV_ERRORS = new AtomicLong();
    public static final AtomicLong NAV_EXPIRED = new AtomicLong();
    public static final AtomicLong CHUNK_DEFERRED = new AtomicLong();
    public static final AtomicLong CHUNK_FORCED = new AtomicLong();
    public static final AtomicLong CHUNK_REQUESTED = new AtomicLong();
    public static final AtomicLong ROGUELIKE_VERTICAL_DEFERRED = new AtomicLong();
    public static final AtomicLong ROGUELIKE_VERTICAL_FORCED = new AtomicLong();
    public static final AtomicLong ROGUELIKE_FLOORS_SLICED = new AtomicLong();
    public static final AtomicLong ROGUELIKE_DUNGEONS_COMPLETED = new AtomicLong();
    public static final AtomicLong ROGUELIKE_SESSION_FALLBACKS = new AtomicLong();
    public static final AtomicLong LOADED_ROOMS_FAST = new AtomicLong();
    public static final AtomicLong LOADED_ROOMS_VANILLA = new AtomicLong();
    public static final AtomicLong SPAWNER_VERTICAL_CULLED = new AtomicLong();
    public static final AtomicLong SPAWNER_PACED_CHUNKS = new AtomicLong();
    public static final AtomicLong SPAWNER_MOBCAP_SKIPPED = new AtomicLong();
    public static final AtomicLong SPAWNER_LOCAL_CAP_SKIPPED = new AtomicLong();
    public static final AtomicLong MOBCOUNT_BOUNDED_TICKS = new AtomicLong();
    public static final AtomicLong AUTOSAVE_SAVES = new AtomicLong();
    public static final AtomicLong MOBCOUNT_CALLS = new AtomicLong();
    public static final AtomicLong MOBCOUNT_NANOS = new AtomicLong();
    /**
     * A maximum rather than a sum, raised through noteMobCountMax(). resetCounters() sets it back
     * to 0, so the next recorded time starts a new maximum.
     */
    public static final AtomicLong MOBCOUNT_MAX_NS = new AtomicLong();
    public static final AtomicLong TRACKED_ENTITY_FAST_CULLED = new AtomicLong();
    public static final AtomicLong SECTION_POS_REUSED = new AtomicLong();
    public static final AtomicLong BRAIN_TICK_REUSED = new AtomicLong();
    public static final AtomicLong NEAREST_FAST = new AtomicLong();
    public static final AtomicLong NEAREST_VERIFIED = new AtomicLong();
    public static final AtomicLong NEAREST_MISMATCH = new AtomicLong();
    public static final AtomicLong NEAREST_ERRORS = new AtomicLong();
    public static final AtomicLong DORMANT_CALLS = new AtomicLong();
    public static final AtomicLong DORMANT_REBUILDS = new AtomicLong();
    public static final AtomicLong DORMANT_EPOCH_REBUILDS = new AtomicLong();
    public static final AtomicLong DORMANT_SWEEPS = new AtomicLong();
    public static final AtomicLong DORMANT_OTHER_REBUILDS = new AtomicLong();
    public static final AtomicLong DORMANT_APPENDED = new AtomicLong();
    public static final AtomicLong DORMANT_REMOVED = new AtomicLong();
    public static final AtomicLong DORMANT_ACTIVE = new AtomicLong();
    public static final AtomicLong DORMANT_TOTAL = new AtomicLong();
    public static final AtomicLong DORMANT_VERIFIED = new AtomicLong();
    public static final AtomicLong DORMANT_MISMATCH = new AtomicLong();
    public static final AtomicLong DORMANT_ERRORS = new AtomicLong();
    public static final AtomicLong DORMANT_SENTINEL = new AtomicLong();
    public static final AtomicLong DORMANT_NANOS = new AtomicLong();
    /**
     * This is the one dormant counter that resetCounters() leaves alone; counters() labels it as
     * updates since start.
     */
    public static final AtomicLong DORMANT_TRACKER_CALLS = new AtomicLong();
    public static final AtomicLong DORMANT_FLIPS = new AtomicLong();
    public static final AtomicLong DORMANT_LIVE_SWITCHES = new AtomicLong();
    /**
     * TICKET_ACTIVE_TRUE counts a subset of TICKET_ACTIVE_COUNT and is printed in parentheses
     * after it.
     */
    public static final AtomicLong TICKET_ACTIVE_COUNT = new AtomicLong();
    public static final AtomicLong TICKET_ACTIVE_TRUE = new AtomicLong();
    public static final AtomicLong TICKET_ACTIVE_VERIFIED = new AtomicLong();
    public static final AtomicLong TICKET_ACTIVE_MISMATCH = new AtomicLong();

    /** Re-reads every switch from the config. */
    public static void reload() {
        // Each assignment is a separate volatile write with no lock, so a thread reading during
        // reload() can see some switches already new and others still old. Each config* helper
        // calls TickBudget again, so the master key is looked up once per switch rather than once
        // per reload().
        entityIndex = configEntityIndex();
        entityVerify = configEntityVerify();
        predicateFast = configPredicateFast();
        predicateVerify = configPredicateVerify();
        chunkSendBudgetMs = configChunkSendBudgetMs();
        chunkGuard = configChunkGuard();
        // chunkPreload has no helper of its own. It needs roguelike enabled plus
        // roguelike.chunk_guard.preload, and does not depend on chunkGuard.
        chunkPreload = configRoguelike() && TickBudget.configBool("roguelike.chunk_guard.preload", true);
        chunkMargin = configChunkMargin();
        navAuto = configNavAuto();
        navWalk = configNavWalk();
        navVerify = configNavVerify();
        navThreshold = configNavThreshold();
        roguelikeFastRead = configRoguelikeFastRead();
        roguelikeFastReadVerify = configRoguelikeFastReadVerify();
        autosaveSplit = configAutosaveSplit();
        roguelikeSteppedRooms = configRoguelikeSteppedRooms();
        roguelikeSteppedRoomsExtra = configRoguelikeSteppedRoomsExtra();
        roguelikeAirFlag18 = configRoguelikeAirFlag18();
        roguelikeVerticalGate = configRoguelikeVerticalGate();
        roguelikeVerticalDistance = configRoguelikeVerticalDistance();
        roguelikeLoadedRoomsCache = configRoguelikeLoadedRoomsCache();
        roguelikeFloorSlicing = configRoguelikeFloorSlicing();
        spawnerVerticalClamp = configSpawnerVerticalClamp();
        spawnerVerticalDistance = configSpawnerVerticalDistance();
        spawnerChunkPacing = configSpawnerChunkPacing();
        autosaveSavesPerTick = configAutosaveSavesPerTick();
        mobCountBound = configMobCountBound();
        mobCountBoundChunks = configMobCountBoundChunks();
        mobCountBoundDistance = configMobCountBoundDistance();
        asyncLevelSave = configAsyncLevelSave();
        asyncPlayerSave = configAsyncPlayerSave();
        // These three saved-data and autosave switches are computed inline; savedDataVerify uses
        // the same expression as configSavedDataVerify().
        savedDataSlice = configMaster() && TickBudget.configBool("universal.savedata_slice", true);
        savedDataVerify = configMaster() && TickBudget.configBool("universal.savedata_verify", false);
        autosaveReconcile = configMaster() && TickBudget.configBool("universal.autosave_slice.reconcile", true);
        roguelikeBranchOpt = configRoguelikeBranchOpt();
        roguelikeNearestOpt = configRoguelikeNearestOpt();
        neighborGuard = configNeighborGuard();
        dormantTickers = configDormantTickers();
        dormantTickersVerify = configDormantTickersVerify();
        // FarMobJanitor.reload() runs partway through. Any OmgOpt switch it reads has its new
        // value if assigned above this call and its previous value if assigned below it.
        FarMobJanitor.reload();
        roguelikeNearestVerify = configRoguelikeNearestVerify();
        entityTagGuard = configEntityTagGuard();
        typeTagIndex = configTypeTagIndex();
        nbtKeyFilter = configNbtKeyFilter();
        c2meEnabled = configC2me();
        c2meAutoSaveRateLimit = configC2meAutoSaveRateLimit();
        c2meAutoSaveRateLimitMs = configC2meAutoSaveRateLimitMs();
        c2meRegionBoundaryGuard = configC2meRegionBoundaryGuard();
        suppressUnsafeReadWarnings = configSuppressUnsafeReadWarnings();
        nettyChunkCoalesce = configNettyChunkCoalesce();
        dropUnstuckScan = configDropUnstuckScan();
        // If terrain.beardifier_filter is not set, the default comes from
        // beardifierFilterDefault(), which depends on the running game version.
        terrainBeardifier = configMaster()
                && TickBudget.configBool("terrain.beardifier_filter", beardifierFilterDefault());
        // terrain.verify is the only boolean here read without the master enabled check, so it can
        // be on even when enabled is false.
        terrainVerify = TickBudget.configBool("terrain.verify", false);
        terrainAquifer = configMaster() && TickBudget.configBool("terrain.aquifer_decorator", true);
        terrainBiomeMemo = configMaster() && TickBudget.configBool("terrain.biome_memo", true);
        terrainCornerCache = configMaster() && TickBudget.configBool("terrain.corner_cache", true);
        fastPaletteNbt = configMaster() && TickBudget.configBool("universal.fast_palette_nbt", true);
        jitTuning = configMaster() && TickBudget.configBool("universal.jit_tuning", true);
        terrainClimateColumns = configMaster() && TickBudget.configBool("terrain.climate_column_cache", true);
        terrainBiomeDepthGroups = configMaster() && TickBudget.configBool("terrain.biome_depth_groups", false);
        terrainAquiferUniform = configMaster() && TickBudget.configBool("terrain.aquifer_uniform", false);
        terrainBeardifierGuard = configMaster() && TickBudget.configBool("terrain.beardifier_guard", false);
        terrainSkyCells = configMaster() && TickBudget.configBool("terrain.sky_cells", true);
        terrainSolidCells = configMaster() && TickBudget.configBool("terrain.solid_cells", true);
        terrainInterpSkip = configMaster() && TickBudget.configBool("terrain.interp_skip", false);
        // Reads terrainInterpSkip, assigned on the line just above, so this line must stay after
        // it. With interp_skip off, the vein variant is off whatever its own key says.
        terrainInterpSkipVein = terrainInterpSkip && TickBudget.configBool("terrain.interp_skip_vein", false);
        terrainSolidVeinRule = configMaster() && TickBudget.configBool("terrain.solid_vein_rule", false);
        terrainSolidNoodleRule = configMaster() && TickBudget.configBool("terrain.solid_noodle_rule", false);
        terrainBeardReach = configMaster() && TickBudget.configBool("terrain.beard_reach", false);
        terrainCornerPrefetch = configMaster() && TickBudget.configBool("terrain.corner_prefetch", false);
        terrainPlateauCut = configMaster() && TickBudget.configBool("terrain.plateau_cut", false);
        structureStartPrefetch = configMaster() && TickBudget.configBool("structure.start_prefetch", false);
        terrainNoisePrefetch = configMaster() && TickBudget.configBool("terrain.noise_prefetch", false);
        // Depends on terrainBeardReach, assigned a few lines earlier. Moving this line above that
        // one would use the previous reload's value.
        terrainBeardSign = terrainBeardReach && TickBudget.configBool("terrain.beard_reach_sign", false);
        terrainSkyCellsStraddle =
                configMaster() && TickBudget.configBool("terrain.sky_cells_low_straddle", false);
        terrainSkyCellsLow = configMaster() && TickBudget.configBool("terrain.sky_cells_low", false);
        terrainSolidNoodleBound = configMaster() && TickBudget.configBool("terrain.solid_noodle_bound", true);
        structureJigsawListCache = configMaster() && TickBudget.configBool("structure.jigsaw_list_cache", true);
        ringsDiskCache = configMaster() && TickBudget.configBool("structure.rings_disk_cache", true);
        terrainAccessCache = configMaster() && TickBudget.configBool("terrain.access_cache", true);
        templateHotSet = configMaster() && TickBudget.configBool("universal.template_hotset", true);
        spawnWarmupRadius = configSpawnWarmupRadius();
        spawnWarmupIdle = configMaster() && TickBudget.configBool("universal.spawn_warmup_idle", true);
        terrainNoiseVolume = configMaster() && TickBudget.configBool("terrain.noise_volume", true);
        terrainInterpCache = configMaster() && TickBudget.configBool("terrain.interp_cache", false);
        terrainVeinInert = configMaster() && TickBudget.configBool("terrain.vein_skip", true);
        terrainRulePrune = configMaster() && TickBudget.configBool("terrain.rule_prune", true);
        terrainRulePruneYield = configMaster() && TickBudget.configBool("terrain.rule_prune_yield", true);
        terrainSkyTruncate = configMaster() && TickBudget.configBool("terrain.sky_truncate", true);
        terrainHeightBands = configMaster() && TickBudget.configBool("terrain.height_bands", false);
        terrainRangeSplit = configMaster() && TickBudget.configBool("terrain.range_split", false);
        terrainDoFillSky = configMaster() && TickBudget.configBool("terrain.dofill_sky_skip", false);
        terrainBiolithCols = configMaster() && TickBudget.configBool("terrain.biolith_cols", false);
        terrainSurfaceDeep263 = configMaster() && TickBudget.configBool("terrain.surface_deep263", false);
        playerTrackerReplay = configMaster()
                && TickBudget.configBool("universal.player_tracker_replay", false);
        playerTrackerReplayVerify = configMaster()
                && TickBudget.configBool("universal.player_tracker_replay_verify", false);
        structurePiecePrecheck = configMaster()
                && TickBudget.configBool("universal.structure_piece_precheck", false);
        entityTrackingOpt = configEntityTrackingOpt();
        entityTrackIndex = configMaster() && TickBudget.configBool("universal.entity_track_index", true);
        entityTrackVerify = configMaster() && TickBudget.configBool("universal.entity_track_verify", false);
        brainBehaviorReuse = configBrainBehaviorReuse();
        farMobAiPacing = configFarMobAiPacing();
        dynamicGoalPacing = configDynamicGoalPacing();
        // Stored as read, without a clamp; configDynamicGoalPacingRange() returns the integer key
        // as a double, so a configured 48 gives 48.0.
        dynamicGoalPacingRange = configDynamicGoalPacingRange();
        dynamicGoalPacingInterval = configDynamicGoalPacingInterval();
        animalBrainPacing = configAnimalBrainPacing();
        spawnerStructureFastpath = configSpawnerStructureFastpath();
        spawnerStructureFastpathVerify = configSpawnerStructureFastpathVerify();
        friendsAndFoesOpt = configMaster() && TickBudget.configBool("universal.friendsandfoes_opt", true);
        ticketActiveCache = configTicketActiveCache();
        ticketActiveVerify = configTicketActiveVerify();
        ticketActiveVerifyInterval = configTicketActiveVerifyInterval();
        who = configWho();
        whoFunctions = configWhoFunctions();
        asyncLog = configAsyncLog();
        logFloodGuard = configLogFloodGuard();
        // Pushes the new asyncLog and logFloodGuard values into the logging helpers, so these
        // calls must follow the two assignments above.
        AsyncLog.setEnabled(asyncLog);
        LogFloodGuard.setEnabled(logFloodGuard);
        // install() is called only when the guard is on, and again on every reload() that finds it
        // on. Turning the guard off goes through setEnabled(false) alone.
        if (logFloodGuard) LogFloodGuard.install();
        whoIntervalMs = configWhoIntervalMs();
        whoLogS = configWhoLogS();
        carpetSkyOpt = configCarpetSkyOpt();
        carpetSkyVerify = configCarpetSkyVerify();
        lithostitchedOpt = configLithostitchedOpt();
        lithostitchedVerify = configLithostitchedVerify();
        entityBlockSmoothing = configEntityBlockSmoothing();
        // PortalPrefetch and ClassWarmup reload last, after every OmgOpt switch already holds its
        // new value.
        PortalPrefetch.reload();
        ClassWarmup.reload();
    }

    // ---- universal module switches -----------------------------------------
    static boolean configWho() {
        // The boolean helpers share one pattern: the master enabled key AND the feature key with
        // its default. enabled=false therefore turns the feature off whatever its own key says,
        // and && stops after a false master value without looking up the feature key.
        return configMaster() && TickBudget.configBool("universal.who", true);
    }

    static boolean configWhoFunctions() {
        return configMaster() && TickBudget.configBool("universal.who_functions", true);
    }

    static boolean configAsyncLog() {
        return configMaster() && TickBudget.configBool("universal.async_log", true);
    }

    static boolean configLogFloodGuard() {
        return configMaster() && TickBudget.configBool("universal.log_flood_guard", true);
    }

    static int configWhoIntervalMs() {
        // Not gated by the master switch; clamped to 20..200 with a default of 100, so 0 gives 20.
        return Math.max(20, Math.min(200, TickBudget.configInt("universal.who_interval_ms", 100)));
    }

    static int configWhoLogS() {
        // Not gated by the master switch; clamped to 10..3600 seconds, default 300, so 7200 gives
        // 3600.
        return Math.max(10, Math.min(3600, TickBudget.configInt("universal.who_log_s", 300)));
    }

    static boolean configCarpetSkyOpt() {
        return configMaster() && TickBudget.configBool("universal.carpetsky_opt", true);
    }

    static boolean configCarpetSkyVerify() {
        return configMaster() && TickBudget.configBool("universal.carpetsky_verify", false);
    }

    public static boolean configLithostitchedOpt() {
        return configMaster() && TickBudget.configBool("universal.lithostitched_opt", true);
    }

    public static boolean configLithostitchedVerify() {
        return configMaster() && TickBudget.configBool("universal.lithostitched_verify", false);
    }

    public static boolean configEntityBlockSmoothing() {
        return configMaster() && TickBudget.configBool("universal.entity_block_smoothing", false);
    }

    /**
     * Master switch, read from the enabled key with a default of true. Every boolean helper below
     * goes through it, either directly or through configRoguelike() or configC2me().
     */
    static boolean configMaster() {
        return TickBudget.configBool("enabled", true);
    }

    static boolean configRoguelikeFastRead() {
        return configRoguelike() && TickBudget.configBool("roguelike.fast_read", true);
    }

    static boolean configRoguelikeFastReadVerify() {
        return configRoguelike() && TickBudget.configBool("roguelike.fast_read_verify", false);
    }

    static boolean configAutosaveSplit() {
        // Needs three things: the master switch, the TickBudget gate named autosave reporting
        // enabled, and the universal.autosave_split key.
        return configMaster() && TickBudget.gate("autosave").enabled()
                && TickBudget.configBool("universal.autosave_split", true);
    }

    static boolean configRoguelikeSteppedRooms() {
        return configRoguelike() && TickBudget.configBool("roguelike.stepped_rooms", true);
    }

    static boolean configRoguelikeSteppedRoomsExtra() {
        return configRoguelike() && TickBudget.configBool("roguelike.stepped_rooms_extra", false);
    }

    static boolean configRoguelikeAirFlag18() {
        return configRoguelike() && TickBudget.configBool("roguelike.air_flag_18", false);
    }

    static boolean configRoguelikeVerticalGate() {
        return configRoguelike() && TickBudget.configBool("roguelike.vertical_gate", true);
    }

    static int configRoguelikeVerticalDistance() {
        // When roguelike is off, 64 is returned without reading the key, so the clamp applies only
        // to configured values: 8 becomes 16 and 1000 becomes 256.
        return configRoguelike()
                ? Math.max(16, Math.min(256, TickBudget.configInt("roguelike.vertical_distance", 64)))
                : 64;
    }

    static boolean configRoguelikeLoadedRoomsCache() {
        return configRoguelike() && TickBudget.configBool("roguelike.loaded_rooms_cache", true);
    }

    public static boolean configRoguelikeFloorSlicing() {
        return configRoguelike() && TickBudget.configBool("roguelike.floor_slicing", true);
    }

    static boolean configSpawnerVerticalClamp() {
        return configMaster() && TickBudget.configBool("universal.spawner_vertical_clamp", false);
    }

    static int configSpawnerVerticalDistance() {
        return configMaster()
                ? Math.max(16, Math.min(256, TickBudget.configInt("universal.spawner_vertical_distance", 64)))
                : 64;
    }

    static boolean configSpawnerChunkPacing() {
        return configMaster() && TickBudget.configBool("universal.spawner_chunk_pacing", false);
    }

    static int configAutosaveSavesPerTick() {
        // 0..1000 per tick, default 8. With the master switch off the result is 0, not the
        // default.
        return configMaster()
                ? Math.max(0, Math.min(1000, TickBudget.configInt("universal.autosave_slice.saves_per_tick", 8)))
                : 0;
    }

    static boolean configMobCountBound() {
        return configMaster() && TickBudget.configBool("universal.mobcount_bound", false);
    }

    static int configMobCountBoundChunks() {
        // With the master switch off the result is the default 14000 rather than 0. Otherwise 100
        // becomes 500 and 300000 becomes 200000.
        return configMaster()
                ? Math.max(500, Math.min(200000, TickBudget.configInt("universal.mobcount_bound.chunks", 14000)))
                : 14000;
    }

    static boolean configDropUnstuckScan() {
        return configMaster() && TickBudget.configBool("universal.drop_unstuck_scan", true);
    }

    static int configMobCountBoundDistance() {
        // Same pattern: clamped to 128..1024, and 192 serves both as the default and as the value
        // with the master switch off.
        return configMaster()
                ? Math.max(128, Math.min(1024, TickBudget.configInt("universal.mobcount_bound.distance", 192)))
                : 192;
    }

    static boolean configAsyncPlayerSave() {
        return configMaster() && TickBudget.configBool("universal.async_player_save", true);
    }

    static boolean configAsyncLevelSave() {
        return configMaster() && TickBudget.configBool("universal.async_level_save", true);
    }

    static boolean configSavedDataVerify() {
        return configMaster() && TickBudget.configBool("universal.savedata_verify", false);
    }

    static boolean configRoguelikeBranchOpt() {
        return configRoguelike() && TickBudget.configBool("roguelike.branch_opt", true);
    }

    static boolean configNeighborGuard() {
        return configMaster() && TickBudget.configBool("universal.neighbor_guard", false);
    }

    static boolean configDormantTickers() {
        return configMaster() && TickBudget.configBool("universal.dormant_tickers", true);
    }

    static boolean configDormantTickersVerify() {
        return configMaster() && TickBudget.configBool("universal.dormant_tickers_verify", false);
    }

    static boolean configRoguelikeNearestOpt() {
        return configRoguelike() && TickBudget.configBool("roguelike.nearest_opt", true);
    }

    static boolean configRoguelikeNearestVerify() {
        return configRoguelike() && TickBudget.configBool("roguelike.nearest_verify", false);
    }

    static boolean configEntityTagGuard() {
        return configMaster() && TickBudget.configBool("universal.entity_tag_guard", true);
    }

    static boolean configTypeTagIndex() {
        return configMaster() && TickBudget.configBool("universal.type_tag_index", true);
    }

    static boolean configNbtKeyFilter() {
        return configMaster() && TickBudget.configBool("universal.nbt_key_filter", true);
    }

    static boolean configC2me() {
        return configMaster() && TickBudget.configBool("c2me.enabled", true);
    }

    static boolean configC2meAutoSaveRateLimit() {
        // Built on configC2me(), so c2me.enabled set to false disables the rate limit and the
        // region guard whatever their own keys say.
        return configC2me() && TickBudget.configBool("c2me.autosave_rate_limit", true);
    }

    static int configC2meAutoSaveRateLimitMs() {
        // 1..100 ms while c2me is on, default 20; 0 when it is off. Since the clamp never yields
        // 0, a 0 here can only mean c2me is disabled.
        return configC2me()
                ? Math.max(1, Math.min(100, TickBudget.configInt("c2me.autosave_rate_limit_ms", 20))) : 0;
    }

    public static boolean configC2meRegionBoundaryGuard() {
        return configC2me() && TickBudget.configBool("c2me.region_boundary_guard", true);
    }

    public static boolean configSuppressUnsafeReadWarnings() {
        return configMaster() && TickBudget.configBool("worldgen.suppress_unsafe_read_warnings", true);
    }

    public static boolean configNettyChunkCoalesce() {
        return configMaster() && TickBudget.configBool("universal.netty_chunk_coalesce", true);
    }

    static boolean configEntityTrackingOpt() {
        return configMaster() && TickBudget.configBool("universal.entity_tracking_opt", true);
    }

    static boolean configBrainBehaviorReuse() {
        return configMaster() && TickBudget.configBool("universal.brain_behavior_reuse", true);
    }

    static boolean configFarMobAiPacing() {
        return configMaster() && TickBudget.configBool("universal.far_mob_ai_pacing", true);
    }

    public static boolean configDynamicGoalPacing() {
        return configMaster() && TickBudget.configBool("universal.dynamic_goal_pacing", false);
    }

    public static double configDynamicGoalPacingRange() {
        // configInt yields an int, which the return type widens to double. The value is neither
        // clamped nor gated by the master switch.
        return TickBudget.configInt("universal.dynamic_goal_pacing.range", 32);
    }

    public static int configDynamicGoalPacingInterval() {
        // Only a lower bound of 2, with no master-switch gate.
        return Math.max(2, TickBudget.configInt("universal.dynamic_goal_pacing.interval", 4));
    }

    public static boolean configAnimalBrainPacing() {
        return configMaster() && TickBudget.configBool("universal.animal_brain_pacing", true);
    }

    public static boolean configSpawnerStructureFastpath() {
        return configMaster() && TickBudget.configBool("universal.spawner_structure_fastpath", true);
    }

    public static boolean configSpawnerStructureFastpathVerify() {
        return configMaster() && TickBudget.configBool("universal.spawner_structure_fastpath_verify", false);
    }

    static boolean configTicketActiveCache() {
        return configMaster() && TickBudget.configBool("universal.ticket_active_cache", true);
    }

    static boolean configTicketActiveVerify() {
        return configMaster() && TickBudget.configBool("universal.ticket_active_verify", false);
    }

    static int configTicketActiveVerifyInterval() {
        // At least 1, so a configured 0 or negative interval becomes 1; with the master switch off
        // the result is 100.
        return configMaster() ? Math.max(1, TickBudget.configInt("universal.ticket_active_verify_interval", 100)) : 100;
    }

    static boolean configRoguelike() {
        // The roguelike switches hang off this check. roguelike.enabled set to false turns every
        // roguelike-gated feature off and puts the vertical distance back to 64.
        return configMaster() && TickBudget.configBool("roguelike.enabled", true);
    }

    static boolean configEntityIndex() {
        return configMaster() && TickBudget.configBool("universal.entity_index", true);
    }

    static boolean configEntityVerify() {
        return configMaster() && TickBudget.configBool("universal.entity_verify", false);
    }

    static boolean configPredicateFast() {
        return configMaster() && TickBudget.configBool("universal.predicate_fast", true);
    }

    static boolean configPredicateVerify() {
        return configMaster() && TickBudget.configBool("universal.predicate_verify", false);
    }

    static int configChunkSendBudgetMs() {
        // 0..200 ms, default 20. With the master switch off the result is 0, the no-pacing value.
        return configMaster()
                ? Math.max(0, Math.min(200, TickBudget.configInt("universal.chunk_send_budget_ms", 20)))
                : 0;
    }

    public static long tickElapsedMs() {
        // Elapsed milliseconds since tickStartNanos, truncated, so 2_999_999 ns gives 2.
        // Subtracting two nanoTime readings stays correct even when the raw values overflow.
        return (System.nanoTime() - tickStartNanos) / 1_000_000L;
    }

    static boolean configChunkGuard() {
        return configRoguelike() && TickBudget.configBool("roguelike.chunk_guard", true);
    }

    static boolean configNavWalk() {
        // Requires configNavAuto() (the universal.nav_walk key), roguelike enabled, and
        // roguelike.nav_walk. configRoguelike() repeats the master check that configNavAuto()
        // already made.
        return configNavAuto() && configRoguelike() && TickBudget.configBool("roguelike.nav_walk", true);
    }

    static boolean configNavAuto() {
        // The key universal.nav_walk feeds navAuto, while navWalk comes from the roguelike-side
        // key together with this one.
        return configMaster() && TickBudget.configBool("universal.nav_walk", true);
    }

    static boolean configNavVerify() {
        return configMaster() && TickBudget.configBool("universal.nav_walk.verify", false);
    }

    static int configNavThreshold() {
        // Not gated by the master switch; clamped to 8..4096, default 32.
        return Math.max(8, Math.min(4096, TickBudget.configInt("universal.nav_walk.threshold", 32)));
    }

    static int configSpawnWarmupRadius() {
        // 0..16 when the master switch is on, default 4, so 20 gives 16; 0 when it is off.
        return configMaster()
                ? Math.max(0, Math.min(16, TickBudget.configInt("universal.spawn_warmup_radius", 4))) : 0;
    }

    static int configChunkMargin() {
        // Not gated by the master switch. The clamp 0..32 matches MAX_CHUNK_MARGIN, with a default
        // of 8.
        return Math.max(0, Math.min(32, TickBudget.configInt("roguelike.chunk_guard.margin", 8)));
    }

    /** Raises the longest mob-count time to {@code ns} if it is larger. */
    public static void noteMobCountMax(long ns) {
        long cur;
        // A compare-and-set loop that only ever raises the stored value. It stops once the stored
        // value is at least ns, or once its own swap succeeds. If another thread stores 9 ms
        // between reading and swapping a 7 ms value, the swap fails, the loop rereads 9 ms, and it
        // exits without lowering it.
        while (ns > (cur = MOBCOUNT_MAX_NS.get()) && !MOBCOUNT_MAX_NS.compareAndSet(cur, ns)) {
        }
    }

    /**
     * No instances are made; every member is static.
     */
    private OmgOpt() {
    }

    /**
     * Zeroes the counters one at a time and asks PlayerDataWriter, ClassWarmup, TerrainOpt,
     * TrackIndex, FarMobJanitor, RoguelikeFastWorldReader and PortalPrefetch to reset theirs.
     * There is no lock, so a concurrent counters() can print a mix of old and cleared values.
     * Increments that land during the reset survive or vanish depending on timing. The switches
     * are left untouched.
     */
    public static void resetCounters() {
        PlayerDataWriter.resetCounters();
        ClassWarmup.resetCounters();
        ADVANCEMENTS_SAVES.set(0);
        ADVANCEMENTS_NANOS.set(0);
        ADVANCEMENTS_MAX_NANOS.set(0);
        STATS_SAVES.set(0);
        STATS_NANOS.set(0);
        STATS_MAX_NANOS.set(0);
        ADVANCEMENTS_ASYNC_SAVES.set(0);
        ADVANCEMENTS_ASYNC_NANOS.set(0);
        ADVANCEMENTS_ASYNC_MAX_NANOS.set(0);
        STATS_ASYNC_SAVES.set(0);
        STATS_ASYNC_NANOS.set(0);
        STATS_ASYNC_MAX_NANOS.set(0);
        SAVEDDATA_SWEEPS.set(0);
        SAVEDDATA_ENCODED.set(0);
        SAVEDDATA_ENCODE_NANOS.set(0);
        SAVEDDATA_MAX_TICK_NANOS.set(0);
        SAVEDDATA_VANILLA_COLLECTS.set(0);
        SAVEDDATA_VANILLA_NANOS.set(0);
        SAVEDDATA_VANILLA_MAX_NANOS.set(0);
        SAVEDDATA_VERIFY_ENTRIES.set(0);
        SAVEDDATA_VERIFY_MISMATCH.set(0);
        AUTOSAVE_ENTITY_RESAVED.set(0);
        AUTOSAVE_RECONCILE_NANOS.set(0);
        AUTOSAVE_RECONCILE_MAX_NANOS.set(0);
        MOBCOUNT_PARTS_SKIPPED.set(0);
        ENTITY_FAST.set(0);
        ENTITY_EMPTY.set(0);
        ENTITY_SKIPPED.set(0);
        ENTITY_VERIFIED.set(0);
        MOBCOUNT_SWAPPED.set(0);
        MOBCOUNT_SWAPPED_ENTITIES.set(0);
        ENTITY_MISMATCH.set(0);
        TAGIDX_FAST.set(0);
        TAGIDX_EMPTY.set(0);
        TAGIDX_SKIPPED.set(0);
        TAGIDX_DECLINED.set(0);
        TAGIDX_VERIFIED.set(0);
        TAGIDX_MISMATCH.set(0);
        NBT_FILTERED.set(0);
        NBT_SKIPPED.set(0);
        NBT_REDONE.set(0);
        NBT_VERIFIED.set(0);
        NBT_MISMATCH.set(0);
        NBT_PRED_FILTERED.set(0);
        CHUNKSEND_BATCHES.set(0);
        CHUNKSEND_PACED.set(0);
        CHUNKSEND_DEFERRED.set(0);
        CHUNKSEND_SENT.set(0);
        CHUNKSEND_NANOS.set(0);
        CHUNKSEND_MAX_NS.set(0);
        PRED_FAST.set(0);
        PRED_FALLBACK.set(0);
        PRED_VERIFIED.set(0);
        PRED_MISMATCH.set(0);
        NAV_WINDOWS.set(0);
        NAV_AUTO.set(0);
        NAV_REBUILDS.set(0);
        NAV_GIVEUPS.set(0);
        NAV_MOBS.set(0);
        NAV_ARMED.set(0);
        NAV_BLOCKS.set(0);
        NAV_TESTED.set(0);
        NAV_ASKS.set(0);
        NAV_STALE.set(0);
        NAV_RECOMPUTED.set(0);
        NAV_NANOS.set(0);
        NAV_OPEN_NANOS.set(0);
        NAV_RECONCILE_NANOS.set(0);
        NAV_REUSED.set(0);
        NAV_ASK_NANOS.set(0);
        NAV_VERIFIED.set(0);
        NAV_MISMATCH.set(0);
        NAV_ERRORS.set(0);
        NAV_EXPIRED.set(0);
        CHUNK_DEFERRED.set(0);
        CHUNK_FORCED.set(0);
        CHUNK_REQUESTED.set(0);
        ROGUELIKE_VERTICAL_DEFERRED.set(0);
        ROGUELIKE_VERTICAL_FORCED.set(0);
        ROGUELIKE_FLOORS_SLICED.set(0);
        ROGUELIKE_DUNGEONS_COMPLETED.set(0);
        ROGUELIKE_SESSION_FALLBACKS.set(0);
        LOADED_ROOMS_FAST.set(0);
        LOADED_ROOMS_VANILLA.set(0);
        SPAWNER_VERTICAL_CULLED.set(0);
        SPAWNER_PACED_CHUNKS.set(0);
        SPAWNER_MOBCAP_SKIPPED.set(0);
        SPAWNER_LOCAL_CAP_SKIPPED.set(0);
        MOBCOUNT_BOUNDED_TICKS.set(0);
        MOBCOUNT_CALLS.set(0);
        AUTOSAVE_SAVES.set(0);
        MOBCOUNT_NANOS.set(0);
        MOBCOUNT_MAX_NS.set(0);
        TerrainOpt.reset();
        // DropUnstuckPacer's counters are public fields, so they are cleared directly here rather
        // than through a reset method.
        DropUnstuckPacer.CALLS.set(0);
        DropUnstuckPacer.FAST_CALLS.set(0);
        DropUnstuckPacer.BLOCKS_FAILED.set(0);
        DropUnstuckPacer.COLLIDED_ENTITIES.set(0);
        TRACKED_ENTITY_FAST_CULLED.set(0);
        TrackIndex.resetCounters();
        SECTION_POS_REUSED.set(0);
        BRAIN_TICK_REUSED.set(0);
        FAR_MOB_AI_PACED.set(0);
        GOAL_SELECTOR_PACED.set(0);
        ANIMAL_BRAIN_PACED.set(0);
        SPAWNER_FASTPATH_HITS.set(0);
        C2ME_REGION_GUARD_ANSWERS.set(0);
        C2ME_AUTOSAVE_POLLS_LIMITED.set(0);
        SPAWNER_FASTPATH_VERIFIED.set(0);
        SPAWNER_FASTPATH_MISMATCH.set(0);
        FRIENDS_AND_FOES_THROTTLED.set(0);
        NEAREST_FAST.set(0);
        NEAREST_VERIFIED.set(0);
        NEAREST_MISMATCH.set(0);
        NEAREST_ERRORS.set(0);
        DORMANT_CALLS.set(0);
        DORMANT_REBUILDS.set(0);
        DORMANT_EPOCH_REBUILDS.set(0);
        DORMANT_SWEEPS.set(0);
        DORMANT_OTHER_REBUILDS.set(0);
        DORMANT_APPENDED.set(0);
        DORMANT_REMOVED.set(0);
        DORMANT_ACTIVE.set(0);
        DORMANT_TOTAL.set(0);
        DORMANT_VERIFIED.set(0);
        DORMANT_MISMATCH.set(0);
        DORMANT_ERRORS.set(0);
        DORMANT_SENTINEL.set(0);
        DORMANT_NANOS.set(0);
        DORMANT_FLIPS.set(0);
        FarMobJanitor.resetCounters();
        RoguelikeFastWorldReader.resetCounters();
        DORMANT_LIVE_SWITCHES.set(0);
        PortalPrefetch.resetCounters();
        CARPETSKY_SKIPPED.set(0);
        CARPETSKY_CALCULATED.set(0);
        CARPETSKY_CONV_SKIPPED.set(0);
        CARPETSKY_VERIFIED.set(0);
        CARPETSKY_MISMATCH.set(0);
        LITHOSTITCHED_OPT_CALLS.set(0);
        LITHOSTITCHED_VERIFIED.set(0);
        LITHOSTITCHED_MISMATCH.set(0);
        TICKET_ACTIVE_COUNT.set(0);
        TICKET_ACTIVE_TRUE.set(0);
        TICKET_ACTIVE_VERIFIED.set(0);
        TICKET_ACTIVE_MISMATCH.set(0);
        ENTITY_BLOCK_CHECKS_SKIPPED.set(0);
        NETTY_BATCHES_COALESCED.set(0);
    }

    /** The beardifier filter defaults to on except on the 26.3 line; on when the version can't be told. */
    private static boolean beardifierFilterDefault() {
        try {
            // Version check through GameVersion; on the 26.3 line the filter defaults to off.
            return !GameVersion.is263();
        } catch (Throwable t) {
            return true;
        }
    }

    public static String state() {
        // Builds one line of key=value pairs separated by spaces, with booleans as on or off and
        // numeric switches as plain numbers. PortalPrefetch.state() is spliced in without a label,
        // and FarMobJanitor.stateWord() appears under far_mob_cleanup. Each field is read
        // separately, so a concurrent reload() can show a mixed state. The terrain switches and
        // several others are not listed.
        return "entity_index=" + onOff(entityIndex)
                + " entity_verify=" + onOff(entityVerify)
                + " type_tag_index=" + onOff(typeTagIndex)
                + " nbt_key_filter=" + onOff(nbtKeyFilter)
                + " predicate_fast=" + onOff(predicateFast)
                + " predicate_verify=" + onOff(predicateVerify)
                + " chunk_send_budget_ms=" + chunkSendBudgetMs
                + " chunk_guard=" + onOff(chunkGuard)
                + " chunk_margin=" + chunkMargin
                + " chunk_preload=" + onOff(chunkPreload)
                + " nav_auto=" + onOff(navAuto)
                + " nav_threshold=" + navThreshold
                + " nav_walk=" + onOff(navWalk)
                + " nav_verify=" + onOff(navVerify)
                + " autosave_split=" + onOff(autosaveSplit)
                + " roguelike_fast_read=" + onOff(roguelikeFastRead)
                + " roguelike_fast_read_verify=" + onOff(roguelikeFastReadVerify)
                + " roguelike_stepped=" + onOff(roguelikeSteppedRooms)
                + " roguelike_air_flag_18=" + onOff(roguelikeAirFlag18)
                + " roguelike_vgate=" + onOff(roguelikeVerticalGate)
                + " roguelike_loaded_rooms_cache=" + onOff(roguelikeLoadedRoomsCache)
                + " roguelike_floor_slicing=" + onOff(roguelikeFloorSlicing)
                + " spawner_vclamp=" + onOff(spawnerVerticalClamp)
                + " spawner_pacing=" + onOff(spawnerChunkPacing)
                + " mobcount_bound=" + onOff(mobCountBound)
                + " drop_unstuck=" + onOff(dropUnstuckScan)
                + " c2me_rate_limit=" + onOff(c2meAutoSaveRateLimit)
                + " c2me_guard=" + onOff(c2meRegionBoundaryGuard)
                + " suppress_unsafe_reads=" + onOff(suppressUnsafeReadWarnings)
                + " entity_track=" + onOff(entityTrackingOpt)
                + " entity_track_index=" + onOff(entityTrackIndex)
                + " entity_track_verify=" + onOff(entityTrackVerify)
                + " brain_tick=" + onOff(brainBehaviorReuse)
                + " far_mob_pacing=" + onOff(farMobAiPacing)
                + " dynamic_goal_pacing=" + onOff(dynamicGoalPacing)
                + " animal_brain_pacing=" + onOff(animalBrainPacing)
                + " spawner_fastpath=" + onOff(spawnerStructureFastpath)
                + " spawner_fastpath_verify=" + onOff(spawnerStructureFastpathVerify)
                + " roguelike_nearest=" + onOff(roguelikeNearestOpt)
                + " neighbor_guard=" + onOff(neighborGuard)
                + " dormant_tickers=" + onOff(dormantTickers)
                + " dormant_verify=" + onOff(dormantTickersVerify)
                + " " + PortalPrefetch.state()
                + " far_mob_cleanup=" + FarMobJanitor.stateWord()
                + " async_log=" + onOff(asyncLog)
                + " log_flood_guard=" + onOff(logFloodGuard)
                + " who=" + onOff(who)
                + " who_functions=" + onOff(whoFunctions)
                + " carpetsky_opt=" + onOff(carpetSkyOpt)
                + " carpetsky_verify=" + onOff(carpetSkyVerify)
                + " lithostitched_opt=" + onOff(lithostitchedOpt)
                + " lithostitched_verify=" + onOff(lithostitchedVerify)
                + " savedata_slice=" + onOff(savedDataSlice)
                + " savedata_verify=" + onOff(savedDataVerify)
                + " netty_chunk_coalesce=" + onOff(nettyChunkCoalesce)
                + " ticket_active_cache=" + onOff(ticketActiveCache)
                + " ticket_active_verify=" + onOff(ticketActiveVerify)
                + " entity_block_smoothing=" + onOff(entityBlockSmoothing);
    }

    /**
     * Each get() is a separate read, so counters updated in the meantime can disagree slightly
     * with one another. The subtraction on knownCollidableClasses().length is wrapped in
     * parentheses so it happens on ints. Without them, the surrounding + chain would have turned
     * the length into text first, and subtracting from a string does not compile.
     */
    public static String counters() {
        // Sections are separated by |. Averages divide by Math.max(1, count), so an empty counter
        // prints 0 instead of throwing: 50_000_000 ns over 200 chunks prints 250 us, and over 0
        // chunks prints 0. Because / binds tighter than +, each quotient is computed on longs
        // before it joins the text. The mob-count and dormant means use doubles and String.format
        // with Locale.ROOT, so 12_345_678 ns over 10 calls prints 1.235 with a dot in any locale.
        return "entity lookups from the type list " + ENTITY_FAST.get()
                + " (" + ENTITY_EMPTY.get() + " empty, " + ENTITY_SKIPPED.get()
                + " entities not looked at), verified " + ENTITY_VERIFIED.get()
                + ", MISMATCHES " + ENTITY_MISMATCH.get()
                + " | type-tag lookups " + TAGIDX_FAST.get()
                + " (" + TAGIDX_EMPTY.get() + " empty, " + TAGIDX_SKIPPED.get() + " entities not looked at, " + TAGIDX_DECLINED.get() + " declined), verified " + TAGIDX_VERIFIED.get()
                + ", MISMATCHES " + TAGIDX_MISMATCH.get()
                + " | nbt= key filter: " + NBT_FILTERED.get() + " entities, "
                + NBT_SKIPPED.get() + " codec writes skipped, "
                + NBT_REDONE.get() + " redone the vanilla way, verified "
                + NBT_VERIFIED.get() + ", MISMATCHES " + NBT_MISMATCH.get()
                + " | nbt predicates (key filter): " + NBT_PRED_FILTERED.get() + " entities"
                + " | predicate selectors: fast " + PRED_FAST.get()
                + ", vanilla fallback " + PRED_FALLBACK.get()
                + ", verified " + PRED_VERIFIED.get()
                + ", MISMATCHES " + PRED_MISMATCH.get()
                + " | chunk packets: " + CHUNKSEND_SENT.get()
                + " sent in " + CHUNKSEND_BATCHES.get() + " batches, "
                + CHUNKSEND_PACED.get() + " batches cut, "
                + CHUNKSEND_DEFERRED.get() + " chunks put back, "
                + "one chunk about " + CHUNKSEND_NANOS.get()
                / Math.max(1, CHUNKSEND_SENT.get()) / 1_000 + " us, "
                + "longest batch " + CHUNKSEND_MAX_NS.get() / 1_000_000 + " ms"
                + " | navigation walk: " + NAV_WINDOWS.get() + " windows ("
                + NAV_AUTO.get() + " by the burst rule, "
                + NAV_REUSED.get() + " reused the last list, "
                + NAV_REBUILDS.get() + " rebuilds, "
                + NAV_GIVEUPS.get() + " given up), "
                + NAV_BLOCKS.get() + " blocks, " + NAV_TESTED.get()
                + " spheres tested, " + NAV_ASKS.get() + " questions asked ("
                + NAV_ARMED.get() + " armed of "
                + NAV_MOBS.get() + " mobs at the starts), "
                + NAV_RECOMPUTED.get() + " paths recomputed, "
                + NAV_NANOS.get() / 1_000_000 + " ms (of which "
                + NAV_RECONCILE_NANOS.get() / 1_000_000 + " ms safety-net rebuilds and ~"
                + NAV_ASK_NANOS.get() / 1_000_000 + " ms testing and asking; "
                + "plus " + NAV_OPEN_NANOS.get() / 1_000_000 + " ms opening the windows), "
                + "verified " + NAV_VERIFIED.get()
                + ", MISMATCHES " + NAV_MISMATCH.get()
                + ", stale " + NAV_STALE.get() + ", errors " + NAV_ERRORS.get()
                + " | chunk guard: units deferred " + CHUNK_DEFERRED.get()
                + ", forced after 400 ticks " + CHUNK_FORCED.get()
                + ", chunks requested " + CHUNK_REQUESTED.get()
                + " | roguelike v-gate deferred " + ROGUELIKE_VERTICAL_DEFERRED.get()
                + " | roguelike floor slicing: " + ROGUELIKE_FLOORS_SLICED.get() + " floors, "
                + ROGUELIKE_DUNGEONS_COMPLETED.get() + " dungeons completed, "
                + ROGUELIKE_SESSION_FALLBACKS.get() + " fallbacks"
                + " | loaded-rooms: mod loop " + LOADED_ROOMS_FAST.get()
                + " calls, vanilla stream " + LOADED_ROOMS_VANILLA.get() + " calls"
                + " | spawner v-culled " + SPAWNER_VERTICAL_CULLED.get()
                + ", pacing chunks skipped " + SPAWNER_PACED_CHUNKS.get()
                + ", mobcap skipped " + SPAWNER_MOBCAP_SKIPPED.get()
                + ", local cap skipped " + SPAWNER_LOCAL_CAP_SKIPPED.get()
                + " | autosave chunk copies " + AUTOSAVE_SAVES.get()
                + ", entity chunks stored again after the sweep " + AUTOSAVE_ENTITY_RESAVED.get()
                + ", multi-part entity parts left out of the bounded mob count " + MOBCOUNT_PARTS_SKIPPED.get()
                + " | mob-cap count (createState): " + MOBCOUNT_CALLS.get()
                + " calls, mean " + String.format(Locale.ROOT, "%.3f", MOBCOUNT_NANOS.get() / 1.0e6 / Math.max(1, MOBCOUNT_CALLS.get())) + " ms, "
                + "longest " + MOBCOUNT_MAX_NS.get() / 1_000_000 + " ms, "
                + "bounded in " + MOBCOUNT_BOUNDED_TICKS.get() + " ticks "
                + "(entity lists swapped " + MOBCOUNT_SWAPPED.get() + ", "
                + MOBCOUNT_SWAPPED_ENTITIES.get() + " entities) | "
                + TerrainOpt.statsLine()
                + " | drop unstuck: " + DropUnstuckPacer.CALLS.get() + " (fast " + DropUnstuckPacer.FAST_CALLS.get()
                + ", blocks " + DropUnstuckPacer.BLOCKS_FAILED.get() + ", colliders " + DropUnstuckPacer.COLLIDED_ENTITIES.get()
                + ", entity classes seen " + DropUnstuckPacer.CLASSES_SEEN.get() + ", "
                + "modded collidable " + (DropUnstuckPacer.knownCollidableClasses().length - 3) + ")"
                + " | entity tracking: culled " + TRACKED_ENTITY_FAST_CULLED.get()
                + ", sec pos reused " + SECTION_POS_REUSED.get() + " | "
                + TrackIndex.statsLine() + " | "
                + "brain ticks reused " + BRAIN_TICK_REUSED.get()
                + ", far mob ai paced " + FAR_MOB_AI_PACED.get()
                + ", goal selector paced " + GOAL_SELECTOR_PACED.get()
                + ", animal brain paced " + ANIMAL_BRAIN_PACED.get()
                + ", spawner fastpath hits " + SPAWNER_FASTPATH_HITS.get()
                + " (verified " + SPAWNER_FASTPATH_VERIFIED.get() + ", MISMATCHES " + SPAWNER_FASTPATH_MISMATCH.get() + ")"
                + " | c2me region guard answers " + C2ME_REGION_GUARD_ANSWERS.get()
                + ", c2me autosave polls limited " + C2ME_AUTOSAVE_POLLS_LIMITED.get()
                + " | friends & foes throttled " + FRIENDS_AND_FOES_THROTTLED.get()
                + " | roguelike "
                + "nearest potentials: fast " + NEAREST_FAST.get()
                + ", verified " + NEAREST_VERIFIED.get()
                + ", MISMATCHES " + NEAREST_MISMATCH.get()
                + ", errors " + NEAREST_ERRORS.get()
                + " | dormant tickers: " + DORMANT_CALLS.get() + " ticks, "
                + "looked at " + DORMANT_ACTIVE.get() + " of " + DORMANT_TOTAL.get() + " tickers, "
                + "rebuilds " + DORMANT_REBUILDS.get() + " ("
                + DORMANT_EPOCH_REBUILDS.get() + " chunk changes, "
                + DORMANT_SWEEPS.get() + " sweeps, "
                + DORMANT_OTHER_REBUILDS.get() + " other), "
                + DORMANT_APPENDED.get() + " appended, "
                + DORMANT_REMOVED.get() + " removed, "
                + "mean " + String.format(Locale.ROOT, "%.4f", DORMANT_NANOS.get() / 1.0e6 / Math.max(1, DORMANT_CALLS.get())) + " ms per tick preparing, "
                + "verified " + DORMANT_VERIFIED.get()
                + ", MISMATCHES " + DORMANT_MISMATCH.get()
                + ", far-chunk surprises " + DORMANT_SENTINEL.get()
                + ", chunk tracker: " + DORMANT_TRACKER_CALLS.get() + " updates since start, "
                + DORMANT_FLIPS.get() + " chunks entered or left block ticking, "
                + DORMANT_LIVE_SWITCHES.get() + " mid-loop changes, "
                + "errors " + DORMANT_ERRORS.get()
                + " | " + PortalPrefetch.counters()
                + " | " + PlayerDataWriter.counters()
                + " | player files on the server thread - by the game itself: advancements "
                + ADVANCEMENTS_SAVES.get() + " saves, " + ADVANCEMENTS_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest " + ADVANCEMENTS_MAX_NANOS.get() / 1_000_000 + " ms; "
                + "stats " + STATS_SAVES.get() + " saves, " + STATS_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest " + STATS_MAX_NANOS.get() / 1_000_000 + " ms; "
                + "handed to the worker: advancements " + ADVANCEMENTS_ASYNC_SAVES.get() + " saves, "
                + ADVANCEMENTS_ASYNC_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest " + ADVANCEMENTS_ASYNC_MAX_NANOS.get() / 1_000_000 + " ms; "
                + "stats " + STATS_ASYNC_SAVES.get() + " saves, "
                + STATS_ASYNC_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest " + STATS_ASYNC_MAX_NANOS.get() / 1_000_000 + " ms"
                + " | saved data: sliced " + SAVEDDATA_SWEEPS.get() + " sweeps, "
                + SAVEDDATA_ENCODED.get() + " entries encoded "
                + "(" + SAVEDDATA_ENCODE_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest tick " + SAVEDDATA_MAX_TICK_NANOS.get() / 1_000_000 + " ms); "
                + "the game's own all-at-once encode: "
                + SAVEDDATA_VANILLA_COLLECTS.get() + " times, "
                + SAVEDDATA_VANILLA_NANOS.get() / 1_000_000 + " ms in all, "
                + "longest " + SAVEDDATA_VANILLA_MAX_NANOS.get() / 1_000_000 + " ms; "
                + "verified " + SAVEDDATA_VERIFY_ENTRIES.get()
                + " entries, MISMATCHES " + SAVEDDATA_VERIFY_MISMATCH.get()
                + " (entry changed between the sweep start and its encode - current bytes written)"
                + " | " + ClassWarmup.status()
                + " | far mob janitor: " + FarMobJanitor.counters()
                + " | roguelike fast reader: "
                + RoguelikeFastWorldReader.counters()
                + " | carpet sky coral: fast-skipped " + CARPETSKY_SKIPPED.get() + ", calculated "
                + CARPETSKY_CALCULATED.get() + ", conversions short-circuited "
                + CARPETSKY_CONV_SKIPPED.get() + ", verified " + CARPETSKY_VERIFIED.get()
                + ", MISMATCHES " + CARPETSKY_MISMATCH.get()
                + " | lithostitched: opt " + LITHOSTITCHED_OPT_CALLS.get()
                + ", verified " + LITHOSTITCHED_VERIFIED.get()
                + ", MISMATCHES " + LITHOSTITCHED_MISMATCH.get()
                + " | ticket-active: fast-path " + TICKET_ACTIVE_COUNT.get()
                + " (" + TICKET_ACTIVE_TRUE.get() + " true), verified " + TICKET_ACTIVE_VERIFIED.get()
                + ", mismatches " + TICKET_ACTIVE_MISMATCH.get()
                + " | log: " + AsyncLog.writtenLines() + " own lines written off the server thread ("
                + AsyncLog.droppedLines() + " dropped, queue full), flood guard "
                + (LogFloodGuard.installed() ? "installed" : "not installed") + ": "
                + LogFloodGuard.suppressed() + " repeated lines suppressed in "
                + LogFloodGuard.floodsSeen() + " floods"
                + " | netty batches coalesced: " + NETTY_BATCHES_COALESCED.get()
                + " | entity block smoothing: skipped " + ENTITY_BLOCK_CHECKS_SKIPPED.get()
                + " | c2me unsafe reads muted " + UNSAFE_READS_MUTED.get();
    }

    /**
     * Shared formatter for state(): true prints as on and false as off.
     */
    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
