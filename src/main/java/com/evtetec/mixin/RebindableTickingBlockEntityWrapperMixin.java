package com.evtetec.mixin;

import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the result of {@code isRemoved()} in the rebindable ticking
 * block entity wrapper.
 *
 * <p>The ticker reference is mutable. The cache is keyed on the identity
 * of the inner ticker: when the ticker is replaced, the cache misses
 * and the next call recomputes. {@code rebind} explicitly clears the
 * cache as well.</p>
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper", remap = false)
public abstract class RebindableTickingBlockEntityWrapperMixin {

    @Shadow private TickingBlockEntity ticker;

    private TickingBlockEntity omg$cachedTicker;
    private boolean omg$cachedRemoved;

    @Inject(method = "isRemoved", at = @At("HEAD"), cancellable = true, require = 0)
    private void omg$isRemovedFastPath(CallbackInfoReturnable<Boolean> cir) {
        // Identity comparison, not equals: any new ticker instance, even an equal one, misses and
        // falls through to the original method.
        if (omg$cachedTicker == this.ticker && omg$cachedRemoved) {
            cir.setReturnValue(omg$cachedRemoved);
        }
    }

    /**
     * Runs only when the original body returns; a hit cancelled at HEAD returns before this point,
     * so the stored value stays as it was.
     */
    @Inject(method = "isRemoved", at = @At("RETURN"), require = 0)
    private void omg$isRemovedCacheResult(CallbackInfoReturnable<Boolean> cir) {
        omg$cachedTicker = this.ticker;
        omg$cachedRemoved = cir.getReturnValue();
    }

    @Inject(method = "rebind", at = @At("HEAD"), require = 0)
    private void omg$rebindInvalidateCache(TickingBlockEntity newTicker, CallbackInfo ci) {
        // Clearing the key forces the next isRemoved to recompute, even if the new ticker is the
        // same instance as the old.
        omg$cachedTicker = null;
    }
}
