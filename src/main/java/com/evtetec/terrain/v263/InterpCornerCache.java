package com.evtetec.terrain.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.TerrainOpt;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * A cache of interpolated-noise corner columns, kept per sampler instance.
 *
 *   <p>
 *   INVALIDATION IS DECIDED BY THE GAME, NOT BY ANY SEED/KEY: before reusing anything we read the
 *   SamplerContext, and if any field whose key we observed the inner fill read is now present,
 *   we skip the cache and run the game's own fill verbatim. No seed is read.
 *
 *   THREAD SAFETY: stored columns are published immutable behind an {@link AtomicReferenceArray}, so
 *   any number of readers and writers are safe. The learned read keys are copied on write.
 *
 *   Every served column is matched by its exact coordinates and vertical layout, so a served column
 *   is exactly the cell that was computed for that (x, z).
 */
public final class InterpCornerCache {
    /**
     * One slot per column; the slot index is the low 14 bits of the mixed hash, so two columns can
     * share a slot and the later store replaces the earlier.
     */
    private static final int TABLE_BITS = 14; // 16384 column slots

    // The verify runs on the first CHECK_FIRST calls, then on every CHECK_EVERY-th call.
    private static final long CHECK_FIRST = 400L;
    /**
     * Example: calls 1 to 400 are all verified, after that only calls 448, 512, 576 and so on.
     */
    private static final long CHECK_EVERY = 64L;

    /**
     * Keyed by sampler identity and held weakly, so a sampler that is no longer reachable drops
     * its State.
     */
    private static final WeakIdentityMap<State> STATES = new WeakIdentityMap<>();

    /**
     * Count of open frames across all threads; noteRead returns at once while this is zero.
     */
    private static final AtomicInteger TRACKING = new AtomicInteger();
    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();
    private static final AtomicLong CALLS = new AtomicLong();

    // Planted fault for testing the verify: with the property set to "interp", call 10 gets its first
    // value nudged, so the verify must catch it and switch the cache off.
    private static final boolean PLANT = "interp".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    /**
     * One-way switch: once set it is never cleared, so every later apply call goes straight to the
     * game.
     */
    private static volatile boolean off;

    private InterpCornerCache() {
    }

    /**
     * A stored column is reusable only if all five layout fields match the request; values holds
     * sizeY floats, bottom first.
     */
    private record Entry(int x, int z, int minY, int sizeY, int stepY, float[] values) {
    }

    private static final class State {
        // Lock-free slot table; columns are immutable Entries published/read behind the array.
        final AtomicReferenceArray<Entry> table = new AtomicReferenceArray<>(1 << TABLE_BITS);
        // Keys the game's fill read, copied-on-write under this State's lock (additions happen only
        // after a miss recompute).
        volatile Object[] readKeys = new Object[0];

        /**
         * Called only after a fill, under the State lock; readers see either the old array or the
         * new one, never a partly grown one.
         */
        synchronized void addKeys(ArrayList<Object> keys) {
            Object[] now = readKeys;
            ArrayList<Object> grown = null;
            for (Object k : keys) {
                boolean known = false;
                // Membership is by identity, matching how Frame.add and contextHolds treat keys.
                for (Object o : now) if (o == k) {
                    known = true;
                    break;
                }
                if (!known) {
                    if (grown == null) grown = new ArrayList<>(Arrays.asList(now));
                    // The contains check drops duplicates within the incoming list itself.
                    if (!grown.contains(k)) grown.add(k);
                }
            }
            // The array is replaced only when something new was added, so an unchanged set keeps
            // its identity and apply's reference comparison stays false.
            if (grown != null) readKeys = grown.toArray();
        }
    }

    // A read-key tracking frame. Frames nest per thread through the parent chain, and noteRead()
    // feeds every active frame.
    private static final class Frame {
        final Frame parent;
        final ArrayList<Object> reads = new ArrayList<>(4);

        Frame(Frame parent) {
            this.parent = parent;
        }

        void add(Object key) {
            for (Object o : reads) if (o == key) return;
            reads.add(key);
        }
    }

    /**
     * Record a read key in every active frame of this thread. Cheap when nothing is being tracked.
     */
    public static void noteRead(Object key) {
        if (TRACKING.get() == 0) return;
        // Every frame in the parent chain gets the key, so an outer fill learns what nested fills
        // read.
        for (Frame f = FRAME.get(); f != null; f = f.parent) f.add(key);
    }

