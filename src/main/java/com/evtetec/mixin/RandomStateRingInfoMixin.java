/*
 * Copies three RandomState constructor inputs into fields added to each instance and serves them
 * back through the RandomStateRingInfo getters. The fields are set once per construction and only
 * read afterwards, so before the hook has run the getters return the Java defaults null, 0 and
 * false.
 */
package com.evtetec.mixin;

import com.evtetec.cache.RandomStateRingInfo;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers {@link RandomState}'s constructor inputs (the settings' raw noise router, the seed and the
 * legacy-random flag) for {@link RandomStateRingInfo}. require = 0 on the hook: if it misses,
 * {@link RandomStateRingInfo#evteTec$rawRouter} reads null.
 */
@Mixin(RandomState.class)
public abstract class RandomStateRingInfoMixin implements RandomStateRingInfo {

  /**
   * Held as Object to match the getter's return type.
   */
  @Unique private Object evteTec$rawRouter;
  @Unique private long evteTec$ringSeed;
  @Unique private boolean evteTec$ringLegacy;

  /**
   * At RETURN the values are stored only after the constructor body completes normally; the noises
   * argument is not used here.
   */
  @Inject(method = "<init>", at = @At("RETURN"), require = 0)
  private void evteTec$rememberInputs(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises,
      long seed, CallbackInfo ci) {
    this.evteTec$rawRouter = settings.noiseRouter();
    this.evteTec$ringSeed = seed;
    this.evteTec$ringLegacy = settings.useLegacyRandomSource();
  }

  @Override
  public Object evteTec$rawRouter() {
    return this.evteTec$rawRouter;
  }

  @Override
  public long evteTec$randomStateSeed() {
    // Returns the seed exactly as it was passed to the constructor, with no changes.
    return this.evteTec$ringSeed;
  }

  @Override
  public boolean evteTec$legacyRandom() {
    return this.evteTec$ringLegacy;
  }
}
