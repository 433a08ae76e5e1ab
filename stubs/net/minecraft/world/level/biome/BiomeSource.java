// Stand-in for the game (Minecraft): BiomeSource, only the members the mod uses.
package net.minecraft.world.level.biome;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Supplier<Set<Holder<Biome>>> possibleBiomes = Set::of;

    public Set<Holder<Biome>> possibleBiomes() {
        return possibleBiomes.get();
    }

    /** The stand-in source answers its first possible biome everywhere. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return possibleBiomes().iterator().next();
    }
}
