package com.evtetec.opt;

import com.mojang.authlib.GameProfile;
import com.evtetec.EvteTecOptimization;
import com.evtetec.mixin.ConnectionChannelAccessor;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * An in-process test player: a real {@link ServerPlayer} placed through
 * {@code PlayerList.placeNewPlayer} on a {@link Connection} whose channel is an
 * {@link EmbeddedChannel}. No socket exists and every outgoing packet is dropped.
 *
 * <p>Each server tick it acknowledges a chunk batch so the server keeps sending chunks; with
 * {@link #TICKED} the player's own tick runs as well.</p>
 */
public final class TestPlayer {
    public static final boolean ENABLED = Boolean.getBoolean("structure_omg_optimization.test_fake_player");
    /** Also runs the player's own tick each server tick. */
    public static final boolean TICKED = Boolean.getBoolean("structure_omg_optimization.test_fake_player.tick");

    private static ServerPlayer player;

    private TestPlayer() {
    }

    private static final class NullConnection extends Connection {
        NullConnection() {
            // The channel is replaced with an EmbeddedChannel so code that touches the channel
            // finds one without any socket.
            super(PacketFlow.SERVERBOUND);
            ((ConnectionChannelAccessor) (Object) this).evteTec$setChannel(new EmbeddedChannel());
        }

        /**
         * All send overloads do nothing, so every outgoing packet is dropped.
         */
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, ChannelFutureListener listener) {
        }

        public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
        }

        public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
        }

        @Override
        public boolean isConnected() {
            // Reporting connected keeps the server from treating the player as disconnected and
            // removing it.
            return true;
        }

        public String getLoggableAddress(boolean logIps) {
            return "test-fake-player";
        }
    }

    /** Create and enter the world. Null on success; otherwise why not (logged at WARN too). */
    public static String spawn(MinecraftServer server, String name) {
        if (!ENABLED) {
            return "the test player is off (-Dstructure_omg_optimization.test_fake_player=true)";
        }
        // Only one test player exists at a time; a second spawn is refused.
        if (player != null) {
            return "already spawned";
        }
        try {
            // The UUID is derived from "OfflinePlayer:" plus the name, so the same name always
            // gives the same UUID.
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            // View distance reported in the test player's client settings.
            int vd = Integer.getInteger("structure_omg_optimization.test_fake_player.view_distance", 32);
            ClientInformation info = new ClientInformation("en_us", vd, ChatVisiblity.FULL,
                    true, 0x7F, HumanoidArm.RIGHT, false, true, ParticleStatus.ALL);
            ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, info);
            server.getPlayerList().placeNewPlayer(new NullConnection(), p,
                    new CommonListenerCookie(profile, 0, p.clientInformation(), false));
            // The field is set only after placeNewPlayer returns, so a failed placement leaves no
            // player for tick to use.
            player = p;
            com.evtetec.EvteTecOptimization.LOGGER.info(
                    "[omgopt] test player {} spawned at {} {} {}", name, p.getX(), p.getY(), p.getZ());
            return null;
        } catch (Throwable t) {
            com.evtetec.EvteTecOptimization.LOGGER.warn(
                    "[omgopt] test player failed: {}", t.toString(), t);
            return t.toString();
        }
    }

    /** Acknowledges a chunk batch and optionally ticks the player; a failure drops the player. */
    public static void tick() {
        ServerPlayer p = player;
        if (p == null || p.connection == null) {
            return;
        }
        try {
            // Acknowledging a batch each tick lets the server keep sending chunks to this player.
            p.connection.handleChunkBatchReceived(new ServerboundChunkBatchReceivedPacket(25.0f));
            if (TICKED) {
                p.doTick();
            }
        } catch (Throwable t) {
            com.evtetec.EvteTecOptimization.LOGGER.warn(
                    "[omgopt] test player ack failed, stopping it: {}", t.toString());
            // Clearing the field stops later ticks; the player itself is not removed from the
            // server.
            player = null;
        }
    }
}
