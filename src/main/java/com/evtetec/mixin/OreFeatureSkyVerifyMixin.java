/*
 * Reports OreFeature activity to OreSky: one hook fires at the start of each doPlace call and the
 * other at each return from place, so OreSky can tell which doPlace calls happened before a
 * placement finished.
 */
package com.evtetec.mixin;

import com.evtetec.terrain.OreSky;

import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* Hooks OreFeature for OreSky: notes each doPlace call and reports when place returns. */
@Mixin(OreFeature.class)
public abstract class OreFeatureSkyVerifyMixin {

    /**
     * No descriptor is given, so doPlace is matched by name; with require = 0 the load continues
     * if it is not found.
     */
    @Inject(method = "doPlace", at = @At("HEAD"), require = 0)
    private void evteTec$oreSkySawDoPlace(final CallbackInfoReturnable<Boolean> cir) {
        OreSky.onDoPlace();
    }

    /**
     * RETURN fires at each return point whatever boolean place yields, and the result itself is
     * never read.
     */
    @Inject(method = "place(Lnet/minecraft/world/level/levelgen/feature/FeaturePlaceContext;)Z",
            at = @At("RETURN"), require = 0)
    private void evteTec$oreSkyCompare(final FeaturePlaceContext<OreConfiguration> context,
                                            final CallbackInfoReturnable<Boolean> cir) {
        OreSky.onReturn();
    }
}
