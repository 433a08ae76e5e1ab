// Stand-in for the game (Minecraft): ServerGamePacketListenerImpl, only the members the mod uses.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {

    public final ServerPlayer player;
    public float desiredChunksPerTick;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only stores it; the game passes it to the chunk sender.
     */
    public void handleChunkBatchReceived(ServerboundChunkBatchReceivedPacket packet) {
        desiredChunksPerTick = packet.desiredChunksPerTick();
    }
}
