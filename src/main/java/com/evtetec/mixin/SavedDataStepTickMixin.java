package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class SavedDataStepTickMixin {
    /**
     * Runs one saved-data step at the tail of each server tick: the head of the list. A step whose
     * sweep is not done stays registered (it removes itself when done) and goes to the back, so
     * several storages take turns.
     */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$savedDataStep(BooleanSupplier haveTime, CallbackInfo ci) {
        // The loop only takes the first step and breaks after it. An empty list does nothing.
        for (Runnable step : OmgOpt.SAVEDDATA_STEPS) {
            step.run();
            // remove answers false when the step removed itself while running. Then it is not
            // added back.
            if (OmgOpt.SAVEDDATA_STEPS.remove(step)) OmgOpt.SAVEDDATA_STEPS.add(step);
            break;
        }
    }

    /** Runs every step still pending before the server's final save. */
    @Inject(method = "stopServer()V", at = @At("HEAD"), require = 0)
    private void evteTec$savedDataDrain(CallbackInfo ci) {
        // At the head of stopServer, so every pending sweep finishes before the final save.
        OmgOpt.SAVEDDATA_STEPS.drainAll();
    }
}
