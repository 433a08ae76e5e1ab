// Stand-in for the game (Minecraft): ChunkSource, only the members the mod uses.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {

    public abstract LevelChunk getChunkNow(int x, int z);
}
