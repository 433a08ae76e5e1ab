/*
 * Two injections on Structure.isValidBiome share three atomic counters. The HEAD hook counts every
 * call, and the RETURN hook counts calls that return false. Either hook prints the cumulative
 * reject percentage once the total has grown by at least 1000 since the last report, then moves
 * the report mark to the current total. The counters only grow, so each line covers the whole run
 * so far.
 */
package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Counts the structure generation stubs checked by {@code isValidBiome} and
 * how many of them it rejects, logging the cumulative reject rate every
 * 1000 stubs.
 */
@Mixin(Structure.class)
public abstract class StructureStartRejectCounterMixin {

    private static final String IS_VALID_BIOME =
        "isValidBiome(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationStub;"
        + "Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Z";
    private static final String FIND_VALID_GENERATION_POINT =
        "findValidGenerationPoint(Lnet/minecraft/world/level/levelgen/structure/Structure$GenerationContext;)Ljava/util/Optional;";

    /**
     * Totals for the life of the process; they are never reset.
     */
    private static final AtomicLong P14_STUBS = new AtomicLong();
    private static final AtomicLong P14_REJECTED = new AtomicLong();
    /**
     * The total at the last report. It starts at 0, so the first line comes at the 1000th stub.
     */
    private static final AtomicLong P14_REPORTED_AT = new AtomicLong();

    @Inject(method = IS_VALID_BIOME, at = @At("HEAD"))
    private static void evteTec$countStub(
            Structure.GenerationStub stub,
            Structure.GenerationContext context,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        long total = P14_STUBS.incrementAndGet();
        // Read before this call's result is known, so the logged reject count leaves out the stub
        // in progress.
        long rejected = P14_REJECTED.get();
        // Every 1000 stubs, one INFO line with the running reject rate.
        if (total >= P14_REPORTED_AT.get() + 1000L) {
            P14_REPORTED_AT.set(total);
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG P14] {} stubs, {} rejected ({} %), cumulative",
                total, rejected, total == 0L ? 0L : (rejected * 100L / total));
        }
    }

    @Inject(method = IS_VALID_BIOME, at = @At("RETURN"))
    private static void evteTec$countRejected(
            Structure.GenerationStub stub,
            Structure.GenerationContext context,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Boolean.FALSE.equals treats a null return value as not rejected.
        if (Boolean.FALSE.equals(cir.getReturnValue())) {
            long rejected = P14_REJECTED.incrementAndGet();
            long total = P14_STUBS.get();
            // The HEAD hook already counted this call, so total is at least 1 and the division
            // below is defined.
            if (total >= P14_REPORTED_AT.get() + 1000L) {
                P14_REPORTED_AT.set(total);
                EvteTecOptimization.LOGGER.info(
                    "[Structure OMG P14] {} stubs, {} rejected ({} %), cumulative",
                    total, rejected, rejected * 100L / total);
            }
        }
    }
}
