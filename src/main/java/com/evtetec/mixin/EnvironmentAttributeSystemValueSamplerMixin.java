/*
 * Sends the sampler's positional computation, reached from getValue, and its dimension-level
 * computation, reached from getDimensionValue, through LithostitchedOpt along with the sampler's
 * attribute, base value, layers and cache tick id. Each handler also passes the original
 * operation, so LithostitchedOpt can still run the vanilla computation. With require = 0, a call
 * site that cannot be found leaves vanilla behaviour in place instead of failing the mixin.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.compat.lithostitched.LithostitchedOpt;

import java.util.List;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Routes the positional and dimension-level value computations of
 * {@code EnvironmentAttributeSystem.ValueSampler} through {@link LithostitchedOpt},
 * handing over the sampler's attribute, base value, layers and cache tick id.
 */
@Pseudo
@Mixin(targets = "net/minecraft/world/attribute/EnvironmentAttributeSystem$ValueSampler")
public abstract class EnvironmentAttributeSystemValueSamplerMixin<Value> {
    @Shadow @Final private EnvironmentAttribute<Value> attribute;
    @Shadow @Final private Value baseValue;
    @Shadow @Final private List<EnvironmentAttributeLayer<Value>> layers;
    /**
     * Not final, so the handlers read the tick id current at the moment the computation runs, not
     * a value captured earlier.
     */
    @Shadow private int cacheTickId;

    @WrapOperation(
        method = "getValue",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/attribute/EnvironmentAttributeSystem$ValueSampler;"
                     + "computeValuePositional(Lnet/minecraft/world/phys/Vec3;"
                     + "Lnet/minecraft/world/attribute/SpatialAttributeInterpolator;)"
                     + "Ljava/lang/Object;"),
        require = 0
    )
    private Value evteTec$wrapComputePositional(@Coerce Object sampler, Vec3 pos,
                                                     SpatialAttributeInterpolator biomeInterpolator,
                                                     Operation<Value> original) {
        // Position and biome interpolator are forwarded exactly as the wrapped call received them.
        return LithostitchedOpt.handleComputePositional(
            sampler,
            attribute,
            baseValue,
            layers,
            cacheTickId,
            pos,
            biomeInterpolator,
            original
        );
    }

    /**
     * Same hand-off for the non-positional path, just without position or interpolator.
     */
    @WrapOperation(
        method = "getDimensionValue",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/attribute/EnvironmentAttributeSystem$ValueSampler;"
                     + "computeValueNotPositional()Ljava/lang/Object;"),
        require = 0
    )
    private Value evteTec$wrapComputeNotPositional(@Coerce Object sampler,
                                                        Operation<Value> original) {
        return LithostitchedOpt.handleComputeNotPositional(
            sampler,
            attribute,
            baseValue,
            layers,
            cacheTickId,
            original
        );
    }
}
