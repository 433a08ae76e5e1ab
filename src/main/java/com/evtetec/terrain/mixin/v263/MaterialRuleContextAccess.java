package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Terrain pass 263 — accessor to the {@code MaterialRuleContext} state
 * ({@code expectedVolume}, {@code densitySamplers} and {@code blockX/Y/Z}) used by
 * {@link MaterialRuleContextFast263Mixin#evteTec$fastDensityGetter}.
 */
@Mixin(MaterialRuleContext.class)
public interface MaterialRuleContextAccess {

    @Accessor("expectedVolume")
    DensityVolume evteTec$expectedVolume();

    @Accessor("densitySamplers")
    DensitySamplerSet evteTec$densitySamplers();

    /**
     * Getters for the block position read by the density getter lambdas at call time.
     */
    @Accessor("blockX") int evteTec$blockX();
    @Accessor("blockY") int evteTec$blockY();
    @Accessor("blockZ") int evteTec$blockZ();

    /** Setters for the context position. */
    @Accessor("blockX") void evteTec$setBlockX(int v);
    @Accessor("blockY") void evteTec$setBlockY(int v);
    @Accessor("blockZ") void evteTec$setBlockZ(int v);
}
