/*
 * Checks that chunk packets queued during one player's send loop are held back and reach the Netty
 * channel only when the batch finishes. The tests use EmbeddedChannels and two small subclasses
 * that implement the accessor interfaces the mixins would add. Through these the batcher can go
 * from player to listener to connection to channel. One test checks the hold and the write order.
 * The other closes the channel before the flush and expects each write listener to get the
 * failure.
 */
package com.evtetec.chunk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.mixin.ConnectionChannelAccessor;
import com.evtetec.mixin.ServerCommonPacketListenerAccessor;
import com.evtetec.opt.OmgOpt;
import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.channels.ClosedChannelException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Chunk packets of one send loop are held and written to the channel in one flush. */
class NettyChunkBatcherTest {

    @AfterEach
    void off() {
        // The batcher's state and the switch are static, so both are reset to keep a leftover
        // batch from leaking into the next test.
        NettyChunkBatcher.cleanup();
        OmgOpt.nettyChunkCoalesce = false;
    }

    @Test
    void packetsOfABatchReachTheChannelTogetherAtTheEnd() {
        OmgOpt.nettyChunkCoalesce = true;
        EmbeddedChannel channel = new EmbeddedChannel();
        WovenConnection connection = new WovenConnection(channel);
        ServerPlayer player = player(connection);
        Packet<?> first = new Packet<Object>() { };
        Packet<?> second = new Packet<Object>() { };

        NettyChunkBatcher.beginBatch(player);
        assertTrue(NettyChunkBatcher.queuePacket(connection, first, null, false));
        // true means the packet was taken into the batch. Even a packet queued with the last
        // argument true stays held until finishBatch.
        assertTrue(NettyChunkBatcher.queuePacket(connection, second, null, true));
        // A connection that does not belong to the player whose batch is open is refused. The
        // false result tells the caller to send the packet the normal way.
        assertFalse(NettyChunkBatcher.queuePacket(new WovenConnection(new EmbeddedChannel()), first, null, false));
        assertNull(channel.readOutbound());

        NettyChunkBatcher.finishBatch(player);
        assertSame(first, channel.readOutbound());
        assertSame(second, channel.readOutbound());
        assertNull(channel.readOutbound());
        // Once the batch has finished, queueing is refused again.
        assertFalse(NettyChunkBatcher.queuePacket(connection, first, null, false));
    }

    @Test
    void aChannelClosedBeforeTheFlushFailsEachListener() throws Exception {
        OmgOpt.nettyChunkCoalesce = true;
        EmbeddedChannel channel = new EmbeddedChannel();
        WovenConnection connection = new WovenConnection(channel);
        ServerPlayer player = player(connection);
        AtomicReference<Throwable> failure = new AtomicReference<>();

        NettyChunkBatcher.beginBatch(player);
        // The listener records the cause of the write future's failure.
        NettyChunkBatcher.queuePacket(connection, new Packet<Object>() { }, f -> failure.set(f.cause()), false);
        // sync() waits until the channel is really closed, so the flush in finishBatch meets a
        // closed channel.
        channel.close().sync();
        NettyChunkBatcher.finishBatch(player);
        assertInstanceOf(ClosedChannelException.class, failure.get());
        // Nothing reaches the outbound queue of a closed channel.
        assertNull(channel.readOutbound());
    }

    private static ServerPlayer player(Connection connection) {
        ServerPlayer player = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "p"), ClientInformation.createDefault());
        // The batcher reaches the connection through this listener's accessor.
        player.connection = new WovenListener(player, connection);
        return player;
    }

    /** A connection as the accessor mixin leaves it: its channel can be read. */
    private static final class WovenConnection extends Connection implements ConnectionChannelAccessor {
        private Channel channel;

        WovenConnection(Channel channel) {
            super(null);
            this.channel = channel;
        }

        @Override
        public boolean isConnected() { return channel.isOpen(); }

        @Override
        public void evteTec$setChannel(Channel value) { channel = value; }

        @Override
        public Channel evteTec$getChannel() { return channel; }
    }

    /** A packet listener as the accessor mixin leaves it: its connection can be read. */
    private static final class WovenListener extends ServerGamePacketListenerImpl implements ServerCommonPacketListenerAccessor {
        private final Connection connection;

        WovenListener(ServerPlayer player, Connection connection) {
            super(player);
            this.connection = connection;
        }

        @Override
        public Connection evteTec$getConnection() { return connection; }
    }
}
