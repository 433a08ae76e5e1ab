package com.evtetec.terrain;

import java.util.Arrays;

/**
 * Per-thread scratch arrays for biome lookup caches, cleared when bound to a
 * different manager id.
 */
public final class BiomeScratch {
    public static final int SLOTS = 512;
    public static final int FIDDLE_SLOTS = 1024;
    /**
     * A key of 0 cannot be stored, because it reads as empty.
     */
    public final long[] keys = new long[SLOTS];              // 0 = empty
    public final Object[] values = new Object[SLOTS];
    public final long[] fiddleKeys = new long[FIDDLE_SLOTS]; // MIN_VALUE = empty
    public final double[] fiddleD = new double[FIDDLE_SLOTS];
    public final double[] fiddleE = new double[FIDDLE_SLOTS];
    public final double[] fiddleF = new double[FIDDLE_SLOTS];
    /**
     * Only the first long of each four-long entry is cleared. The other three are ignored while
     * the first marks the entry as empty.
     */
    public final long[] fid = new long[4 * 1024];    // entries of four longs; a MIN_VALUE first long = empty
    public final Thread thread = Thread.currentThread();     // the creating thread
    public final long[] recentKeys = new long[8];            // MIN_VALUE = empty
    public final double[] recentOffsets = new double[24];    // three values per recent key
    public int cursor;
    public long managerId;

    public BiomeScratch() {
        Arrays.fill(fiddleKeys, Long.MIN_VALUE);
        Arrays.fill(recentKeys, Long.MIN_VALUE);
        clearFid();
    }

    private void clearFid() {
        for (int i = 0; i < fid.length; i += 4) fid[i] = Long.MIN_VALUE;
    }

    /** Binds the scratch to an owner id, clearing it when the id changes. */
    public void bind(long id) {
        // Clearing happens only when the id changes. Rebinding to the same id keeps every cached
        // entry.
        if (managerId != id) {
            managerId = id;
            Arrays.fill(keys, 0);
            Arrays.fill(values, null);
            Arrays.fill(fiddleKeys, Long.MIN_VALUE);
            Arrays.fill(recentKeys, Long.MIN_VALUE);
            clearFid();
        }
    }
}
