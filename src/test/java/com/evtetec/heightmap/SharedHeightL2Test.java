/*
 * Stores heights with put and reads them with get, keyed by a generator object, a random-state
 * object, a range and three ints. A miss returns Integer.MIN_VALUE.
 */
package com.evtetec.heightmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The shared height table: keyed by generator, random state and range; heights packed in 12 bits. */
class SharedHeightL2Test {
    private static final int MISS = Integer.MIN_VALUE;

    @Test
    void aHeightIsFoundOnlyUnderTheKeyItWasStoredWith() {
        Object gen = new Object();
        Object rs = new Object();
        SharedHeightL2.put(gen, rs, 384L, -1200, 37, 2, -59);
        SharedHeightL2.put(gen, rs, 384L, 5, 6, 1, 310);
        assertEquals(-59, SharedHeightL2.get(gen, rs, 384L, -1200, 37, 2));
        assertEquals(310, SharedHeightL2.get(gen, rs, 384L, 5, 6, 1));
        // The same first two ints with a different last int is a different key.
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 384L, -1200, 37, 1));
        assertEquals(MISS, SharedHeightL2.get(gen, new Object(), 384L, 5, 6, 1));
        // The range is part of the key, so 256 misses where 384 was stored.
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 256L, 5, 6, 1));
    }

    @Test
    void valuesItCannotPackAreNotStoredAndANewKeyDropsTheTable() {
        Object gen = new Object();
        Object rs = new Object();
        // Heights -59 and 310 round-trip, but 2048 is one past the top of a signed 12-bit value
        // (-2048 to 2047), so it is not stored.
        SharedHeightL2.put(gen, rs, 384L, 1, 1, 0, 2048);
        SharedHeightL2.put(gen, rs, 384L, 1 << 23, 1, 0, 64);
        SharedHeightL2.put(gen, rs, 384L, 2, 2, 8, 64);
        // All three puts above are expected to be skipped rather than stored in some altered form.
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 384L, 1, 1, 0));
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 384L, 1 << 23, 1, 0));
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 384L, 2, 2, 8));

        SharedHeightL2.put(gen, rs, 384L, 3, 3, 0, 70);
        // A put under a different generator clears the table, so gen's entry at 3,3 is gone
        // afterwards.
        SharedHeightL2.put(new Object(), rs, 384L, 4, 4, 0, 80);
        assertEquals(MISS, SharedHeightL2.get(gen, rs, 384L, 3, 3, 0));
    }
}
