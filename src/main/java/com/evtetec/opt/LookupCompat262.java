package com.evtetec.opt;

import net.minecraft.util.AbortableIterationConsumer;

/**
 * Calls accept directly and asks the result whether to abort.
 */
public final class LookupCompat262 implements LookupCompat {
    @Override
    public boolean acceptAndAborts(AbortableIterationConsumer consumer, Object entity) {
        // The result says directly whether iteration should stop.
        return consumer.accept(entity).shouldAbort();
    }
}
