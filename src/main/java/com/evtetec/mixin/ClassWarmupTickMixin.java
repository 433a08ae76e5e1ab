package com.evtetec.mixin;

import com.evtetec.opt.ClassWarmup;
import com.evtetec.opt.JitTuning;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ClassWarmupTickMixin {
    /**
     * At the tail of each server tick: the class warm-up takes its next step, and the JIT
     * tuning is put back once the first player is online.
     */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$warmupTick(BooleanSupplier haveTime, CallbackInfo ci) {
        // Runs after all of the tick's own work, so a warm-up step adds to the end of the tick.
        ClassWarmup.onServerTick();
        // The mixin is merged into MinecraftServer, so this cast through Object holds at run time.
        JitTuning.tick((MinecraftServer) (Object) this);
    }

    /** Stops the warm-up once the server has stopped. */
    @Inject(method = "stopServer()V", at = @At("TAIL"), require = 0)
    private void evteTec$warmupStopped(CallbackInfo ci) {
        // At the tail of stopServer, after the game's own stop.
        ClassWarmup.shutdown();
    }
}
