/*
 * Exposes the byte array held in ImprovedNoise's private field {@code p} through {@code
 * evteTec$p()}, read directly rather than copied.
 */
package com.evtetec.terrain.mixin;

@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.level.levelgen.synth.ImprovedNoise.class)
public interface ImprovedNoisePermAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("p")
    byte[] evteTec$p();
}
