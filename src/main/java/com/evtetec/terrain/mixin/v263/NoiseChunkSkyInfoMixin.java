package com.evtetec.terrain.mixin.v263;

import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.v263.SkyTruncation;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each freshly built noise chunk's random state, volume and aquifer to
 * {@link SkyTruncation}, and lets it forget the chunk again on close. Inert unless the flag is
 * on; a failure in the build hook disables the truncation.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkSkyInfoMixin {

    /**
     * Shadowed final fields are read after the constructor returns, so they hold the values the
     * chunk was built with.
     */
    @Shadow @Final private RandomState randomState;
    @Shadow @Final private DensityVolume volume;
    @Shadow @Final private Aquifer aquifer;

    /**
     * require = 0 lets the game start without this hook if the constructor cannot be matched;
     * truncation then never learns of chunks.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void evteTec$noteChunk(CallbackInfo ci) {
        // Checked per call, so turning the flag off stops new chunks from being noted.
        if (!OmgOpt.terrainSkyTruncate) return;
        try {
            SkyTruncation.noteChunk(this.randomState, this.volume, this.aquifer);
        } catch (RuntimeException | LinkageError t) {
            SkyTruncation.disableFromHook("chunk info hook", t);
        }
    }

    // Reset on close so one chunk's sky information does not leak into the next.
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void evteTec$forgetChunk(CallbackInfo ci) {
        // Not wrapped in a try, unlike the build hook, so a failure here propagates to the caller
        // of close.
        if (!OmgOpt.terrainSkyTruncate) return;
        SkyTruncation.forgetChunk();
    }
}
