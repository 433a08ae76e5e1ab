// Stand-in for the game (Minecraft): Biomes, only the members the mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biomes {

    public static final ResourceKey<Biome> PLAINS = new ResourceKey<>(new Identifier("minecraft", "plains"));
}
