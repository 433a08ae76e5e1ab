// Stand-in for the game (Minecraft): MaterialRuleContext (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;

public class MaterialRuleContext {
    private final DensityVolume expectedVolume;
    private final DensitySamplerSet densitySamplers;
    private final PositionalRandomFactory randomFactory;
    private final Set<Holder<Biome>> possibleBiomes;
    private int blockX;
    private int blockY;
    private int blockZ;
    private int surfaceDepth;
    private double surfaceSecondary;
    private int stoneDepthAbove;
    private int stoneDepthBelow;

    public MaterialRuleContext(DensityVolume expectedVolume, DensitySamplerSet densitySamplers,
                               PositionalRandomFactory randomFactory, Set<Holder<Biome>> possibleBiomes) {
        this.expectedVolume = expectedVolume;
        this.densitySamplers = densitySamplers;
        this.randomFactory = randomFactory;
        this.possibleBiomes = possibleBiomes;
    }

    /** Moves the context to a block, with its surface and stone depths. */
    public void updateBlock(int blockX, int blockY, int blockZ, int surfaceDepth, double surfaceSecondary,
                            int stoneDepthAbove, int stoneDepthBelow) {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        this.surfaceDepth = surfaceDepth;
        this.surfaceSecondary = surfaceSecondary;
        this.stoneDepthAbove = stoneDepthAbove;
        this.stoneDepthBelow = stoneDepthBelow;
    }

    public int blockX() { return blockX; }

    public int blockY() { return blockY; }

    public int blockZ() { return blockZ; }

    public int surfaceDepth() { return surfaceDepth; }

    public double getSurfaceSecondary() { return surfaceSecondary; }

    public int stoneDepthAbove() { return stoneDepthAbove; }

    public int stoneDepthBelow() { return stoneDepthBelow; }

    public Set<Holder<Biome>> possibleBiomes() { return possibleBiomes; }

    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) { return randomFactory; }

    /** The density at the context's block, from the sampler bound for the function. */
    public MaterialRules.DensityGetter getDensitiesInChunk(DensityFunction function, boolean cached) {
        DensitySampler.Bound bound = densitySamplers.get(function);
        return () -> bound.sampleValue(blockX, blockY, blockZ);
    }

    public interface LazyYCondition extends ConditionEvaluator {
    }
}
