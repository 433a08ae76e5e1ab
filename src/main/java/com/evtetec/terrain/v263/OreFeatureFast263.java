package com.evtetec.terrain.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.BlockReplacement;

/**
 * Replaces the iterator over an ore feature's target list. When every target's rule can be answered from the
 * compiled trees and at most one target matches the block state at the given height, an empty or single-element
 * iterator is returned; in every other case the game's own iterator is used.
 */
public final class OreFeatureFast263 {

    /** Calls where no target matched, counted in steps of 1024. */
    public static final LongAdder SKIPPED_EMPTY = new LongAdder();
    /** Calls where exactly one target matched, counted in steps of 1024. */
    public static final LongAdder SINGLE_HIT = new LongAdder();

    /** Reusable iterator over a single element. */
    private static final class SingleIter implements Iterator<BlockReplacement> {
        private BlockReplacement item;

        SingleIter reset(BlockReplacement item) {
            this.item = item;
            return this;
        }

        @Override public boolean hasNext() {
            return item != null;
        }

        @Override public BlockReplacement next() {
            BlockReplacement v = item;
            if (v == null) {
                throw new NoSuchElementException();
            }
            // Clearing the item makes hasNext false after one next call, so the shared instance
            // yields its element exactly once per reset.
            item = null;
            return v;
        }
    }

    /** Per thread state: a direct mapped cache of target lists to their arrays, the single iterator and counters. */
    private static final class Local {
        /**
         * Both arrays hold 64 slots, matching the 0x3F mask used to pick a slot.
         */
        final Object[] lists = new Object[64];
        final BlockReplacement[][] arrs = new BlockReplacement[64][];
        final SingleIter single = new SingleIter();
        int emptyCnt;
        int singleCnt;
    }

    private static final ThreadLocal<Local> LOCAL = ThreadLocal.withInitial(Local::new);

    private OreFeatureFast263() {}

    /**
     * Called from the {@code iterator()} mixin. Answers an iterator over the targets that match {@code state} at
     * height {@code y}, or the game's own iterator when the compiled answers cannot decide it alone.
     */
    public static Iterator<BlockReplacement> fastIterator(List<BlockReplacement> targets, BlockState state, int y,
            Operation<Iterator<BlockReplacement>> original) {
        // Anything but a fully enabled, still active compiler with a state and a list falls
        // straight through to the game's iterator.
        if (!(OreTargetCompile.ENABLED && !OreTargetCompile.isOff()
                && state != null && targets != null)) {
            return original.call(targets);
        }
        Local loc = LOCAL.get();
        // the cached array is keyed by the list's identity
        BlockReplacement[] arr;
        // Two lists that share the low six bits of their identity hash evict each other; a miss
        // only costs one toArray copy.
        int slot = System.identityHashCode(targets) & 0x3F;
        if (loc.lists[slot] == targets) {
            arr = loc.arrs[slot];
        } else {
            int n = targets.size();
            // An empty list returns before caching, so no slot ever holds a zero-length array.
            if (n == 0) {
                return Collections.emptyIterator();
            }
            arr = targets.toArray(new BlockReplacement[n]);
            loc.lists[slot] = targets;
            loc.arrs[slot] = arr;
        }
        // Clears forced checks and count skipping left over from an earlier call on this thread.
        OreTargetCompile.beginFastIterator();
        int first = -1;
        for (int i = 0; i < arr.length; i++) {
            int a = OreTargetCompile.answer(arr[i].target(), state, y);
            // GAME from any single target means the compiled trees cannot decide the whole list,
            // so the game iterates it all.
            if (a == -1) {
                return original.call(targets);
            }
            if ((a & OreTargetCompile.CHECK) != 0) {
                // the referee wants this call verified: force checks on the game's walk over all targets
                OreTargetCompile.armNextChecks(arr.length);
                return original.call(targets);
            }
            if (a == 1) {
                if (first >= 0) {
                    // more than one target matches: the walk needs the game's iterator
                    return original.call(targets);
                }
                first = i;
            }
        }
        if (first < 0) {
            // Counting locally and adding 1024 every 1024th call keeps the shared adder off the
            // hot path; up to 1023 calls per thread are never reported.
            if (((++loc.emptyCnt) & 0x3FF) == 0) SKIPPED_EMPTY.add(1024);
            return Collections.emptyIterator();
        }
        if (((++loc.singleCnt) & 0x3FF) == 0) SINGLE_HIT.add(1024);
        // The game's walk over this single element asks again; that repeat answer must not advance
        // the check cadence.
        OreTargetCompile.skipNextCount();
        // The returned iterator is the thread's shared instance, so it is only valid until the
        // next call on this thread.
        return loc.single.reset(arr[first]);
    }
}
