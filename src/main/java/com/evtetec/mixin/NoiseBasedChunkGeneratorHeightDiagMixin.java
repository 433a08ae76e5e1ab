package com.evtetec.mixin;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Measures how often getBaseHeight is recomputed for the same arguments, without
 * serving anything. Each thread keeps a 64-slot direct-mapped table of recent call
 * keys; a call whose key is already in its slot counts as a hit, which is the
 * benefit a cache of that shape could deliver.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public class NoiseBasedChunkGeneratorHeightDiagMixin {

    // randomState goes into the key by identity, so calls for the same column with
    // a different randomState do not match.
    @Unique private static final int evteTec$slots = 64;
    @Unique private static long evteTec$pack(int x, int z, Heightmap.Types type, RandomState randomState) {
        // x fills the high word, z the low word, ordinal is placed in bits 62-63, and the identity
        // hash is folded into the low bits. Distinct arguments can still collide, which can
        // overstate hits.
        return ((long) x << 32) ^ (z & 0xffffffffL) ^ ((long) type.ordinal() << 62)
                ^ System.identityHashCode(randomState);
    }

    @Unique
    private static final ThreadLocal<long[]> evteTec$keys =
            ThreadLocal.withInitial(() -> {
                long[] k = new long[evteTec$slots];
                // Long.MIN_VALUE marks an empty slot; a real key equal to it would be read as
                // empty.
                Arrays.fill(k, Long.MIN_VALUE);
                return k;
            });

    @Unique private static final LongAdder evteTec$calls = new LongAdder();
    @Unique private static final LongAdder evteTec$ringHits = new LongAdder();
    @Unique private static final LongAdder evteTec$ringMisses = new LongAdder();
    @Unique private static final LongAdder evteTec$occupiedSlots = new LongAdder();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> System.out.println("[STRUCTURE-OMG-DIAG] final " + evteTec$line())));
    }

    @Unique
    private static void evteTec$maybeLog() {
        long n = evteTec$calls.sum();
        if (n == 1L || n % 1_000L == 0L) {
            System.out.println("[STRUCTURE-OMG-DIAG] " + (n == 1L ? "FIRST CALL, " : "") + evteTec$line());
        }
    }

    @Unique
    private static String evteTec$line() {
        long calls = evteTec$calls.sum();
        long hits = evteTec$ringHits.sum();
        long misses = evteTec$ringMisses.sum();
        return String.format(Locale.ROOT,
                "HEIGHT-DIAG calls=%d ringHits=%d ringMisses=%d hitRate=%.2f %%"
                        + " distinctColumnsResident=%d",
                calls, hits, misses,
                calls == 0 ? 0.0 : 100.0 * hits / calls,
                evteTec$occupiedSlots.sum());
    }

    // The slot a call probed at the head and whether its key matched, for the
    // return to record.
    @Unique private static final ThreadLocal<int[]> evteTec$pending =
            ThreadLocal.withInitial(() -> new int[2]);

    @Inject(
            method = "getBaseHeight",
            at = @At("HEAD")
    )
    private void evteTec$observeHead(
            int x, int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            CallbackInfoReturnable<Integer> cir
    ) {
        long key = evteTec$pack(x, z, type, randomState);
        long[] keys = evteTec$keys.get();
        // Multiplicative hash; the top six bits pick the slot.
        int slot = (int) ((key * -7046029254386353131L) >>> 58) & (evteTec$slots - 1);
        int[] pending = evteTec$pending.get();
        pending[0] = slot;
        // Read here, before anything writes the slot.
        pending[1] = keys[slot] == key ? 1 : 0;
        evteTec$calls.increment();
        evteTec$maybeLog();
    }

    @Inject(
            method = "getBaseHeight",
            at = @At("RETURN")
    )
    private void evteTec$observeReturn(
            int x, int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            CallbackInfoReturnable<Integer> cir
    ) {
        // pending is per thread but has one entry, so a nested call overwrites it before the outer
        // call's return reads it.
        int[] pending = evteTec$pending.get();
        long[] keys = evteTec$keys.get();
        int slot = pending[0];
        long key = evteTec$pack(x, z, type, randomState);
        if (pending[1] == 1) {
            evteTec$ringHits.increment();
        } else {
            evteTec$ringMisses.increment();
            // On a miss: occupied and different means displacement; empty means a new occupant.
            if (keys[slot] != Long.MIN_VALUE && keys[slot] != key) {
                // A resident column displaced; the number of occupied slots is unchanged.
            } else if (keys[slot] != key) {
                // An empty slot taken.
                evteTec$occupiedSlots.increment();
            }
        }
        // Written at return even on a hit, which leaves the slot as it was.
        keys[slot] = key;
    }
}
