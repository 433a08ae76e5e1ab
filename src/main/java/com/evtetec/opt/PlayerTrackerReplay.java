package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.server.level.ChunkTracker;
import net.minecraft.world.level.ChunkPos;

/**
 * Replays the level changes of a single player's one-chunk move from a pre-recorded template.
 * <p>
 * For each view distance and move direction, the sequence of {@code setLevel} calls that a lone source makes
 * when it moves by one chunk is recorded once on a scratch tracker, stored as offsets relative to the old chunk,
 * and later re-emitted at the player's actual position. {@link #check} decides whether a move qualifies.
 */
public final class PlayerTrackerReplay {

    private PlayerTrackerReplay() {
    }

    /** The tracker operations the replay reads and writes. */
    public interface Host {
        int maxDistance();

        int queueSize();

        void removeFromQueue(long pos);

        void setLevel(long pos, int level);

        int chunkCount();

        /** The chunk's current level, or the tracker's default when it has none. */
        int levelOrDefault(long pos);
    }

    /** A recorded move: each {@code setLevel} call's offset from the source's old chunk and the level it set, in call order. */
    static final class Template {
        final int[] rx;
        final int[] rz;
        final byte[] level;

        Template(int[] rx, int[] rz, byte[] level) {
            this.rx = rx;
            this.rz = rz;
            this.level = level;
        }

        int size() {
            return level.length;
        }
    }

    private static final java.util.concurrent.ConcurrentHashMap<Integer, Template> TEMPLATES = new java.util.concurrent.ConcurrentHashMap<>();

    /** True after {@link #startBackgroundPrebake()} has been called, so the background build is started at most once per process. */
    private static final java.util.concurrent.atomic.AtomicBoolean PREBAKE_STARTED = new java.util.concurrent.atomic.AtomicBoolean();

    /** Radii whose templates have been queued for baking; repeated requests for the same radius never start a second build. */
    private static final java.util.Set<Integer> QUEUED_RADII = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The move can be replayed. */
    public static final int R_OK = 0;
    /** The offer was not a move of exactly one chunk. */
    public static final int R_NOT_MOVE = 1;
    /** The queue does not hold exactly the two updates of the move. */
    public static final int R_QUEUE = 2;
    /** The old and new chunks do not have the levels expected before the updates run. */
    public static final int R_STATE = 3;
    /** Another source is within reach of the old or new chunk. */
    public static final int R_OTHERS = 4;
    /** With no other source, the tracker does not hold exactly the square of chunks of one source. */
    public static final int R_SIZE = 5;
    /** The template for this radius and direction has not been baked yet; baking is requested in the background. */
    public static final int R_NOT_PREBAKED = 6;

    /** The names of the reasons above, indexed by their values. */
    public static final String[] REASON_NAMES = {
            "replayed",
            "not a one-chunk move",
            "queue not exactly the two updates",
            "settled state not as expected",
            "another player in reach",
            "map size not as expected",
            "template not yet prebaked"
    };

    // Static pre-baked movement templates
    // ---------------------------------------------------------------------------------

    /**
     * The extra radius to pre-bake: the server view distance cap reported by the Meshelium extended render distance
     * class when it is present and above 32, otherwise a system property, otherwise 32.
     */
    public static int detectExtraRadius() {
        try {
            java.lang.reflect.Method method = Class.forName("com.deds.meshelium.MesheliumExtendedRd", false, PlayerTrackerReplay.class.getClassLoader()).getMethod("serverViewDistanceCap");
            Object result = method.invoke(null);
            if (result instanceof Integer value && value > 32) {
                return value;
            }
        } catch (Throwable ignored) {
            // the class is not there, or not in a form we can ask: the default answers
        }
        try {
            String value = System.getProperty("structure_omg_optimization.player_tracker_extra_radius");
            return value == null ? 32 : Integer.parseInt(value);
        } catch (Throwable ignored) {
            return 32;
        }
    }

