// Stand-in for the game (Minecraft): Packet, only the members the mod uses.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
