// Stand-in for the game (Minecraft): Structure, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.GenerationStep;
import java.util.Optional;
import net.minecraft.core.QuartPos;

public class Structure {

    /** What a structure is placed with. */
    public record GenerationContext(ChunkGenerator chunkGenerator, RandomState randomState, ChunkPos chunkPos,
                                    LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        public BiomeSource biomeSource() { return chunkGenerator.getBiomeSource(); }

        /** 26.3: the biome at a quart position, sampled with this context's climate sampler. */
        public BiomeResolver biomeResolver() {
            BiomeSource source = biomeSource();
            return (x, y, z) -> source.getNoiseBiome(x, y, z, randomState.sampler());
        }
    }

    /** Where a structure start was found. */
    public record GenerationStub(BlockPos position) {
    }

    public GenerationStep.Decoration step;

    public GenerationStep.Decoration step() { return step; }

    /**
     * In the game, Structure is abstract and each structure type supplies this search, but this
     * stub throws UnsupportedOperationException on every call.
     */
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        throw new UnsupportedOperationException("the stand-in does not place structures");
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos pos = stub.position();
        return context.validBiome().test(context.biomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), context.randomState().sampler()));
    }
}
