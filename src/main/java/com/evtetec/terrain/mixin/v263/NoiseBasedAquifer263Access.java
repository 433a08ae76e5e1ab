package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Aquifer v263 mirrors. {@code NoiseBasedAquifer} is targeted by name rather than by class
 * reference; the {@code Aquifer}, {@code FluidPicker} and {@code FluidStatus} types are used
 * directly. Read-only fields plus the {@code getAquiferStatus} invoker.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer")
public interface NoiseBasedAquifer263Access {
    /**
     * Accessors only read the target's fields; nothing here writes to the aquifer, so these can be
     * called without changing its state.
     */
    @Accessor("aquiferLocationCache") long[] evteTec$aquiferLocationCache();
    @Accessor("globalFluidPicker") Aquifer.FluidPicker evteTec$globalFluidPicker();
    @Accessor("skipSamplingAboveY") int evteTec$skipSamplingAboveY();
    @Accessor("minGridX") int evteTec$minGridX();
    @Accessor("minGridY") int evteTec$minGridY();
    @Accessor("minGridZ") int evteTec$minGridZ();
    @Accessor("gridSizeX") int evteTec$gridSizeX();
    @Accessor("gridSizeZ") int evteTec$gridSizeZ();
    @Accessor("positionalRandomFactory") PositionalRandomFactory evteTec$positionalRandomFactory();
    @Accessor("barrierNoise") DensitySampler.Bound evteTec$barrierNoise();
    /**
     * Invokes the target's private getAquiferStatus with a single int argument, returning whatever
     * status the aquifer itself computes.
     */
    @Invoker("getAquiferStatus") Aquifer.FluidStatus evteTec$getAquiferStatus(int z);
}
