// Stand-in for the game (Minecraft): MultiNoiseBiomeSource, the biome source that picks by climate.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {

    private Climate.ParameterList<Holder<Biome>> parameters;

    private Climate.ParameterList<Holder<Biome>> parameters() { return parameters; }
}
