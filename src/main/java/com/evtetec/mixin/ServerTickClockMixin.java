package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.util.TickWatch;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ServerTickClockMixin {
    /**
     * Stamps the start of each server tick, for OmgOpt.tickElapsedMs() (the chunk-send budget)
     * and the tick watcher that feeds the who tracker.
     */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("HEAD"), require = 0)
    private void evteTec$tickStart(BooleanSupplier haveTime, CallbackInfo ci) {
        // nanoTime is monotonic and only good for elapsed time, not for the time of day. Stamped
        // at the head, so the whole tick counts.
        OmgOpt.tickStartNanos = System.nanoTime();
        TickWatch.onTickStart((MinecraftServer) (Object) this);
    }

    /** Runs at the tail of each server tick and records the tick's length. */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$tickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        // Pairs with the head stamp to give the tick's length.
        TickWatch.onTickEnd();
    }
}
