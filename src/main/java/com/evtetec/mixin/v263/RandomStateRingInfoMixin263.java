/*
 * Makes RandomState implement RandomStateRingInfo by capturing the NoiseRouter argument, the seed
 * and the legacy-random flag when the constructor returns, and serving them from the three
 * interface getters.
 */
package com.evtetec.mixin.v263;

import com.evtetec.cache.RandomStateRingInfo;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RandomState.class)
public abstract class RandomStateRingInfoMixin263 implements RandomStateRingInfo {

    /**
     * Holds the router object exactly as passed to the constructor, typed as Object for the
     * interface.
     */
    @Unique private Object evteTec$rawRouter;
    @Unique private long evteTec$ringSeed;
    @Unique private boolean evteTec$ringLegacy;

    /**
     * With require = 0 this hook may apply to no constructor; in that case the getters return
     * null, 0 and false.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    // stash the raw router, seed and legacy flag straight from the constructor args
    private void evteTec$rememberInputs(HolderGetter<NormalNoise> noises, long seed, boolean legacy,
                                             BlockState deepslate, int seaLevel,
                                             NoiseRouter router, CallbackInfo ci) {
        this.evteTec$rawRouter = router;
        this.evteTec$ringSeed = seed;
        this.evteTec$ringLegacy = legacy;
    }

    @Override
    public Object evteTec$rawRouter() { return this.evteTec$rawRouter; }

    @Override
    public long evteTec$randomStateSeed() { return this.evteTec$ringSeed; }

    @Override
    public boolean evteTec$legacyRandom() { return this.evteTec$ringLegacy; }
}
