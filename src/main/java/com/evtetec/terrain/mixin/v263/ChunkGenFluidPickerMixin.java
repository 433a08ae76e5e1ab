/*
 * Wraps fluid-picker creation so that each picker the generator builds is passed, together with
 * its settings, to TwoBandFluid263 before the caller receives it; the picker object itself is
 * returned unchanged.
 */
package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.TwoBandFluid263;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Tags every aquifer fluid picker created by {@code NoiseBasedChunkGenerator} with the settings
 * it was built from, via {@link TwoBandFluid263}.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class ChunkGenFluidPickerMixin {

    /**
     * With require = 0, a missing target leaves creation untouched and nothing gets tagged.
     */
    @WrapMethod(method = "createFluidPicker(Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;)Lnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;", require = 0)
    private static Aquifer.FluidPicker evteTec$tagFluidPicker(NoiseGeneratorSettings settings,
                                                                   Operation<Aquifer.FluidPicker> orig) {
        var picker = orig.call(settings);
        // Runs after creation, so the tag attaches to the same instance returned below.
        TwoBandFluid263.tag(picker, settings);
        return picker;
    }
}
