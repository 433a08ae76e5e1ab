/*
 * Builds the /omgopt command tree, which owner-level operators use to flip the mod's runtime
 * switches, tune numeric limits, read reports and start measurements. register builds a single
 * literal root, attaches each subcommand, and hands the root to the dispatcher once at the end.
 * Most branches write a static field on OmgOpt or a sibling class and reply through say, which
 * prefixes and broadcasts the message and, for changes, logs a SWITCH line. Boolean switches share
 * the bool helper, and numeric ones use bounded integer arguments whose ranges Brigadier checks
 * before any handler runs. A group of measurement commands exists only when TestPlayer.ENABLED is
 * true while the tree is built.
 */
package com.evtetec.opt;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.evtetec.EvteTecOptimization;
import com.evtetec.platform.GameVersion;
import com.evtetec.tickbudget.TickBudget;
import com.evtetec.util.AsyncLog;
import com.evtetec.util.LogFloodGuard;
import com.evtetec.util.WhoTracker;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The /omgopt command tree.
 *
 *   /omgopt state            flag state
 *   /omgopt reset            zero the counters
 *   /omgopt run <label> [blocks]
 *   /omgopt tunnel <label> [y] [blocks]
 *                            flight run carving a 3x3 tunnel, default y=-20
 *   /omgopt drill    <label> [y] [blocks]   alias of tunnel
 *   /omgopt stop             abort the flight run
 *   /omgopt record start <label> [minutes]
 *   /omgopt record stop                    files go into logs/omgopt/
 *   /omgopt record status
 *   /omgopt record gc
 *   /omgopt counters         counter line
 *   /omgopt audit            handlers of this mod found in the patched classes
 *   /omgopt savetest
 *   /omgopt nbtbench [count]
 *   /omgopt navtest [mobs] [size] [reps]
 *   /omgopt far_mobs         janitor report
 *   /omgopt selectors [on|off|reset]
 *   /omgopt functions [on|off|reset]
 *
 * Every switch is a runtime toggle logged with [omgopt] SWITCH.
 */
public final class OmgOptCommand {

    /**
     * Static holder only; the command tree is built by register and never needs an instance.
     */
    private OmgOptCommand() {}

