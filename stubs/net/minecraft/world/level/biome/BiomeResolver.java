// Stand-in for the game (Minecraft): BiomeResolver (26.3), only the members the mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
