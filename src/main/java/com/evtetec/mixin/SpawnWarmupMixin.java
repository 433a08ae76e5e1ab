package com.evtetec.mixin;

import com.evtetec.opt.SpawnWarmup;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class SpawnWarmupMixin {
    /**
     * Once the levels are loaded: the normal mode requests the spawn area and waits for it, the
     * idle mode prepares its order for the ticks while nobody is online. Each does nothing when
     * its mode is off.
     */
    @Inject(method = "loadLevel()V", at = @At("TAIL"), require = 0)
    private void evteTec$spawnWarmup(CallbackInfo ci) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // start requests the spawn area and finish waits for those requests, so this order is
        // needed. The idle mode is armed after both.
        SpawnWarmup.start(server);
        SpawnWarmup.finish(server);
        SpawnWarmup.armIdle(server);
    }

    /** The idle mode issues its next requests at the tail of each server tick. */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$spawnWarmupIdle(BooleanSupplier haveTime, CallbackInfo ci) {
        // One batch of requests per tick, after the tick's own work.
        SpawnWarmup.idleTick((MinecraftServer) (Object) this);
    }

    /** Drops the warm-up state once the server has stopped. */
    @Inject(method = "stopServer()V", at = @At("TAIL"), require = 0)
    private void evteTec$spawnWarmupStopped(CallbackInfo ci) {
        // At the tail of stopServer, once the game has finished stopping.
        SpawnWarmup.shutdown();
    }
}
