/*
 * Short-cuts computeSubstance for non-positive densities at or below skipSamplingAboveY. When all
 * twelve aquifer cells around the position report equal fluid statuses, that status supplies the
 * block state, which AquiferUniform263.answer receives along with the original call. The neighbour
 * comparison is memoised per instance, keyed by the last cell coordinates. Any null result or
 * RuntimeException sends the call to the original.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.AquiferUniform263;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Fast path for {@code computeSubstance}: when all neighbouring aquifer cells share one fluid
 * status, the answer is read from it directly; otherwise, or on any error, the original runs.
 */
@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class AquiferUniform263Mixin {
    @Shadow @Final private Aquifer.FluidPicker globalFluidPicker;
    @Shadow @Final private int skipSamplingAboveY;
    @Shadow private boolean shouldScheduleFluidUpdate;

    @Shadow
    private int getIndex(int x, int y, int z) {
        throw new AssertionError();
    }

    @Shadow
    private Aquifer.FluidStatus getAquiferStatus(int latestAquiferIndex) {
        throw new AssertionError();
    }

    /**
     * MIN_VALUE can never equal x - 5 >> 4, whose magnitude stays within 2^27, so the first call
     * always runs the neighbour scan.
     */
    @Unique private int evteTec$ax = Integer.MIN_VALUE;
    @Unique private int evteTec$ay;
    @Unique private int evteTec$az;
    /**
     * Null when the last scanned cells disagreed, which sends every call in that cell to the
     * original.
     */
    @Unique private Aquifer.FluidStatus evteTec$uniform;

    @WrapMethod(method = "computeSubstance(IIID)Lnet/minecraft/world/level/block/state/BlockState;",
            require = 0)
    private BlockState evteTec$computeSubstance(int x, int y, int z, double density,
            Operation<BlockState> original) {
        if (density > 0.0D || !AquiferUniform263.usable()) return original.call(x, y, z, density);
        AquiferUniform263.asked();
        BlockState fast;
        try {
            fast = evteTec$uniformState(x, y, z);
        } catch (RuntimeException e) {
            // A RuntimeException disables the fast path through AquiferUniform263.disable; this
            // call still gets the original's answer.
            AquiferUniform263.disable(e.toString());
            return original.call(x, y, z, density);
        }
        if (fast == null) return original.call(x, y, z, density);
        return AquiferUniform263.answer(fast, () -> original.call(x, y, z, density),
                () -> shouldScheduleFluidUpdate, x, y, z);
    }

    @Unique
    private BlockState evteTec$uniformState(int x, int y, int z) {
        if (y > skipSamplingAboveY) return null;
        Aquifer.FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
        if (global.at(y).is(Blocks.LAVA)) return null;

        // Example: x = 20 gives 15 >> 4 = 0 and x = 21 gives 16 >> 4 = 1; y = -1 gives floorDiv(0,
        // 12) = 0 and y = -2 gives -1.
        int ax = x - 5 >> 4;
        int ay = Math.floorDiv(y + 1, 12);
        int az = z - 5 >> 4;
        if (ax != evteTec$ax || ay != evteTec$ay || az != evteTec$az) {
            // Compare every neighbouring aquifer cell's status against the first one.
            Aquifer.FluidStatus first = null;
            boolean same = true;
            // dx and dz take 0 and 1 while dy takes -1 to 1, giving twelve cells. The break leaves
            // only the dz loop, and the same checks stop the outer two.
            for (int dx = 0; dx <= 1 && same; dx++) {
                for (int dy = -1; dy <= 1 && same; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        Aquifer.FluidStatus s = getAquiferStatus(getIndex(ax + dx, ay + dy, az + dz));
                        if (first == null) first = s;
                        else if (!first.equals(s)) {
                            same = false;
                            break;
                        }
                    }
                }
            }
            evteTec$ax = ax;
            evteTec$ay = ay;
            evteTec$az = az;
            evteTec$uniform = same ? first : null;
        }
        Aquifer.FluidStatus u = evteTec$uniform;
        if (u == null) return null;
        BlockState state = u.at(y);
        // Water directly above global lava one block lower is left to the original.
        if (state.is(Blocks.WATER) && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA))
            return null;
        // Cleared only on the fast path, just before the uniform state is returned.
        shouldScheduleFluidUpdate = false;
        return state;
    }
}
