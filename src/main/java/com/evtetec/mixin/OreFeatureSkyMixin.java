package com.evtetec.mixin;

import com.evtetec.terrain.OreSky;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* Hooks OreFeature for OreSky: a vein whose footprint no column reaches places nothing. */
@Mixin(OreFeature.class)
public abstract class OreFeatureSkyMixin {

    /**
     * In verify mode OreSky.sky only records its verdict and answers false, so the vein runs and
     * OreFeatureSkyVerifyMixin compares.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$oreSky(final FeaturePlaceContext<OreConfiguration> context,
                                final CallbackInfoReturnable<Boolean> cir) {
        // Answering false means the vein is reported as not placed. Cancelling at the head skips
        // all of the vein's own work.
        if (OreSky.sky(context.level(), context.origin(), context.config().size)) cir.setReturnValue(false);
    }
}
