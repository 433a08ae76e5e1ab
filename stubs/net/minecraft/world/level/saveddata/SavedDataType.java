// Stand-in for the game (Minecraft): SavedDataType, only the members the mod uses.
package net.minecraft.world.level.saveddata;

public class SavedDataType<T extends SavedData> {
}
