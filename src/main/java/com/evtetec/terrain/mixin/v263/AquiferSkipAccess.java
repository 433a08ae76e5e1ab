package com.evtetec.terrain.mixin.v263;

import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors on the noise-based aquifer implementation, targeted by its internal name. */
@Mixin(targets = "net/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer")
public interface AquiferSkipAccess {
  /**
   * Accessor names carry the evteTec$ prefix so they cannot clash with members of the target
   * class.
   */
  @Accessor("skipSamplingAboveY")
  int evteTec$skipSamplingAboveY();

  @Accessor("globalFluidPicker")
  Aquifer.FluidPicker evteTec$globalFluidPicker();
}
