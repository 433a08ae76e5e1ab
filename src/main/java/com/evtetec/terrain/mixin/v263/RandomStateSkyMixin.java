package com.evtetec.terrain.mixin.v263;

import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.v263.SkyTruncation;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When sky truncation is on, replaces the sampler returned for the router's final density with
 * the {@link SkyTruncation} wrap. A failure while setting up the wrap fails open to the
 * unwrapped sampler.
 */
@Mixin(RandomState.class)
public abstract class RandomStateSkyMixin {

    @Shadow @Final private NoiseRouter router;

    // The wrap is memoized per base sampler and rebuilt when a different base comes back; base and
    // wrap are published together as one pair, so the unlocked fast path reads them together.
    @Unique private volatile DensitySampler[] evteTec$skyPair;

    @Inject(method = "getSampler", at = @At("RETURN"), cancellable = true, require = 0)
    private void evteTec$sky(DensityFunction function,
                                  CallbackInfoReturnable<DensitySampler> cir) {
        // Only the router's final density is wrapped, matched by identity.
        if (!OmgOpt.terrainSkyTruncate || function != this.router.finalDensity()) return;
        DensitySampler base = cir.getReturnValue();
        DensitySampler decided;
        // Fast path without locking; base and wrap are read together from one published pair,
        // so a stale pair only costs a trip through the lock.
        DensitySampler[] pair = this.evteTec$skyPair;
        if (pair != null && pair[0] == base) {
            cir.setReturnValue(pair[1]);
            return;
        }
        // First build for this state, or a different base sampler: build the wrap once under the lock.
        synchronized (this) {
            pair = this.evteTec$skyPair;
            decided = pair != null ? pair[1] : null;
            // Rechecked under the lock so concurrent callers build the wrap once per base.
            if (pair == null || pair[0] != base) {
                try {
                    decided = SkyTruncation.wrap((RandomState) (Object) this, function, base);
                } catch (RuntimeException | LinkageError t) {
                    TerrainOpt.failOpen("SkyTruncation setup", t);
                    // On failure the unwrapped base is memoized, so setup is not retried for that
                    // base.
                    decided = base;
                }
                // Written under the lock, in a single write.
                this.evteTec$skyPair = new DensitySampler[] {base, decided};
            }
        }
        cir.setReturnValue(decided);
    }
}
