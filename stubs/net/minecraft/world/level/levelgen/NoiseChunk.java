// Stand-in for the game (Minecraft): NoiseChunk, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final NoiseSettings noiseSettings;
    private final int firstBlockX;
    private int cellStartBlockX;

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ,
                      NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
                      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        // Only the first block x and the noise settings are kept; the game also builds its
        // aquifer, caches and interpolators from the other arguments.
        this.firstBlockX = firstBlockX;
        this.noiseSettings = noiseSettings;
    }

    public void initializeForFirstCellX() {
        cellStartBlockX = firstBlockX;
    }

    public void advanceCellX(int cellX) {
        cellStartBlockX = firstBlockX + (cellX + 1) * noiseSettings.getCellWidth();
    }

    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }
}
