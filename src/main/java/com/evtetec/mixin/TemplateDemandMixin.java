/*
 * Records each template Identifier requested from ResourceManagerTemplateSource.load with
 * TemplateHotSet before the load runs, except while IS_PRELOADING holds TRUE. A RuntimeException
 * from recording is dropped, so a failed record does not stop the load.
 */
package com.evtetec.mixin;

import com.evtetec.opt.TemplateHotSet;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.ResourceManagerTemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ResourceManagerTemplateSource.class)
public abstract class TemplateDemandMixin {

    @Inject(method = "load(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;", at = @At("HEAD"), require = 0)
    private void evteTec$recordDemand(Identifier id, CallbackInfoReturnable<Optional<?>> cir) {
        // Boolean.TRUE.equals treats a null value the same as false, so recording goes ahead.
        if (Boolean.TRUE.equals(TemplateHotSet.IS_PRELOADING.get())) return;
        try {
            TemplateHotSet.record(id);
        } catch (RuntimeException ignored) {
        }
    }
}
