package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.StartCensus;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Start census hooks on the template manager: every {@code get} call is counted
 * as a request, and every {@code tryLoad} is timed and reported as a load.
 * With {@link StartCensus#ON} off, each hook is a single branch and nothing is timed.
 */
@Mixin(StructureTemplateManager.class)
public abstract class TemplateManagerCensusMixin {
    /**
     * require = 0 lets the mixin load even when this get signature is absent; the census then sees
     * no requests.
     */
    @Inject(method = "get(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;", at = @At("HEAD"), require = 0)
    private void evteTec$censusRequest(Identifier id, CallbackInfoReturnable<Optional<StructureTemplate>> cir) {
        if (StartCensus.ON) StartCensus.request(id);
    }

    @WrapMethod(method = "tryLoad", require = 0)
    private Optional<StructureTemplate> evteTec$censusLoad(
            Identifier id,
            Operation<Optional<StructureTemplate>> original
    ) {
        // When the census is off the original runs directly, with no clock reads.
        if (!StartCensus.ON) return original.call(id);
        long t0 = System.nanoTime();
        try {
            // The finally block reports the load even when the original throws, so failed loads
            // are timed as well.
            return original.call(id);
        } finally {
            StartCensus.loaded(id, System.nanoTime() - t0);
        }
    }
}
