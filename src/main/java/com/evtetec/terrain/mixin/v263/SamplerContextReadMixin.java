/*
 * Runs the noteRead hook first on each SamplerContext getField call, passing it the key being
 * read. The stock lookup then runs as usual and its return value is left untouched.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.InterpCornerCache;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every {@link SamplerContext#getField} key read to {@link InterpCornerCache#noteRead}.
 * Target: {@code SamplerContext#getField}.
 */
@Mixin(SamplerContext.class)
public abstract class SamplerContextReadMixin {
    /**
     * require = 0 lets the mixin load without failing when getField cannot be found in the target.
     */
    @Inject(method = "getField", at = @At("HEAD"), require = 0)
    private <T> void evteTec$noteRead(ContextKey<T> key, CallbackInfoReturnable<T> cir) {
        // Runs before the lookup body, so the read is noted even if the lookup then throws.
        InterpCornerCache.noteRead(key);
    }
}
