// Stand-in for the game (Minecraft): BiomeTags, only the members the mod uses.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {

    public static final TagKey<Biome> REQUIRED_OCEAN_MONUMENT_SURROUNDING =
            new TagKey<>(new Identifier("minecraft", "required_ocean_monument_surrounding"));
}
