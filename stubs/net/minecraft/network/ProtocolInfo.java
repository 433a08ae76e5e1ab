// Stand-in for the game (Minecraft): ProtocolInfo, a connection protocol for one listener type.
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
}
