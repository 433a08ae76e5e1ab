/*
 * Exposes the interpolator's private current value for reading and writing, and its eight corner
 * noise values for reading only, through Mixin-generated accessor methods on the interpolator
 * class.
 */
package com.evtetec.terrain.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors for the interpolator's eight corner noise values and its current value. */
@Mixin(targets = "net/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator")
public interface NoiseInterpolatorCornersAccessor {
    @Accessor("value")
    double evteTec$value();

    @Accessor("value")
    void evteTec$setValue(double value);

    /**
     * Each method's suffix matches its field's digits, so n000 reads noise000 and n111 reads
     * noise111.
     */
    @Accessor("noise000")
    double evteTec$n000();

    @Accessor("noise001")
    double evteTec$n001();

    @Accessor("noise100")
    double evteTec$n100();

    @Accessor("noise101")
    double evteTec$n101();

    @Accessor("noise010")
    double evteTec$n010();

    @Accessor("noise011")
    double evteTec$n011();

    @Accessor("noise110")
    double evteTec$n110();

    @Accessor("noise111")
    double evteTec$n111();
}
