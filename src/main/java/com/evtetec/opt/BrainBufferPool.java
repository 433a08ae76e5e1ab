/*
 * Hands out reusable behavior lists from a per-thread ring of eight, so no new lists are
 * allocated. acquire takes the buffer at cursor and advances; release steps back and clears it;
 * cleanThreadBuffers resets the ring. Calls should pair in nesting order.
 */
package com.evtetec.opt;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.entity.ai.behavior.BehaviorControl;

public final class BrainBufferPool {
    // Per-thread ring of reusable lists, so nested acquire() calls on the same thread get
    // distinct buffers (up to POOL_SIZE levels deep).
    private static final int POOL_SIZE = 8;
    private static final int MASK = 7;
    private final ObjectArrayList<BehaviorControl<?>>[] buffers = new ObjectArrayList[POOL_SIZE];
    private int cursor = 0;

    public BrainBufferPool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            buffers[i] = new ObjectArrayList<>(16);
        }
    }

    private static final ThreadLocal<BrainBufferPool> POOL = ThreadLocal.withInitial(BrainBufferPool::new);

    public static ObjectArrayList<BehaviorControl<?>> acquire() {
        BrainBufferPool p = POOL.get();
        // The mask wraps the index, so a ninth nested acquire returns and clears the first buffer,
        // which is still in use.
        ObjectArrayList<BehaviorControl<?>> buf = p.buffers[p.cursor++ & MASK];
        buf.clear();
        return buf;
    }

    public static void release() {
        BrainBufferPool p = POOL.get();
        if (p.cursor > 0) {
            --p.cursor;
            p.buffers[p.cursor & MASK].clear();
        }
    }

    public static void cleanThreadBuffers() {
        BrainBufferPool p = POOL.get();
        p.cursor = 0;
        for (int i = 0; i < POOL_SIZE; i++) {
            p.buffers[i].clear();
        }
    }
}
