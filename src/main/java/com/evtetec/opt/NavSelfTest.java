/*
 * Builds a test scene high above the ground and checks that several ways of handling block updates
 * leave every zombie's navigation in the same state as the game's own walk, while timing each way.
 * run checks its preconditions and lays a 49x49 stone floor. It then goes through four modes; in
 * each, every variant is run reps times and compared with the first run. A single run is done by
 * build: it spawns zombies, snapshots their paths, sets the global OmgOpt flags for the variant,
 * times room() placing a stone box block by block, records which paths changed, then removes the
 * mobs and the box. The zombies list, the OmgOpt flags and counters, and NavWalk state are shared
 * by all runs, and run restores the flags and removes everything in its finally block.
 */
package com.evtetec.opt;

import com.evtetec.mixin.ServerLevelNavAccessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;

public final class NavSelfTest {
    /**
     * Half-width of the floor: it spans cx-24..cx+24, so 49 blocks per side.
     */
    private static final int FLOOR_HALF = 24;
    /**
     * Private PathNavigation field read through reflection; it is null if the lookup fails, and
     * delayed() then reports false.
     */
    private static final Field DELAYED = field("hasDelayedRecomputation");
    /**
     * When null, walk-only mode is skipped, because build writes this field for every zombie in
     * that mode.
     */
    private static final Field TIME_LAST = field("timeLastRecompute");
    /**
     * The index is the variant passed to build: 0 runs with navAuto off, 1 opens an explicit
     * window in room(), 2 runs with navAuto on, and 3 adds navVerify.
     */
    private static final String[] NAMES = {"game's walk", "explicit window", "automatic window", "automatic + verify"};
    /**
     * The index is the mode: 1 sets walkOnly, 2 sets far, 3 sets events, and 0 sets none.
     */
    private static final String[] MODES = {"REAL (paths recomputed)", "WALK ONLY (recompute limited)", "FAR (mobs with paths far from the room, every answer no)", "EVENTS (real, with foreign changes between the blocks)"};

    private NavSelfTest() {
    }

