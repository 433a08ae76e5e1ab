// Stand-in for the game (Minecraft): IdMap, only the members the mod uses.
package net.minecraft.core;

public interface IdMap<T> {
}
