package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

/**
 * Background builder of corner columns: a single low-priority daemon thread generates the noise
 * of chunks around a requested one, so that their corner columns are stored ahead of the worker.
 * Any failure switches the prefetcher off for the rest of the run.
 */
public final class CornerPrefetcher {

    /** Test flag: every stored column gets one value nudged, so verification must report differences. */
    public static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.terrain.corner_prefetch.plant");
    /**
     * Read once at class load from a system property; changing it later has no effect.
     */
    public static final boolean ALL = Boolean.getBoolean("structure_omg_optimization.terrain.corner_prefetch.all");
    /** Radius, in chunks, of a full request. */
    private static final int RADIUS = Integer.getInteger("structure_omg_optimization.terrain.corner_prefetch.radius", 3);
    /** Requests stop adding tasks once this many are queued. */
    private static final int MAX_QUEUE = 4096;

    public static final LongAdder REQUESTS = new LongAdder();
    public static final LongAdder CHUNKS = new LongAdder();
    /** Columns written into the table. */
    public static final LongAdder COLUMNS = new LongAdder();
    /** Columns that were already there. */
    public static final LongAdder SKIPPED = new LongAdder();
    /** Stored columns taken by the worker. */
    public static final LongAdder HITS = new LongAdder();
    /** Stored columns compared with the worker's own computation, and the differences found. */
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    /**
     * Total helper time spent generating chunks, summed only for chunks that finished.
     */
    public static final LongAdder NANOS = new LongAdder();

    private static final ConcurrentLinkedQueue<Task> QUEUE = new ConcurrentLinkedQueue<>();
    /** Mirror of {@code QUEUE.size()}: {@link ConcurrentLinkedQueue#size} walks the whole queue. */
    private static final AtomicInteger QUEUED = new AtomicInteger();
    /** Chunk offsets within {@link #RADIUS}, nearest first. */
    private static final int[][] OFFSETS = offsets();
    /**
     * Written once under the class lock in start; volatile so isHelper and request see it without
     * locking.
     */
    private static volatile Thread thread;
    /**
     * Never reset: once set, the prefetcher stays off for the rest of the run.
     */
    private static volatile boolean off;

    /** Everything a prefetch needs from one generator. */
    public static final class Ctx {
        final net.minecraft.world.level.levelgen.RandomState randomState;
        final net.minecraft.world.level.levelgen.NoiseSettings noiseSettings;
        final net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings;
        final net.minecraft.world.level.levelgen.Aquifer.FluidPicker picker;
        final net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker marker;
        final CornerTable table;
        final int cells;
        /** Chunks already queued or requested for this context. */
        final java.util.Set<Long> scheduled =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

        public Ctx(net.minecraft.world.level.levelgen.RandomState randomState,
                net.minecraft.world.level.levelgen.NoiseSettings noiseSettings,
                net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings,
                net.minecraft.world.level.levelgen.Aquifer.FluidPicker picker,
                net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker marker,
                CornerTable table) {
            this.randomState = randomState; this.noiseSettings = noiseSettings;
            this.settings = settings; this.picker = picker;
            this.marker = marker; this.table = table;
            // Cells per chunk along X; for a cell width of 4 this is 16 / 4 = 4.
            this.cells = 16 / noiseSettings.getCellWidth();
        }
    }

    private record Task(Ctx ctx, int chunkX, int chunkZ) {}

    private CornerPrefetcher() {}

