/*
 * Hooks the player list's removal of a player so that FarMobJanitor learns, by UUID, which player
 * left.
 */
package com.evtetec.mixin;

import com.evtetec.opt.FarMobJanitor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public class FarMobJanitorLeaveMixin {
    /** A player leaving drops the janitor's bookkeeping for that player. */
    @Inject(method = "remove(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("TAIL"), require = 0)
    private void evteTec$farMobJanitorLeave(ServerPlayer player, CallbackInfo ci) {
        // At TAIL, so this runs only after the game's own removal code has run; the player is
        // passed by UUID, not as the object.
        FarMobJanitor.onPlayerLeave(player.getUUID());
    }
}
