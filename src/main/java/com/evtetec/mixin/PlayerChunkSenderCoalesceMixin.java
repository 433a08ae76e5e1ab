package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.chunk.NettyChunkBatcher;
import com.evtetec.opt.OmgOpt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@code sendNextChunks} in a {@link NettyChunkBatcher} batch so the chunks sent in one
 * call are coalesced. With {@code OmgOpt.nettyChunkCoalesce} off the call passes through.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderCoalesceMixin {

    /**
     * The chunk sends made inside one sendNextChunks call go into a single batch for this player.
     */
    @WrapMethod(method = "sendNextChunks(Lnet/minecraft/server/level/ServerPlayer;)V", require = 0)
    private void evteTec$wrapSendNextChunks(ServerPlayer player, Operation<Void> original) {
        if (!OmgOpt.nettyChunkCoalesce) {
            original.call(player);
            return;
        }
        NettyChunkBatcher.beginBatch(player);
        try {
            original.call(player);
        } finally {
            // In finally so an exception during sending still closes the batch and does not leave
            // it open for the next call.
            NettyChunkBatcher.finishBatch(player);
        }
    }
}
