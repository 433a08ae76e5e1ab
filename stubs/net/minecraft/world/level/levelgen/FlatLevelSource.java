// Stand-in for the game (Minecraft): FlatLevelSource, only the members the mod uses.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
}
