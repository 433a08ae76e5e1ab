// Stand-in for the game (Minecraft): EnvironmentAttributes, only the members the mod uses.
package net.minecraft.world.attribute;

import net.minecraft.world.level.biome.MobSpawnSettings;

public class EnvironmentAttributes {

    public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>();
}
