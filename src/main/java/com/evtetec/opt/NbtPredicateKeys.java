package com.evtetec.opt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.tickbudget.TickBudget;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Saves only the keys an NBT predicate looks at instead of the whole entity,
 * optionally verifies the result against a full save, and re-saves in full when
 * verification fails or the filter cannot handle the save. Also holds the
 * thread-local stack of needed key sets.
 */
public final class NbtPredicateKeys {
    public static volatile boolean enabled =
            TickBudget.configBool("universal.nbt_predicate_filter", true);

    /**
     * One stack per thread, so nested or concurrent predicate checks on different threads never
     * see each other's key sets.
     */
    private static final java.lang.ThreadLocal<java.util.ArrayDeque<java.util.Set<String>>> STACK = java.lang.ThreadLocal.withInitial(java.util.ArrayDeque::new);

    private NbtPredicateKeys() {}

    public static boolean active() {
        return enabled && OmgOpt.nbtKeyFilter;
    }

    /**
     * set and clear are aliases of push and pop, so every set needs a matching clear or the stack
     * grows.
     */
    public static void set(java.util.Set<String> keys) { push(keys); }
    public static void push(java.util.Set<String> keys) { STACK.get().push(keys); }
    public static void clear() { pop(); }
    public static void pop() {
        java.util.ArrayDeque<java.util.Set<String>> s = STACK.get();
        // Popping an empty stack is a no-op, so an unmatched clear does not throw.
        if (!s.isEmpty()) {
            s.pop();
        }
    }

    // Sentinels: UNFILTERED marks a scope in which nothing may be filtered, CONSUMED
    // replaces a key set once it has been taken. They are distinct instances, so take()
    // can tell them apart with identity comparison.
    private static final java.util.Set<String> UNFILTERED = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());
    /**
     * Equal in content to UNFILTERED but a separate instance; take() relies on reference identity,
     * never equals.
     */
    private static final java.util.Set<String> CONSUMED = java.util.Collections.unmodifiableSet(new java.util.HashSet<>());

    public static void pushUnfiltered() { push(UNFILTERED); }

    /**
     * Returns the key set on top of the stack and replaces it with CONSUMED, so it is
     * handed out only once; null when the stack is empty or its top is UNFILTERED or
     * already consumed.
     */
    public static java.util.Set<String> take() {
        java.util.ArrayDeque<java.util.Set<String>> s = STACK.get();
        java.util.Set<String> top = s.peek();
        // Leaves CONSUMED in place instead of just popping, so the stack depth still matches the
        // caller's push and pop pairs and a second save in the same scope runs in full.
        if (top != null && top != UNFILTERED && top != CONSUMED) {
            s.pop();
            s.push(CONSUMED);
            return top;
        }
        return null;
    }

    /**
     * Saves entity into out, restricted to the needed keys when the filter is active
     * and out is an empty TagValueOutput; otherwise runs the original save.
     */
    public static void saveFor(Entity entity, ValueOutput out, java.util.Set<String> needed,
                               Operation<Void> original) {
        // Filtering is attempted only into an empty TagValueOutput, because redo empties the
        // output and would otherwise wipe data written earlier.
        if (needed != null && active() && out instanceof TagValueOutput real && real.isEmpty()) {
            int skipped = NbtKeyFilter.save(real, needed, o -> original.call(entity, o));
            // With verification on, compare the needed keys against a full save of the
            // same entity and save again in full on a difference.
            if (skipped >= 0 && OmgOpt.entityVerify && !sameNeededKeys(entity, real, needed)) {
                skipped = -1;
                NbtKeyFilter.redo(real, o -> original.call(entity, o));
            }
            if (skipped >= 0) {
                OmgOpt.NBT_PRED_FILTERED.incrementAndGet();
                OmgOpt.NBT_SKIPPED.addAndGet(skipped);
            } else {
                OmgOpt.NBT_REDONE.incrementAndGet();
            }
        } else {
            original.call(entity, out);
        }
    }

    /**
     * Compares each needed key of the filtered save with a fresh full save. The first difference
     * switches the filter off globally and returns false.
     */
    private static boolean sameNeededKeys(Entity entity, TagValueOutput filtered, java.util.Set<String> needed) {
        OmgOpt.NBT_VERIFIED.incrementAndGet();
        net.minecraft.world.level.storage.TagValueOutput full =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(full);
        net.minecraft.nbt.CompoundTag a = filtered.buildResult();
        net.minecraft.nbt.CompoundTag b = full.buildResult();
        for (String key : needed) {
            net.minecraft.nbt.Tag x = a.get(key);
            net.minecraft.nbt.Tag y = b.get(key);
            // Objects.equals treats a key missing from both saves as equal.
            if (!java.util.Objects.equals(x, y)
                    // A player's SelectedItem is not compared.
                    && !(entity instanceof net.minecraft.server.level.ServerPlayer
                            && "SelectedItem".equals(key))) {
                OmgOpt.NBT_MISMATCH.incrementAndGet();
                OmgOpt.nbtKeyFilter = false;
                com.evtetec.EvteTecOptimization.LOGGER.error(
                        "[omgopt] nbt key filter (entity predicate) DIFFERS from the full save for key '{}' of {} (filtered {}, full {}) - switched OFF",
                        key, entity, x, y);
                return false;
            }
        }
        return true;
    }
}
