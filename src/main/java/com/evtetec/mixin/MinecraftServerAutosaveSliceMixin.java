/*
 * Defers the chunk save inside saveEverything to the tail of tickChildren when the autosave gate
 * and autosaveSplit allow it. Forced saves, and saves while the server is paused or about to
 * pause, run at once with OmgOpt.saveUnsliced set. Only one deferred save is held; a newer request
 * overwrites the stored flags.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerAutosaveSliceMixin {
    
    /**
     * Ticks the server has been empty; read to predict a pause.
     */
    @Shadow private int emptyTicks;
    
    @Shadow protected abstract int pauseWhenEmptySeconds();
    
    /**
     * Set by a deferred request; cleared when that save runs or when an immediate save replaces
     * it.
     */
    @Unique private boolean evteTec$pendingSaveAllChunks = false;
    @Unique private boolean evteTec$pendingSuppressLog;
    @Unique private boolean evteTec$pendingForced;

    @WrapOperation(
            method = "saveEverything",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;saveAllChunks(ZZZ)Z"),
            require = 0)
    private boolean evteTec$sliceSaveAllChunks(
            MinecraftServer server, boolean suppressLog, boolean flush, boolean forced,
            Operation<Boolean> original) {
        // saveUnsliced is reset in finally, so a throwing save does not leave it set.
        if (forced) {
            // Forced saves run now, unsliced, and drop any pending slice.
            OmgOpt.saveUnsliced = true;
            try {
                evteTec$pendingSaveAllChunks = false;
                return original.call(server, suppressLog, flush, forced);
            } finally {
                OmgOpt.saveUnsliced = false;
            }
        }
        
        // Near a pause, go unsliced: a slice still pending when the server pauses would not run.
        if (evteTec$aboutToPause(server)) {
            OmgOpt.saveUnsliced = true;
            try {
                evteTec$pendingSaveAllChunks = false;
                return original.call(server, suppressLog, flush, forced);
            } finally {
                OmgOpt.saveUnsliced = false;
            }
        }
        
        // A flush request is never deferred.
        if (!flush && TickBudget.gate("autosave").enabled() && OmgOpt.autosaveSplit) {
            // Defer the save to the end of tickChildren.
            evteTec$pendingSaveAllChunks = true;
            evteTec$pendingSuppressLog = suppressLog;
            evteTec$pendingForced = forced;
            // Reports success before any chunk is written; the save happens at the tail of
            // tickChildren.
            return true;
        }
        
        return original.call(server, suppressLog, flush, forced);
    }
    
    /** Whether the server is paused or about to pause because it is empty. */
    @Unique
    private boolean evteTec$aboutToPause(MinecraftServer server) {
        if (server.isPaused()) return true;
        if (pauseWhenEmptySeconds() > 0 && server.getPlayerCount() == 0) return true;
        // Converts seconds to ticks at 20 per second; e.g. 60 seconds needs 1200 empty ticks.
        int pauseTicks = pauseWhenEmptySeconds() * 20;
        return pauseTicks > 0 && emptyTicks >= pauseTicks;
    }

    @Inject(
            method = "tickChildren",
            at = @At("TAIL"),
            require = 0)
    private void evteTec$runPendingSaveAllChunks(BooleanSupplier haveTime, CallbackInfo ci) {
        // Cleared before the call, so a save that throws is not retried every tick.
        if (evteTec$pendingSaveAllChunks) {
            evteTec$pendingSaveAllChunks = false;
            ((MinecraftServer) (Object) this).saveAllChunks(
                    evteTec$pendingSuppressLog,
                    false, // flush
                    evteTec$pendingForced);
        }
    }
}
