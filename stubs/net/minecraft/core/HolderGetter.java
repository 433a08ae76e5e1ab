// Stand-in for the game (Minecraft): HolderGetter, only the members the mod uses.
package net.minecraft.core;

public interface HolderGetter<T> {
}
