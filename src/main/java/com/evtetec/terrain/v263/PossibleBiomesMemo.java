package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Remembers a structure set's possible biomes instead of building a fresh set
 * on every request. Hits are verified against a fresh set from the game's own
 * code: the first 8 and every 256th after that. The first difference switches
 * the memo off for the run.
 *
 * <p>Plant mode {@code -Dstructure_omg_optimization.terrain.plant=possible_biomes_memo}:
 * the memory drops its first entry in iteration order, so the verify must
 * report the switch-off.</p>
 */
public final class PossibleBiomesMemo {
    private static final boolean PLANT = "possible_biomes_memo".equals(
            System.getProperty("structure_omg_optimization.terrain.plant"));

    /**
     * The first 8 hits (counts 0 to 7) are all checked, then every hit whose count is a multiple
     * of 256: 256, 512 and so on.
     */
    private static final long CHECK_FIRST = 8;
    /**
     * Must stay a power of two, because the schedule tests it with a bit mask instead of a modulo.
     */
    private static final long CHECK_EVERY = 256;

    public static final LongAdder HITS = new LongAdder();
    public static final LongAdder BUILDS = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    /**
     * Volatile so a switch-off on one thread is seen by all others; it is never reset.
     */
    private static volatile boolean off;

    private PossibleBiomesMemo() {}

    /** True while the memo may be read: false forever after a failed verify. */
    public static boolean usable() {
        return !off;
    }

    /**
     * What to remember for a just-built set: the set as built -- or, on
     * plant, a copy missing its first entry in iteration order.
     */
    public static Set<Holder<Biome>> toRemember(Set<Holder<Biome>> fresh) {
        BUILDS.increment();
        // A one-entry set is remembered as built, so the planted fault only appears in sets of two
        // or more entries.
        if (PLANT && fresh.size() > 1) {
            Set<Holder<Biome>> bad = new LinkedHashSet<>(fresh);
            bad.remove(bad.iterator().next());
            return bad;
        }
        return fresh;
    }

    /**
     * Some hits are verified against a fresh set from the game's own code; a
     * difference (content or order) switches the memo off for the run and the
     * fresh set is returned.
     */
    public static Set<Holder<Biome>> onHit(Set<Holder<Biome>> remembered, Supplier<Set<Holder<Biome>>> fresh) {
        long n = HITS.sum();
        HITS.increment();
        // The count is read before it is incremented, so two threads can read the same value; the
        // schedule is approximate and never blocks.
        if (n >= CHECK_FIRST && (n & (CHECK_EVERY - 1)) != 0) {
            return remembered;
        }
        Set<Holder<Biome>> own = fresh.get();
        CHECKED.increment();
        // Set equality alone ignores order, so iteration order is compared as well; callers may
        // depend on the order.
        if (!own.equals(remembered) || !sameOrder(own, remembered)) {
            MISMATCHES.increment();
            if (!off) {
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG possible biomes] switched OFF for this run: the remembered set ({} entries) differs from a fresh one ({} entries)",
                        remembered.size(), own.size());
            }
            // On a mismatch the fresh set wins, so the caller still gets the game's answer even on
            // the hit that switches the memo off.
            return own;
        }
        return remembered;
    }

    /**
     * Compares the iteration order of two sets element by element by
     * identity; sets of different sizes are never in the same order.
     */
    private static boolean sameOrder(Set<Holder<Biome>> a, Set<Holder<Biome>> b) {
        Iterator<Holder<Biome>> i = a.iterator();
        Iterator<Holder<Biome>> j = b.iterator();
        while (i.hasNext() && j.hasNext()) {
            // Identity, not equals, because both sets should hold the very same holder instances.
            if (i.next() != j.next()) {
                return false;
            }
        }
        // If one iterator still has entries, the sizes differ, so the order cannot match.
        return !i.hasNext() && !j.hasNext();
    }
}
