// Stand-in for the game (Minecraft): WorldGenLevel, only the members the mod uses.
package net.minecraft.world.level;

public interface WorldGenLevel {
}
