package com.evtetec.mixin;

import com.evtetec.opt.FlightRun;
import com.evtetec.opt.RecordSession;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class RecordSessionTickMixin {
    /** Marks the start of each server tick for the recording session and the flight run. */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("HEAD"), require = 0)
    private void evteTec$recordTickHead(BooleanSupplier haveTime, CallbackInfo ci) {
        // At the head, before any of the tick's work.
        RecordSession.tickHead();
        FlightRun.tickHead();
    }

    /**
     * At the tail of each server tick the flight run moves its player and the recording session
     * samples the tick.
     */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$recordTickTail(BooleanSupplier haveTime, CallbackInfo ci) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // The flight run moves first, so the session's sample includes this tick's move.
        FlightRun.tickTail(server);
        RecordSession.tickTail(server);
    }
}
