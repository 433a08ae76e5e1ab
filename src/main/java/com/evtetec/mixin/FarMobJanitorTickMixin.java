/*
 * Drives FarMobJanitor from the server loop: a tick call with the server after each server tick,
 * and a shutdown call once the server has stopped.
 */
package com.evtetec.mixin;

import com.evtetec.opt.FarMobJanitor;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class FarMobJanitorTickMixin {
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$farMobJanitor(BooleanSupplier haveTime, CallbackInfo ci) {
        // The double cast turns the mixin's this into the MinecraftServer it is merged into.
        FarMobJanitor.tick((MinecraftServer) (Object) this);
    }

    @Inject(method = "stopServer()V", at = @At("TAIL"), require = 0)
    private void evteTec$farMobJanitorStopped(CallbackInfo ci) {
        FarMobJanitor.shutdown();
    }
}
