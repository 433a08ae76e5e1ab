package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.HeightGate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@code getBaseHeight}: inside an active {@link HeightGate} scope the call is
 * either aborted by throwing {@link HeightGate#ABORT} or timed and reported to
 * {@link HeightGate#end}.
 */
@Mixin(value = NoiseBasedChunkGenerator.class)
public abstract class HeightGateNoiseMixin {

    @WrapMethod(
        method = "getBaseHeight",
        require = 0
    )
    private int evteTec$heightGate(
        int x,
        int z,
        Heightmap.Types types,
        LevelHeightAccessor level,
        RandomState randomState,
        Operation<Integer> original
    ) {
        // MODE 0 turns the gate off entirely, with no scope lookup or timing.
        if (HeightGate.MODE == 0) {
            return original.call(x, z, types, level, randomState);
        }

        // Null from begin means no structure scope is active, so the call is not gated.
        HeightGate.Scope scope = HeightGate.begin(x, z);
        if (scope == null) {
            // No scope; pass through without timing.
            return original.call(x, z, types, level, randomState);
        }

        // ABORT is one shared instance, thrown here and caught by identity in
        // HeightGateStructureMixin, which turns it into an empty result.
        if (HeightGate.aborts(scope)) {
            throw HeightGate.ABORT;
        }

        // Only calls that complete are timed; a throw from the original skips end for this scope.
        long t0 = System.nanoTime();
        int result = original.call(x, z, types, level, randomState);
        HeightGate.end(scope, System.nanoTime() - t0);
        return result;
    }
}
