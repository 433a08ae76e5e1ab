package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.function.IntSupplier;

import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Per-sampler quart-column cache for {@code maxSurfaceLevel}.
 *
 * <p>Owns one direct-mapped block-coordinate table per sampler Bound, with
 * read-log scoping (the table is neither used nor written while
 * {@link InterpCornerCache#holdsAny} reports a logged interp id), weak identity
 * maps, a tiered referee (first calls checked, then one in many) and a runtime
 * kill switch. A miss run-samples only the uncovered runs of the scanned band,
 * and every computed value is forwarded into the local column cache too.
 */
public final class SurfaceLevelCache {
    /** Active bit. */
    private static final boolean ENABLED = Boolean.getBoolean(
            "structure_omg_optimization.terrain.surface_level_cache");
    /** Dev plant: table entries are stored 1 higher than sampled, so the referee must catch it. */
    private static final boolean PLANT = "surface_level_cache".equals(
            System.getProperty("structure_omg_optimization.terrain.plant"));

    /**
     * 2^14 = 16384 slots; each slot holds one entry keyed by exact block coordinates, so a
     * colliding column simply overwrites the older one.
     */
    private static final int TABLE_BITS = 14;                       // 16384 quart columns
    private static final long CHECK_FIRST = RefereeDiet.first(300, 60);
    private static final long CHECK_EVERY = RefereeDiet.every(64, 256);

    public static final java.util.concurrent.atomic.LongAdder CALLS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder COLUMNS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder HITS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder BYPASS = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder CHECKED = new java.util.concurrent.atomic.LongAdder();
    public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();

    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Immutable so a reader sees x, z and value together; the stored x and z let a lookup reject
     * an entry left by a different column in the same slot.
     */
    private static final class Entry {
        final int x, z;   // block coords
        final float value;

        Entry(int x, int z, float value) {
            this.x = x;
            this.z = z;
            this.value = value;
        }
    }

    private static final class State {
        final java.util.concurrent.atomic.AtomicReferenceArray<Entry> table =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(1 << TABLE_BITS);
        /** Interp ids read while sampling for this Bound; grown under the State lock. */
        volatile Object[] readKeys = new Object[0];

        /** Union freshly-seen interp ids into the key set. Synchronized so that
         *  concurrent callers on the same State do not lose an id. */
        synchronized void addKeys(java.util.ArrayList<Object> keys) {
            // Snapshot of the current array; readers only ever see a whole array swapped in, never
            // one being grown.
            Object[] now = readKeys;
            java.util.ArrayList<Object> grown = null;
            for (Object k : keys) {
                boolean known = false;
                for (Object o : now) {
                    if (o == k) { known = true; break; }
                }
                if (!known) {
                    // Copy on the first unknown id only, so the common all-known case allocates
                    // nothing and leaves readKeys untouched.
                    if (grown == null) grown = new java.util.ArrayList<>(java.util.Arrays.asList(now));
                    // Guards against the same id appearing twice in the incoming list.
                    if (!grown.contains(k)) grown.add(k);
                }
            }
            if (grown != null) readKeys = grown.toArray();
        }
    }

    private static int slot(int bx, int bz) {
        // Both coordinates are mixed before masking so that neighbouring columns, which differ by
        // multiples of 4, spread across the table instead of sharing low bits.
        int h = bx * 0x9E3779B1 ^ bz * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 13;
        return h & ((1 << TABLE_BITS) - 1);
    }

    /**
     * The maximum of the floored surface density over the quart band covering
     * the block range; each column's floor is also put into {@code cache}.
     */
    public static int maxSurfaceLevel(DensitySampler.Bound bound, Long2IntMap cache,
            int minX, int minZ, int maxX, int maxZ, IntSupplier original) {
        // The kill switch is checked before any table access, so once fail has run every later
        // call goes straight to the original.
        if (!ENABLED || off) return original.getAsInt();
        try {
            State st = STATES.get(bound.sampler(), State::new);
            net.minecraft.world.level.levelgen.densityfunction.SamplerContext ctx = bound.context();
            // If an interp id read during an earlier fill is held in this context, table values
            // may not match what the original would now compute, so the table is neither read nor
            // written.
            if (InterpCornerCache.holdsAny(ctx, st.readKeys)) {
                BYPASS.increment();
                return original.getAsInt();
            }

            final int qMinX = QuartPos.fromBlock(minX);
            final int qMaxX = QuartPos.fromBlock(maxX);
            final int qMinZ = QuartPos.fromBlock(minZ);
            final int qMaxZ = QuartPos.fromBlock(maxZ);
            // Quart counts are inclusive: blocks 0..15 give quarts 0..3, so sx = 4.
            final int sx = qMaxX - qMinX + 1;
            final int sz = qMaxZ - qMinZ + 1;
            // Bands over 32x32 quarts pass through rather than allocate large
            // samples.
            if (sx < 1 || sz < 1 || sx * sz > 1024) return original.getAsInt();
            CALLS.increment();

            // Columns are keyed by the block coordinate of their quart's first block, so any block
            // range over the same quarts shares entries.
            final int bx0 = QuartPos.toBlock(qMinX);
            final int bz0 = QuartPos.toBlock(qMinZ);
            final float[] v = new float[sx * sz];
            final boolean[] known = new boolean[sx * sz];

            // Pass 1 — table lookups by block coordinate.
            int hits = 0;
            for (int iz = 0; iz < sz; iz++) {
                int bz = bz0 + 4 * iz;
                for (int ix = 0; ix < sx; ix++) {
                    int bx = bx0 + 4 * ix;
                    Entry e = st.table.get(slot(bx, bz));
                    if (e != null && e.x == bx && e.z == bz) {
                        v[ix + iz * sx] = e.value;
                        known[ix + iz * sx] = true;
                        hits++;
                    }
                }
            }

            // Pass 2 and the table writes are skipped entirely on a full hit, so no interp ids are
            // logged on that path.
            if (hits < sx * sz) {
                // Pass 2 — sample the uncovered runs row by row at quart stride,
                // logging the interp ids read while doing so.
                Object frame = InterpCornerCache.trackBegin();
                java.util.ArrayList<Object> reads;
                try {
                    for (int iz = 0; iz < sz; iz++) {
                        // ix advances inside the body, either by one past a known column or to the
                        // end of an unknown run.
                        for (int ix = 0; ix < sx; ) {
                            if (known[ix + iz * sx]) { ix++; continue; }
                            int j = ix;
                            while (j < sx && !known[j + iz * sx]) j++;
                            int len = j - ix;
                            // One sample of len columns at x stride 4, starting at the run's first
                            // quart column, with y fixed at 0.
                            net.minecraft.world.level.levelgen.densityfunction.DensityVolume run =
                                    new net.minecraft.world.level.levelgen.densityfunction.DensityVolume(
                                            len, 1, 1,
                                            bx0 + 4 * ix, 0, bz0 + 4 * iz,
                                            4, 1, 4);
                            try (net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer buf =
                                         bound.sampleVolume(run)) {
                                for (int k = 0; k < len; k++) {
                                    v[ix + k + iz * sx] = buf.get(run.indexUnchecked(k, 0, 0));
                                }
                            }
                            ix = j;
                        }
                    }
                } finally {
                    // trackEnd runs in finally so the tracking frame is closed even if sampling
                    // throws.
                    reads = InterpCornerCache.trackEnd(frame);
                }
                // Ids are merged before the recheck so that this call's own reads are included in
                // the held test.
                st.addKeys(reads);
                // An id read during this sample may now be held, so values from this pass are
                // neither stored nor returned.
                if (InterpCornerCache.holdsAny(ctx, st.readKeys)) {
                    // Tear mid-sample: discard everything, recompute pure.
                    BYPASS.increment();
                    return original.getAsInt();
                }
                for (int iz = 0; iz < sz; iz++) {
                    for (int ix = 0; ix < sx; ix++) {
                        if (known[ix + iz * sx]) continue;
                        int bx = bx0 + 4 * ix;
                        int bz = bz0 + 4 * iz;
                        // lazySet is enough since Entry is immutable and readers verify x and z; a
                        // lost or late write only causes a later miss.
                        st.table.lazySet(slot(bx, bz),
                                new Entry(bx, bz, PLANT ? v[ix + iz * sx] + 1f : v[ix + iz * sx]));
                    }
                }
            }
            // Only a call that reaches here is counted; a bypassed call adds to neither HITS nor
            // COLUMNS.
            HITS.add(hits);
            COLUMNS.add(sx * sz);

            // Floor each column and forward it to the local column cache.
            int max = Integer.MIN_VALUE;
            for (int iz = 0; iz < sz; iz++) {
                for (int ix = 0; ix < sx; ix++) {
                    int s = Mth.floor(v[ix + iz * sx]);
                    // Every column in the band is written to the caller's cache, table hits
                    // included.
                    cache.put(ChunkPos.pack(bx0 + 4 * ix, bz0 + 4 * iz), s);
                    if (s > max) max = s;
                }
            }

            // Tiered referee: check the first handful of calls, then one in
            // many.
            long n = SEQ.incrementAndGet();
            // The mask test needs CHECK_EVERY to be a power of two; with 64, every 64th call after
            // the first CHECK_FIRST is checked.
            if (n <= CHECK_FIRST || (n & (CHECK_EVERY - 1)) == 0) {
                int game = original.getAsInt();
                CHECKED.increment();
                // Compare the game's maximum and the forwarded column values.
                boolean same = game == max;
                // The outer condition stops the walk once a mismatch is found; the break only
                // leaves the inner row.
                for (int iz = 0; same && iz < sz; iz++) {
                    for (int ix = 0; ix < sx; ix++) {
                        if (cache.get(ChunkPos.pack(bx0 + 4 * ix, bz0 + 4 * iz))
                                != Mth.floor(v[ix + iz * sx])) {
                            same = false;
                            break;
                        }
                    }
                }
                if (!same) {
                    MISMATCHES.increment();
                    fail("the cached surface levels differ from the game's (maximum "
                            + max + ", game " + game + ")", null);
                    // On a mismatch the game's value is returned and the cache is switched off for
                    // the rest of the run.
                    return game;
                }
            }
            return max;
        } catch (RuntimeException | LinkageError e) {
            fail("surface_level_cache threw " + e, e);
            return original.getAsInt();
        }
    }

    /** Kill switch for the rest of the run. */
    private static volatile boolean off;

    private static void fail(String why, Throwable t) {
        // Only the first failure is logged; a race here can at worst log twice, and off stays true
        // either way.
        if (!off) {
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG surface level cache] switched OFF for this run: {}", why, t);
        }
    }

    /** Weak-identity-keyed map: entries are dropped once their key is collected. */
    private static final class WeakIdentityMap<V> {
        private static final class Ref extends java.lang.ref.WeakReference<Object> {
            private final int hash;

            Ref(Object o, java.lang.ref.ReferenceQueue<Object> q) {
                super(o, q);
                // The hash is captured while the referent is alive, so a cleared Ref still hashes
                // to its slot and can be removed.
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
                    // A cleared Ref equals only itself, so it can never match a lookup for a live
                    // key.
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
            // A lookup Ref is not registered with the queue, so it never reaches the cleanup loop.
            V v = map.get(new Ref(key, null));
            if (v != null) {
                return v;
            }
            V made = create.get();
            // putIfAbsent resolves racing creators; the loser's State is dropped and both callers
            // share the winner's.
            V prev = map.putIfAbsent(new Ref(key, queue), made);
            return prev != null ? prev : made;
        }
    }

    private static final WeakIdentityMap<State> STATES = new WeakIdentityMap<>();

    private SurfaceLevelCache() {
    }
}
