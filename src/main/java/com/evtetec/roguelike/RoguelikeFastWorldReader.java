package com.evtetec.roguelike;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Block-read fast path for the server thread - caches the chunk and chunk section for
 * neighboring lookups.
 *
 * <p>This reader caches the most-recently-used chunk AND the most-recently-used chunk section
 * within that chunk, so reads in the same section go straight to the section.</p>
 *
 * <p>Plus a single-entry cache of the last (x, y, z) read - catches re-reads of the
 * same coordinate.</p>
 *
 * <p>ThreadLocal so different threads don't share cache state.</p>
 *
 * <p>{@link #onBlockSet()} drops the cached section and last state after a block is set;
 * {@link #reset()} clears everything.</p>
 */
public final class RoguelikeFastWorldReader {

    /**
     * Each thread gets its own cache, so the unsynchronized fields below are never shared between
     * threads.
     */
    private static final ThreadLocal<RoguelikeFastWorldReader> INSTANCE =
            ThreadLocal.withInitial(RoguelikeFastWorldReader::new);

    public static RoguelikeFastWorldReader get() {
        return INSTANCE.get();
    }

    // ---- Diagnostic counters: global across all threads ----

    /** Total {@link #getBlockState} calls. */
    public static final AtomicLong TOTAL_QUERIES = new AtomicLong();
    /** L1 cache hits (same x, y, z as last). */
    public static final AtomicLong HITS_L1 = new AtomicLong();
    /** Section reuse (same chunk and section, but a different (x,y,z)). */
    public static final AtomicLong HITS_SECTION = new AtomicLong();
    /** Block-entity lookups skipped through the fast path. */
    public static final AtomicLong FAST_BE_SKIPS = new AtomicLong();
    /** Fast-path results checked against the original result. */
    public static final AtomicLong VERIFIED = new AtomicLong();
    /** Verification mismatch count. */
    public static final AtomicLong MISMATCH = new AtomicLong();

    /**
     * Whether the fast path may serve a read: server side, not a debug level, a valid position,
     * and called on the server thread.
     */
    @SuppressWarnings("deprecation")
    public static boolean canServe(Level level, BlockPos pos) {
        // isInValidBounds is checked here. getBlockStateInternal itself does no bounds check apart
        // from the section index.
        if (level.isClientSide() || level.isDebug() || !level.isInValidBounds(pos)) {
            return false;
        }
        MinecraftServer server = level.getServer();
        return server != null && server.isSameThread();
    }

    /** Reads a block state through this thread's cache. */
    public static BlockState getBlockState(Level level, int x, int y, int z) {
        return INSTANCE.get().getBlockStateInternal(level, x, y, z);
    }

    /**
     * Drop the cached section and last read state. Call after any block is set to keep
     * subsequent fast-path reads consistent.
     */
    public static void onBlockSet() {
        RoguelikeFastWorldReader inst = INSTANCE.get();
        inst.lastState = null;
        // The chunk is kept, because setting a block does not replace the chunk object. The
        // section is dropped so that it is fetched again from the chunk.
        inst.lastSectionY = Integer.MIN_VALUE;
        inst.lastSection = null;
    }

    public static void reset() {
        INSTANCE.get().clear();
    }

    public static void resetCounters() {
        TOTAL_QUERIES.set(0);
        HITS_L1.set(0);
        HITS_SECTION.set(0);
        FAST_BE_SKIPS.set(0);
        VERIFIED.set(0);
        MISMATCH.set(0);
    }

    public static String counters() {
        return "reads " + TOTAL_QUERIES.get() + " (" + HITS_L1.get() + " same coordinate, "
                + HITS_SECTION.get() + " same section), block-entity lookups skipped "
                + FAST_BE_SKIPS.get() + ", verified " + VERIFIED.get()
                + ", MISMATCHES " + MISMATCH.get();
    }

    // ---- Per-thread cache state ----
    // WeakReference so the ThreadLocal cache does not keep a Level alive.
    private WeakReference<Level> cachedLevelRef;
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;
    private LevelChunk lastChunk;

    private int lastSectionY = Integer.MIN_VALUE;
    private LevelChunkSection lastSection;

    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private int lastZ = Integer.MIN_VALUE;
    private BlockState lastState;

    // ---- Implementation ----

    private BlockState getBlockStateInternal(Level level, int x, int y, int z) {
        TOTAL_QUERIES.incrementAndGet();
        Level cached = cachedLevelRef != null ? cachedLevelRef.get() : null;

        // L1 same-coordinate hit. Level identity must match too - a server hosts several
        // dimension Levels and the same coordinates in another Level are a different block.
        if (x == lastX && y == lastY && z == lastZ && lastState != null && cached == level) {
            HITS_L1.incrementAndGet();
            return lastState;
        }

        // Fast path: chunk + section pre-cached
        int cx = x >> 4;
        int cy = y >> 4;
        int cz = z >> 4;
        if (cx != lastChunkX || cz != lastChunkZ || cached != level || lastChunk == null) {
            // getChunk with only x and z loads or generates the chunk if needed. canServe ensures
            // that happens only on the server thread.
            LevelChunk chunk = level.getChunk(cx, cz);
            cachedLevelRef = new WeakReference<>(level);
            lastChunkX = cx;
            lastChunkZ = cz;
            lastChunk = chunk;
            // A new chunk makes the cached section invalid, so the section Y is reset too, which
            // forces a lookup below.
            lastSectionY = Integer.MIN_VALUE;
            lastSection = null;
        }

        if (cy != lastSectionY) {
            lastSectionY = cy;
            // The section index comes from the block Y. For example, with minimum height -64, y =
            // -60 gives index 0, even though cy is -4.
            int secIdx = lastChunk.getSectionIndex(y);
            LevelChunkSection[] sections = lastChunk.getSections();
            // A section index outside the array is treated as air instead of throwing.
            lastSection = (secIdx >= 0 && secIdx < sections.length) ? sections[secIdx] : null;
        } else {
            HITS_SECTION.incrementAndGet();
        }

        BlockState state;
        // An all-air section is answered without reading its palette.
        if (lastSection == null || lastSection.hasOnlyAir()) {
            state = Blocks.AIR.defaultBlockState();
        } else {
            // The & 15 mask gives the local coordinate within the section. For example, x = -1
            // gives 15.
            state = lastSection.getBlockState(x & 15, y & 15, z & 15);
        }

        lastX = x;
        lastY = y;
        lastZ = z;
        lastState = state;

        return state;
    }

    public void clear() {
        cachedLevelRef = null;
        lastChunkX = Integer.MIN_VALUE;
        lastChunkZ = Integer.MIN_VALUE;
        lastChunk = null;
        lastSectionY = Integer.MIN_VALUE;
        lastSection = null;
        lastX = Integer.MIN_VALUE;
        lastY = Integer.MIN_VALUE;
        lastZ = Integer.MIN_VALUE;
        lastState = null;
    }
}