    /**
     * Nothing becomes usable until the final d.register(root) call, so every branch below must be
     * attached before it; the order of the then calls affects only the order of suggestions.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        OmgConfig.ensureFiles();   // materialize the config files
        // Brigadier checks a node's requirement before descending, so this one check on the root
        // gates every subcommand below it at the owner permission level.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("omgopt")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS));

        // Replies with the combined status line from status(), without a SWITCH log because
        // nothing changes, then adds the who tracker's one-line summary when there is one.
        root.then(Commands.literal("status").executes(c -> {
            int ret = say(c, status(), false);
            // A null summary means the tracker has nothing to show, so the extra chat line and the
            // log line are both skipped.
            String whoLine = WhoTracker.singleLineSummary();
            if (whoLine != null) {
                c.getSource().sendSuccess(() -> Component.literal(whoLine), false);
                EvteTecOptimization.LOGGER.info("{}", whoLine);
            }
            return ret;
        }));

        root.then(Commands.literal("who")
                .executes(c -> {
                    // Each report line goes both to the caller and to the server log, so the
                    // output survives after the chat scrolls away.
                    for (String line : WhoTracker.report()) {
                        c.getSource().sendSuccess(() -> Component.literal(line), false);
                        EvteTecOptimization.LOGGER.info("{}", line);
                    }
                    return 1;
                })
                .then(Commands.literal("functions")
                        .executes(c -> {
                            // Puts the sampling line first and then the top 25 rows of the
                            // function profile, so the two sources read as one table.
                            java.util.List<String> lines = new java.util.ArrayList<>();
                            lines.add(WhoTracker.functionSampleLine());
                            lines.addAll(FunctionProfile.report(25));
                            // The note is added when either switch is off; if who is on, then
                            // whoFunctions must be the one that is off, which is why the ternary
                            // names universal.who_functions in that case and universal.who
                            // otherwise.
                            if (!OmgOpt.who || !OmgOpt.whoFunctions) {
                                lines.add("[Structure OMG who] "
                                        + (OmgOpt.who ? "universal.who_functions" : "universal.who")
                                        + " is OFF: the table above only counts while "
                                        + "universal.function_profile is ON");
                            }
                            for (String line : lines) {
                                c.getSource().sendSuccess(() -> Component.literal(line), false);
                                EvteTecOptimization.LOGGER.info("{}", line);
                            }
                            return 1;
                        }))
                .then(Commands.literal("reset").executes(c -> {
                    WhoTracker.reset();
                    return say(c, "who tracker reset", true);
                })));

        // This adds a second literal named who; Brigadier merges the children of same-named nodes,
        // so /omgopt who, /omgopt who functions, /omgopt who reset and /omgopt who <true|false>
        // all hang from one node, and the earlier report command is kept because the bool literal
        // carries none.
        root.then(bool("who", (c, v) -> OmgOpt.who = v));
        root.then(bool("who_functions", (c, v) -> OmgOpt.whoFunctions = v));
        // Sets the flag that OmgOpt.state() reports and also pushes the value into AsyncLog, so
        // the reported state and the logger's actual behaviour stay in step.
        root.then(bool("async_log", (c, v) -> {
            OmgOpt.asyncLog = v;
            AsyncLog.setEnabled(v);
        }));
        // Only the enabling path calls install; disabling goes through setEnabled alone and makes
        // no uninstall call.
        root.then(bool("log_flood_guard", (c, v) -> {
            OmgOpt.logFloodGuard = v;
            LogFloodGuard.setEnabled(v);
            // Install the logger hook when enabled at runtime.
            if (v) LogFloodGuard.install();
        }));

        root.then(bool("carpetsky_opt", (c, v) -> OmgOpt.carpetSkyOpt = v));
        root.then(bool("carpetsky_verify", (c, v) -> OmgOpt.carpetSkyVerify = v));
        root.then(bool("lithostitched_opt", (c, v) -> OmgOpt.lithostitchedOpt = v));
        root.then(bool("lithostitched_verify", (c, v) -> OmgOpt.lithostitchedVerify = v));
        root.then(bool("entity_index", (c, v) -> OmgOpt.entityIndex = v));
        root.then(bool("entity_verify", (c, v) -> OmgOpt.entityVerify = v));
        root.then(bool("type_tag_index", (c, v) -> OmgOpt.typeTagIndex = v));
        root.then(bool("nbt_key_filter", (c, v) -> OmgOpt.nbtKeyFilter = v));
        root.then(bool("predicate_fast", (c, v) -> OmgOpt.predicateFast = v));
        root.then(bool("predicate_verify", (c, v) -> OmgOpt.predicateVerify = v));
        // The budget is written straight into OmgOpt without going through bool; values outside
        // 0..200 are rejected by the argument parser, so the handler never sees them.
        root.then(Commands.literal("chunk_send_budget")
                .then(Commands.argument("ms", IntegerArgumentType.integer(0, 200))
                        .executes(c -> { OmgOpt.chunkSendBudgetMs =
                                IntegerArgumentType.getInteger(c, "ms"); return say(c, OmgOpt.state(), true); })));
        root.then(bool("chunk_guard", (c, v) -> OmgOpt.chunkGuard = v));
        root.then(bool("chunk_preload", (c, v) -> OmgOpt.chunkPreload = v));
        root.then(bool("nav_auto", (c, v) -> OmgOpt.navAuto = v));
        // Same pattern as the other numeric settings: a bounded integer (8..4096 blocks here), a
        // direct field write, and a reply with the full state line that is logged as a SWITCH.
        root.then(Commands.literal("nav_threshold")
                .then(Commands.argument("blocks", IntegerArgumentType.integer(8, 4096))
                        .executes(c -> { OmgOpt.navThreshold = IntegerArgumentType.getInteger(c, "blocks");
                            return say(c, OmgOpt.state(), true); })));
        root.then(bool("nav_walk", (c, v) -> OmgOpt.navWalk = v));
        root.then(bool("nav_verify", (c, v) -> OmgOpt.navVerify = v));
        root.then(bool("autosave_split", (c, v) -> OmgOpt.autosaveSplit = v));
        root.then(bool("fast_read", (c, v) -> OmgOpt.roguelikeFastRead = v));
        root.then(bool("fast_read_verify", (c, v) -> OmgOpt.roguelikeFastReadVerify = v));
        root.then(bool("stepped_rooms", (c, v) -> OmgOpt.roguelikeSteppedRooms = v));
        root.then(bool("air_flag_18", (c, v) -> OmgOpt.roguelikeAirFlag18 = v));
        root.then(bool("roguelike_vgate", (c, v) -> OmgOpt.roguelikeVerticalGate = v));
        // The vertical distance is accepted only in 16..256 blocks; the matching on/off gate is
        // the separate roguelike_vgate switch above.
        root.then(Commands.literal("roguelike_vdist")
                .then(Commands.argument("blocks", IntegerArgumentType.integer(16, 256))
                        .executes(c -> { OmgOpt.roguelikeVerticalDistance =
                                IntegerArgumentType.getInteger(c, "blocks");
                            return say(c, OmgOpt.state(), true); })));
        root.then(bool("spawner_vclamp", (c, v) -> OmgOpt.spawnerVerticalClamp = v));
        // The spawner limit has the same 16..256 bounds as roguelike_vdist but is stored in its
        // own field, so the two can be tuned independently.
        root.then(Commands.literal("spawner_vdist")
                .then(Commands.argument("blocks", IntegerArgumentType.integer(16, 256))
                        .executes(c -> { OmgOpt.spawnerVerticalDistance =
                                IntegerArgumentType.getInteger(c, "blocks");
                            return say(c, OmgOpt.state(), true); })));
        root.then(bool("spawner_pacing", (c, v) -> OmgOpt.spawnerChunkPacing = v));
        root.then(bool("entity_track", (c, v) -> OmgOpt.entityTrackingOpt = v));
        root.then(bool("entity_track_index", (c, v) -> {
            // Re-enabling clears the index's failure latch.
            OmgOpt.entityTrackIndex = v;
            if (v) TrackIndex.broken = false;
        }));
        root.then(bool("entity_track_verify", (c, v) -> OmgOpt.entityTrackVerify = v));
        root.then(bool("entity_block_smoothing", (c, v) -> OmgOpt.entityBlockSmoothing = v));
        root.then(bool("brain_tick", (c, v) -> OmgOpt.brainBehaviorReuse = v));
        root.then(bool("far_mob_pacing", (c, v) -> OmgOpt.farMobAiPacing = v));
        root.then(bool("dynamic_goal_pacing", (c, v) -> OmgOpt.dynamicGoalPacing = v));
        root.then(bool("animal_brain_pacing", (c, v) -> OmgOpt.animalBrainPacing = v));
        root.then(bool("spawner_structure_fastpath", (c, v) -> OmgOpt.spawnerStructureFastpath = v));
        root.then(bool("spawner_structure_fastpath_verify", (c, v) -> OmgOpt.spawnerStructureFastpathVerify = v));
        root.then(bool("roguelike_nearest", (c, v) -> OmgOpt.roguelikeNearestOpt = v));
        root.then(bool("neighbor_guard", (c, v) -> OmgOpt.neighborGuard = v));
        root.then(bool("dormant_tickers", (c, v) -> OmgOpt.dormantTickers = v));
        root.then(bool("dormant_verify", (c, v) -> OmgOpt.dormantTickersVerify = v));
        // The portal switches go through PortalPrefetch setter methods instead of plain field
        // writes; only the verify flag is set directly.
        root.then(bool("portal_prefetch", (c, v) -> PortalPrefetch.setPrefetch(v)));
        root.then(bool("portal_defer", (c, v) -> PortalPrefetch.setDefer(v)));
        root.then(bool("portal_verify", (c, v) -> PortalPrefetch.verify = v));
        // The janitor's enable and dry-run flags live on FarMobJanitor itself, while far_mobs only
        // reads its report and does not log a SWITCH line.
        root.then(bool("far_mob_cleanup", (c, v) -> FarMobJanitor.enabled = v));
        root.then(bool("far_mob_dry", (c, v) -> FarMobJanitor.dryRun = v));
        root.then(Commands.literal("far_mobs")
                .executes(c -> say(c, FarMobJanitor.report(), false)));

        // /omgopt warmup [run|stop|reload] - class warm-up status and control.
        root.then(Commands.literal("warmup")
                .executes(c -> say(c, ClassWarmup.status()
                        + " | " + ClassWarmup.describeSources(), false))
                .then(Commands.literal("run").executes(c -> {
                    // ClassWarmup.start() reports through its boolean whether a run was actually
                    // begun, and the reply is chosen from that result.
                    if (!ClassWarmup.start()) {
                        // Reached when a previous run has not finished, or the warmup thread cannot
                        // be created - in both cases nothing was started, and the status line says why.
                        return say(c, "class warm-up not started (the previous run is still going, or "
                                + "its thread could not be created): " + ClassWarmup.status(), false);
                    }
                    return say(c, "class warm-up started: " + ClassWarmup.describeSources(), true);
                }))
                .then(Commands.literal("stop").executes(c -> {
                    // The reply is sent whatever state the warm-up was in, so it does not show
                    // whether a run was actually active.
                    ClassWarmup.stop();
                    return say(c, "class warm-up stopped", true);
                }))
                // Re-reads the administrator's file without a restart.
                .then(Commands.literal("reload").executes(c -> {
                    // Only the administrator's file is read again here; the warm-up options
                    // themselves change only through /omgopt config reload, as the reply text
                    // tells the user.
                    ClassWarmup.reload();
                    return say(c, "class warm-up: the administrator's file is read again (the options come "
                            + "from the config file as of its last /omgopt config reload): "
                            + ClassWarmup.describeSources(), true);
                })));

        // Registration order does not matter to Brigadier, so this verify switch works the same as
        // if it sat next to roguelike_nearest.
        root.then(bool("roguelike_nearest_verify", (c, v) -> OmgOpt.roguelikeNearestVerify = v));

        // The flag is read once while the tree is built, so the testplayer, autosave_now,
        // track_bench, loadclass and dirtychunks nodes exist only if it was true at that moment.
        if (TestPlayer.ENABLED) {
            root.then(Commands.literal("testplayer")
                    .then(Commands.argument("name", StringArgumentType.word())
                            .executes(c -> {
                                // spawn returns null on success and an error text otherwise, and
                                // the reply is chosen on that basis.
                                String err = TestPlayer.spawn(
                                        c.getSource().getServer(),
                                        StringArgumentType.getString(c, "name"));
                                return say(c, err == null ? "test player spawned" : "no test player: " + err, true);
                            })));
            // Measurement aid (like testplayer, only when TestPlayer is enabled): an autosave cycle on demand.
            root.then(Commands.literal("autosave_now").executes(c -> {
                // The three flags are echoed in the reply so that the output records exactly which
                // saveEverything variant ran and what it returned.
                boolean saved = c.getSource().getServer().saveEverything(true, false, false);
                return say(c, "autosave_now: saveEverything(true, false, false) returned " + saved, false);
            }));
            // Times repeated ChunkMap.move calls for the first player; one untimed call first
            // establishes the player's chunks.
            root.then(Commands.literal("track_bench")
                    .then(Commands.argument("calls", IntegerArgumentType.integer(1, 200_000))
                            .executes(c -> {
                                var players = c.getSource().getServer().getPlayerList().getPlayers();
                                // The ternary keeps players.get(0) from running on an empty list;
                                // a null level then stands for no player, and the command stops
                                // there.
                                ServerLevel level = players.isEmpty() ? null : players.get(0).level();
                                if (level == null) {
                                    return say(c, "track_bench: no player in a server level", false);
                                }
                                var p = players.get(0);
                                int calls = IntegerArgumentType.getInteger(c, "calls");
                                var cache = level.getChunkSource();
                                // The first move call is left outside the timing, so chunk
                                // tracking set up for the player is not counted against the
                                // per-call average.
                                cache.move(p);   // untimed first call
                                long t0 = System.nanoTime();
                                for (int i = 0; i < calls; i++) cache.move(p);
                                // Worked example: 100000 calls taking 250000000 ns report 250 ms,
                                // and 250000000 / 100000 = 2500 ns, rounded and divided by 1000.0,
                                // gives 2.5 us per call.
                                long dt = System.nanoTime() - t0;
                                return say(c, "track_bench: " + calls + " calls of ChunkMap.move in "
                                        + (dt / 1_000_000) + " ms = "
                                        + (Math.round(dt / (double) calls) / 1000.0) + " us per call"
                                        + " | entity_track_index=" + OmgOpt.entityTrackIndex
                                        + " verify=" + OmgOpt.entityTrackVerify + " | " + TrackIndex.statsLine(), true);
                            })));
            // Loads the named class and counts the members this mod added to it - 0 means no
            // patch attached.
            root.then(Commands.literal("loadclass")
                    .then(Commands.argument("name", StringArgumentType.greedyString()).executes(c -> {
                        // The argument is greedy, so it takes the rest of the input line; trimming
                        // removes stray surrounding spaces before Class.forName gets the name.
                        String name = StringArgumentType.getString(c, "name").trim();
                        String result;
                        try {
                            // The second argument true initializes the class, so its static
                            // initializers run, and a failure there shows up in the catch below
                            // like a missing class does.
                            Class<?> k = Class.forName(name, true,
                                    OmgOptCommand.class.getClassLoader());
                            // Fields and methods whose names contain evteTec$ are counted
                            // together; a result of 0 means the loaded class carries no member
                            // added by this mod.
                            int ours = 0;
                            for (var f : k.getDeclaredFields()) {
                                if (f.getName().contains("evteTec$")) ours++;
                            }
                            for (var m : k.getDeclaredMethods()) {
                                if (m.getName().contains("evteTec$")) ours++;
                            }
                            result = "LOADED " + name + " | members added by this mod: " + ours;
                        } catch (Throwable t) {
                            // Walks down to the innermost cause and stops at a cause that is null
                            // or points to itself, so the reply names the underlying error and not
                            // just the wrapper.
                            Throwable rootCause = t;
                            while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                                rootCause = rootCause.getCause();
                            }
                            result = "LOAD FAILED " + name + " | " + t.getClass().getSimpleName()
                                    + " | root: " + rootCause.getClass().getSimpleName()
                                    + ": " + rootCause.getMessage();
                        }
                        // Server console too.
                        EvteTecOptimization.LOGGER.info("[omgopt] {}", result);
                        return say(c, result, false);
                    })));
            // Marks every loaded forceloaded overworld chunk unsaved, e.g. ahead of
            // /omgopt autosave_now or /save-all flush.
            root.then(Commands.literal("dirtychunks").executes(c -> {
                // Only overworld chunks that are both force-loaded and loaded right now are
                // counted; n therefore can be smaller than the force-loaded set.
                int n = 0;
                ServerLevel level = c.getSource().getServer().overworld();
                // Each long packs a chunk's x and z, and ChunkPos.getX and getZ unpack it back
                // into chunk coordinates.
                for (long l : level.getForceLoadedChunks().toLongArray()) {
                    LevelChunk chunk = level.getChunkSource()
                            .getChunkNow(ChunkPos.getX(l), ChunkPos.getZ(l));
                    // getChunkNow gives null for a chunk that is not currently loaded, and such
                    // chunks are skipped without being loaded just to mark them.
                    if (chunk != null) {
                        chunk.markUnsaved();
                        n++;
                    }
                }
                return say(c, n + " forceloaded chunks marked unsaved", true);
            }));
        }

        // A value of 0 is accepted, with the upper bound at 1000; the number is stored unchanged,
        // and the reply shows the whole state line.
        root.then(Commands.literal("autosave_saves_per_tick")
                .then(Commands.argument("n", IntegerArgumentType.integer(0, 1000))
                        .executes(c -> {
                            OmgOpt.autosaveSavesPerTick = IntegerArgumentType.getInteger(c, "n");
                            return say(c, OmgOpt.state(), true);
                        })));

        root.then(bool("mobcount_bound", (c, v) -> OmgOpt.mobCountBound = v));
        root.then(bool("drop_unstuck", (c, v) -> OmgOpt.dropUnstuckScan = v));
        // Terrain path switches.
        root.then(bool("terrain_beardifier", (c, v) -> OmgOpt.terrainBeardifier = v));
        root.then(bool("terrain_verify", (c, v) -> OmgOpt.terrainVerify = v));
        root.then(bool("terrain_corner", (c, v) -> OmgOpt.terrainCornerCache = v));
        root.then(bool("rings_disk_cache", (c, v) -> OmgOpt.ringsDiskCache = v));
        root.then(bool("terrain_access", (c, v) -> OmgOpt.terrainAccessCache = v));
        root.then(bool("terrain_noise_volume", (c, v) -> OmgOpt.terrainNoiseVolume = v));
        root.then(bool("terrain_vein_skip", (c, v) -> OmgOpt.terrainVeinInert = v));
        root.then(bool("terrain_rule_prune", (c, v) -> OmgOpt.terrainRulePrune = v));
        root.then(bool("terrain_interp_cache", (c, v) -> OmgOpt.terrainInterpCache = v));

        // The chunk count is accepted only in 500..200000; the bound switch itself is
        // mobcount_bound above.
        root.then(Commands.literal("mobcount_bound_chunks")
                .then(Commands.argument("chunks", IntegerArgumentType.integer(500, 200000))
                        .executes(c -> { OmgOpt.mobCountBoundChunks = IntegerArgumentType.getInteger(c, "chunks");
                            return say(c, OmgOpt.state(), true); })));

        root.then(bool("c2me_rate_limit", (c, v) -> OmgOpt.c2meAutoSaveRateLimit = v));

        // The rate-limit interval is accepted in 1..100 ms, so 0 cannot be entered here; on/off is
        // the separate c2me_rate_limit switch.
        root.then(Commands.literal("c2me_rate_limit_ms")
                .then(Commands.argument("ms", IntegerArgumentType.integer(1, 100))
                        .executes(c -> { OmgOpt.c2meAutoSaveRateLimitMs = IntegerArgumentType.getInteger(c, "ms");
                            return say(c, OmgOpt.state(), true); })));

        // Margin in blocks, 0..32, written directly to OmgOpt.chunkMargin.
        root.then(Commands.literal("chunk_margin")
                .then(Commands.argument("blocks", IntegerArgumentType.integer(0, 32))
                        .executes(c -> { OmgOpt.chunkMargin = IntegerArgumentType.getInteger(c, "blocks");
                            return say(c, OmgOpt.state(), true); })));

        // Tick-budget governor: /omgopt tb <mod> enabled|slice|budget.
        root.then(Commands.literal("tb")
                .then(Commands.argument("mod", StringArgumentType.word())
                        .then(Commands.literal("enabled")
                                .then(Commands.argument("on", BoolArgumentType.bool()).executes(c -> {
                                    // Each tb leaf reads the gate's current settings and calls
                                    // retune with one value replaced, so changing enabled keeps
                                    // the slice and budget as they were, and the same holds for
                                    // the other two leaves.
                                    TickBudget.Gate g = gate(c);
                                    TickBudget.Settings s = g.settings();
                                    g.retune(BoolArgumentType.getBool(c, "on"), s.slice(), s.budgetMs());
                                    return say(c, g.describe(), true);
                                })))
                        .then(Commands.literal("slice")
                                .then(Commands.argument("n", IntegerArgumentType.integer(0, 1000)).executes(c -> {
                                    // Slice 0..1000 replaces only the slice; enabled and budgetMs
                                    // are carried over from the settings read just before.
                                    TickBudget.Gate g = gate(c);
                                    TickBudget.Settings s = g.settings();
                                    g.retune(s.enabled(), IntegerArgumentType.getInteger(c, "n"), s.budgetMs());
                                    return say(c, g.describe(), true);
                                })))
                        .then(Commands.literal("budget")
                                .then(Commands.argument("ms", IntegerArgumentType.integer(0, 5000)).executes(c -> {
                                    // Budget 0..5000 ms replaces only budgetMs and keeps the other
                                    // two values.
                                    TickBudget.Gate g = gate(c);
                                    TickBudget.Settings s = g.settings();
                                    g.retune(s.enabled(), s.slice(), IntegerArgumentType.getInteger(c, "ms"));
                                    return say(c, g.describe(), true);
                                })))));

        // Config file: show / reload / save.
        root.then(Commands.literal("config")
                .then(Commands.literal("show").executes(c -> {
                    // The config lines are sent without the [omgopt] prefix and without a log
                    // line, because they bypass say.
                    for (String line : OmgConfig.show()) {
                        c.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("reload").executes(c -> say(c, OmgConfig.reload(), true)))
                .then(Commands.literal("save").executes(c -> say(c, OmgConfig.save(), true))));

        // Recording session: start/stop/status/gc and the spark switch; files in logs/omgopt/.
        root.then(Commands.literal("record")
                .then(Commands.literal("start")
                        .then(Commands.argument("label", StringArgumentType.word())
                                .executes(c -> record(c, 0))
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 240))
                                        .executes(c -> record(c, IntegerArgumentType.getInteger(c, "minutes"))))))
                .then(Commands.literal("stop").executes(c -> {
                    // stop runs before status is read, so the reply shows the session after it has
                    // ended.
                    RecordSession.stop(c.getSource().getServer());
                    return say(c, RecordSession.status(), true);
                }))
                .then(Commands.literal("status").executes(c -> say(c, RecordSession.status(), false)))
                .then(Commands.literal("gc").executes(c -> say(c, RecordSession.gcStatus(), false)))
                .then(Commands.literal("spark")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(c -> {
                                    // The reply reads spark() back after the set instead of
                                    // echoing the argument, so it shows the value RecordSession
                                    // actually holds.
                                    RecordSession.setSpark(BoolArgumentType.getBool(c, "on"));
                                    return say(c, "record: spark "
                                            + (RecordSession.spark() ? "on" : "off"), true);
                                }))));

        // counters and state are read-only replies, so say is called with logSwitch false.
        root.then(Commands.literal("counters").executes(c -> say(c, OmgOpt.counters(), false)));
        root.then(Commands.literal("state").executes(c -> say(c, OmgOpt.state(), false)));
        // Each SaveTest result line goes to chat and to the server log with the [omgopt] prefix.
        root.then(Commands.literal("savetest").executes(c -> {
            for (String line : SaveTest.run(c.getSource().getServer())) {
                c.getSource().sendSuccess(() -> Component.literal(line), false);
                EvteTecOptimization.LOGGER.info("[omgopt] {}", line);
            }
            return 1;
        }));
        // Without an argument the benchmark uses 200 entries; an explicit count must lie in
        // 10..5000.
        root.then(Commands.literal("nbtbench")
                .executes(c -> nbtbench(c, 200))
                .then(Commands.argument("count", IntegerArgumentType.integer(10, 5000))
                        .executes(c -> nbtbench(c, IntegerArgumentType.getInteger(c, "count")))));
        // Defaults are 300 mobs, size 20 and 3 reps; each deeper node reuses the arguments already
        // parsed and fills only the missing ones with these defaults.
        root.then(Commands.literal("navtest")
                .executes(c -> navtest(c, 300, 20, 3))
                .then(Commands.argument("mobs", IntegerArgumentType.integer(1, 1000))
                        .executes(c -> navtest(c, IntegerArgumentType.getInteger(c, "mobs"), 20, 3))
                        .then(Commands.argument("size", IntegerArgumentType.integer(4, 40))
                                .executes(c -> navtest(c, IntegerArgumentType.getInteger(c, "mobs"),
                                        IntegerArgumentType.getInteger(c, "size"), 3))
                                .then(Commands.argument("reps", IntegerArgumentType.integer(1, 9))
                                        .executes(c -> navtest(c, IntegerArgumentType.getInteger(c, "mobs"),
                                                IntegerArgumentType.getInteger(c, "size"),
                                                IntegerArgumentType.getInteger(c, "reps")))))));
        // Bare /omgopt selectors writes and shows the report; on, off and reset only change
        // SelectorCensus.
        root.then(Commands.literal("selectors")
                .executes(c -> selectors(c))
                .then(Commands.literal("on").executes(c -> {
                    SelectorCensus.on = true;
                    return say(c, "selector census ON (selectors parsed before this are not named; "
                            + "set universal.selector_census=true in the config file to name them all)", true);
                }))
                .then(Commands.literal("off").executes(c -> {
                    SelectorCensus.on = false;
                    return say(c, "selector census OFF", true);
                }))
                .then(Commands.literal("reset").executes(c -> {
                    SelectorCensus.reset();
                    return say(c, "selector census counters reset", true);
                })));
        // Mirrors selectors: bare /omgopt functions writes and shows the profile, and the three
        // literals toggle or clear it.
        root.then(Commands.literal("functions")
                .executes(c -> functions(c))
                .then(Commands.literal("on").executes(c -> {
                    FunctionProfile.on = true;
                    return say(c, "function profile ON", true);
                }))
                .then(Commands.literal("off").executes(c -> {
                    FunctionProfile.on = false;
                    // When the profile still collects after the switch is turned off, the reply
                    // says so, because /omgopt who functions keeps the table counting.
                    return say(c, FunctionProfile.collecting()
                            ? "function profile switch OFF (the table keeps counting for "
                                    + "/omgopt who functions)"
                            : "function profile OFF", true);
                }))
                .then(Commands.literal("reset").executes(c -> {
                    FunctionProfile.reset();
                    return say(c, "function profile counters reset", true);
                })));
        // audit() lists handler names per target class first, then MixinAudit adds its own lines;
        // both sets go to chat and the log under the AUDIT tag.
        root.then(Commands.literal("audit").executes(c -> {
            for (String line : audit()) {
                c.getSource().sendSuccess(() -> Component.literal(line), false);
                EvteTecOptimization.LOGGER.info("[omgopt] AUDIT {}", line);
            }
            for (String line : MixinAudit.run()) {
                c.getSource().sendSuccess(() -> Component.literal(line), false);
                EvteTecOptimization.LOGGER.info("[omgopt] AUDIT {}", line);
            }
            return 1;
        }));
        // Counters are cleared first, so the reply's state line reflects the reset.
        root.then(Commands.literal("reset").executes(c -> {
            OmgOpt.resetCounters();
            return say(c, "counters reset | " + OmgOpt.state(), true);
        }));

        // Without blocks the run covers 3000 blocks; the range is 100..20000.
        root.then(Commands.literal("run")
                .then(Commands.argument("label", StringArgumentType.word())
                        .executes(c -> run(c, 3000))
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(100, 20000))
                                .executes(c -> run(c, IntegerArgumentType.getInteger(c, "blocks"))))));
        // Defaults are y=-20 and 3000 blocks; y may be entered in -64..320, but tunnel() clamps it
        // again to a narrower band.
        root.then(Commands.literal("tunnel")
                .then(Commands.argument("label", StringArgumentType.word())
                        .executes(c -> tunnel(c, -20, 3000))
                        .then(Commands.argument("y", IntegerArgumentType.integer(-64, 320))
                                .executes(c -> tunnel(c, IntegerArgumentType.getInteger(c, "y"), 3000))
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(100, 20000))
                                        .executes(c -> tunnel(c, IntegerArgumentType.getInteger(c, "y"),
                                                IntegerArgumentType.getInteger(c, "blocks")))))));
        // Alias of tunnel.
        root.then(Commands.literal("drill")
                .then(Commands.argument("label", StringArgumentType.word())
                        .executes(c -> tunnel(c, -20, 3000))
                        .then(Commands.argument("y", IntegerArgumentType.integer(-64, 320))
                                .executes(c -> tunnel(c, IntegerArgumentType.getInteger(c, "y"), 3000))
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(100, 20000))
                                        .executes(c -> tunnel(c, IntegerArgumentType.getInteger(c, "y"),
                                                IntegerArgumentType.getInteger(c, "blocks")))))));
        // Stops any flight or tunnel run; the reply is sent without checking whether one was
        // going.
        root.then(Commands.literal("stop").executes(c -> {
            FlightRun.stop(c.getSource().getServer());
            return say(c, "run stopped", true);
        }));
        d.register(root);
    }

    /**
     * Builds name <true|false>: the literal alone has no command, so the boolean must be given,
     * and each use applies the setter, replies with the full state and logs it as a SWITCH.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> bool(
            String name, BiConsumer<CommandContext<CommandSourceStack>, Boolean> set) {
        return Commands.literal(name)
                .then(Commands.argument("on", BoolArgumentType.bool()).executes(c -> {
                    set.accept(c, BoolArgumentType.getBool(c, "on"));
                    return say(c, OmgOpt.state(), true);
                }));
    }

    /**
     * Looks up the tick-budget gate for the mod named in the mod argument; only the tb leaves call
     * it, and those are the only nodes with that argument.
     */
    private static TickBudget.Gate gate(CommandContext<CommandSourceStack> c) {
        return TickBudget.gate(StringArgumentType.getString(c, "mod"));
    }

