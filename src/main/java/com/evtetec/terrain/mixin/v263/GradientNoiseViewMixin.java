/*
 * Gives other code read access to a GradientNoise instance's permutation bytes and coordinate
 * offsets through the GradientNoiseView interface, handing back the fields themselves.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.terrain.v263.GradientNoiseView;
import com.evtetec.terrain.v263.PerlinGetFast263;

import net.minecraft.world.level.levelgen.synth.GradientNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the permutation table and offsets of {@code GradientNoise} through
 * {@link GradientNoiseView}, together with whether {@link PerlinGetFast263}'s gradient table
 * is usable.
 */
@Mixin(GradientNoise.class)
public abstract class GradientNoiseViewMixin implements GradientNoiseView {
    @Shadow @Final protected byte[] perms;
    @Shadow @Final protected double offsetX;
    @Shadow @Final protected double offsetY;
    @Shadow @Final protected double offsetZ;

    @Override
    public byte[] evteTec$perms() {
        // Returns the field's own array reference, so a write through it changes this noise
        // instance's table.
        return this.perms;
    }

    @Override
    public double evteTec$ox() {
        return this.offsetX;
    }

    @Override
    public double evteTec$oy() {
        return this.offsetY;
    }

    @Override
    public double evteTec$oz() {
        return this.offsetZ;
    }

    @Override
    public boolean evteTec$tableOk() {
        // The answer comes from a static PerlinGetFast263 call and uses no field of this instance.
        return PerlinGetFast263.gradientTableOk();
    }
}
