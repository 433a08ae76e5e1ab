// Stand-in for the game (Minecraft): ServerPlayerConnection, only the members the mod uses.
package net.minecraft.server.network;

public interface ServerPlayerConnection {
}
