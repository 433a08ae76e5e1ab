/*
 * Limits how often ChunkMap's one-chunk autosave poll may run. It hooks the head of
 * runOneChunkAutoSave or its c2me$-prefixed variant. When the option and the "autosave" budget
 * gate are both on, a per-instance AutoSavePollGate decides from the current time and the
 * configured interval. Refused polls are counted and answered with false, without running the
 * original method.
 */
package com.evtetec.compat.mixin;

import com.evtetec.opt.AutoSavePollGate;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(net.minecraft.server.level.ChunkMap.class)
public abstract class C2MEAutoSaveRateLimiterMixin {
    /**
     * Created on the first throttled call, one per ChunkMap; stays null while the option or gate
     * is off.
     */
    @Unique
    private AutoSavePollGate evteTec$pollGate;

    /**
     * With require = 0, the mixin still applies when neither method name exists in the target.
     */
    @Inject(method = {"runOneChunkAutoSave", "c2me$runOneChunkAutoSave"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void evteTec$throttleC2MEAutoSave(CallbackInfoReturnable<Boolean> cir) {
        if (!OmgOpt.c2meAutoSaveRateLimit || !TickBudget.gate("autosave").enabled()) return;
        AutoSavePollGate gate = evteTec$pollGate;
        if (gate == null) {
            gate = new AutoSavePollGate();
            evteTec$pollGate = gate;
        }
        if (!gate.allow(System.currentTimeMillis(), OmgOpt.c2meAutoSaveRateLimitMs)) {
            OmgOpt.C2ME_AUTOSAVE_POLLS_LIMITED.incrementAndGet();
            // Setting a return value on a cancellable callback cancels the original method body.
            cir.setReturnValue(false);
        }
    }
}