    /**
     * Fully qualified names of the classes that audit() inspects for this mod's handler methods.
     */
    private static final String[] MIXIN_TARGETS = {
        "net.minecraft.world.level.entity.EntityLookup",
        "net.minecraft.world.level.entity.PersistentEntitySectionManager",
        "net.minecraft.server.level.ChunkMap",
        "net.minecraft.commands.arguments.selector.options.EntitySelectorOptions",
        "net.minecraft.commands.arguments.selector.EntitySelector",
        "net.minecraft.commands.arguments.selector.EntitySelectorParser",
        "net.minecraft.server.network.PlayerChunkSender",
        "net.minecraft.server.MinecraftServer",
        "net.minecraft.server.level.ServerLevel",
        "net.minecraft.world.entity.ai.navigation.PathNavigation",
        "net.minecraft.world.entity.Entity",
        "net.minecraft.world.entity.Mob"};

    /** Lists, per patch target class, the handler methods of this mod found in it by reflection. */
    private static List<String> audit() {
        // Each class gives exactly one output line, whether it has handlers, has none or fails to
        // load, so the list is as long as MIXIN_TARGETS.
        List<String> out = new ArrayList<>();
        for (String name : MIXIN_TARGETS) {
            try {
                // false loads without initializing, so the audit does not run static initializers
                // itself.
                Class<?> k = Class.forName(name, false,
                        OmgOptCommand.class.getClassLoader());
                List<String> mine = new ArrayList<>();
                for (var m : k.getDeclaredMethods()) {
                    // The greedy ^.* in the replaceAll on the next line removes everything through
                    // the last evteTec$, so for example handler$ab$evteTec$onTick becomes onTick.
                    if (m.getName().contains("evteTec$"))
                        mine.add(m.getName().replaceAll("^.*evteTec\\$", ""));
                }
                // Sorting makes the handler list stable from run to run, so two audits can be
                // compared line by line.
                Collections.sort(mine);
                // The simple name comes from the text after the last dot, for example ChunkMap
                // from net.minecraft.server.level.ChunkMap.
                out.add(name.substring(name.lastIndexOf('.') + 1) + ": "
                        + (mine.isEmpty() ? "NO handler of this mod in the class"
                            : mine.size() + " handler(s): " + mine));
            } catch (Throwable t) {
                out.add(name.substring(name.lastIndexOf('.') + 1) + ": could not be loaded: " + t);
            }
        }
        return out;
    }

