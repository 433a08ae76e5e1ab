// Stand-in for the game (Minecraft): ServerCommonPacketListenerImpl, only the members the mod uses.
package net.minecraft.server.network;

public class ServerCommonPacketListenerImpl {
}
