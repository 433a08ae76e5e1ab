// Stand-in for the game (Minecraft): ServerCommonPacketListenerImpl, only the members the mod uses.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerCommonPacketListenerImpl {

    protected Connection connection;
}
