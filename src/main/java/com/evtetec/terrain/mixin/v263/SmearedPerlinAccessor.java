/*
 * Exposes the private fudgeYScale of SmearedPerlinNoise through a generated getter on any
 * instance.
 */
package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.synth.SmearedPerlinNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** fudgeYScale accessor for {@link SmearedPerlinNoise}. Target: {@code SmearedPerlinNoise.fudgeYScale}. */
@Mixin(SmearedPerlinNoise.class)
public interface SmearedPerlinAccessor {
    /**
     * Read-only: no setter is declared.
     */
    @Accessor("fudgeYScale")
    double evteTec$fudgeYScale();
}
