/*
 * Mixin accessor that lets callers reach MultiNoiseBiomeSource's climate parameter list through
 * evteTec$parameters, which invokes its parameters method.
 */
package com.evtetec.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Mixin applies this interface to MultiNoiseBiomeSource, so a source instance can be cast to it.
 */
@Mixin(MultiNoiseBiomeSource.class)
public interface MultiNoiseBiomeSourceAccessor {

    /* Exposes MultiNoiseBiomeSource's climate parameter list. */
    @Invoker("parameters")
    Climate.ParameterList<Holder<Biome>> evteTec$parameters();
}
