// Stand-in for the game (Minecraft): NoiseBasedChunkGenerator, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private Holder<NoiseGeneratorSettings> settings;

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        // Nothing here sets the settings, so this returns null; the game sets them at
        // construction.
        return settings;
    }

    /** The stand-in fills nothing: the chunk is handed back as it is. */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(doFill(blender, structureManager, randomState, chunk, 0, 0));
    }

    private ChunkAccess doFill(Blender blender, StructureManager structureManager, RandomState randomState,
                               ChunkAccess chunk, int minY, int blockCount) {
        return chunk;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        // The game finds the height from its noise column; this stub throws.
        throw new UnsupportedOperationException("the stand-in does not compute terrain heights");
    }
}
