/*
 * Memoizes the noise generator's getBaseHeight per thread. A HEAD injection answers from an
 * 8192-slot direct-mapped table, then from SharedHeightL2. On a miss in both, it may walk the
 * noise column once to get this heightmap type and its HeightPair partner together, and stores
 * both heights in both levels. When it returns without a value, the original method runs and the
 * RETURN injection caches that result. An optional census, switched on by a system property,
 * counts hits and sorts misses.
 */
package com.evtetec.mixin;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class HeightSamplingMemoizationMixin {

    /**
     * Mixin binds this to the target's own column walk; an empty result is treated below as the
     * level's minimum Y.
     */
    @Shadow
    protected abstract OptionalInt iterateNoiseColumn(LevelHeightAccessor level, RandomState randomState, int x, int z, MutableObject<NoiseColumn> column, Predicate<BlockState> stopCondition);

    private static final int L1_SIZE = 8192;
    /**
     * Must stay L1_SIZE minus one, so masking keeps every slot in 0..8191.
     */
    private static final int L1_MASK = 8191;

    /**
     * Uses the same slot hash as the lookup; whatever key held that slot before is overwritten.
     */
    private static void evteTec$put(com.evtetec.heightmap.HeightCacheRef ref, int x, int z, Heightmap.Types type, int height) {
        long key = evteTec$key(x, z, type);
        int slot = (int) ((key ^ key >>> 27) * 73244475L >>> 16 & L1_MASK);
        ref.keys[slot] = key;
        ref.values[slot] = height;
    }

    /**
     * Packs the low 30 bits of x, the low 30 bits of z and a 4-bit type ordinal into one long;
     * e.g. x=1, z=2, ordinal 3 gives (1<<34)|(2<<4)|3 = 17179869219.
     */
    private static long evteTec$key(int x, int z, Heightmap.Types type) {
        return (x & 0x3fffffffL) << 34 | (z & 0x3fffffffL) << 4 | type.ordinal() & 0xfL;
    }

    /**
     * Puts min Y in the high 32 bits and max Y in the low 32, so a level with another height range
     * gets another tag and the thread table is reset.
     */
    private static long evteTec$rangeKey(LevelHeightAccessor accessor) {
        return (long) accessor.getMinY() << 32 | (long) accessor.getMaxY() & 0xffffffffL;
    }

    /**
     * Each thread owns its table, so reads and writes on it need no locking.
     */
    private static final ThreadLocal<com.evtetec.heightmap.HeightCacheRef> evteTec$threadCache = ThreadLocal.withInitial(com.evtetec.heightmap.HeightCacheRef::new);

    /**
     * Read once at class load; when false, the census counters are never touched.
     */
    private static final boolean evteTec$CENSUS =
            Boolean.getBoolean("structure_omg_optimization.heights.census");
    private static final java.util.concurrent.atomic.LongAdder evteTec$calls = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder evteTec$hits = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder evteTec$misses = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder evteTec$otherType = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder evteTec$sameTypeAgain = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder[] evteTec$byType = {
            new java.util.concurrent.atomic.LongAdder(), new java.util.concurrent.atomic.LongAdder(),
            new java.util.concurrent.atomic.LongAdder(), new java.util.concurrent.atomic.LongAdder(),
            new java.util.concurrent.atomic.LongAdder(), new java.util.concurrent.atomic.LongAdder(),
            new java.util.concurrent.atomic.LongAdder(), new java.util.concurrent.atomic.LongAdder()};
    /**
     * Per-thread census table of 4096 columns. Row 0 holds the packed column plus one; row 1 holds
     * a bit for each heightmap type already missed there.
     */
    private static final ThreadLocal<long[][]> evteTec$seen = ThreadLocal.withInitial(() -> new long[][]{new long[4096], new long[4096]});

    /**
     * Counts every lookup. For a miss it also tallies the type and uses the seen table to tell a
     * first miss from a repeat on the same column with another type or the same type.
     */
    private static void evteTec$census(boolean hit, int x, int z, Heightmap.Types type) {
        evteTec$calls.increment();
        if (hit) {
            evteTec$hits.increment();
            return;
        }
        // Miss number including this one; every 256th miss triggers a log line.
        long m = evteTec$misses.sum() + 1L;
        evteTec$misses.increment();
        evteTec$byType[type.ordinal() & 7].increment();
        long xz = (x & 0xffffffffL) << 32 | z & 0xffffffffL;
        // Multiplying and keeping the top 12 bits gives a slot in 0..4095.
        int slot = (int) ((xz ^ xz >>> 29) * -7046029254386353131L >>> 52);
        long[][] t = evteTec$seen.get();
        long bit = 1L << (type.ordinal() & 15);
        // The stored value is offset by one, so an empty slot, which holds zero, does not match
        // column (0, 0).
        if (t[0][slot] == xz + 1L) {
            if ((t[1][slot] & bit) == 0L) {
                evteTec$otherType.increment();
                t[1][slot] |= bit;
            } else {
                evteTec$sameTypeAgain.increment();
            }
        } else {
            // A different column in the slot replaces the old one and starts its type mask over.
            t[0][slot] = xz + 1L;
            t[1][slot] = bit;
        }
        if (m % 256L == 0L) {
            StringBuilder b = new StringBuilder();
            // Only the first eight types have a counter in byType.
            for (int i = 0; i < Heightmap.Types.values().length && i < 8; i++) {
                b.append(Heightmap.Types.values()[i].name()).append('=').append(evteTec$byType[i].sum()).append(' ');
            }
            com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[Structure OMG census heights] getBaseHeight calls {}, cache hits {}, misses {} (by type: {}); "
                            + "misses on a column that was computed before for ANOTHER heightmap type: {}; "
                            + "misses repeating a type already computed for the column (cache slot lost): {}",
                    evteTec$calls.sum(), evteTec$hits.sum(), m, b.toString().trim(),
                    evteTec$otherType.sum(), evteTec$sameTypeAgain.sum());
        }
    }

    /**
     * Setting a return value here cancels the original method; returning without one lets it run.
     */
    @Inject(method = "getBaseHeight(IILnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$memoizeGetBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState, CallbackInfoReturnable<Integer> cir) {
        long range = evteTec$rangeKey(level);
        com.evtetec.heightmap.HeightCacheRef ref = evteTec$threadCache.get();
        // The table is tied to one generator, RandomState and Y range; any change wipes it before
        // use.
        if (ref.generator != this || ref.rs != randomState || ref.range != range) {
            ref.reset(this, randomState, range);
        }
        long key = evteTec$key(x, z, type);
        // A hit needs the whole key to match, so a slot taken by another column or type counts as
        // a miss.
        int slot = (int) ((key ^ key >>> 27) * 73244475L >>> 16 & L1_MASK);
        boolean hit = ref.keys[slot] == key;
        if (evteTec$CENSUS) {
            evteTec$census(hit, x, z, type);
        }
        if (hit) {
            cir.setReturnValue(ref.values[slot]);
            return;
        }
        // Integer.MIN_VALUE marks no shared entry; a found value is copied into the thread table.
        int l2 = com.evtetec.heightmap.SharedHeightL2.get(this, randomState, range, x, z, type.ordinal());
        if (l2 != Integer.MIN_VALUE) {
            ref.keys[slot] = key;
            ref.values[slot] = l2;
            cir.setReturnValue(l2);
            return;
        }
        // From here on, an early return leaves the value unset, so the original computation runs
        // and is cached on RETURN.
        if (!com.evtetec.heightmap.HeightPair.ENABLED) return;
        if (!com.evtetec.heightmap.HeightPair.usable(type)) return;
        try {
            Heightmap.Types other = com.evtetec.heightmap.HeightPair.other(type);
            // The Scan carries both types' opacity tests, so a single column walk yields both
            // heights.
            com.evtetec.heightmap.HeightPair.Scan scan = new com.evtetec.heightmap.HeightPair.Scan(
                    type.isOpaque(), other.isOpaque());
            OptionalInt r = this.iterateNoiseColumn(level, randomState, x, z, null, scan);
            // Returns {height for type, height for other}, with the level's min Y as base; null
            // means the pair is not used.
            int[] h = com.evtetec.heightmap.HeightPair.heights(scan, r, level.getMinY());
            if (h == null) return;
            long seq = com.evtetec.heightmap.HeightPair.seq();
            com.evtetec.heightmap.HeightPair.PAIRS.increment();
            // For the sequence numbers that verify selects, both heights are recomputed the
            // original way. On disagreement, the original height for the requested type is
            // returned and nothing is cached.
            if (com.evtetec.heightmap.HeightPair.verify(seq)) {
                int gameA = this.iterateNoiseColumn(level, randomState, x, z, null, type.isOpaque())
                        .orElse(level.getMinY());
                int gameB = this.iterateNoiseColumn(level, randomState, x, z, null, other.isOpaque())
                        .orElse(level.getMinY());
                if (!com.evtetec.heightmap.HeightPair.check(h[0], gameA,
                        com.evtetec.heightmap.HeightPair.planted(seq, h[1]), gameB, seq, x, z)) {
                    cir.setReturnValue(gameA);
                    return;
                }
            }
            // Both heights go into both levels, so a later request for the partner type is a hit.
            evteTec$put(ref, x, z, type, h[0]);
            evteTec$put(ref, x, z, other, h[1]);
            com.evtetec.heightmap.SharedHeightL2.put(this, randomState, range, x, z, type.ordinal(), h[0]);
            com.evtetec.heightmap.SharedHeightL2.put(this, randomState, range, x, z, other.ordinal(), h[1]);
            cir.setReturnValue(h[0]);
        } catch (Throwable t) {
            // Any failure is reported to HeightPair, and the original method then runs.
            com.evtetec.heightmap.HeightPair.fail(t);
        }
    }

    /**
     * Runs only when the original method body returned, that is, after HEAD left the value unset.
     */
    @Inject(method = "getBaseHeight(IILnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/world/level/LevelHeightAccessor;Lnet/minecraft/world/level/levelgen/RandomState;)I", at = @At("RETURN"), cancellable = false, require = 0)
    private void evteTec$cacheGetBaseHeightResult(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState, CallbackInfoReturnable<Integer> cir) {
        long range = evteTec$rangeKey(level);
        com.evtetec.heightmap.HeightCacheRef ref = evteTec$threadCache.get();
        long key = evteTec$key(x, z, type);
        int height = cir.getReturnValue();
        // The thread table is written only while it still belongs to this generator, RandomState
        // and range; the shared level is written regardless.
        if (ref.generator == this && ref.rs == randomState && ref.range == range) {
            int slot = (int) ((key ^ key >>> 27) * 73244475L >>> 16 & L1_MASK);
            ref.keys[slot] = key;
            ref.values[slot] = height;
        }
        com.evtetec.heightmap.SharedHeightL2.put(this, randomState, range, x, z, type.ordinal(), height);
    }

}
