package com.evtetec.opt;

import net.minecraft.util.AbortableIterationConsumer;

/**
 * Version bridge for feeding an entry to an {@link AbortableIterationConsumer}.
 */
public interface LookupCompat {
    /**
     * Hands {@code entity} to {@code consumer}; true when the feed should stop.
     */
    boolean acceptAndAborts(AbortableIterationConsumer consumer, Object entity);
}
