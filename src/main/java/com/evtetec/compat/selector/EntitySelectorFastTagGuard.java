/*
 * Counts, per string tag, how many attached server-side entities carry it, so a selector can skip
 * its entity scan when no entity has the tag it needs. onEntityAttached and onEntityDetached pass
 * each entity's tag set to TrackedTagSet, which reports per-tag adds and removes back through
 * onTagAdded and onTagRemoved. Each count change runs inside ConcurrentHashMap.compute, so
 * creating, incrementing, decrementing and dropping a counter are atomic per key.
 * hasAnyEntityWithTag answers true, meaning "maybe", until an attach hook has run, or once any
 * entity's tag set is not tracked. reset clears the counts and both flags.
 */
package com.evtetec.compat.selector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public final class EntitySelectorFastTagGuard {
    private static final Map<String, AtomicInteger> TAG_COUNTS = new ConcurrentHashMap<>();
    private static volatile boolean untrusted = false;
    private static volatile boolean hookRan = false;

    private EntitySelectorFastTagGuard() {}

    public static void onEntityAttached(Entity entity) {
        if (entity == null || entity.level() == null || entity.level().isClientSide()) return;
        hookRan = true;
        Object tags = entity.entityTags();
        if (tags instanceof TrackedTagSet tracked) {
            tracked.attach();
        } else {
            // One untracked tag set makes the counts incomplete, so from then on every lookup
            // answers true until reset.
            untrusted = true;
        }
    }

    public static void noteHookRan() {
        hookRan = true;
    }

    public static void onEntityDetached(Entity entity) {
        if (entity == null) return;
        Object tags = entity.entityTags();
        if (tags instanceof TrackedTagSet tracked) {
            tracked.detach();
        }
    }

    static void onTagAdded(String tag) {
        if (tag == null || tag.isEmpty()) return;
        TAG_COUNTS.compute(tag, (k, counter) -> {
            if (counter == null) return new AtomicInteger(1);
            counter.incrementAndGet();
            return counter;
        });
    }

    static void onTagRemoved(String tag) {
        if (tag == null || tag.isEmpty()) return;
        TAG_COUNTS.compute(tag, (k, counter) -> {
            if (counter == null) return null;
            int remaining = counter.decrementAndGet();
            // Returning null removes the key at zero, so get() in hasAnyEntityWithTag sees null
            // rather than a zero counter.
            return remaining <= 0 ? null : counter;
        });
    }

    public static boolean hasAnyEntityWithTag(String tag) {
        if (untrusted || !hookRan || tag == null || tag.isEmpty()) return true;
        AtomicInteger counter = TAG_COUNTS.get(tag);
        return counter != null && counter.get() > 0;
    }

    public static boolean shouldEarlyExitForTag(String requiredTag, List<?> outList) {
        if (!hasAnyEntityWithTag(requiredTag)) {
            // On an early exit the caller is left with an empty result list.
            outList.clear();
            return true;
        }
        return false;
    }

    public static void reset() {
        TAG_COUNTS.clear();
        untrusted = false;
        hookRan = false;
    }
}
