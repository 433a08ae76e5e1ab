/*
 * Logs at most two final-density graphs, one per call to samplersWithContext until two have been
 * claimed, each labelled with the counter value.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.DensityGraphDump;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Read-only: dumps the final density graph of the first two random states asked for samplers;
 *  {@link #DUMPED} limits the count, and nothing mutates the {@link RandomState}. */
@Mixin(RandomState.class)
public abstract class RandomStateDumpMixin {

    private static final AtomicInteger DUMPED = new AtomicInteger();

    @Shadow @Final private NoiseRouter router;

    @Inject(method = { "samplersWithContext" }, at = @At("HEAD"), require = 0)
    private void evteTec$dump(SamplerContext context,
                                   CallbackInfoReturnable<?> cir) {
        // A plain read skips the increment once two dumps have been claimed.
        if (DUMPED.get() >= 2) return;
        // The increment is the real claim: only calls that receive 1 or 2 continue, so threads
        // racing past the first check cannot produce a third dump.
        if (DUMPED.incrementAndGet() > 2) return;
        try {
            // The label reads the counter again rather than the claimed value, so under
            // concurrency it may show a later count.
            DensityGraphDump.dump("final_density of random state "
                            + DUMPED.get(),
                    this.router.finalDensity());
        } catch (RuntimeException ignored) {
            // Observation only.
        }
    }
}
