/*
 * Gives the game's noise-based aquifer read access to its global fluid picker, its sampling cutoff
 * and its grid fluid statuses, plus two checks built on them. airCellKind classifies a block
 * position by the spread of fluid levels in the grid cells around it. uniformState returns the
 * fluid state when the twelve statuses of a 2x3x2 corner block around the sample agree. It caches
 * that verdict per grid cell in four instance fields, so later samples in the same cell skip the
 * scan. When it serves a state, it also clears the aquifer's fluid-update flag unless NOFLAG is
 * set.
 */
package com.evtetec.terrain.mixin;

import com.evtetec.terrain.AquiferUniform;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Exposes the noise-based aquifer's fluid picker and grid table through
 * {@link AquiferUniform.View}.
 */
@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class AquiferUniformMixin implements AquiferUniform.View {
    /**
     * Bound to the target's own field, like the other shadows, so reads see the aquifer's live
     * state.
     */
    @Shadow
    @Final
    private Aquifer.FluidPicker globalFluidPicker;

    @Shadow
    @Final
    private int skipSamplingAboveY;

    @Shadow
    private boolean shouldScheduleFluidUpdate;

    @Shadow
    private int getIndex(int gridX, int gridY, int gridZ) {
        // Never runs: Mixin links the shadow to the target's method, and the body only satisfies
        // the compiler.
        throw new AssertionError();
    }

    @Shadow
    private Aquifer.FluidStatus getAquiferStatus(int index) {
        throw new AssertionError();
    }

    // Memo of the last 2x3x2 corner test, keyed by grid x, y and z.
    @Unique
    private int evteTec$ax = Integer.MIN_VALUE;
    @Unique
    private int evteTec$ay;
    @Unique
    private int evteTec$az;
    /**
     * Null means the statuses of the last scanned cell differed.
     */
    @Unique
    private Aquifer.FluidStatus evteTec$uniform;

    @Override
    public Aquifer.FluidPicker evteTec$picker() {
        return globalFluidPicker;
    }

    @Override
    public int evteTec$skipAboveY() {
        return skipSamplingAboveY;
    }

    @Override
    public int evteTec$airCellKind(int x, int y, int z) {
        // For x = 21: ax0 = 16 >> 4 = 1 and ax1 = (19 >> 4) + 1 = 2, so two grid columns are
        // scanned; the x and z ranges always span at least two cells.
        int ax0 = (x - 5) >> 4;
        int ax1 = ((x + 3 - 5) >> 4) + 1;
        // For y = 10: ay0 = floorDiv(11, 12) - 1 = -1 and ay1 = floorDiv(18, 12) + 1 = 2, giving
        // four grid layers; floorDiv keeps negative y rounding down.
        int ay0 = Math.floorDiv(y + 1, 12) - 1;
        int ay1 = Math.floorDiv(y + 8, 12) + 1;
        int az0 = (z - 5) >> 4;
        int az1 = ((z + 3 - 5) >> 4) + 1;
        // Every range holds at least one cell, so the loops always replace these sentinels.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        try {
            for (int gy = ay0; gy <= ay1; gy++) {
                for (int gz = az0; gz <= az1; gz++) {
                    for (int gx = ax0; gx <= ax1; gx++) {
                        int level = getAquiferStatus(getIndex(gx, gy, gz)).fluidLevel();
                        if (level < min) {
                            min = level;
                        }
                        if (level > max) {
                            max = level;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Table lookup failed: do not commit.
            return 0;
        }
        // Any neighbouring level above y gives 0.
        if (max > y) {
            return 0;
        }
        // All levels equal and none above y gives 1.
        if (min == max) {
            return 1;
        }
        // Otherwise the result is 2 only if the highest level is at least 5 below y: y = 70 with
        // max 64 gives 2, while max 66 gives 0.
        return y - max >= 5 ? 2 : 0;
    }

    @Override
    public BlockState evteTec$uniformState(DensityFunction.FunctionContext context) {
        // Returns the fluid state when all corner statuses around the sample
        // agree, or null when the caller must take the normal path.
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        // Above the sampling cutoff, the caller's normal path decides.
        if (y > skipSamplingAboveY) {
            return null;
        }
        Aquifer.FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
        // Lava from the global picker at this height is never served here.
        if (global.at(y).is(Blocks.LAVA)) {
            return null;
        }
        int ax = (x - 5) >> 4;
        // For y = 11 the grid layer is floorDiv(12, 12) = 1, and for y = 10 it is 0; corner layers
        // ay - 1 through ay + 1 are scanned.
        int ay = Math.floorDiv(y + 1, 12);
        int az = (z - 5) >> 4;
        // The MIN_VALUE start for evteTec$ax never matches a shifted int, so the first call always
        // scans.
        if (ax != evteTec$ax || ay != evteTec$ay || az != evteTec$az) {
            Aquifer.FluidStatus first = null;
            boolean same = true;
            corners:
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        Aquifer.FluidStatus s = getAquiferStatus(getIndex(ax + dx, ay + dy, az + dz));
                        if (first == null) {
                            first = s;
                        } else if (!first.equals(s)) {
                            same = false;
                            // One differing status settles the verdict, so the rest are skipped.
                            break corners;
                        }
                    }
                }
            }
            // The memo is also updated for mixed cells, so a cell with differing statuses is not
            // rescanned for the next sample in it.
            evteTec$ax = ax;
            evteTec$ay = ay;
            evteTec$az = az;
            evteTec$uniform = same ? first : null;
        }
        Aquifer.FluidStatus u = evteTec$uniform;
        if (u == null) {
            return null;
        }
        // Resolved per sample, because only the status and not the block is cached.
        BlockState state = u.at(y);
        // Water directly above global lava is left to the normal path.
        if (state.is(Blocks.WATER) && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
            return null;
        }
        // Clear the scheduling flag unless AquiferUniform.NOFLAG is set.
        if (!AquiferUniform.NOFLAG) {
            // Writes straight into the aquifer's field, so this sample leaves the flag false.
            shouldScheduleFluidUpdate = false;
        }
        return state;
    }
}
