// Stand-in for the game (Minecraft): Aquifer (26.2 and 26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** 26.3 form. */
    BlockState computeSubstance(int x, int y, int z, double density);

    /** 26.2 form, at the context's block. */
    default BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
        return computeSubstance(context.blockX(), context.blockY(), context.blockZ(), density);
    }

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** The fluid fills every block below its level; above it there is air. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }

    class NoiseBasedAquifer {
    }

    class Config {
    }
}