    private static int nbtbench(CommandContext<CommandSourceStack> c, int count) {
        // Runs in the command source's level, so the result depends on the dimension the caller is
        // in.
        for (String line : NbtBench.run(c.getSource().getLevel(), count)) {
            c.getSource().sendSuccess(() -> Component.literal(line), false);
            EvteTecOptimization.LOGGER.info("[omgopt] {}", line);
        }
        return 1;
    }

    private static int navtest(CommandContext<CommandSourceStack> c, int mobs, int size, int reps) {
        // BlockPos.containing rounds the source's exact position down to the block it lies in,
        // which becomes the test's origin.
        for (String line : NavSelfTest.run(c.getSource().getLevel(),
                BlockPos.containing(c.getSource().getPosition()), mobs, size, reps)) {
            c.getSource().sendSuccess(() -> Component.literal(line), false);
            EvteTecOptimization.LOGGER.info("[omgopt] {}", line);
        }
        return 1;
    }

    /**
     * minutes is 0 only when the argument was left out, because the argument node accepts 1..240;
     * RecordSession.start returns null on success, otherwise an error text.
     */
    private static int record(CommandContext<CommandSourceStack> c, int minutes) {
        String err = RecordSession.start(c.getSource().getServer(),
                StringArgumentType.getString(c, "label"), minutes);
        return say(c, err != null ? "no recording: " + err
                : "recording started - play freely; /omgopt record stop ends it, "
                        + "files in logs/omgopt/", true);
    }

