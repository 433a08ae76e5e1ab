// Stand-in for the game (Minecraft): NoiseGeneratorSettings, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, int seaLevel, boolean useLegacyRandomSource) {
}