    private static Frame begin() {
        Frame f = new Frame(FRAME.get());
        FRAME.set(f);
        // The count rises only after the push, so noteRead never sees TRACKING above zero with
        // this frame missing.
        TRACKING.incrementAndGet(); // after the push: the frame stack is non-empty before noteRead sees it
        return f;
    }

    private static void end(Frame f) {
        // Frames must be ended innermost first; ending out of order would restore the wrong
        // parent.
        FRAME.set(f.parent);
        TRACKING.decrementAndGet();
    }

    // Hashes a column's block coordinates to a table slot.
    private static int slot(int bx, int bz) {
        // Both coordinates are multiplied by odd constants and mixed down so nearby columns spread
        // across the table.
        int h = bx * -1640531535 ^ bz * -2048144789;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 13;
        return h & ((1 << TABLE_BITS) - 1);
    }

    private static boolean contextHolds(SamplerContext context, Object[] keys) {
        for (Object k : keys) {
            @SuppressWarnings("unchecked")
            ContextKey<Object> key = (ContextKey<Object>) k;
            // Any key with a non-null field counts; one present field is enough to bypass the
            // cache.
            if (context.getField(key) != null) return true;
        }
        return false;
    }

    /** Wraps a throwable from the game's own call so it is rethrown unchanged, not treated as a cache failure. */
    private static final class GameFailure extends RuntimeException {
        GameFailure(Throwable cause) {
            super(cause);
        }
    }

