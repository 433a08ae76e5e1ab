package com.evtetec.compat.lithostitched;

import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.phys.Vec3;

/**
 * The value computations of {@code EnvironmentAttributeSystem.ValueSampler}, which Lithostitched
 * makes costly (mixin/EnvironmentAttributeSystemValueSamplerMixin): each sampler keeps its last
 * positional answer (with its position) and its last dimension answer for the sampler's
 * {@code cacheTickId}; a repeat within the same tick id is answered from it, anything else runs the
 * original computation. With {@code universal.lithostitched_verify} the original also runs on a
 * repeat, its answer is used and a difference is counted.
 */
public final class LithostitchedOpt {

    /** One sampler's last answers. */
    private static final class Slot {
        /**
         * Integer.MIN_VALUE marks a slot with no answer yet. Only a cacheTickId of that value
         * would match it.
         */
        int tick = Integer.MIN_VALUE;
        /**
         * Only one position is kept. Any other position, even within the same tick id, runs the
         * original and replaces it.
         */
        double x, y, z;
        Object value;
        int dimensionTick = Integer.MIN_VALUE;
        Object dimensionValue;
    }

    /**
     * Weak keys: a slot is dropped once its sampler is no longer reachable. The map is per thread,
     * so there is no locking.
     */
    private static final ThreadLocal<Map<Object, Slot>> SLOTS = ThreadLocal.withInitial(WeakHashMap::new);

    private LithostitchedOpt() {
    }

    @SuppressWarnings("unchecked")
    public static <V> V handleComputePositional(Object sampler, EnvironmentAttribute<V> attribute, V baseValue,
                                                List<EnvironmentAttributeLayer<V>> layers, int cacheTickId,
                                                Vec3 pos, SpatialAttributeInterpolator biomeInterpolator,
                                                Operation<V> original) {
        if (!OmgOpt.lithostitchedOpt) return original.call(sampler, pos, biomeInterpolator);
        final Slot slot = SLOTS.get().computeIfAbsent(sampler, s -> new Slot());
        // A hit needs the same tick id and exactly equal coordinates; a position that differs in
        // any way is a miss.
        if (slot.tick == cacheTickId && slot.x == pos.x() && slot.y == pos.y() && slot.z == pos.z()) {
            OmgOpt.LITHOSTITCHED_OPT_CALLS.incrementAndGet();
            if (!OmgOpt.lithostitchedVerify) return (V) slot.value;
            final V real = original.call(sampler, pos, biomeInterpolator);
            verified(slot.value, real);
            // On a verified repeat the original's answer is kept, not the remembered one.
            slot.value = real;
            return real;
        }
        final V real = original.call(sampler, pos, biomeInterpolator);
        slot.tick = cacheTickId;
        slot.x = pos.x();
        slot.y = pos.y();
        slot.z = pos.z();
        slot.value = real;
        return real;
    }

    @SuppressWarnings("unchecked")
    public static <V> V handleComputeNotPositional(Object sampler, EnvironmentAttribute<V> attribute, V baseValue,
                                                   List<EnvironmentAttributeLayer<V>> layers, int cacheTickId,
                                                   Operation<V> original) {
        if (!OmgOpt.lithostitchedOpt) return original.call(sampler);
        final Slot slot = SLOTS.get().computeIfAbsent(sampler, s -> new Slot());
        // The dimension answer depends only on the tick id.
        if (slot.dimensionTick == cacheTickId) {
            OmgOpt.LITHOSTITCHED_OPT_CALLS.incrementAndGet();
            if (!OmgOpt.lithostitchedVerify) return (V) slot.dimensionValue;
            final V real = original.call(sampler);
            verified(slot.dimensionValue, real);
            slot.dimensionValue = real;
            return real;
        }
        final V real = original.call(sampler);
        slot.dimensionTick = cacheTickId;
        slot.dimensionValue = real;
        return real;
    }

    private static void verified(Object cached, Object real) {
        OmgOpt.LITHOSTITCHED_VERIFIED.incrementAndGet();
        // Objects.equals treats two nulls as equal and otherwise uses the value's own equals.
        if (!Objects.equals(cached, real)) OmgOpt.LITHOSTITCHED_MISMATCH.incrementAndGet();
    }
}
