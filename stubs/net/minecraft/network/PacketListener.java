// Stand-in for the game (Minecraft): PacketListener, what handles the packets of a connection.
package net.minecraft.network;

public interface PacketListener {
}
