/*
 * Lock-free, direct-mapped caches keyed by block position: corner columns (fully or partly exact),
 * column ranges by start cell, integer levels, and a separate larger table for prefetched columns.
 * Each array is allocated on its first write, so reads before then return null, false or NO_LEVEL
 * without allocating. Entries are immutable and published with setRelease and read with
 * getAcquire, and a colliding write simply replaces the slot, so a lookup must match key and tag
 * and may miss. The table also carries the router analysis results and the budgets that ration
 * verification checks.
 */
package com.evtetec.terrain;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.levelgen.NoiseRouter;

public final class CornerTable {

    /**
     * Power of two, so MASK keeps the low 15 bits of a hash as a slot in 0..32767.
     */
    private static final int SIZE = 1 << 15;
    private static final int MASK = SIZE - 1;
    private static final int RANGE_SIZE = 16384;
    private static final int RANGE_MASK = RANGE_SIZE - 1;
    /**
     * Each check budget grants this many checks up front; the amount comes from RefereeDiet.
     */
    private static final long SELF_CHECKS = RefereeDiet.first(3000L, 300L);
    /**
     * Used as a bit mask, so periodic checks fire once per N calls only when N is a power of two;
     * for example, N = 64 gives a mask of 63, and every 64th increment passes.
     */
    private static final long PERIODIC_MASK = RefereeDiet.every(64L, 512L) - 1L;
    /**
     * A stored level equal to this sentinel reads back the same as an absent one.
     */
    public static final int NO_LEVEL = Integer.MIN_VALUE;
    private static final int LEVEL_SIZE = 32768;

    /** Direct-mapped tables; each array is allocated on first write. */
    private volatile AtomicReferenceArray<Entry> slotsArray;
    /**
     * Null until the first putRange, and levelsArray until the first putLevel.
     */
    private volatile AtomicReferenceArray<RangeEntry> rangeArray;
    private volatile AtomicReferenceArray<LevelEntry> levelsArray;

    /**
     * Multiplies key and tag by odd constants, combines them with XOR, then runs a
     * shift-multiply-shift mix so the low bits used as a slot depend on every input bit; the main
     * and prefetch tables share it with different masks.
     */
    private static int hash(long key, int tag) {
        long h1 = key * 0x9E3779B97F4A7C15L ^ tag * 0xC2B2AE3D27D4EB4FL;
        h1 ^= h1 >>> 29;
        h1 *= 0xBF58476D1CE4E5B9L;
        h1 ^= h1 >>> 32;
        return (int) h1;
    }

    private static int slot(long key, int tag) {
        return hash(key, tag) & MASK;
    }

    /**
     * Final fields, so a reader that obtains the reference through getAcquire sees the fully built
     * entry.
     */
    private static final class Entry {
        final long key;
        final int tag;
        final double[] data;
        /** Length of the exact prefix of {@link #data}. */
        final int exactLen;

        Entry(long key, int tag, double[] data, int exactLen) {
            this.key = key;
            this.tag = tag;
            this.data = data;
            this.exactLen = exactLen;
        }
    }

    /**
     * data[0] belongs to cell minCellY, and only the first exactLen values are exact.
     */
    private static final class RangeEntry {
        final long key;
        final int index;
        final int minCellY;
        final double[] data;
        final int exactLen;

        RangeEntry(long key, int index, int minCellY, double[] data, int exactLen) {
            this.key = key;
            this.index = index;
            this.minCellY = minCellY;
            this.data = data;
            this.exactLen = exactLen;
        }
    }

    private static final class LevelEntry {
        final long key;
        final int value;

