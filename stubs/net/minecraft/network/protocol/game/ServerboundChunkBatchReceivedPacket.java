// Stand-in for the game (Minecraft): ServerboundChunkBatchReceivedPacket, a client's chunk batch acknowledgement.
package net.minecraft.network.protocol.game;

public record ServerboundChunkBatchReceivedPacket(float desiredChunksPerTick) {
}
