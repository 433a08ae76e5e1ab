/*
 * Drives DormantTickers with a plain set of ticking chunk keys and a counter used as the epoch.
 * begin() returns null until the tracker-call counter is nonzero. After that it returns an
 * iterator over the master list that skips tickers of the filtered class whose chunk is not
 * ticking, and it takes removed tickers out of the master list. When the epoch moves during a
 * walk, the rest of that walk yields every remaining entry.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The dormant-ticker engine: only tickers in ticking chunks are walked, in the game's order. */
class DormantTickersTest {
    private final LongOpenHashSet ticking = new LongOpenHashSet();
    private final AtomicInteger epoch = new AtomicInteger();
    /**
     * Only Ticker is filtered by chunk; any other class is walked wherever it sits.
     */
    private final DormantTickers engine = new DormantTickers(ticking::contains, epoch::get, c -> c == Ticker.class, "test");

    @AfterEach
    void reset() {
        // The tracker-call counter is static and shared, so it is zeroed after each test, and
        // begin() starts out returning null again.
        OmgOpt.DORMANT_TRACKER_CALLS.set(0);
    }

    @Test
    void tickersInDormantChunksAreSkippedAndRemovedOnesDropped() {
        Ticker near = new Ticker(0, 0);
        Ticker far = new Ticker(500, 500);
        Ticker gone = new Ticker(1, 1);
        TickingBlockEntity other = new TickingBlockEntity() {
            @Override public boolean isRemoved() { return false; }
            @Override public BlockPos getPos() { return new BlockPos(900, 0, 900); }
        };
        List<TickingBlockEntity> master = new ArrayList<>(List.of(near, far, gone, other));
        ticking.add(ChunkPos.pack(0, 0));
        assertNull(engine.begin(master, false)); // the chunk tracker hook has not run yet

        // Marks the tracker hook as having run, so begin() now returns an iterator.
        OmgOpt.DORMANT_TRACKER_CALLS.set(1);
        gone.removed = true;
        // Only chunk (0, 0) is ticking. near is walked, far at (500, 500) is skipped, and gone is
        // dropped because it is removed. other, at (900, 900), is walked because its class is not
        // filtered.
        assertEquals(List.of(near, other), walk(engine.begin(master, true)));
        // far was skipped but stays in the master list; only the removed ticker is taken out.
        assertEquals(List.of(near, far, other), master);
        assertEquals(0, OmgOpt.DORMANT_MISMATCH.get());
    }

    @Test
    void aTickingChangeDuringTheWalkSwitchesToTheFullList() {
        Ticker a = new Ticker(0, 0);
        Ticker b = new Ticker(500, 500);
        Ticker c = new Ticker(16, 0);
        List<TickingBlockEntity> master = new ArrayList<>(List.of(a, b, c));
        ticking.add(ChunkPos.pack(0, 0));
        OmgOpt.DORMANT_TRACKER_CALLS.set(1);

        Iterator<TickingBlockEntity> it = engine.begin(master, false);
        assertEquals(a, it.next());
        // Block x 16 lies in chunk (1, 0). Making that chunk ticking and bumping the epoch after
        // one step makes the rest of this walk return both b and c, including b in a dormant
        // chunk.
        ticking.add(ChunkPos.pack(1, 0));
        epoch.incrementAndGet();
        assertEquals(List.of(b, c), walk(it));
        // A new walk at the new epoch filters again, and now yields a and c from the two ticking
        // chunks.
        assertEquals(List.of(a, c), walk(engine.begin(master, false)));
    }

    private static List<TickingBlockEntity> walk(Iterator<TickingBlockEntity> it) {
        List<TickingBlockEntity> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    private static final class Ticker implements TickingBlockEntity {
        private final BlockPos pos;
        boolean removed;

        Ticker(int x, int z) {
            this.pos = new BlockPos(x, 64, z);
        }

        @Override public boolean isRemoved() { return removed; }

        @Override public BlockPos getPos() { return pos; }
    }
}