        LevelEntry(long key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * X goes to the high 32 bits and Z to the low 32 bits; the mask stops a negative Z from
     * sign-extending over X, so (1, -1) packs to 0x00000001FFFFFFFF.
     */
    public static long key(int blockX, int blockZ) {
        return (long) blockX << 32 | (blockZ & 0xFFFFFFFFL);
    }

    /**
     * Packs the interpolator index, the cell start Y and the column length, so columns of
     * different functions or heights at the same position are told apart.
     */
    public static int tag(int interpolatorIndex, int cellNoiseMinY, int length) {
        // Bits 0-7 hold the index, 8-19 the length and 20-31 the start Y; wider values wrap, so
        // index 256 packs like 0. For example, tag(3, -64, 48) gives 3 | 0x3000 | 0xFC000000 =
        // 0xFC003003.
        return (interpolatorIndex & 0xFF) | ((length & 0xFFF) << 8) | ((cellNoiseMinY & 0xFFF) << 20);
    }

    /**
     * Shared by all three take*Check methods, so the periodic cadence counts calls of every kind
     * together.
     */
    private final AtomicLong periodic = new AtomicLong();
    private final AtomicLong levelChecksLeft = new AtomicLong(CornerTable.SELF_CHECKS);
    private final AtomicLong checksLeft = new AtomicLong(CornerTable.SELF_CHECKS);

    /** Whether the router holds only known density functions; {@link #why} tells why not. */
    public final boolean pure;
    public final String why;
    /** Set once the table has been switched off. */
    public volatile boolean off;
    /** Why sky cells are off; null when they are on. */
    public volatile String skyWhy = "not analysed";
    /** Why solid cells are off; null when they are on. */
    public volatile String solidWhy = "not analysed";

    /** Router indices of the noodle and vein toggles and the noodle range (see {@link SkyCells#analyzeSolid}). */
    public volatile int noodleIdx = -1;
    public volatile int veinIdx = -1;
    public volatile int interpCount;
    public volatile double noodleMin;
    public volatile double noodleMax;
    /** Noodle bound: thickness index, ridge indices and constant; {@code noodleThickIdx < 0} when not available. */
    public volatile int noodleThickIdx = -1;
    public volatile int veinRidgedAIdx = -1;
    public volatile int veinRidgedBIdx = -1;
    public volatile int noodleAIdx = -1;
    public volatile int noodleBIdx = -1;
    public volatile double noodleC;
    public volatile String noodleWhy;

    /**
     * Sets only the gate verdict; the analysis fields keep their defaults until the analyses
     * assign them.
     */
    public CornerTable(boolean pure, String why) {
        this.pure = pure;
        this.why = why;
    }

    /**
     * Null until other code assigns them; the table only holds them for the world.
     */
    public volatile SkyCut262 skyCut;
    public volatile FastPrelimSurface262 fastPrelim;
    public volatile NoiseRouter leanHeightRouter;

    // ---- columns stored by the prefetcher ----

    private static final int PRE_SIZE = 1
        << Integer.getInteger("structure_omg_optimization.terrain.corner_prefetch.slots_log2", 18);
    /**
     * PRE_SIZE is 2 to the power of a system property, default 18, giving 262144 slots.
     */
    private volatile AtomicReferenceArray<Entry> preArray;
    private final AtomicLong preChecksLeft = new AtomicLong(CornerTable.SELF_CHECKS);
    public volatile CornerPrefetcher.Ctx prefetchCtx;

    /**
     * Double-checked lazy allocation: re-reading the field under the lock means two racing writers
     * install just one array.
     */
    private AtomicReferenceArray<Entry> pre() {
        AtomicReferenceArray<Entry> s = preArray;
        if (s == null) {
            synchronized (this) {
                s = preArray;
                if (s == null) {
                    s = new AtomicReferenceArray<>(PRE_SIZE);
                    preArray = s;
                }
            }
        }
        return s;
    }

    /**
     * Returns the stored array itself, not a copy; no exactness test is needed because putPre
     * always records the full length as exact.
     */
    public double[] getPre(long key, int tag) {
        AtomicReferenceArray<Entry> s = preArray;
        if (s == null) {
            return null;
        }
        Entry e = s.getAcquire(hash(key, tag) & (PRE_SIZE - 1));
        return e != null && e.key == key && e.tag == tag ? e.data : null;
    }

    /**
     * Overwrites the slot unconditionally, evicting whatever column hashed there.
     */
    public void putPre(long key, int tag, double[] data) {
        pre().setRelease(hash(key, tag) & (PRE_SIZE - 1), new Entry(key, tag, data, data.length));
    }

    /**
     * True when verification is forced, otherwise while the budget lasts (the counter keeps going
     * below zero), then only on periodic ticks; the periodic counter is bumped only when both
     * earlier tests fail.
     */
    public boolean takePreCheck() {
        return OmgOpt.terrainVerify || preChecksLeft.getAndDecrement() > 0L
            || (periodic.incrementAndGet() & PERIODIC_MASK) == 0L;
    }

    // ---- column ranges by start cell ----

    private AtomicReferenceArray<RangeEntry> ranges() {
        AtomicReferenceArray<RangeEntry> s = rangeArray;
        if (s == null) {
            synchronized (this) {
                s = rangeArray;
                if (s == null) {
                    s = new AtomicReferenceArray<>(RANGE_SIZE);
                    rangeArray = s;
                }
            }
        }
        return s;
    }

    /**
     * The interpolator index takes the place of the tag, so ranges of different functions at one
     * position get different slots.
     */
    private static int rangeSlot(long key, int index) {
        return hash(key, index) & RANGE_MASK;
    }

    /** Copies a stored range into {@code out} if it covers the query and its first {@code reqExact} values are exact. */
    public boolean getRange(long key, int index, int qMinCellY, int reqExact, double[] out) {
        AtomicReferenceArray<RangeEntry> s = rangeArray;
        if (s == null) {
            return false;
        }
        RangeEntry e = s.getAcquire(rangeSlot(key, index));
        if (e != null && e.key == key && e.index == index) {
            // Example: stored minCellY 10, exactLen 8, length 12; a query at 12 needing 4 exact
            // into 6 values gives off 2, 2+4 <= 8 and 2+6 <= 12, so data[2..7] is copied; a query
            // at 9 gives off -1 and fails.
            int off = qMinCellY - e.minCellY;
            if (off >= 0 && off + reqExact <= e.exactLen && off + out.length <= e.data.length) {
                System.arraycopy(e.data, off, out, 0, out.length);
                return true;
            }
            return false;
        }
        return false;
    }

    /** Stores a range unless the entry already there covers it. */
    public void putRange(long key, int index, int minCellY, double[] data, int exactLen) {
        AtomicReferenceArray<RangeEntry> s = ranges();
        int sl = rangeSlot(key, index);
        RangeEntry old = s.getAcquire(sl);
        // Skips only when the old entry starts no later and both its exact prefix and its data
        // reach at least as far; otherwise the new range replaces it even if it covers less.
        if (old != null && old.key == key && old.index == index && old.minCellY <= minCellY
            && old.minCellY + old.exactLen >= minCellY + exactLen
            && old.minCellY + old.data.length >= minCellY + data.length) {
            return;
        }
        s.setRelease(sl, new RangeEntry(key, index, minCellY, data, exactLen));
    }

    // ---- corner columns and levels ----

    private AtomicReferenceArray<Entry> slots() {
        AtomicReferenceArray<Entry> s = slotsArray;
        if (s == null) {
            synchronized (this) {
                s = slotsArray;
                if (s == null) {
                    s = new AtomicReferenceArray<>(SIZE);
                    slotsArray = s;
                }
            }
        }
        return s;
    }

    private AtomicReferenceArray<LevelEntry> levels() {
        AtomicReferenceArray<LevelEntry> s = levelsArray;
        if (s == null) {
            synchronized (this) {
                s = levelsArray;
                if (s == null) {
                    s = new AtomicReferenceArray<>(LEVEL_SIZE);
                    levelsArray = s;
                }
            }
        }
        return s;
    }

    /** A fully exact column, or null. */
    public double[] get(long key, int tag) {
        AtomicReferenceArray<Entry> s = slotsArray;
        if (s == null) {
            return null;
        }
        Entry e = s.getAcquire(slot(key, tag));
        // Fully exact means the exact prefix spans the whole array.
        return e != null && e.key == key && e.tag == tag && e.exactLen >= e.data.length ? e.data : null;
    }

    /** A column exact for at least {@code minExactLen} values, or null. */
    public double[] get(long key, int tag, int minExactLen) {
        AtomicReferenceArray<Entry> s = slotsArray;
        if (s == null) {
            return null;
        }
        Entry e = s.getAcquire(slot(key, tag));
        // Returns the whole array; the caller may rely only on its first minExactLen values.
        return e != null && e.key == key && e.tag == tag && e.exactLen >= minExactLen ? e.data : null;
    }

    public void put(long key, int tag, double[] data) {
        slots().setRelease(slot(key, tag), new Entry(key, tag, data, data.length));
    }

    /**
     * exactLen may be shorter than data, marking only a prefix as exact for the partial get.
     */
    public void put(long key, int tag, double[] data, int exactLen) {
        slots().setRelease(slot(key, tag), new Entry(key, tag, data, exactLen));
    }

    /**
     * Hashes the key alone with the same mix shape as hash, so levels need no tag.
     */
    private static int levelSlot(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (int) h & (LEVEL_SIZE - 1);
    }

    /** The stored level for {@code key}, or {@link #NO_LEVEL}. */
    public int level(long key) {
        AtomicReferenceArray<LevelEntry> s = levelsArray;
        if (s == null) {
            return NO_LEVEL;
        }
        LevelEntry e = s.getAcquire(levelSlot(key));
        // A key mismatch means another position owns the slot, which reads as no level.
        return e != null && e.key == key ? e.value : NO_LEVEL;
    }

    public void putLevel(long key, int value) {
        levels().setRelease(levelSlot(key), new LevelEntry(key, value));
    }

    public boolean takeLevelCheck() {
        return OmgOpt.terrainVerify || levelChecksLeft.getAndDecrement() > 0L
            || (periodic.incrementAndGet() & PERIODIC_MASK) == 0L;
    }

    /**
     * Same rationing as takeLevelCheck, with its own budget but the shared periodic counter.
     */
    public boolean takeCheck() {
        return OmgOpt.terrainVerify || checksLeft.getAndDecrement() > 0L
            || (periodic.incrementAndGet() & PERIODIC_MASK) == 0L;
    }
}
