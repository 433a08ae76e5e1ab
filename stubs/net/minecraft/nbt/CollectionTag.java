// Stand-in for the game (Minecraft): CollectionTag, only the members the mod uses.
package net.minecraft.nbt;

public interface CollectionTag {
}
