package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Measures, on a bounded RING of recent TargetPoints per thread, how often a
 * findValueIndex call repeats the immediately previous target and how often its
 * target is within the last RING calls. Those fractions are the ceilings of a
 * one-entry memo and of a RING-entry direct-mapped table keyed on this input.
 *
 * Nothing is cancelled and the result is untouched.
 */
@Mixin(targets = "net/minecraft/world/level/biome/Climate$ParameterList", remap = true)
public abstract class ClimateRTreeRepeatCensusMixin {

    /**
     * Counters are shared across threads; the ring and cursor are per thread.
     */
    private static final AtomicLong CALLS = new AtomicLong();
    private static final AtomicLong REPEATS = new AtomicLong();
    private static final AtomicLong RING_HITS = new AtomicLong();
    private static final AtomicLong CALLS_ON_SEEN_THREADS = new AtomicLong();

    private static final int RING = 128;
    @Unique
    private static final ThreadLocal<Object[]> evteTec$recent =
            ThreadLocal.withInitial(() -> new Object[RING]);
    @Unique
    private static final ThreadLocal<long[]> evteTec$cursor = ThreadLocal.withInitial(() -> new long[1]);
    @Unique
    private static final ThreadLocal<Boolean> evteTec$seen = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(
            method = "findValueIndex(Lnet/minecraft/world/level/biome/Climate$TargetPoint;)Ljava/lang/Object;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void evteTec$census(Climate.TargetPoint target, CallbackInfoReturnable<Object> cir) {
        // The count includes this call, so the first call logs at calls == 1.
        long calls = CALLS.incrementAndGet();
        // Counts calls after a thread's first, so the first call on each thread is excluded.
        if (evteTec$seen.get()) {
            CALLS_ON_SEEN_THREADS.incrementAndGet();
        } else {
            evteTec$seen.set(Boolean.TRUE);
        }

        Object[] ring = evteTec$recent.get();
        long[] cursor = evteTec$cursor.get();
        long c = cursor[0];
        // Cursor 130 gives slot 2 and prev 1; at cursor 0 prev wraps to 127, which is still null.
        int slot = (int) (c % RING);
        int prev = (int) (((c - 1 + RING) % RING));
        cursor[0] = c + 1;

        // Within the last RING calls (any earlier slot).
        boolean inRing = false;
        // Scans all slots, so it also checks the slot about to be overwritten, which holds the
        // target from RING calls ago.
        for (int k = 0; k < RING; k++) {
            Object seen = ring[k];
            if (seen != null && seen.equals(target)) {
                inRing = true;
                break;
            }
        }
        if (inRing) {
            RING_HITS.incrementAndGet();
        }
        // Identical to the immediately previous call: the LAST-CALL memo's ceiling.
        if (ring[prev] != null && ring[prev].equals(target)) {
            REPEATS.incrementAndGet();
        }
        // Stored only after both checks so a call never matches itself.
        ring[slot] = target;

        // Reads of the other counters are not atomic with calls, so the logged line can be
        // slightly inconsistent.
        if (calls == 1L || calls % 20000L == 0L) {
            long repeats = REPEATS.get();
            long ringHits = RING_HITS.get();
            EvteTecOptimization.LOGGER.info("[Structure OMG climate census] {} findValueIndex(TargetPoint) calls,"
                            + " {} of them on an already-seen thread | immediate repeats {} ({} %) = ceiling on a"
                            + " 1-entry memo | within the last {} targets {} ({} %) = ceiling on a {}-entry direct-mapped table",
                    calls, CALLS_ON_SEEN_THREADS.get(),
                    repeats, String.format(Locale.ROOT, "%.4f", 100.0 * repeats / Math.max(1L, calls)),
                    RING, ringHits, String.format(Locale.ROOT, "%.4f", 100.0 * ringHits / Math.max(1L, calls)),
                    RING);
        }
    }
}