    /**
     * Starts a background thread that pre-bakes movement templates for the likely view distances. Calling it more
     * than once has no effect beyond the first call.
     */
    public static void startBackgroundPrebake() {
        if (!PREBAKE_STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread prebakeThread = new Thread(PlayerTrackerReplay::prebakeInternal, "OMG-PlayerTracker-Prebake");
        prebakeThread.setDaemon(true);
        prebakeThread.setPriority(Thread.NORM_PRIORITY - 1);
        prebakeThread.start();
    }

    private static void prebakeInternal() {
        try {
            prebakeBody();
        } catch (Throwable ex) {
            // Clearing the queued radii lets later triggerBackgroundPrebake calls retry the build.
            QUEUED_RADII.clear();
            EvteTecOptimization.LOGGER.warn("[Structure OMG PlayerTrackerReplay] start-up pre-bake failed, templates are baked on demand: {}", ex.toString());
        }
    }

    private static void prebakeBody() {
        long startNs = System.nanoTime();
        int extra = PlayerTrackerReplay.detectExtraRadius();
        // Radius 8 and 32 are always baked; the extra radius is added only when it lies above 32,
        // so it is never baked twice.
        int[] radii = extra > 32 ? new int[] {8, 32, extra} : new int[] {8, 32};
        int count = 0;
        for (int r : radii) {
            QUEUED_RADII.add(r);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    PlayerTrackerReplay.template(r, dx, dz);
                    count++;
                }
            }
        }
        long ms = (System.nanoTime() - startNs) / 1_000_000L;
        EvteTecOptimization.LOGGER.info("[Structure OMG PlayerTrackerReplay] Pre-baked {} movement templates for radii {} in {} ms", count, java.util.Arrays.toString(radii), ms);
    }

    /**
     * Starts a background thread to pre-bake the eight movement templates for a single radius, if that radius has
     * not been queued before.
     */
    public static void triggerBackgroundPrebake(int radius) {
        if (!QUEUED_RADII.add(radius)) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        PlayerTrackerReplay.template(radius, dx, dz);
                    }
                }
                EvteTecOptimization.LOGGER.info("[Structure OMG PlayerTrackerReplay] Asynchronously pre-baked movement templates for radius {}", radius);
            } catch (Throwable ex) {
                EvteTecOptimization.LOGGER.warn("[Structure OMG PlayerTrackerReplay] Failed to pre-bake templates for radius {}: {}", radius, ex.toString());
            }
        }, "OMG-PlayerTracker-Prebake-Radius" + radius);
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * True when the movement template for a given radius and direction delta has already been baked and stored, so
     * the replay can fire without a synchronous simulation on the caller thread.
     */
    public static boolean hasTemplate(int maxDistance, int dx, int dz) {
        // The key packs the radius above bit 8 and each delta, shifted into 0..2, into two bits;
        // for radius 32 moving (1, -1) it is 32<<8 | 2<<2 | 0 = 8200. It must match the key built
        // in template.
        int key = (maxDistance << 8) | ((dx + 1) << 2) | (dz + 1);
        return TEMPLATES.containsKey(key);
    }

    /** Decides whether the move from {@code a} to {@code b} can be replayed; returns one of the {@code R_} reasons. */
    public static int check(Host h, long a, long b, long[] others, int otherCount) {
        int dx = ChunkPos.getX(b) - ChunkPos.getX(a);
        int dz = ChunkPos.getZ(b) - ChunkPos.getZ(a);
        if (dx < -1 || dx > 1 || dz < -1 || dz > 1 || (dx == 0 && dz == 0)) {
            return R_NOT_MOVE;
        }
        int d = h.maxDistance();
        // A missing template is never baked here on the caller thread; the radius is queued for a
        // background build and the run falls back.
        if (!hasTemplate(d, dx, dz)) {
            triggerBackgroundPrebake(d);
            return R_NOT_PREBAKED;
        }
        if (h.queueSize() != 2) {
            return R_QUEUE;
        }
        // Before the updates run, the old chunk is still the source and the new one its neighbour.
        if (h.levelOrDefault(a) != 0 || h.levelOrDefault(b) != 1) {
            return R_STATE;
        }
        // Another source closer than twice the radius plus a margin could overlap the old or new
        // square and change levels the template does not hold, so the move is refused.
        int reach = 2 * d + 4;
        for (int i = 0; i < otherCount; i++) {
            long other = others[i];
            if (cheb(other, a) <= reach || cheb(other, b) <= reach) {
                return R_OTHERS;
            }
        }
        if (otherCount == 0) {
            // With no other source, a settled tracker holds exactly the square of side 2d+1 around
            // the source; for d = 8 that is 17 * 17 = 289 chunks.
            int side = 2 * d + 1;
            if (h.chunkCount() != side * side) {
                return R_SIZE;
            }
        }
        return R_OK;
    }

    /** Drops the move's two queued updates and applies the template's level changes at the real position. */
    public static void replay(Host h, long a, long b) {
        int dx = ChunkPos.getX(b) - ChunkPos.getX(a);
        int dz = ChunkPos.getZ(b) - ChunkPos.getZ(a);
        Template t = template(h.maxDistance(), dx, dz);
        int ax = ChunkPos.getX(a);
        int az = ChunkPos.getZ(a);
        // Both queued updates of the move are dropped first, so the tracker does not redo on its
        // own the changes the template is about to write.
        h.removeFromQueue(a);
        h.removeFromQueue(b);
        // The changes are written in recorded order, since later calls in a template can overwrite
        // earlier ones at the same chunk.
        for (int i = 0; i < t.level.length; i++) {
            h.setLevel(ChunkPos.pack(ax + t.rx[i], az + t.rz[i]), t.level[i]);
        }
    }

    /** Writes the level changes the replay would make into the given lists, without touching the tracker. */
    public static void expected(Host h, long a, long b, LongArrayList outPos, IntArrayList outLevel) {
        int dx = ChunkPos.getX(b) - ChunkPos.getX(a);
        int dz = ChunkPos.getZ(b) - ChunkPos.getZ(a);
        Template t = template(h.maxDistance(), dx, dz);
        int ax = ChunkPos.getX(a);
        int az = ChunkPos.getZ(a);
        for (int i = 0; i < t.level.length; i++) {
            outPos.add(ChunkPos.pack(ax + t.rx[i], az + t.rz[i]));
            outLevel.add(t.level[i]);
        }
    }

    /** Chebyshev distance between two packed chunk positions. */
    static int cheb(long p, long q) {
        return Math.max(Math.abs(ChunkPos.getX(p) - ChunkPos.getX(q)), Math.abs(ChunkPos.getZ(p) - ChunkPos.getZ(q)));
    }

    /** Returns the cached template, recording it if missing; at most 128 templates are cached. */
    static Template template(int maxDistance, int dx, int dz) {
        int key = (maxDistance << 8) | ((dx + 1) << 2) | (dz + 1);
        Template t = TEMPLATES.get(key);
        if (t == null) {
            t = record(maxDistance, dx, dz);
            // Past 128 entries the recorded template is still returned but not stored, so each
            // further radius is recorded again on every call.
            if (TEMPLATES.size() < 128) {
                // Two threads may record the same key at once; putIfAbsent keeps the first stored
                // template so all callers share one.
                Template prev = TEMPLATES.putIfAbsent(key, t);
                if (prev != null) {
                    t = prev;
                }
            }
        }
        return t;
    }

    /** A private tracker with a single source, used to record the level changes of a move. */
    private static final class Scratch extends ChunkTracker {
        final Long2ByteMap chunks = new Long2ByteOpenHashMap();
        final int maxDistance;
        final LongOpenHashSet sources = new LongOpenHashSet();
        final LongArrayList seqPos = new LongArrayList();
        final IntArrayList seqLevel = new IntArrayList();
        boolean recording;

        Scratch(int maxDistance) {
            // The tracker's level range reaches maxDistance + 2 so that chunks just outside the
            // square still count as out of range.
            super(maxDistance + 2, 16, 256);
            this.maxDistance = maxDistance;
            // A chunk absent from the map reads as maxDistance + 2, the same out-of-range level
            // the tracker starts from.
            chunks.defaultReturnValue((byte) (maxDistance + 2));
        }

        @Override
        protected int getLevel(long pos) {
            return chunks.get(pos);
        }

        @Override
        protected void setLevel(long pos, int level) {
            // Levels above maxDistance mean out of range, so the chunk is dropped from the map
            // rather than stored, keeping the map to the square.
            if (level > maxDistance) {
                chunks.remove(pos);
            } else {
                chunks.put(pos, (byte) level);
            }
            if (recording) {
                seqPos.add(pos);
                seqLevel.add(level);
            }
        }

        @Override
        protected int getLevelFromSource(long pos) {
            return sources.contains(pos) ? 0 : Integer.MAX_VALUE;
        }

        void settle() {
            runUpdates(Integer.MAX_VALUE);
        }
    }

    /** Settles a source at the origin, then records every level change made while moving it to (dx, dz). */
    private static Template record(int maxDistance, int dx, int dz) {
        Scratch scratch = new Scratch(maxDistance);
        long origin = ChunkPos.pack(0, 0);
        long dest = ChunkPos.pack(dx, dz);
        scratch.sources.add(origin);
        scratch.update(origin, 0, true);
        scratch.settle();
        // Recording starts only after the first settle, so the template holds just the changes of
        // the move and not the build of the first square.
        scratch.recording = true;
        // The source is removed before its update is queued, so getLevelFromSource already reports
        // the old chunk as no longer a source.
        scratch.sources.remove(origin);
        scratch.update(origin, Integer.MAX_VALUE, false);
        scratch.sources.add(dest);
        scratch.update(dest, 0, true);
        scratch.settle();
        int n = scratch.seqPos.size();
        int[] rx = new int[n];
        int[] rz = new int[n];
        byte[] levels = new byte[n];
        for (int i = 0; i < n; i++) {
            long pos = scratch.seqPos.getLong(i);
            rx[i] = ChunkPos.getX(pos);
            rz[i] = ChunkPos.getZ(pos);
            // Levels fit in a byte because every recorded level is at most maxDistance + 2.
            levels[i] = (byte) scratch.seqLevel.getInt(i);
        }
        return new Template(rx, rz, levels);
    }
}
