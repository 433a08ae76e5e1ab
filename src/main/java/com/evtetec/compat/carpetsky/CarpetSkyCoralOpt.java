package com.evtetec.compat.carpetsky;

import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carpet Sky Additions' coral growth ({@code CoralSpreader.CustomCalciteBlock.randomTick}, through
 * mixin/CoralSpreaderCustomCalciteBlockMixin): the tick asks the coral suitability of the block,
 * rolls a float and looks up the possible conversions.
 *
 * <p>3x3x3 neighbour pre-check: a suitability and an empty conversion lookup are remembered with
 * the 27 block states around the block they were computed for; while those states are the same
 * the remembered answer is given without the calculation. Nothing here draws from the random
 * source: the roll and every other draw of the tick stay the game's own, in the same order.
 * With {@code universal.carpetsky_verify} both paths run, the calculated answer is used and a
 * difference is counted.
 */
public final class CarpetSkyCoralOpt {

    /** Blocks remembered per thread at most (the least recently asked is dropped). */
    private static final int MAX_REMEMBERED = 4096;

    /** What was computed for one block, and the states around it at the time. */
    private static final class Memo {
        final ServerLevel level;
        final BlockState[] around;
        /**
         * NaN means not computed yet. If the original itself answers NaN, nothing counts as
         * remembered and the next tick calculates again.
         */
        double suitability = Double.NaN;
        /**
         * False until an empty lookup has been seen for the current states. A new Memo starts
         * false, so the lookup runs at least once.
         */
        boolean noConversions;

        Memo(ServerLevel level, BlockState[] around) {
            this.level = level;
            this.around = around;
        }
    }

    /**
     * Access order (the true argument): every get moves the entry to the end, so the eldest entry
     * is the least recently asked. The map is per thread, so no locking is needed, and each thread
     * fills its own map.
     */
    private static final ThreadLocal<Map<Long, Memo>> MEMO = ThreadLocal.withInitial(() ->
            new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Memo> eldest) {
                    // At most one entry goes per put, which keeps the map at 4096 entries.
                    return size() > MAX_REMEMBERED;
                }
            });

    private CarpetSkyCoralOpt() {
    }

    /**
     * Asked for the suitability of one block. With the switch off the game computes it every time
     * and nothing is remembered.
     */
    public static double handleSuitability(ServerLevel level, BlockPos pos, RandomSource random,
                                           Operation<Double> original) {
        if (!OmgOpt.carpetSkyOpt) return original.call(level, pos);
        // Reads all 27 states first. A changed neighbourhood gives a fresh memo, so an answer
        // computed for the old states is never given.
        final Memo memo = memo(level, pos);
        if (!Double.isNaN(memo.suitability)) {
            if (!OmgOpt.carpetSkyVerify) {
                OmgOpt.CARPETSKY_SKIPPED.incrementAndGet();
                return memo.suitability;
            }
            final double real = original.call(level, pos);
            OmgOpt.CARPETSKY_VERIFIED.incrementAndGet();
            // Double.compare counts NaN as equal to NaN, and 0.0 as different from -0.0.
            if (Double.compare(real, memo.suitability) != 0) OmgOpt.CARPETSKY_MISMATCH.incrementAndGet();
            // The calculated value replaces the remembered one, so later skips give it.
            memo.suitability = real;
            return real;
        }
        OmgOpt.CARPETSKY_CALCULATED.incrementAndGet();
        memo.suitability = original.call(level, pos);
        return memo.suitability;
    }

    /** The roll is always the game's own draw. */
    public static float handleNextFloat(RandomSource random, Operation<Float> original) {
        return original.call(random);
    }

    public static List<Block> handleConversions(ServerLevel level, BlockPos pos, RandomSource random,
                                                Operation<List<Block>> original) {
        if (!OmgOpt.carpetSkyOpt) return original.call(level, pos, random);
        final Memo memo = memo(level, pos);
        if (memo.noConversions && !OmgOpt.carpetSkyVerify) {
            OmgOpt.CARPETSKY_CONV_SKIPPED.incrementAndGet();
            // A new list on every call, so no list is ever shared between calls.
            return new ArrayList<>();
        }
        final List<Block> real = original.call(level, pos, random);
        if (memo.noConversions) {
            OmgOpt.CARPETSKY_VERIFIED.incrementAndGet();
            if (!real.isEmpty()) OmgOpt.CARPETSKY_MISMATCH.incrementAndGet();
        }
        memo.noConversions = real.isEmpty();
        return real;
    }

    /** The memo of this block, emptied when the 27 states around it changed. */
    private static Memo memo(ServerLevel level, BlockPos pos) {
        // Order is y, then z, then x. The block itself is index 13 (9·1 + 3·1 + 1).
        final BlockState[] around = new BlockState[27];
        int i = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    around[i++] = level.getBlockState(pos.offset(dx, dy, dz));
                }
            }
        }
        final Map<Long, Memo> map = MEMO.get();
        Memo memo = map.get(pos.asLong());
        // The same packed position in another level gets its own memo, so one dimension never
        // answers for another.
        if (memo == null || memo.level != level || !same(memo.around, around)) {
            memo = new Memo(level, around);
            map.put(pos.asLong(), memo);
        }
        return memo;
    }

    private static boolean same(BlockState[] a, BlockState[] b) {
        for (int i = 0; i < a.length; i++) {
            // States are compared by identity, so only the very same BlockState instances count as
            // unchanged.
            if (a[i] != b[i]) return false;
        }
        return true;
    }
}
