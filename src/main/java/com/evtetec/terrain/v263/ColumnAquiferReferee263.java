/*
 * Runs the reference aquifer and the fast one side by side and always returns the reference's
 * answer. On the first difference in block state (compared by identity) or schedule flag, it
 * counts a mismatch and turns the fast path off for the run. After that it only calls the
 * reference.
 */
package com.evtetec.terrain.v263;

import com.evtetec.terrain.mixin.v263.AquiferSkipAccess;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

public final class ColumnAquiferReferee263 implements Aquifer, AquiferSkipAccess {
    private final ColumnAquifer263 fast;
    private final Aquifer ref;
    private boolean failed;

    ColumnAquiferReferee263(ColumnAquifer263 fast, Aquifer ref) {
        this.fast = fast;
        this.ref = ref;
    }

    @Override
    public int evteTec$skipSamplingAboveY() {
        return fast.evteTec$skipSamplingAboveY();
    }

    @Override
    public Aquifer.FluidPicker evteTec$globalFluidPicker() {
        return fast.evteTec$globalFluidPicker();
    }

    @Override
    public BlockState computeSubstance(int x, int y, int z, double density) {
        // The reference runs first so its result and flag are ready even when checking has
        // stopped; calling the fast one with the same positions keeps its column cache in step.
        BlockState rState = ref.computeSubstance(x, y, z, density);
        if (failed || !ColumnAquifer263.active()) {
            return rState;
        }
        BlockState fState = fast.computeSubstanceFast(x, y, z, density);
        boolean rFlag = ref.shouldScheduleFluidUpdate();
        boolean fFlag = fast.shouldScheduleFluidUpdate();
        if (fState == rState && fFlag == rFlag) {
            return rState;
        }
        failed = true;
        ColumnAquifer263.MISMATCHES.increment();
        ColumnAquifer263.switchOff("diff at (" + x + "," + y + "," + z + ") d=" + density
                + ": fast=" + fState + "(sched=" + fFlag + ") vs ref=" + rState + "(sched=" + rFlag + ")");
        return rState;
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
        return ref.shouldScheduleFluidUpdate();
    }
}
