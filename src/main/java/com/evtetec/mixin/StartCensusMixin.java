package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.StartCensus;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Census of structure start attempts and their biome checks. */
@Mixin(Structure.class)
public abstract class StartCensusMixin {

    /**
     * Every call to findValidGenerationPoint is bracketed by enter and leave while the census is
     * on.
     */
    @WrapMethod(method = "findValidGenerationPoint", require = 0)
    private Optional<Structure.GenerationStub> evteTec$censusScope(
            Structure.GenerationContext context,
            Operation<Optional<Structure.GenerationStub>> original) {
        if (!StartCensus.ON) return original.call(context);
        Object scope = StartCensus.enter();
        // result stays null if original.call throws, so leave() records such a call as
        // unsuccessful.
        Optional<Structure.GenerationStub> result = null;
        try {
            return result = original.call(context);
        } finally {
            // Success means an empty Optional was not returned, that is, a generation point was
            // found.
            StartCensus.leave(scope, result != null && result.isPresent());
        }
    }

    // Records each biome check's verdict.
    @Inject(method = "isValidBiome", at = @At("RETURN"), require = 0)
    private static void evteTec$censusBiome(Structure.GenerationStub stub,
                                                 Structure.GenerationContext context,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the boolean return value without boxing.
        if (StartCensus.ON) StartCensus.biome(cir.getReturnValueZ());
    }
}