    private static void game(
            Operation<Void> original,
            DensitySampler input,
            SamplerContext context,
            DensityBuffer out,
            DensityVolume volume
    ) {
        try {
            original.call(input, context, out, volume);
        } catch (Throwable t) {
            // Marking the throwable lets apply's outer catch tell game failures from cache
            // failures and rethrow them as they are.
            throw new GameFailure(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets a checked throwable leave a method that declares none.
        throw (T) t;
    }

    /**
     * Add the given keys to every active frame of this thread, so enclosing fills learn what this
     * sampler reads.
     */
    private static void passKeysUp(Object[] keys) {
        if (keys.length == 0 || TRACKING.get() == 0) return;
        for (Frame f = FRAME.get(); f != null; f = f.parent) for (Object k : keys) f.add(k);
    }

    /** Open a tracking scope; pairs with {@link #trackEnd}. */
    static Object trackBegin() {
        return begin();
    }

    /** Close a tracking scope and return the keys read while it was open. */
    static ArrayList<Object> trackEnd(Object frame) {
        Frame f = (Frame) frame;
        end(f);
        return f.reads;
    }

    /** Does the live context hold any of these keys? */
    static boolean holdsAny(SamplerContext context, Object[] keys) {
        return contextHolds(context, keys);
    }

    /**
     * Fill {@code out} from cache where possible, falling back to {@code original} only for the
     * missing columns.
     */
    public static void apply(
            Object sampler,
            DensitySampler input,
            SamplerContext context,
            DensityBuffer out,
            DensityVolume v,
            Operation<Void> original
    ) {
        // Disabled or already switched off: the game's fill runs with no tracking or counting.
        if (!OmgOpt.terrainInterpCache || off) {
            original.call(input, context, out, v);
            return;
        }
        int sx = v.sizeX();
        int sy = v.sizeY();
        int sz = v.sizeZ();
        // With a single column there is nothing to share between columns, so the cache is skipped.
        if (sx * sz < 2) {
            original.call(input, context, out, v);
            return;
        }
        try {
            State st = STATES.get(sampler, State::new);
            // Taken once so the reference check after the lookup loop can tell whether another
            // thread grew the keys.
            Object[] keysAtStart = st.readKeys;
            // Done even on the bypass path so enclosing fills still learn these keys.
            passKeysUp(keysAtStart); // enclosing frames learn the keys this sampler reads
            if (contextHolds(context, keysAtStart)) { // the context holds a field the game's fill reads
                TerrainOpt.INTERP_BYPASS.increment();
                game(original, input, context, out, v); // the game's own fill, verbatim
                return;
            }
            // One counter for all samplers; it drives the announcement, the planted fault and the
            // verify cadence.
            long n = CALLS.incrementAndGet();
            if (n == 1) TerrainOpt.announce("interpolated corner-column cache (26.3)");

            int minY = v.minBlockY();
            int stepY = v.stepBlockY();
            int missX0 = sx;
            int missX1 = -1;
            int missZ0 = sz;
            int missZ1 = -1;
            int hits = 0;
            for (int iz = 0; iz < sz; iz++) {
                int bz = v.blockZ(iz);
                for (int ix = 0; ix < sx; ix++) {
                    int bx = v.blockX(ix);
                    Entry e = st.table.get(slot(bx, bz));
                    if (
                            e != null
                                    && e.x == bx
                                    && e.z == bz
                                    && e.minY == minY
                                    && e.sizeY == sy
                                    && e.stepY == stepY
                    ) {
                        // Example: with sx=4 and sy=16, column ix=1, iz=2 starts at (1 + 2*4)*16 =
                        // 144.
                        int base = (ix + iz * sx) * sy; // y within a column, then x, then z
                        float[] vals = e.values;
                        for (int y = 0; y < sy; y++) out.set(base + y, vals[y]);
                        hits++;
                    } else {
                        // Only the bounding box of the misses is tracked, so hits inside it are
                        // recomputed too.
                        if (ix < missX0) missX0 = ix;
                        if (ix > missX1) missX1 = ix;
                        if (iz < missZ0) missZ0 = iz;
                        if (iz > missZ1) missZ1 = iz;
                    }
                }
            }
            // The read keys may have grown meanwhile; re-check them before going on.
            if (st.readKeys != keysAtStart) {
                passKeysUp(st.readKeys);
                if (contextHolds(context, st.readKeys)) {
                    TerrainOpt.INTERP_BYPASS.increment();
                    game(original, input, context, out, v);
                    return;
                }
            }
            int columns = sx * sz;
            TerrainOpt.INTERP_COLUMNS.add(columns);
            TerrainOpt.INTERP_HITS.add(hits);

            if (hits < columns) {
                // Recompute the bounding rectangle of the missing columns in one game call. A full grid
                // is filled in place; a partial rectangle goes through a scratch buffer and is copied back.
                int w = missX1 - missX0 + 1;
                int h = missZ1 - missZ0 + 1;
                // The rectangle covers the whole grid only when misses reach all four edges.
                boolean whole = w == sx && h == sz;
                // Example: misses at ix 1..2 and iz 0..3 on a 4x4 grid give a 2x4 sub-volume
                // starting at blockX(1) and blockZ(0).
                DensityVolume sub = whole
                        ? v
                        : new DensityVolume(
                        w, sy, h,
                        v.blockX(missX0), minY, v.blockZ(missZ0),
                        v.stepBlockX(), stepY, v.stepBlockZ()
                );
                // Opened around the game's fill alone, so only keys read by that fill are
                // recorded.
                Frame frame = begin();
                try {
                    if (whole) {
                        game(original, input, context, out, v);
                    } else {
                        try (ScopedDensityBuffer tmp = context.acquireBuffer(sub)) {
                            game(original, input, context, tmp, sub);
                            for (int iz = missZ0; iz <= missZ1; iz++) {
                                for (int ix = missX0; ix <= missX1; ix++) {
                                    // The source index uses the sub-volume width w; the target
                                    // uses the full width sx.
                                    int from = ((ix - missX0) + (iz - missZ0) * w) * sy;
                                    int to = (ix + iz * sx) * sy;
                                    for (int y = 0; y < sy; y++) out.set(to + y, tmp.get(from + y));
                                }
                            }
                        }
                    }
                } finally {
                    // Closed in finally so a throwing fill still leaves this thread's frame stack
                    // and TRACKING balanced.
                    end(frame);
                }
                // Keys are recorded before the store check, so a key found now blocks storing in
                // this same call.
                st.addKeys(frame.reads);
                // Store columns only if the context holds none of the read keys.
                if (!contextHolds(context, st.readKeys)) {
                    for (int iz = missZ0; iz <= missZ1; iz++) {
                        int bz = v.blockZ(iz);
                        for (int ix = missX0; ix <= missX1; ix++) {
                            int bx = v.blockX(ix);
                            // Columns already served from the cache inside the rectangle are
                            // compared and kept, not published again.
                            int slot = slot(bx, bz);
                            // Keep an existing identical column; otherwise publish ours.
                            Entry e = st.table.get(slot);
                            if (
                                    e == null
                                            || e.x != bx
                                            || e.z != bz
                                            || e.minY != minY
                                            || e.sizeY != sy
                                            || e.stepY != stepY
                            ) {
                                float[] vals = new float[sy];
                                int base = (ix + iz * sx) * sy; // y within a column, then x, then z
                                for (int y = 0; y < sy; y++) vals[y] = out.get(base + y);
                                // lazySet is enough: an Entry is never changed after it is built,
                                // and a reader that misses it only recomputes.
                                st.table.lazySet(slot, new Entry(bx, bz, minY, sy, stepY, vals));
                            }
                        }
                    }
                } else {
                    // The fill revealed a read key that the context holds: do NOT store the output.
                    TerrainOpt.INTERP_BYPASS.increment();
                    // With no hits the grid is already entirely the game's output, so no second
                    // fill is needed.
                    if (hits > 0) {
                        // Some columns came from the cache; re-run the whole fill so the grid is
                        // entirely the game's own result.
                        game(original, input, context, out, v);
                        return;
                    }
                }
            }

            // ---- Safety net: verify this result against the game's OWN fill on the first CHECK_FIRST
            // calls, then every CHECK_EVERY-th call, or always when verification is forced. On a mismatch
            // the game's result replaces ours and the cache is switched off.
            if (PLANT && n == 10) out.set(0, Math.nextUp(out.get(0)));
            // Outside forced verification, this returns after the first 400 calls unless n is a
            // multiple of 64.
            if (!OmgOpt.terrainVerify && n > CHECK_FIRST && (n % CHECK_EVERY) != 0) return;
            try (ScopedDensityBuffer ref = context.acquireBuffer(v)) {
                game(original, input, context, ref, v);
                TerrainOpt.INTERP_VERIFIED.increment();
                int size = v.size();
                for (int i = 0; i < size; i++) {
                    // Raw bits are compared, so -0.0 against 0.0 or differing NaN payloads count
                    // as mismatches.
                    if (Float.floatToRawIntBits(out.get(i)) != Float.floatToRawIntBits(ref.get(i))) {
                        TerrainOpt.INTERP_MISMATCHES.increment();
                        off = true;
                        EvteTecOptimization.LOGGER.error(
                                "TerrainOpt: the interpolated corner-column cache differs from the game's own result at index {} of {} ({} vs {}); it is switched OFF for this run, the game's result is used",
                                i,
                                size,
                                out.get(i),
                                ref.get(i)
                        );
                        // The whole grid is overwritten with the game's result, not only the index
                        // that differed.
                        for (int j = 0; j < size; j++) out.set(j, ref.get(j));
                        return;
                    }
                }
            }
        } catch (GameFailure gf) {
            // Unwraps the marker so the caller sees the game's own throwable.
            sneakyThrow(gf.getCause()); // the game's own throwable, rethrown unchanged
        } catch (Throwable t) {
            // Any other failure switches the cache off for the run and redoes the fill with the
            // game so out is fully written.
            off = true;
            TerrainOpt.failOpen("interpolated corner-column cache", t);
            original.call(input, context, out, v); // recompute via the game's own fill; give up for the run
        }
    }

    // ====================================================================
    // WEAK IDENTITY MAP: no strong ref from the map to the keys (the samplers);
    // stale entries are pruned via the ReferenceQueue on each get().
    // ====================================================================

    private static final class WeakIdentityMap<V> {
        private final ConcurrentHashMap<Ref, V> map = new ConcurrentHashMap<>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

        private static final class Ref extends WeakReference<Object> {
            private final int hash;

            Ref(Object o, ReferenceQueue<Object> q) {
                super(o, q);
                // The identity hash is saved at construction so the hash stays fixed after the
                // referent is cleared.
                hash = System.identityHashCode(o);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Ref r)) return false;
                Object a = get();
                // A cleared Ref equals only itself, so a removal from the queue finds just its own
                // entry.
                return a != null && a == r.get();
            }
        }

        V get(Object key, Supplier<V> create) {
            Reference<?> dead;
            while ((dead = queue.poll()) != null) map.remove(dead);
            // The lookup Ref has no queue, so it never shows up in the queue later.
            V v = map.get(new Ref(key, null));
            if (v != null) return v;
            V made = create.get();
            // When two threads race, both return the State that was put in first.
            V prev = map.putIfAbsent(new Ref(key, queue), made);
            return prev != null ? prev : made;
        }
    }
}
