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

    // The wrap is memoized per base sampler and rebuilt when a different base comes back.
    @Unique private volatile DensitySampler evteTec$skyBase;
    @Unique private volatile DensitySampler evteTec$skyHandedOut;

    @Inject(method = "getSampler", at = @At("RETURN"), cancellable = true, require = 0)
    private void evteTec$sky(DensityFunction function,
                                  CallbackInfoReturnable<DensitySampler> cir) {
        // Only the router's final density is wrapped, matched by identity.
        if (!OmgOpt.terrainSkyTruncate || function != this.router.finalDensity()) return;
        DensitySampler base = cir.getReturnValue();
        DensitySampler decided = this.evteTec$skyHandedOut;
        // Fast path without locking; base is read after the handed-out sampler, so a stale pair
        // only costs a trip through the lock.
        if (decided != null && this.evteTec$skyBase == base) {
            cir.setReturnValue(decided);
            return;
        }
        // First build for this state, or a different base sampler: build the wrap once under the lock.
        synchronized (this) {
            decided = this.evteTec$skyHandedOut;
            // Rechecked under the lock so concurrent callers build the wrap once per base.
            if (decided == null || this.evteTec$skyBase != base) {
                try {
                    decided = SkyTruncation.wrap((RandomState) (Object) this, function, base);
                } catch (RuntimeException | LinkageError t) {
                    TerrainOpt.failOpen("SkyTruncation setup", t);
                    // On failure the unwrapped base is memoized, so setup is not retried for that
                    // base.
                    decided = base;
                }
                // Both fields are written under the lock; the base field is set first, so a reader
                // matching base may still see the previous wrap without the lock, which is why the
                // fast path reads the handed-out sampler first.
                this.evteTec$skyBase = base;
                this.evteTec$skyHandedOut = decided;
            }
        }
        cir.setReturnValue(decided);
    }
}
