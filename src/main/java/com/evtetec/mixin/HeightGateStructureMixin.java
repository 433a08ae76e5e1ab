/*
 * Gives HeightGate a scope around each structure's generation-point search and a report of each
 * biome check, so HeightGate can cut a search short from inside the height sampler. When
 * HeightGate.MODE is 0, both hooks do nothing but the vanilla work.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.HeightGate;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets each {@code findValidGenerationPoint} call with a {@link HeightGate} scope
 * and turns the shared {@link HeightGate#ABORT} thrown from {@link HeightGateNoiseMixin}
 * into an empty result.
 */
@Mixin(Structure.class)
public abstract class HeightGateStructureMixin {

    @WrapMethod(
        method = "findValidGenerationPoint",
        require = 0
    )
    private Optional<Structure.GenerationStub> evteTec$heightGateScope(
        Structure.GenerationContext context,
        Operation<Optional<Structure.GenerationStub>> original
    ) {
        if (HeightGate.MODE == 0) {
            return original.call(context);
        }

        // The scope is opened before the call and closed in the finally block, so it is left even
        // on an abort or any other exception.
        HeightGate.Scope scope = HeightGate.enter((Structure) (Object) this, context);
        try {
            return original.call(context);
        } catch (HeightGate.Abort abort) {
            // This is an identity comparison: only the shared ABORT instance becomes an empty
            // result, and any other Abort is rethrown.
            if (abort == HeightGate.ABORT) {
                return Optional.empty();
            }
            throw abort;
        } finally {
            HeightGate.leave(scope);
        }
    }

    /**
     * Reports the result of each {@code Structure.isValidBiome} check to {@link HeightGate}.
     */
    @Inject(method = "isValidBiome", at = @At("RETURN"), require = 0)
    private static void evteTec$heightGateBiome(
        Structure.GenerationStub stub,
        Structure.GenerationContext context,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (HeightGate.MODE == 0) return;
        // getReturnValueZ reads the returned result as a primitive boolean.
        HeightGate.biome(stub, cir.getReturnValueZ());
    }
}