    private static int[][] offsets() {
        List<int[]> list = new ArrayList<>();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                list.add(new int[]{dx, dz});
            }
        }
        // Sorted by squared distance, so nearer chunks are queued first; the center comes first at
        // 0.
        list.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        return list.toArray(new int[0][]);
    }

    public static boolean isHelper() {
        return Thread.currentThread() == thread;
    }

    public static boolean usable() {
        return !off;
    }

    /**
     * Logs only on the first call; later reasons are dropped.
     */
    public static void switchOff(String why) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG corner prefetch] switched OFF for this run: {}", why);
        }
    }

    /**
     * Queues the chunks around {@code (chunkX, chunkZ)}: within one chunk for a query, within
     * {@link #RADIUS} otherwise. The center itself is only marked as scheduled.
     */
    public static void request(Ctx ctx, int chunkX, int chunkZ, boolean query) {
        if (off) {
            return;
        }
        REQUESTS.increment();
        if (thread == null) {
            start();
        }
        int radius = query ? 1 : RADIUS;
        for (int[] o : OFFSETS) {
            // Square cut: a query with radius 1 takes the 3 by 3 neighbours, a default request
            // with radius 3 takes 7 by 7.
            if (Math.abs(o[0]) > radius || Math.abs(o[1]) > radius) {
                continue;
            }
            int ncx = chunkX + o[0];
            int ncz = chunkZ + o[1];
            // Packs X in the high 32 bits and Z in the low 32; the mask stops a negative Z from
            // filling the high bits.
            long nKey = (long) ncx << 32 | (ncz & 0xFFFFFFFFL);
            if (o[0] == 0 && o[1] == 0) {
                // The requester builds this chunk itself, so it is only marked, which keeps later
                // requests from queueing it.
                ctx.scheduled.add(nKey);
                continue;
            }
            // The whole request stops at the cap, leaving farther offsets unqueued and unmarked so
            // a later request can still add them.
            if (QUEUED.get() >= MAX_QUEUE) {
                return;
            }
            // add returns false for a chunk already scheduled, so each chunk is queued at most
            // once per context.
            if (ctx.scheduled.add(nKey)) {
                QUEUED.incrementAndGet();
                QUEUE.add(new Task(ctx, ncx, ncz));
            }
        }
    }

    /**
     * Synchronized with a second null check, so two racing first requests start only one thread.
     */
    private static synchronized void start() {
        if (thread != null) {
            return;
        }
        Thread t = new Thread(CornerPrefetcher::loop, "EvteTec-CornerPrefetch");
        // Daemon, so the thread never holds the JVM open at shutdown.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        thread = t;
        t.start();
    }

    private static void loop() {
        while (!off) {
            Task task = QUEUE.poll();
            if (task == null) {
                // Polls again after about 0.3 ms when the queue is empty, instead of blocking.
                LockSupport.parkNanos(300_000L);
                continue;
            }
            QUEUED.decrementAndGet();
            if (task.ctx.table.off) {
                // A table that is off turns off the whole prefetcher, not just this task.
                switchOff("the corner-column table was switched off");
                return;
            }

            long t0 = System.nanoTime();
            try {
                // Generating the chunk's noise stores its corner columns in the table.
                net.minecraft.world.level.levelgen.NoiseChunk chunk =
                    new net.minecraft.world.level.levelgen.NoiseChunk(
                        task.ctx.cells,
                        task.ctx.randomState,
                        task.chunkX * 16,
                        task.chunkZ * 16,
                        task.ctx.noiseSettings,
                        task.ctx.marker,
                        task.ctx.settings,
                        task.ctx.picker,
                        net.minecraft.world.level.levelgen.blending.Blender.empty());

                chunk.initializeForFirstCellX();
                // Advancing through every cell column fills the interpolators and so stores the
                // chunk's columns.
                for (int ix = 0; ix < task.ctx.cells; ix++) {
                    chunk.advanceCellX(ix);
                }
                CHUNKS.increment();
            } catch (Throwable e) {
                // The worker computes everything itself when the prefetcher is off.
                switchOff(e.toString());
                return;
            }
            NANOS.add(System.nanoTime() - t0);

            long n = CHUNKS.sum();
            // Logs every 500 chunks; the sum may skip a multiple under concurrent increments,
            // which only drops a log line.
            if (n % 500L == 0L) {
                EvteTecOptimization.LOGGER.info("[Structure OMG corner prefetch] {} chunks prefetched ({} requests, {} columns stored, {} already there), {} ms of helper time; worker took {} stored columns, {} compared with its own computation, {} differences",
                    n, REQUESTS.sum(), COLUMNS.sum(), SKIPPED.sum(), NANOS.sum() / 1_000_000L,
                    HITS.sum(), CHECKED.sum(), MISMATCHES.sum());
            }
        }
    }

    /** Stores a copy of a column in the prefetch part of the table. */
    public static void store(CornerTable table, long key, int tag, double[] data) {
        // Copied so later changes to the caller's array cannot reach the stored column.
        double[] copy = data.clone();
        // Columns of up to two values are left unchanged even when planting.
        if (PLANT && copy.length > 2) {
            copy[copy.length / 2] = Math.nextUp(copy[copy.length / 2]);
        }
        table.putPre(key, tag, copy);
        COLUMNS.increment();
    }
}
