package com.evtetec.cache;

/**
 * A small direct-mapped memo for Climate.ParameterList.findValueIndex(TargetPoint)
 * answers, keyed on the six raw TargetPoint longs.
 *
 * The answer is held in one field. A miss sets it to the shared MISS sentinel,
 * while a hit wraps the stored value in a fresh Answer, so a cached null value
 * is still a hit. A cached null therefore cannot alias a miss.
 *
 * Correct only if findValueIndex(point) is a pure function of its TargetPoint
 * inputs.
 */
public final class ClimateMemo {

    public static final int SLOTS = 64;
    private static final int MASK = SLOTS - 1;

    /**
     * Six longs per slot, laid out flat: slot s owns keys[s*6] through keys[s*6+5].
     */
    private final long[] keys = new long[SLOTS * 6];
    private final Object[] values = new Object[SLOTS];
    /**
     * A separate flag, because an all-zero key is a legal TargetPoint and cannot mark an empty
     * slot.
     */
    private final boolean[] filled = new boolean[SLOTS];

    /** Sentinel for "looked up, no memo". */
    private static final Answer MISS = new Answer(null);

    private static final class Answer {
        final Object value;

        Answer(Object value) {
            this.value = value;
        }
    }

    /**
     * One field shared by lookup, hit and result, so hit() and result() answer only the most
     * recent lookup.
     */
    private Answer answer = MISS;

    /**
     * Folds the six longs with xor-multiply, then mixes the high half into the low bits before
     * masking, since only the low six bits select among 64 slots.
     */
    private static int slotFor(long t0, long t1, long t2, long t3, long t4, long t5) {
        long h = t0;
        h = (h ^ t1) * 0x9E3779B97F4A7C15L;
        h = (h ^ t2) * 0x9E3779B97F4A7C15L;
        h = (h ^ t3) * 0x9E3779B97F4A7C15L;
        h = (h ^ t4) * 0x9E3779B97F4A7C15L;
        h = (h ^ t5) * 0x9E3779B97F4A7C15L;
        h ^= h >>> 32;
        return (int) h & MASK;
    }

    /** Looks the six TargetPoint longs up, working on the raw longs. */
    public void lookup(long t0, long t1, long t2, long t3, long t4, long t5) {
        int s = slotFor(t0, t1, t2, t3, t4, t5);
        // Base index into keys; slot 3 starts at 18.
        int b = s * 6;
        if (filled[s]
                && keys[b] == t0 && keys[b + 1] == t1 && keys[b + 2] == t2
                && keys[b + 3] == t3 && keys[b + 4] == t4 && keys[b + 5] == t5) {
            // A fresh Answer keeps a stored null distinct from MISS, which is compared by
            // identity.
            answer = new Answer(values[s]);
        } else {
            answer = MISS;
        }
    }

    public boolean hit() {
        return answer != MISS;
    }

    /** The memoised index. Only meaningful when hit() is true; may itself be
     *  null when the stored answer was null. */
    public Object result() {
        return answer == MISS ? null : answer.value;
    }

    /**
     * Overwrites whatever key held the slot, so two points hashing alike evict each other.
     */
    public void store(long t0, long t1, long t2, long t3, long t4, long t5, Object index) {
        int s = slotFor(t0, t1, t2, t3, t4, t5);
        int b = s * 6;
        keys[b] = t0;
        keys[b + 1] = t1;
        keys[b + 2] = t2;
        keys[b + 3] = t3;
        keys[b + 4] = t4;
        keys[b + 5] = t5;
        values[s] = index;
        filled[s] = true;
    }

    /** How many of the {@link #SLOTS} slots are occupied. */
    public int filledSlots() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (filled[i]) {
                n++;
            }
        }
        return n;
    }
}
