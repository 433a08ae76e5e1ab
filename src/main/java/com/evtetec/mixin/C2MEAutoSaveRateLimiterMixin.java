package com.evtetec.mixin;

import com.evtetec.opt.AutoSavePollGate;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rate-limits C2ME's {@code c2me$runOneChunkAutoSave} on {@code ChunkMap}. While the
 * {@code "autosave"} tick-budget gate is enabled and {@code OmgOpt.c2meAutoSaveRateLimit} is on,
 * a call that comes sooner than {@code OmgOpt.c2meAutoSaveRateLimitMs} after the last allowed one
 * is cancelled with {@code false}, so that poll is skipped.
 *
 * <p>{@code require = 0}: without C2ME the target is missing and nothing is changed.
 */
@Pseudo
@Mixin(targets = "net/minecraft/server/level/ChunkMap", remap = false)
public abstract class C2MEAutoSaveRateLimiterMixin {

    @Unique
    private final AutoSavePollGate evteTec$pollGate = new AutoSavePollGate();

    @Inject(method = "c2me$runOneChunkAutoSave", at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private void evteTec$throttleC2MEAutoSave(CallbackInfoReturnable<Boolean> cir) {
        // Both the autosave gate and the option must be on; otherwise every poll runs.
        if (!TickBudget.gate("autosave").enabled() || !OmgOpt.c2meAutoSaveRateLimit) return;
        if (!evteTec$pollGate.allow(System.currentTimeMillis(), OmgOpt.c2meAutoSaveRateLimitMs)) {
            OmgOpt.C2ME_AUTOSAVE_POLLS_LIMITED.incrementAndGet();
            // Returning false reports that no chunk was saved on this poll.
            cir.setReturnValue(false);
        }
    }
}