    /**
     * FlightRun.start returns false when it did not begin a run, and the reply then gives the two
     * causes named in its text.
     */
    private static int run(CommandContext<CommandSourceStack> c, int blocks) {
        String label = StringArgumentType.getString(c, "label");
        boolean started = FlightRun.start(c.getSource().getServer(), label, blocks);
        return say(c, started ? "run " + label + " started (" + blocks + " blocks east at y=200)"
                              : "no run: no player, or a run is already going", true);
    }

    /**
     * Worked example: y=-64 becomes max(-55, min(310, -64)) = -55 and y=320 becomes 310, while the
     * default -20 passes through unchanged.
     */
    private static int tunnel(CommandContext<CommandSourceStack> c, int y, int blocks) {
        String label = StringArgumentType.getString(c, "label");
        // Keep the tunnel above bedrock and below the top of the world.
        int safeY = Math.max(-55, Math.min(310, y));
        boolean started = FlightRun.startTunnel(c.getSource().getServer(), label, safeY, blocks);
        // The note is added only when clamping changed the value, so the user sees the y that was
        // actually used.
        String yNote = safeY != y ? " [clamped to y=" + safeY + " to stay above bedrock]" : "";
        return say(c, started ? "tunnel run " + label + " started (" + blocks + " blocks east at y="
                              + safeY + yNote + ", carving 3x3 tunnel)"
                              : "no run: no player, or a run is already going", true);
    }

