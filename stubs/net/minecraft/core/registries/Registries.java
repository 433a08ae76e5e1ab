// Stand-in for the game (Minecraft): Registries, only the members the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class Registries {

    public static final ResourceKey<Registry<Biome>> BIOME = new ResourceKey<>(new Identifier("minecraft", "worldgen/biome"));
}
