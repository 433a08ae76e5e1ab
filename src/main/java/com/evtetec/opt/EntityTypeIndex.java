/*
 * Groups objects into buckets by type key, matching type keys by identity and entities by equals,
 * and gives each added entity a sequence number from one increasing counter. That counter lets
 * snapshotUnion merge several buckets back into overall insertion order. The poisoned and
 * tagUnsafe flags make snapshotUnion refuse to answer, and nothing in this class clears either
 * flag.
 */
package com.evtetec.opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class EntityTypeIndex {
    /**
     * Shared empty answer for "no bucket matched", distinct from null, which means the index
     * cannot answer.
     */
    private static final Object[] NONE = new Object[0];

    private final Map<Object, LinkedHashMap<Object, Long>> buckets = new IdentityHashMap<>();
    private boolean poisoned;
    private boolean tagUnsafe;
    private long nextSeq;

    public void add(Object type, Object entity) {
        // A duplicate add keeps the entity's first sequence number, though the counter still
        // advances; sequence numbers therefore stay unique.
        buckets.computeIfAbsent(type, k -> new LinkedHashMap<>())
            .putIfAbsent(entity, nextSeq++);
    }

    public boolean remove(Object type, Object entity) {
        LinkedHashMap<Object, Long> b = buckets.get(type);
        if (b == null) return false;
        boolean was = b.remove(entity) != null;
        // Empty buckets are dropped, so types() counts only types that still hold entities.
        if (b.isEmpty()) buckets.remove(type);
        return was;
    }

    public Object[] snapshot(Object type) {
        LinkedHashMap<Object, Long> b = buckets.get(type);
        // Null for an unknown type rather than an empty array.
        return b == null ? null : b.keySet().toArray();
    }

    /**
     * Returns null when poisoned, tag-unsafe, or as soon as the running count of accepted entities
     * exceeds maxCandidates, so oversized queries stop early; a single matching bucket is returned
     * directly in its own insertion order.
     */
    public Object[] snapshotUnion(Predicate<Object> acceptsType, int maxCandidates) {
        if (poisoned || tagUnsafe) return null;
        List<LinkedHashMap<Object, Long>> hit = new ArrayList<>(4);
        int total = 0;
        for (Map.Entry<Object, LinkedHashMap<Object, Long>> e : buckets.entrySet()) {
            if (acceptsType.test(e.getKey())) {
                hit.add(e.getValue());
                total += e.getValue().size();
                if (total > maxCandidates) return null;
            }
        }
        if (hit.isEmpty()) return NONE;
        if (hit.size() == 1) return hit.get(0).keySet().toArray();
        Object[] entity = new Object[total];
        long[] seq = new long[total];
        int n = 0;
        for (LinkedHashMap<Object, Long> b : hit) {
            for (Map.Entry<Object, Long> en : b.entrySet()) {
                entity[n] = en.getKey();
                seq[n] = en.getValue();
                n++;
            }
        }
        long[] packed = new long[total];
        // Each sequence number is shifted left 20 bits with the entity's index in the low 20 bits,
        // so one primitive sort orders by sequence and the index is recovered by masking. Both
        // limits keep the value below 2^63 and positive: sequence 5 at index 3 packs to 5 *
        // 1048576 + 3 = 5242883. Sequence numbers are unique, so the index never decides the
        // order.
        if (total < (1 << 20) && nextSeq < (1L << 43)) {
            for (int i = 0; i < total; i++) {
                packed[i] = (seq[i] << 20) | i;
            }
            Arrays.sort(packed);
            Object[] out = new Object[total];
            for (int i = 0; i < total; i++) out[i] = entity[(int) (packed[i] & 0xFFFFF)];
            return out;
        }
        // Fallback when either limit is exceeded: sort boxed positions by sequence number with a
        // comparator.
        Integer[] pos = new Integer[total];
        for (int i = 0; i < total; i++) pos[i] = i;
        java.util.Arrays.sort(pos, (a, b) -> Long.compare(seq[a], seq[b]));
        Object[] out = new Object[total];
        for (int i = 0; i < total; i++) out[i] = entity[pos[i]];
        return out;
    }

    public int count(Object type) {
        LinkedHashMap<Object, Long> b = buckets.get(type);
        return b == null ? 0 : b.size();
    }

    /**
     * Poisoning also empties every bucket, and the flag stays set afterwards.
     */
    public void poison() { poisoned = true; buckets.clear(); }
    public boolean isPoisoned() { return poisoned; }
    public void markTagUnsafe() { tagUnsafe = true; }
    public boolean isTagUnsafe() { return tagUnsafe; }

    public int types() { return buckets.size(); }
}
