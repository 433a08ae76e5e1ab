/*
 * Makes PalettedContainer's acquire and release into no-ops by cancelling them at their head,
 * unless a system property keeps them; priority 1500 sets this mixin's order against other mixins
 * on that class.
 */
package com.evtetec.mixin;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels PalettedContainer's {@code acquire}/{@code release} calls unless
 * {@code -Dstructure_omg_optimization.keep_paletted_lock=true} is set.
 */
@Mixin(value = PalettedContainer.class, priority = 1500)
public abstract class PalettedContainerLockMixin {

    /**
     * Read once at class load, so the choice holds for the whole run.
     */
    private static final boolean KEEP_LOCK =
            Boolean.getBoolean("structure_omg_optimization.keep_paletted_lock");

    @Inject(method = "acquire", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$noAcquire(CallbackInfo ci) {
        // Both hooks test the same flag, so acquire and release are always skipped or kept
        // together, never just one of them.
        if (!KEEP_LOCK) ci.cancel();
    }

    @Inject(method = "release", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$noRelease(CallbackInfo ci) {
        if (!KEEP_LOCK) ci.cancel();
    }
}
