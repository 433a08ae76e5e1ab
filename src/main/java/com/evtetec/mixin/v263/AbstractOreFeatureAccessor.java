/*
 * Exposes AbstractOreFeature's private size field through a generated getter for use outside that
 * class.
 */
package com.evtetec.mixin.v263;

import net.minecraft.world.level.levelgen.feature.AbstractOreFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractOreFeature.class)
public interface AbstractOreFeatureAccessor {

    @Accessor("size")
    int evteTec$size();
}