    /**
     * Any reflective or runtime failure yields null instead of an error during class
     * initialisation.
     */
    private static Field field(String name) {
        try {
            Field f = PathNavigation.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static boolean delayed(PathNavigation nav) {
        try {
            return DELAYED != null && DELAYED.getBoolean(nav);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * ns is the time of room() plus NavWalk.end(). live counts mobs whose path was still running
     * right after spawning. The per-mob arrays and counts feed the comparison, and the long fields
     * are deltas of OmgOpt counters over one run.
     */
    private record Result(long ns, int blocks, int live, int touched, boolean[] touchedSet, boolean[] delayedSet,
                          long asks, long tested, long recomputed,
                          int leftover, int mobsInLevel, long autoWindows, long rebuilds, long giveUps) {
    }

    /**
     * Each early return yields one explanatory line. Otherwise the list holds a header line, two
     * lines per mode that runs, a counters line and a RESULT verdict, with a FAILED line added
     * after the header if a runtime exception stops the run.
     */
    public static List<String> run(ServerLevel level, BlockPos origin, int mobs, int size, int reps) {
        List<String> out = new ArrayList<>();
        if (level.getGameTime() < 30) {
            out.add("navtest: the world is younger than 30 ticks (the 20-tick path limit would hide the result) - try again in a second");
            return out;
        }
        if (NavWalk.open) {
            out.add("navtest: a navigation window is open - not now");
            return out;
        }
        if (!OmgOpt.navAuto) {
            out.add("navtest: nav_auto is off - /omgopt nav_auto true first (the test compares the game's walk with the armed walk)");
            return out;
        }
        if (!NavWalk.hooksOk()) {
            out.add("navtest: the navigation epoch hooks are not all in the game's classes (see the log) - the universal mode is off, nothing to compare");
            return out;
        }
        // Snaps to the centre of the chunk that holds origin; the arithmetic shift floors
        // negatives, e.g. x=-5 gives -1<<4 = -16, then -8.
        int cx = ((origin.getX() >> 4) << 4) + 8;
        int cz = ((origin.getZ() >> 4) << 4) + 8;
        int floorY = level.getMaxY() - 30;
        boolean savedAuto = OmgOpt.navAuto;
        boolean savedVerify = OmgOpt.navVerify;
        int savedThreshold = OmgOpt.navThreshold;
        List<Zombie> zombies = new ArrayList<>();
        try {
            // Sampling every 8 blocks, including both edges at chunk origin -16 and +32, gives
            // each of the four chunk columns the floor spans at least one loaded check.
            for (int x = cx - FLOOR_HALF; x <= cx + FLOOR_HALF; x += 8) {
                for (int z = cz - FLOOR_HALF; z <= cz + FLOOR_HALF; z += 8) {
                    if (!level.isLoaded(new BlockPos(x, floorY, z))) {
                        out.add("navtest: the chunks around " + cx + "," + cz + " are not loaded - stand near the spawn point");
                        return out;
                    }
                }
            }
            for (int bx = cx - FLOOR_HALF; bx <= cx + FLOOR_HALF; bx++) {
                for (int z = cz - FLOOR_HALF; z <= cz + FLOOR_HALF; z++) {
                    // Flag 3 asks for neighbour updates and a client update, the same flags room()
                    // uses.
                    level.setBlock(new BlockPos(bx, floorY, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            // Baselines, so the final report shows only what this test added to the global
            // counters.
            long errorsBefore = OmgOpt.NAV_ERRORS.get();
            long mismatchBefore = OmgOpt.NAV_MISMATCH.get();
            long verifiedBefore = OmgOpt.NAV_VERIFIED.get();
            long staleBefore = OmgOpt.NAV_STALE.get();
            // Fixed for the whole test, and the saved value comes back in the finally block.
            OmgOpt.navThreshold = 32;
            long[] alone = new long[reps];
            int blocks = 0;
            // Variant 0 with zero mobs times the bare block placement, which gives the reference
            // cost shown in the header.
            for (int r = 0; r < reps; r++) {
                Result none = build(level, cx, cz, floorY, size, 0, zombies, 0, false, false, false);
                alone[r] = none.ns();
                blocks = none.blocks();
            }
            out.add(String.format("navtest: %d zombies on a %dx%d floor at y=%d; room %dx6x%d = %d blocks; the room alone, no mobs: %.1f ms (median of %d); times below are medians of %d (best in brackets)",
                    mobs, 2 * FLOOR_HALF + 1, 2 * FLOOR_HALF + 1, floorY, size, size, blocks, median(alone) / 1e6, reps, reps));
            boolean allSame = true;
            long walkedBlocks = 0;
            long autoSeen = 0;
            for (int mode = 0; mode < MODES.length; mode++) {
                boolean walkOnly = mode == 1;
                boolean far = mode == 2;
                boolean events = mode == 3;
                if (walkOnly && TIME_LAST == null) {
                    out.add("navtest: (walk-only mode skipped: the recompute limit field is not reachable)");
                    continue;
                }
                long[][] ns = new long[NAMES.length][reps];
                Result[] last = new Result[NAMES.length];
                Result reference = null;
                int differ = 0;
                int leftover = 0;
                for (int r = 0; r < reps; r++) {
                    for (int k = 0; k < NAMES.length; k++) {
                        // Rotates the run order, so in rep 0 the order is 0,1,2,3, in rep 1 it is
                        // 1,2,3,0, and so on; each variant takes each position once per four reps.
                        int v = (k + r) % NAMES.length;
                        Result res = build(level, cx, cz, floorY, size, mobs, zombies, v, walkOnly, far, events);
                        ns[v][r] = res.ns();
                        last[v] = res;
                        leftover += res.leftover();
                        // Only the non-game variants count here, and the verdict uses this to tell
                        // whether any window should have handled blocks.
                        if (v > 0) {
                            walkedBlocks += res.blocks();
                        }
                        if (v >= 2) {
                            autoSeen += res.autoWindows();
                        }
                        // The first run of each mode is r=0, v=0, so every other run is compared
                        // with the game's own walk.
                        if (reference == null) {
                            reference = res;
                        } else if (!Arrays.equals(reference.touchedSet(), res.touchedSet())
                                || !Arrays.equals(reference.delayedSet(), res.delayedSet())) {
                            differ++;
                        }
                    }
                }
                // A mode passes only if every run matches, at least one path was live, and touched
                // paths are absent in far mode but present otherwise.
                allSame &= differ == 0 && reference.live() > 0
                        && (far ? reference.touched() == 0 : reference.touched() > 0);
                StringBuilder sb = new StringBuilder();
                for (int v = 0; v < NAMES.length; v++) {
                    sb.append(String.format(" | %s %.1f (%.1f)", NAMES[v], median(ns[v]) / 1e6, min(ns[v]) / 1e6));
                }
                out.add(String.format("navtest: %s, %d of %d mobs with a live path, %d touched:%s | runs ending in a different state: %d | removed mobs still listed %d",
                        MODES[mode], reference.live(), mobs, reference.touched(), sb, differ, leftover));
                // Holds the final run of the automatic-window variant in this mode.
                Result w = last[2];
                // The game's figure is blocks times navigating mobs, e.g. 600 blocks with 50 mobs
                // gives 30000 questions.
                out.add(String.format("navtest:   the automatic window tested %d spheres and asked %d real questions where the game's walk asks %d (%d blocks x %d mobs in the level); %d recomputePath() calls; %d window(s) opened by the burst rule, %d rebuild(s), %d given up",
                        w.tested(), w.asks(), (long) w.blocks() * w.mobsInLevel(), w.blocks(), w.mobsInLevel(),
                        w.recomputed(), w.autoWindows(), w.rebuilds(), w.giveUps()));
                // In events mode, foreign() changes paths while blocks are placed, so zero
                // rebuilds fails the mode.
                if (events && w.rebuilds() == 0) {
                    allSame = false;
                    out.add("navtest:   the foreign changes never made the automatic window rebuild - the epoch hooks did not fire?");
                }
            }
            out.add(String.format("navtest: verified %d blocks, mismatches %d, stale %d, errors %d",
                    OmgOpt.NAV_VERIFIED.get() - verifiedBefore,
                    OmgOpt.NAV_MISMATCH.get() - mismatchBefore,
                    OmgOpt.NAV_STALE.get() - staleBefore,
                    OmgOpt.NAV_ERRORS.get() - errorsBefore));
            String verdict;
            // The checks go in order: first that any block was handled, then that the burst rule
            // opened a window, then that the state matched.
            if (walkedBlocks > 0 && OmgOpt.NAV_BLOCKS.get() == 0) {
                verdict = "NOT APPLIED: the window handled no block - the mixin did not change sendBlockUpdated in this game (/omgopt audit)";
            } else if (autoSeen == 0) {
                verdict = "THE BURST RULE NEVER OPENED A WINDOW: the universal mode did nothing";
            } else if (!allSame) {
                verdict = "CHECK THE LINES ABOVE: some runs ended in a different state, or no path was affected";
            } else {
                verdict = "SAME state of every mob in every run, every variant";
            }
            out.add("navtest: RESULT " + verdict);
        } catch (RuntimeException e) {
            // The finally block calls this again, so the reset happens on both paths.
            NavWalk.resetAuto();
            out.add("navtest: FAILED " + e);
        } finally {
            NavWalk.resetAuto();
            OmgOpt.navAuto = savedAuto;
            OmgOpt.navVerify = savedVerify;
            OmgOpt.navThreshold = savedThreshold;
            try {
                // build empties this list after a finished run, so it only holds mobs left behind
                // by a run that threw.
                for (Zombie z : zombies) {
                    z.discard();
                }
                clearBlocks(level, cx, cz, floorY, size);
                for (int x = cx - FLOOR_HALF; x <= cx + FLOOR_HALF; x++) {
                    for (int z = cz - FLOOR_HALF; z <= cz + FLOOR_HALF; z++) {
                        BlockPos p = new BlockPos(x, floorY, z);
                        if (level.isLoaded(p)) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            } catch (RuntimeException e) {
                out.add("navtest: cleanup failed: " + e);
            }
        }
        return out;
    }

    /**
     * Sorts a copy so the caller's timing row keeps its run order; for an even length it takes the
     * upper middle, e.g. index 2 of 4.
     */
    private static long median(long[] a) {
        long[] c = a.clone();
        Arrays.sort(c);
        return c[c.length / 2];
    }

    private static long min(long[] a) {
        // An empty array yields Long.MAX_VALUE.
        long m = Long.MAX_VALUE;
        for (long x : a) {
            m = Math.min(m, x);
        }
        return m;
    }

    /**
     * A failed registration check throws IllegalStateException before the mobs are discarded,
     * leaving them for run's cleanup.
     */
    private static Result build(ServerLevel level, int cx, int cz, int floorY, int size, int mobs,
                                List<Zombie> zombies, int variant, boolean walkOnly, boolean far, boolean events) {
        // Parallel to zombies; spawn marks the mobs that ended up riding.
        boolean[] rider = new boolean[mobs];
        int live = spawn(level, cx, cz, floorY, mobs, zombies, far, rider);
        // Stamping the last-recompute time with the current tick leaves recomputation limited
        // during the room, which is what the walk-only mode tests.
        if (walkOnly) {
            long now = level.getGameTime();
            for (Zombie z : zombies) {
                try {
                    TIME_LAST.setLong(z.getNavigation(), now);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Compared later by reference identity, so a new Path object counts as touched even if its
        // contents are equal.
        Object[] before = new Object[zombies.size()];
        for (int i = 0; i < before.length; i++) {
            before[i] = zombies.get(i).getNavigation().getPath();
        }
        // Widened to Object so the instanceof test against the mixin interface compiles.
        Object acc = level;
        int mobsInLevel = acc instanceof ServerLevelNavAccessor mobsAccessor
                ? mobsAccessor.evteTec$navigatingMobs().size() : 0;
        long asks0 = OmgOpt.NAV_ASKS.get();
        long tested0 = OmgOpt.NAV_TESTED.get();
        long recomputed0 = OmgOpt.NAV_RECOMPUTED.get();
        long auto0 = OmgOpt.NAV_AUTO.get();
        long rebuilds0 = OmgOpt.NAV_REBUILDS.get();
        long giveups0 = OmgOpt.NAV_GIVEUPS.get();
        NavWalk.resetAuto();
        // With no mobs every variant behaves like the game's walk.
        OmgOpt.navAuto = variant != 0 && mobs > 0;
        OmgOpt.navVerify = variant == 3;
        long t0 = System.nanoTime();
        // Only variant 1 opens an explicit window; in events mode foreign() runs after each placed
        // block.
        int blocks = room(level, cx, cz, floorY, size, variant == 1 && mobs > 0,
                events ? i -> foreign(level, zombies, rider, floorY, cx, cz, i) : null);
        // Called for every variant before the clock stops, so its cost is part of the measured
        // time.
        NavWalk.end();
        long ns = System.nanoTime() - t0;
        boolean[] touched = new boolean[before.length];
        boolean[] delayedSet = new boolean[before.length];
        int n = 0;
        for (int i = 0; i < touched.length; i++) {
            // riders and their vehicles are left out of the comparison
            if (rider[i] || (i + 1 < rider.length && rider[i + 1])) {
                continue;
            }
            PathNavigation nav = zombies.get(i).getNavigation();
            delayedSet[i] = delayed(nav);
            // A mob counts as touched when its path object changed or a delayed recomputation is
            // pending.
            touched[i] = nav.getPath() != before[i] || delayedSet[i];
            if (touched[i]) {
                n++;
            }
        }
        long asks = OmgOpt.NAV_ASKS.get() - asks0;
        long tested = OmgOpt.NAV_TESTED.get() - tested0;
        long recomputed = OmgOpt.NAV_RECOMPUTED.get() - recomputed0;
        long autoWindows = OmgOpt.NAV_AUTO.get() - auto0;
        long rebuilds = OmgOpt.NAV_REBUILDS.get() - rebuilds0;
        long giveUps = OmgOpt.NAV_GIVEUPS.get() - giveups0;
        if (mobs > 0) {
            // Every spawned zombie must be in the level's navigating set; otherwise the comparison
            // would miss mobs the walk never saw.
            if (acc instanceof ServerLevelNavAccessor levelAccessor) {
                int registered = 0;
                for (Zombie z : zombies) {
                    if (levelAccessor.evteTec$navigatingMobs().contains(z)) {
                        registered++;
                    }
                }
                if (registered != zombies.size()) {
                    throw new IllegalStateException("only " + registered + " of " + zombies.size()
                            + " mobs are registered with the level");
                }
            }
        }
        // A copy kept after the list is cleared, used to count discarded mobs still listed in the
        // navigating set.
        List<Zombie> gone = new ArrayList<>(zombies);
        for (Zombie z : zombies) {
            // Riders are dismounted before any mob is removed.
            z.stopRiding();
        }
        for (Zombie z : zombies) {
            z.discard();
        }
        zombies.clear();
        int leftover = 0;
        if (acc instanceof ServerLevelNavAccessor leftAccessor) {
            for (Zombie z : gone) {
                if (leftAccessor.evteTec$navigatingMobs().contains(z)) {
                    leftover++;
                }
            }
        }
        clearBlocks(level, cx, cz, floorY, size);
        return new Result(ns, blocks, live, n, touched, delayedSet, asks, tested, recomputed, leftover,
                mobsInLevel, autoWindows, rebuilds, giveUps);
    }

    private static void foreign(ServerLevel level, List<Zombie> zombies, boolean[] rider,
                                int floorY, int cx, int cz, int blockIndex) {
        // Fires once every 97 blocks, at indices 50, 147, 244 and so on, so ev counts 0, 1, 2
        // along the room.
        if (blockIndex % 97 != 50 || zombies.isEmpty()) {
            return;
        }
        int ev = blockIndex / 97;
        // Picks a mob by a fixed step, e.g. ev=2 with 20 mobs gives 17, then steps past riders at
        // most once around the list.
        int j = (ev * 7 + 3) % zombies.size();
        int guard = 0;
        while (rider[j] && guard++ < zombies.size()) {
            j = (j + 1) % zombies.size();
        }
        Zombie z = zombies.get(j);
        // The events cycle through stopping the path, setting a new target, and moving the mob
        // then ticking it.
        switch (ev % 3) {
            case 0 -> z.getNavigation().stop();
            case 1 -> z.getNavigation().moveTo(
                    cx - FLOOR_HALF + 4 + (ev * 13) % (2 * FLOOR_HALF - 7) + 0.5,
                    floorY + 1,
                    cz - FLOOR_HALF + 4 + (ev * 29) % (2 * FLOOR_HALF - 7) + 0.5,
                    1.0);
            default -> {
                // Moves one block east, but no further than cx+22.5, so the mob stays on the
                // floor.
                z.setPos(Math.min(cx + FLOOR_HALF - 1.5, z.getX() + 1.0), z.getY(), z.getZ());
                level.tickNonPassenger(z);
            }
        }
    }

    private static int spawn(ServerLevel level, int cx, int cz, int floorY, int mobs,
                             List<Zombie> zombies, boolean far, boolean[] rider) {
        zombies.clear();
        // A fixed seed gives every run the same positions and targets, which is why end states can
        // be compared between runs.
        Random rnd = new Random(20261006L);
        int live = 0;
        for (int i = 0; i < mobs; i++) {
            // nextInt(46)-23 gives offsets -23..22, inside the floor.
            int x = cx + rnd.nextInt(2 * FLOOR_HALF - 2) - (FLOOR_HALF - 1);
            int z = cz + rnd.nextInt(2 * FLOOR_HALF - 2) - (FLOOR_HALF - 1);
            int tx = cx + rnd.nextInt(2 * FLOOR_HALF - 2) - (FLOOR_HALF - 1);
            int tz = cz + rnd.nextInt(2 * FLOOR_HALF - 2) - (FLOOR_HALF - 1);
            if (far) {
                int side = rnd.nextInt(4);
                // In far mode the mob sits 21 to 23 blocks out on one side, -19..20 along it, with
                // its target 2 to 4 blocks further along that side.
                int ring = FLOOR_HALF - 1 - rnd.nextInt(3);
                int along = rnd.nextInt(2 * FLOOR_HALF - 8) - (FLOOR_HALF - 5);
                x = cx + (side < 2 ? (side == 0 ? ring : -ring) : along);
                z = cz + (side < 2 ? along : (side == 2 ? ring : -ring));
                tx = x + (side < 2 ? 0 : 2 + rnd.nextInt(3));
                tz = z + (side < 2 ? 2 + rnd.nextInt(3) : 0);
            }
            Zombie zombie = new Zombie(level);
            // Without AI the zombies change paths only through navigation calls and block updates.
            zombie.setNoAi(true);
            zombie.setPersistenceRequired();
            zombie.setPos(x + 0.5, floorY + 1, z + 0.5);
            level.addFreshEntity(zombie);
            zombie.setOnGround(true);
            zombies.add(zombie);
            zombie.getNavigation().moveTo(tx + 0.5, floorY + 1, tz + 0.5, 1.0);
            Path p = zombie.getNavigation().getPath();
            // Counts paths that moveTo produced and that are not already finished.
            if (p != null && !zombie.getNavigation().isDone()) {
                live++;
            }
        }
        // Pairs 0-1, 10-11, 20-21 and so on: mob i mounts mob i-1, which gets its AI back, and a
        // failed mount leaves the rider flag false.
        for (int i = 1; i < mobs; i += 10) {
            Zombie vehicle = zombies.get(i - 1);
            vehicle.setNoAi(false);
            if (zombies.get(i).startRiding(vehicle, true, false)) {
                rider[i] = true;
            }
        }
        return live;
    }

    /**
     * Places a box of size x 6 x size blocks; with size 5 the offsets run -2..2, with size 4 they
     * run -2..1.
     */
    private static int room(ServerLevel level, int cx, int cz, int floorY, int size, boolean window,
                            IntConsumer afterBlock) {
        if (window) {
            NavWalk.begin(level);
        }
        int n = 0;
        try {
            int lo = -(size / 2);
            for (int dy = 1; dy <= 6; dy++) {
                for (int dx = lo; dx < lo + size; dx++) {
                    for (int dz = lo; dz < lo + size; dz++) {
                        level.setBlock(new BlockPos(cx + dx, floorY + dy, cz + dz), Blocks.STONE.defaultBlockState(), 3);
                        if (afterBlock != null) {
                            // The callback gets the zero-based index of the block just placed,
                            // before the count advances.
                            afterBlock.accept(n);
                        }
                        n++;
                    }
                }
            }
        } finally {
            // Closes the window even when placing a block or the callback throws.
            if (window) {
                NavWalk.end();
            }
        }
        return n;
    }

    /**
     * Covers the same box as room(), skipping any position that is no longer loaded.
     */
    private static void clearBlocks(ServerLevel level, int cx, int cz, int floorY, int size) {
        int lo = -(size / 2);
        for (int dy = 1; dy <= 6; dy++) {
            for (int dx = lo; dx < lo + size; dx++) {
                for (int dz = lo; dz < lo + size; dz++) {
                    BlockPos p = new BlockPos(cx + dx, floorY + dy, cz + dz);
                    if (level.isLoaded(p)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }
}
