// Stand-in for the game (Minecraft): ChunkGeneratorStructureState, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

/**
 * Ring structure positions are never computed here; asking for them throws, unlike the game.
 */
public class ChunkGeneratorStructureState {

    public RandomState randomState;

    public RandomState randomState() { return randomState; }

    private BiomeSource biomeSource;

    private long concentricRingsSeed;

    private CompletableFuture<List<ChunkPos>> generateRingPositions(Holder<StructureSet> set, ConcentricRingsStructurePlacement placement) {
        throw new UnsupportedOperationException("the stand-in does not place ring structures");
    }
}
