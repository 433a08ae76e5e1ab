package com.evtetec.opt;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Per-thread, one-shot hint carrying the entity type tag or type test a caller filters by.
 */
public final class TypeTagHint {

    /** The active filter for the current thread: a type tag and an optional type test. */
    public record Active(TagKey<EntityType<?>> tag, Object typeTest) { }

    /**
     * Per thread, so a hint set on one thread never reaches a filter running on another.
     */
    private static final ThreadLocal<Active> CURRENT = new ThreadLocal<>();

    private TypeTagHint() {
    }

    /** Sets the hint for the current thread. */
    public static void set(final Active hint) {
        CURRENT.set(hint);
    }

    /**
     * Consumes and returns the hint for the current thread (one-shot), or {@code null} when none is
     * pending.
     */
    public static Active take() {
        final Active a = CURRENT.get();
        // Removed on read so a stale hint cannot apply to a later, unrelated query on the same
        // thread.
        if (a != null) {
            CURRENT.remove();
        }
        return a;
    }

    /** Drops a pending hint. */
    public static void clear() {
        // Clears a hint that no filter took, for example when a caller exits early.
        CURRENT.remove();
    }
}
