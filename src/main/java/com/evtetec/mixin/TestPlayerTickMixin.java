/*
 * Hooks the end of each server tick so that, when the test fake player is enabled, its per-tick
 * step runs after the game's own tick work.
 */
package com.evtetec.mixin;

import com.evtetec.opt.TestPlayer;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The handler below is woven into MinecraftServer, so it runs inside tickServer.
 */
@Mixin(MinecraftServer.class)
public class TestPlayerTickMixin {
    /** The test player (only with -Dstructure_omg_optimization.test_fake_player=true) acknowledges its chunks each tick. */
    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"), require = 0)
    private void evteTec$testPlayerTick(BooleanSupplier haveTime, CallbackInfo ci) {
        // The flag check runs on every tick, so when the test player is off, nothing else is
        // called.
        if (TestPlayer.ENABLED) TestPlayer.tick();
    }
}
