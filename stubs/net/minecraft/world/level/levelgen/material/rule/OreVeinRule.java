// Stand-in for the game (Minecraft): OreVeinRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record OreVeinRule(DensityFunction density, DensityFunction richness, DensityFunction fillerGap,
                          BlockState oreBlock, BlockState rawOreBlock, BlockState fillerBlock, float rawOreChance) {
}
