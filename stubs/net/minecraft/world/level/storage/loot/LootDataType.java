// Stand-in for the game (Minecraft): LootDataType, only the members the mod uses.
package net.minecraft.world.level.storage.loot;

public class LootDataType<T> {
}
