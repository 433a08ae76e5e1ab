/*
 * Exercises BrainBufferPool, whose acquire and release calls nest like a stack. An acquire made
 * while a list is still held must get a different list, releases run innermost first, and a list
 * that comes back is reused after being emptied.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.entity.ai.behavior.BehaviorControl;

import org.junit.jupiter.api.Test;

/** The pooled lists of Brain ticks: a nested take gets its own list, a released one comes back empty. */
class BrainBufferPoolTest {

    @Test
    void nestedTakesGetDistinctListsAndAReleasedOneComesBackEmpty() {
        ObjectArrayList<BehaviorControl<?>> outer = BrainBufferPool.acquire();
        outer.add(null);
        // Taken while outer is still held, so it must be another list. Sharing one would let the
        // inner caller clear or overwrite the entry added to outer.
        ObjectArrayList<BehaviorControl<?>> inner = BrainBufferPool.acquire();
        assertNotSame(outer, inner);
        BrainBufferPool.release();
        assertEquals(1, outer.size(), "the inner release leaves the outer list alone");
        BrainBufferPool.release();
        // Both lists are released by now, so the pool hands back the first list, and the entry
        // added earlier is gone.
        ObjectArrayList<BehaviorControl<?>> again = BrainBufferPool.acquire();
        assertSame(outer, again);
        assertTrue(again.isEmpty());
        BrainBufferPool.release();
    }
}