    /**
     * The report file is written first, then the top 12 lines are shown in chat, and the closing
     * line names the file and whether the census is still on.
     */
    private static int selectors(CommandContext<CommandSourceStack> c) {
        Path file = SelectorCensus.write(Paths.get("logs", "omgopt"));
        for (String line : SelectorCensus.report(12)) {
            c.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return say(c, (SelectorCensus.on ? "selector census is ON; full report: "
                : "selector census is OFF (/omgopt selectors on); last counters: ") + file, false);
    }

    /**
     * Same flow as selectors: write the file, show 12 rows, then name the file and the switch
     * state.
     */
    private static int functions(CommandContext<CommandSourceStack> c) {
        Path file = FunctionProfile.write(Paths.get("logs", "omgopt"));
        for (String line : FunctionProfile.report(12)) {
            c.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return say(c, (FunctionProfile.on ? "function profile is ON; full report: "
                : "function profile is OFF (/omgopt functions on); last counters: ") + file, false);
    }

    /**
     * Joins the flag state, the counters, the flight-run gates and the game version with " | "
     * into one line for /omgopt status.
     */
    private static String status() {
        return OmgOpt.state() + " | " + OmgOpt.counters() + " | " + FlightRun.gates()
                + " | game: " + GameVersion.describe();
    }

    /**
     * Every reply gets the [omgopt] prefix and is sent with broadcast enabled, so other operators
     * and the console see it too; the log line tagged SWITCH is added only for changes, and the
     * return of 1 is the success count Brigadier expects.
     */
    private static int say(CommandContext<CommandSourceStack> c, String msg, boolean logSwitch) {
        c.getSource().sendSuccess(() -> Component.literal("[omgopt] " + msg), true);
        if (logSwitch) {
            EvteTecOptimization.LOGGER.info("[omgopt] SWITCH {}", msg);
        }
        return 1;
    }
}
