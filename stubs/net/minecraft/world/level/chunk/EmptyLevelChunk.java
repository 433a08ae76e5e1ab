// Stand-in for the game (Minecraft): EmptyLevelChunk, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class EmptyLevelChunk extends LevelChunk {

    public final Level level;

    public final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        this.level = level;
        this.chunkPos = pos;
        this.biome = biome;
    }
}
