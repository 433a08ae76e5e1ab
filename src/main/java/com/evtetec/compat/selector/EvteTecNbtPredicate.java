/*
 * Runs a wrapped entity predicate while a NbtKeyFilter request for a set of keys is active. begin
 * returns the previous request and end restores it in a finally block, so nested tests unwind to
 * the outer request. A runtime or linkage error during the filtered run leads to one rerun without
 * a filter. With entity verification on, the filtered result is checked against an unfiltered run,
 * and a mismatch turns the filter off for every instance.
 */
package com.evtetec.compat.selector;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.NbtKeyFilter;
import com.evtetec.opt.OmgOpt;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public final class EvteTecNbtPredicate implements Predicate<Entity> {
    private final Predicate<Entity> vanilla;
    private final Set<String> keys;

    public EvteTecNbtPredicate(Predicate<Entity> vanilla, Set<String> keys) {
        this.vanilla = vanilla;
        this.keys = keys;
    }

    @Override
    public boolean test(Entity entity) {
        if (!OmgOpt.nbtKeyFilter) return vanilla.test(entity);
        boolean filtered;
        try {
            NbtKeyFilter.Request prev = NbtKeyFilter.begin(entity, keys);
            try {
                filtered = vanilla.test(entity);
            } finally {
                // Restored even when the test throws, so the catch below reruns with the outer
                // filter state back in place.
                NbtKeyFilter.end(prev);
            }
        } catch (RuntimeException | LinkageError e) {
            OmgOpt.NBT_REDONE.incrementAndGet();
            return vanilla.test(entity);
        }
        OmgOpt.NBT_FILTERED.incrementAndGet();
        if (OmgOpt.entityVerify) {
            boolean full = vanilla.test(entity);
            OmgOpt.NBT_VERIFIED.incrementAndGet();
            if (full != filtered) {
                OmgOpt.NBT_MISMATCH.incrementAndGet();
                OmgOpt.nbtKeyFilter = false;
                EvteTecOptimization.LOGGER.error(
                    "[omgopt] nbt key filter DIFFERS from the full save for {} (keys {}): filtered {}, full {} - switched OFF",
                    entity, keys, filtered, full);
                // On a mismatch the unfiltered result wins.
                return full;
            }
        }
        return filtered;
    }
}
