/*
 * Mixin on Entity that lets a portal prefetch module observe and steer portal travel, and that
 * stores a per-entity hold window made of a first and a last value, read and replaced through
 * PortalHoldHolder. Both wrappers take a PortalPrefetch.Track from the PortalProcessor passed to
 * them. If the module's flags are off, the original call runs untouched. The second wrapper also
 * falls back to the plain search when the track lookup fails.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.PortalHoldHolder;
import com.evtetec.opt.PortalPrefetch;
import com.evtetec.opt.PortalTrackHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.injection.At;

/**
 * Portal prefetch hooks in {@code Entity.handlePortal}:
 *  - {@code processPortalTeleportation}: after each portal tick the outcome is
 *    handed to {@link PortalPrefetch#afterProcess}.
 *  - {@code getPortalDestination}: the destination search runs inside a
 *    {@link PortalPrefetch.Ctx}, is timed, and answers {@code null} while it is held.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.entity.Entity.class)
public abstract class EntityPortalPrefetchMixin implements PortalHoldHolder {

    // per-entity portal hold window, see PortalHoldHolder
    @org.spongepowered.asm.mixin.Unique
    private long evteTec$holdFirst = -4611686018427387904L;
    /**
     * Starts at the same value as holdFirst.
     */
    @org.spongepowered.asm.mixin.Unique
    private long evteTec$holdLast = -4611686018427387904L;

    @Override public long evteTec$holdFirst() { return this.evteTec$holdFirst; }
    @Override public long evteTec$holdLast() { return this.evteTec$holdLast; }
    /**
     * Replaces both ends of the window in one call.
     */
    @Override public void evteTec$holdSet(long first, long last) {
        this.evteTec$holdFirst = first; this.evteTec$holdLast = last;
    }

    @WrapOperation(method = "handlePortal", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/PortalProcessor;processPortalTeleportation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;Z)Z"),
        require = 0)
    private boolean evteTec$portalProcess(PortalProcessor proc, ServerLevel level, Entity entity, boolean canUse,
            Operation<Boolean> original) {
        // Sampled before the original call, so afterProcess gets the inside-portal state as it was
        // before this tick's processing.
        boolean wasInside = proc.isInsidePortalThisTick();
        boolean go = original.call(proc, level, entity, canUse);
        if (PortalPrefetch.enabled) {
            try {
                // The track is fetched anew on each call. Go is returned unchanged whatever
                // afterProcess does.
                PortalPrefetch.afterProcess(((PortalTrackHolder) (Object) proc).evteTec$portalTrack(), proc, level,
                        entity, canUse, go, wasInside);
            } catch (Throwable t) { // a failing hook must never break the portal tick
                PortalPrefetch.error(t, "processPortalTeleportation wrap");
            }
        }
        return go;
    }

    @WrapOperation(method = "handlePortal", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/PortalProcessor;getPortalDestination(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/level/portal/TeleportTransition;"),
        require = 0)
    private TeleportTransition evteTec$portalSearch(PortalProcessor proc, ServerLevel level, Entity entity,
            Operation<TeleportTransition> original) {
        // With both flags off, there is no context, timing or track lookup.
        if (!PortalPrefetch.enabled && !PortalPrefetch.verify) {
            return original.call(proc, level, entity);
        }
        PortalPrefetch.Track tr;
        try {
            tr = ((PortalTrackHolder) (Object) proc).evteTec$portalTrack();
        } catch (Throwable t) {
            // Without a track, the search runs as if both flags were off.
            PortalPrefetch.error(t, "getPortalDestination wrap");
            return original.call(proc, level, entity);
        }
        // The previous context is kept and handed back to exit below, so a search nested in
        // another search restores the outer context.
        PortalPrefetch.Ctx prev = PortalPrefetch.enter(level, entity, tr);
        long t0 = System.nanoTime();
        try {
            TeleportTransition result = original.call(proc, level, entity);
            // The elapsed time covers only the original search. afterSearch is skipped when the
            // search throws.
            PortalPrefetch.afterSearch(level, entity, System.nanoTime() - t0, result, tr);
            return result;
        } catch (PortalPrefetch.Hold hold) {
            // search held: no destination this tick
            PortalPrefetch.held(tr, entity);
            // Only Hold is caught here. Any other exception propagates after exit has run.
            return null;
        } finally {
            PortalPrefetch.exit(prev);
        }
    }
}
