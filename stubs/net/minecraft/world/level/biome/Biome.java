// Stand-in for the game (Minecraft): Biome, only the members the mod uses.
package net.minecraft.world.level.biome;

public class Biome {
}
