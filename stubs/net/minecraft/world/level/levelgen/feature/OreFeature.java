// Stand-in for the game (Minecraft): OreFeature, only the members the mod uses.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature {
    public boolean place(FeaturePlaceContext<OreConfiguration> context) {
        // Always throws here, while the game's OreFeature places the ore.
        throw new UnsupportedOperationException("the stand-in does not place ore veins");
    }
}
