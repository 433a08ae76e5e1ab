/*
 * Paces and batches chunk sends in ChunkMap. playerLoadedChunk is wrapped so a lazily created
 * ChunkSendPacer can queue a chunk instead of sending it, and so it can time the sends it lets
 * through. Queued chunks go out when evteTec$drainChunkQueue, the ChunkSendHost hook, is called;
 * it resends through the shadowed send method and resolves queued positions through the shadowed
 * holder lookup. move is wrapped so that, with netty coalescing on, its sends fall in one
 * NettyChunkBatcher batch for the player's connection.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.chunk.NettyChunkBatcher;
import com.evtetec.opt.ChunkSendHost;
import com.evtetec.opt.ChunkSendPacer;
import com.evtetec.opt.OmgOpt;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkMap.class)
public abstract class ChunkMapChunkSendPacingMixin implements ChunkSendHost {
    @Shadow @Final ServerLevel f_140133_;
    @Shadow int f_140126_;

    @Shadow
    protected abstract ChunkHolder m_140327_(long pos);

    @Shadow
    protected abstract void m_183760_(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                                      LevelChunk chunk);

    /**
     * Null until first needed; draining does nothing while it is null.
     */
    @Unique private ChunkSendPacer evteTec$pacer;

    @Unique
    private ChunkSendPacer evteTec$pacer() {
        ChunkSendPacer pacer = evteTec$pacer;
        if (pacer == null) {
            pacer = new ChunkSendPacer();
            evteTec$pacer = pacer;
        }
        return pacer;
    }

    @WrapMethod(method = "playerLoadedChunk", require = 0)
    private void evteTec$paceChunk(ServerPlayer player, MutableObject<ClientboundLevelChunkWithLightPacket> packet,
                                        LevelChunk chunk, Operation<Void> original) {
        // Skips the pacer only while the budget is off and no pacer exists. Once created, it stays
        // in charge even if the budget later drops to 0 or below.
        if (OmgOpt.chunkSendBudgetMs <= 0 && evteTec$pacer == null) {
            original.call(player, packet, chunk);
            return;
        }
        ChunkSendPacer pacer = evteTec$pacer();
        boolean queue;
        try {
            // Nothing is queued while the pacer is bypassing, or for a null player or chunk.
            queue = !pacer.bypassing() && player != null && chunk != null
                    && pacer.shouldQueue(player, chunk);
        } catch (Throwable t) {
            // A pacer failure sends the chunk now rather than dropping it.
            queue = false;
        }
        // Queued chunks are sent later by evteTec$drainChunkQueue.
        if (queue) return;
        long t0 = System.nanoTime();
        original.call(player, packet, chunk);
        // Elapsed time is in nanoseconds, e.g. a 2 ms send reports 2,000,000; bypassed sends are
        // not reported.
        if (!pacer.bypassing()) pacer.sentNow(System.nanoTime() - t0);
    }

    @WrapMethod(method = "move", require = 0)
    private void evteTec$batchMove(ServerPlayer player, Operation<Void> original) {
        Connection connection = null;
        // Without the option or a listener, connection stays null, which also skips finishBatch
        // below.
        if (OmgOpt.nettyChunkCoalesce && player != null && player.f_8906_ != null) {
            connection = ((ServerGamePacketListenerAccessor) player.f_8906_).evteTec$getConnection();
            NettyChunkBatcher.beginBatch(connection);
        }
        try {
            original.call(player);
        } finally {
            // The finally block closes the batch even when move throws.
            if (connection != null) NettyChunkBatcher.finishBatch(connection);
        }
    }

    @Override
    public void evteTec$drainChunkQueue() {
        ChunkSendPacer pacer = evteTec$pacer;
        if (pacer == null) return;
        pacer.drain(f_140133_, f_140126_,
                (player, chunk) -> m_183760_(player, new MutableObject<>(), chunk),
                key -> {
                    ChunkHolder holder = m_140327_(key);
                    // A position with no holder yields null.
                    return holder == null ? null : holder.m_140085_();
                });
    }

}
