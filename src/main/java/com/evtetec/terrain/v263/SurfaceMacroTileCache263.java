package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.function.IntSupplier;

import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * Per-sampler cache of 32x32-quart tiles holding the floored surface density
 * per quart column, serving {@code surfaceLevel} and {@code maxSurfaceLevel}.
 *
 * <p>Tiles are sampled through a directly-owned {@link DensityVolume} while
 * logging every interp id consulted ({@link InterpCornerCache#trackBegin}).
 * {@link State#readKeys} is the union of those ids; while any of them is held
 * ({@link InterpCornerCache#holdsAny}) a tile is neither stored nor served and
 * the call goes to the original.
 *
 * <p>Referee: tiered ({@code RefereeDiet}); {@code verify} forces it on every
 * call. A mismatch or exception switches the cache off for the rest of the run.
 */
public final class SurfaceMacroTileCache263 {
    private static final String P = "structure_omg_optimization.terrain.";

    /** Active bit: opt-in, default off. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "aquifer_column_263");
    /** Extra paranoia: compare every call to the original. */
    public static final boolean VERIFY = Boolean.getBoolean(P + "aquifer_column_263.verify");
    /** Dev plant switch for this lever. Accepts both the instrument-local
     *  switch and the shared {@code terrain.plant=aquifer_column_263}. */
    public static final boolean PLANT = Boolean.getBoolean(P + "aquifer_column_263.plant")
            || "aquifer_column_263".equals(System.getProperty(P + "plant"));
    /** Dev plant: adds 1 to every maxSurfaceLevel result; the referee, which
     *  runs on every call under this switch, must catch it. */
    public static final boolean PLANT_TILE = "aquifer_tile_263".equals(
            System.getProperty(P + "plant"));

    /**
     * A tile spans 32 quarts, so 128 blocks, per axis.
     */
    private static final int TILE_SHIFT = 5;                    // 32 quarts per axis
    private static final int TILE_SIZE = 1 << TILE_SHIFT;       // 32
    private static final int TILE_MASK = TILE_SIZE - 1;
    /**
     * 256 direct-mapped slots; a colliding tile replaces the older one.
     */
    private static final int TABLE_SIZE = 1 << 8;               // 256 slots
    private static final int TABLE_MASK = TABLE_SIZE - 1;
    private static final long CHECK_FIRST = RefereeDiet.first(120, 30);
    private static final long CHECK_EVERY = RefereeDiet.every(128, 512);

    /** Tiles sampled and stored. */
    public static final java.util.concurrent.atomic.LongAdder TILE_FILLS = new java.util.concurrent.atomic.LongAdder();
    /** Lookups answered from an existing tile. */
    public static final java.util.concurrent.atomic.LongAdder TILE_HITS = new java.util.concurrent.atomic.LongAdder();
    /** maxSurfaceLevel calls served from tiles. */
    public static final java.util.concurrent.atomic.LongAdder MAX_CALLS = new java.util.concurrent.atomic.LongAdder();
    /** surfaceLevel single-point calls served from a tile. */
    public static final java.util.concurrent.atomic.LongAdder SURF_CALLS = new java.util.concurrent.atomic.LongAdder();
    /** Calls passed to the original because a logged interp id is held. */
    public static final java.util.concurrent.atomic.LongAdder BYPASS = new java.util.concurrent.atomic.LongAdder();
    /** Referee samples taken. */
    public static final java.util.concurrent.atomic.LongAdder CHECKED = new java.util.concurrent.atomic.LongAdder();
    /** Referee mismatches — expected 0. */
    public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();
    /**
     * These counters are never updated in this class.
     */
    public static final java.util.concurrent.atomic.LongAdder COL_WRAPPED = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COL_SAFE_RUN_HITS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COL_BAND_REUSE_HITS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COL_BAND_INITS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COL_CHECKED_CHUNKS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COL_MISMATCHES = new java.util.concurrent.atomic.LongAdder();

    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();

    private static final class Tile {
        /** Tile coordinates (quart >> TILE_SHIFT). */
        final int tx, tz;
        /** Floored density per quart column, index = (z & MASK) << SHIFT | (x & MASK). */
        final int[] floors;

        Tile(int tx, int tz, int[] floors) {
            this.tx = tx;
            this.tz = tz;
            this.floors = floors;
        }
    }

    private static final class State {
        final java.util.concurrent.atomic.AtomicReferenceArray<Tile> tiles =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(TABLE_SIZE);
        /** Interp ids read while filling tiles for this Bound; a tile is neither
         *  stored nor served while one of them is held. */
        volatile Object[] readKeys = new Object[0];

        /** Union freshly-seen interp ids into the key set. Synchronized so that
         *  concurrent callers on the same State do not lose an id. */
        synchronized void addKeys(java.util.ArrayList<Object> keys) {
            if (keys == null || keys.isEmpty()) return;
            Object[] now = readKeys;
            java.util.ArrayList<Object> grown = null;
            for (Object k : keys) {
                boolean known = false;
                for (Object o : now) {
                    if (o == k) { known = true; break; }
                }
                if (!known) {
                    if (grown == null) grown = new java.util.ArrayList<>(java.util.Arrays.asList(now));
                    if (!grown.contains(k)) grown.add(k);
                }
            }
            if (grown != null) readKeys = grown.toArray();
        }
    }

    /** Mixes tile coordinates into a table slot. */
    private static int tileSlot(int tx, int tz) {
        int h = tx * 0x9E3779B1 ^ tz * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 13;
        return h & TABLE_MASK;
    }

    /** The tile answering the quart (qx,qz), stamping it on first contact (never
     *  caching under a live serving read). Null = caller bypasses. */
    private static Tile getOrFillTile(State st, DensitySampler.Bound bound, int qx, int qz) {
        // An arithmetic shift floors negative quarts, so quart -1 falls in tile -1 rather than
        // tile 0.
        final int tx = qx >> TILE_SHIFT;
        final int tz = qz >> TILE_SHIFT;
        final int slot = tileSlot(tx, tz);
        Tile t = st.tiles.getAcquire(slot);
        if (t != null && t.tx == tx && t.tz == tz) {
            // A held logged id makes even a matching tile unusable, so null is returned and the
            // caller bypasses.
            if (InterpCornerCache.holdsAny(bound.context(), st.readKeys)) return null;
            TILE_HITS.increment();
            return t;
        }
        // Stamp: real block coordinates at the quart stride (quart qx reads
        // block qx*4).
        DensityVolume vol = new DensityVolume(TILE_SIZE, 1, TILE_SIZE,
                tx << (TILE_SHIFT + 2), 0, tz << (TILE_SHIFT + 2), 4, 1, 4);
        int[] floors = new int[TILE_SIZE * TILE_SIZE];
        Object frame = InterpCornerCache.trackBegin();
        java.util.ArrayList<Object> reads;
        try (ScopedDensityBuffer buf = bound.sampleVolume(vol)) {
            for (int iz = 0; iz < TILE_SIZE; iz++) {
                int rowBase = iz << TILE_SHIFT;
                for (int ix = 0; ix < TILE_SIZE; ix++) {
                    // Only the floor is stored, which is all both entry points return; rowBase |
                    // ix equals rowBase + ix because ix < 32.
                    floors[rowBase | ix] = Mth.floor(buf.get(vol.indexUnchecked(ix, 0, iz)));
                }
            }
        } finally {
            reads = InterpCornerCache.trackEnd(frame);
        }
        // Ids read during the stamp are merged before the recheck so that this fill's own reads
        // count.
        st.addKeys(reads);
        if (InterpCornerCache.holdsAny(bound.context(), st.readKeys)) {
            // Tear mid-stamp: discard; the caller bypasses to the original
            // this call.
            return null;
        }
        Tile created = new Tile(tx, tz, floors);
        // setRelease pairs with getAcquire in the lookup, so a reader that sees the tile also sees
        // its filled floors array.
        st.tiles.setRelease(slot, created);
        TILE_FILLS.increment();
        return created;
    }

    /**
     * Single-point surface level, read from the tile covering the column.
     */
    public static int surfaceLevel(DensitySampler.Bound bound, Long2IntMap localCache,
            int blockX, int blockZ, IntSupplier original) {
        if (!active()) return original.getAsInt();
        try {
            State st = STATES.get(bound.sampler(), State::new);
            if (InterpCornerCache.holdsAny(bound.context(), st.readKeys)) {
                BYPASS.increment();
                return original.getAsInt();
            }
            int qx = QuartPos.fromBlock(blockX);
            int qz = QuartPos.fromBlock(blockZ);
            Tile t = getOrFillTile(st, bound, qx, qz);
            // Rechecked after getOrFillTile, which may have merged new ids into readKeys.
            if (t == null || InterpCornerCache.holdsAny(bound.context(), st.readKeys)) {
                BYPASS.increment();
                return original.getAsInt();
            }
            SURF_CALLS.increment();
            // quart & 31 is the offset inside the tile, and it is correct for negative quarts too:
            // quart -1 gives offset 31 in tile -1.
            int val = t.floors[((qz & TILE_MASK) << TILE_SHIFT) | (qx & TILE_MASK)];
            // Outside verify mode the point path is never refereed.
            if (!VERIFY) return val;
            long n = SEQ.incrementAndGet();
            if (n <= CHECK_FIRST || (n & (CHECK_EVERY - 1)) == 0) {
                int ref = original.getAsInt();
                CHECKED.increment();
                if (val != ref) {
                    MISMATCHES.increment();
                    fail("surfaceLevel mismatch at (" + blockX + "," + blockZ
                            + "): fast=" + val + " ref=" + ref, null);
                    return ref;
                }
            }
            return val;
        } catch (Throwable t) {
            fail("surfaceLevel threw " + t, t);
            return original.getAsInt();
        }
    }

    /**
     * The maximum column floor over the quart band covering the block range,
     * computed as one array walk per overlapped tile. The referee compares it
     * against the original.
     */
    public static int maxSurfaceLevel(DensitySampler.Bound bound, Long2IntMap localCache,
            int minX, int minZ, int maxX, int maxZ, IntSupplier original) {
        if (!active()) return original.getAsInt();
        try {
            State st = STATES.get(bound.sampler(), State::new);
            if (InterpCornerCache.holdsAny(bound.context(), st.readKeys)) {
                BYPASS.increment();
                return original.getAsInt();
            }
            int qMinX = QuartPos.fromBlock(minX);
            int qMaxX = QuartPos.fromBlock(maxX);
            int qMinZ = QuartPos.fromBlock(minZ);
            int qMaxZ = QuartPos.fromBlock(maxZ);
            // An empty or inverted range goes to the original rather than returning
            // Integer.MIN_VALUE.
            if (qMaxX < qMinX || qMaxZ < qMinZ) return original.getAsInt();
            int tx0 = qMinX >> TILE_SHIFT, tx1 = qMaxX >> TILE_SHIFT;
            int tz0 = qMinZ >> TILE_SHIFT, tz1 = qMaxZ >> TILE_SHIFT;
            int max = Integer.MIN_VALUE;
            for (int tz = tz0; tz <= tz1; tz++) {
                // The span is clipped to the part of the band inside this tile, then reduced to
                // in-tile offsets; e.g. quarts 30..40 give offsets 30..31 in tile 0 and 0..8 in
                // tile 1.
                int zLo = Math.max(qMinZ, tz << TILE_SHIFT) & TILE_MASK;
                int zHi = Math.min(qMaxZ, ((tz + 1) << TILE_SHIFT) - 1) & TILE_MASK;
                for (int tx = tx0; tx <= tx1; tx++) {
                    // The tile's origin quart is passed; any quart inside the tile would select
                    // the same tile.
                    Tile t = getOrFillTile(st, bound, tx << TILE_SHIFT, tz << TILE_SHIFT);
                    // One tile that cannot be served sends the whole call to the original, so a
                    // partial maximum is never returned.
                    if (t == null) { BYPASS.increment(); return original.getAsInt(); }
                    int xLo = Math.max(qMinX, tx << TILE_SHIFT) & TILE_MASK;
                    int xHi = Math.min(qMaxX, ((tx + 1) << TILE_SHIFT) - 1) & TILE_MASK;
                    int[] floors = t.floors;
                    for (int iz = zLo; iz <= zHi; iz++) {
                        int row = iz << TILE_SHIFT;
                        for (int ix = xLo; ix <= xHi; ix++) {
                            int v = floors[row | ix];
                            if (v > max) max = v;
                        }
                    }
                }
            }
            // Filling later tiles can add ids that make earlier tiles stale, so the held test is
            // repeated once all tiles are read.
            if (InterpCornerCache.holdsAny(bound.context(), st.readKeys)) {
                BYPASS.increment();
                return original.getAsInt();
            }
            MAX_CALLS.increment();
            // Dev plant: inflate the maximum.
            if (PLANT_TILE) max++;
            // Tiered referee; VERIFY and PLANT_TILE check every call.
            long n = SEQ.incrementAndGet();
            // This returns early only on unchecked calls; with verify or the tile plant active
            // every call falls through to the referee.
            if (!VERIFY && !PLANT_TILE && n > CHECK_FIRST
                    && (n & (CHECK_EVERY - 1)) != 0) {
                return max;
            }
            int ref = original.getAsInt();
            CHECKED.increment();
            if (max != ref) {
                MISMATCHES.increment();
                fail("maxSurfaceLevel mismatch (" + minX + "," + minZ + ".." + maxX + "," + maxZ
                        + "): fast=" + max + " ref=" + ref, null);
                // On a mismatch the original's value is returned and the cache is switched off for
                // the rest of the run.
                return ref;
            }
            return max;
        } catch (Throwable t) {
            fail("maxSurfaceLevel threw " + t, t);
            return original.getAsInt();
        }
    }

    public static boolean active() {
        // Read on every entry, so after fail all calls fall through to the original.
        return ENABLED && !off;
    }

    private static volatile boolean off;

    private static void fail(String why, Throwable t) {
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG aquifer_column_263] macro-tile cache switched OFF: {}", why, t);
        }
    }

    /**
     * Weak-identity-keyed map: entries are dropped once their key is collected,
     * so a discarded sampler does not pin its tables.
     */
    private static final class WeakIdentityMap<V> {
        private static final class Ref extends java.lang.ref.WeakReference<Object> {
            private final int hash;

            Ref(Object o, java.lang.ref.ReferenceQueue<Object> q) {
                super(o, q);
                this.hash = System.identityHashCode(o);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (other instanceof Ref r) {
                    Object a = get();
                    return a != null && a == r.get();
                }
                return false;
            }
        }

        private final java.util.concurrent.ConcurrentHashMap<Ref, V> map =
                new java.util.concurrent.ConcurrentHashMap<>();

        private final java.lang.ref.ReferenceQueue<Object> queue =
                new java.lang.ref.ReferenceQueue<>();

        V get(Object key, java.util.function.Supplier<V> create) {
            java.lang.ref.Reference<?> dead;
            while ((dead = queue.poll()) != null) {
                map.remove(dead);
            }
            V v = map.get(new Ref(key, null));
            if (v != null) {
                return v;
            }
            V made = create.get();
            V prev = map.putIfAbsent(new Ref(key, queue), made);
            return prev != null ? prev : made;
        }
    }

    private static final WeakIdentityMap<State> STATES = new WeakIdentityMap<>();

    private SurfaceMacroTileCache263() {
    }
}
