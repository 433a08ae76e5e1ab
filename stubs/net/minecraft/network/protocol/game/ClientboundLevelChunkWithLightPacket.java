// Stand-in for the game (Minecraft): ClientboundLevelChunkWithLightPacket, only the members the mod uses.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
