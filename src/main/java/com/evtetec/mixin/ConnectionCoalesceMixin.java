package com.evtetec.mixin;

import com.evtetec.chunk.NettyChunkBatcher;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers each outgoing packet to {@link NettyChunkBatcher#queuePacket}. When the
 * batcher takes the packet, it is counted as sent and the vanilla send is skipped.
 */
@Mixin(Connection.class)
public abstract class ConnectionCoalesceMixin {

    /**
     * Shadowed so that packets taken by the batcher still raise the connection's sent-packet
     * count.
     */
    @Shadow
    private int sentPackets;

    /**
     * With require = 0 a missing sendPacket signature leaves the plain vanilla send without
     * failing.
     */
    @Inject(method = "sendPacket",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$coalescePacket(final Packet<?> packet,
            final ChannelFutureListener listener, final boolean flush, final CallbackInfo ci) {
        // A false return means the batcher declined, and the vanilla send goes ahead unchanged.
        if (NettyChunkBatcher.queuePacket(
                (Connection) (Object) this, packet, listener, flush)) {
            this.sentPackets++;
            // Cancelling skips the vanilla write, so the batcher alone delivers this packet.
            ci.cancel();
        }
    }
}
