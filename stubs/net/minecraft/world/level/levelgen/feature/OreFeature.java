// Stand-in for the game (Minecraft): OreFeature, only the members the mod uses.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature {
    /** The stand-in places no vein. */
    public boolean place(FeaturePlaceContext<OreConfiguration> context) { return false; }
}
