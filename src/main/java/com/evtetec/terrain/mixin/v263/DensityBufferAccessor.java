package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Raw read access to the values and size of a {@link DensityBuffer}. */
@Mixin(DensityBuffer.class)
public interface DensityBufferAccessor {

    /**
     * Returns the backing array itself; reads past size hold no valid values.
     */
    @Accessor("values")
    float[] evteTec$values();

    @Accessor("size")
    int evteTec$size();
}
