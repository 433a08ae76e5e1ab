// Stand-in for the game (Minecraft): BiomeSource, only the members the mod uses.
package net.minecraft.world.level.biome;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Supplier<Set<Holder<Biome>>> possibleBiomes = Set::of;

    /**
     * Always empty here, unlike Minecraft, which lists the biomes the source can give.
     */
    public Set<Holder<Biome>> possibleBiomes() {
        return possibleBiomes.get();
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        throw new UnsupportedOperationException("the stand-in does not search biomes");
    }
}
