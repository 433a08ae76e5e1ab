/*
 * Pins the pacing arithmetic and the batch that cuts itself short. budgetNanos turns a millisecond
 * figure, a second argument and a backlog into nanoseconds. TimedBatch iterates a list, reads an
 * injected clock, and puts the key of every element it never reaches into the pending set.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The chunk-send budget and the batch that stops when it is spent. */
class ChunkSendPacerTest {

    @Test
    void theBudgetFitsUnderTheSoftTickLimitAndGrowsWithTheBacklog() {
        // Worked values from the asserts: 10 ms with zero and zero gives 10 ms, a second argument
        // of 40 halves it to 5 ms, and 60 with backlog 100 gives nothing. Backlog 39 doubles it to
        // 20 ms, backlog 1000 stops at 60 ms, and a negative backlog counts as none.
        assertEquals(10_000_000L, ChunkSendPacer.budgetNanos(10, 0, 0));
        assertEquals(5_000_000L, ChunkSendPacer.budgetNanos(10, 40, 0));
        assertEquals(0L, ChunkSendPacer.budgetNanos(10, 60, 100));
        assertEquals(20_000_000L, ChunkSendPacer.budgetNanos(10, 0, 39));
        assertEquals(60_000_000L, ChunkSendPacer.budgetNanos(10, 0, 1000));
        assertEquals(10_000_000L, ChunkSendPacer.budgetNanos(10, 0, -5));
    }

    @Test
    void aBatchSendsAtLeastTheMinimumThenDefersTheRest() {
        AtomicLong clock = new AtomicLong();
        List<Long> chunks = List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L);
        LongOpenHashSet pending = new LongOpenHashSet();
        ChunkSendPacer.TimedBatch<Long> batch = new ChunkSendPacer.TimedBatch<>(chunks, Long::longValue, pending, 100, clock::get);
        List<Long> sent = new ArrayList<>();
        for (Long c : batch) {
            sent.add(c);
            // Each chunk advances the clock by 60 against a budget of 100. The budget is spent
            // after the second chunk (120 > 100), yet four are sent before the cut.
            clock.addAndGet(60);
        }
        assertEquals(List.of(1L, 2L, 3L, 4L), sent);
        assertTrue(batch.wasCut());
        assertEquals(4, batch.size());
        // The three chunks not reached are deferred by key rather than dropped.
        assertEquals(new LongOpenHashSet(new long[] {5L, 6L, 7L}), pending);

        // This loop never advances the clock, so the 1000-unit budget is never spent and all seven
        // chunks come through.
        ChunkSendPacer.TimedBatch<Long> roomy = new ChunkSendPacer.TimedBatch<>(chunks, Long::longValue, pending, 1_000, clock::get);
        int n = 0;
        for (Long c : roomy) n++;
        assertEquals(7, n);
        assertFalse(roomy.wasCut());
    }
}
