/*
 * Measures, per ServerLevel, how often a block update is sent and how large Lithium's
 * active-navigation set is at that moment. The hook runs after each sendBlockUpdated returns,
 * reads the set size through ActiveNavigationsAccess, and adds it to counters that live on that
 * level instance. Every 600th call on a level prints one summary line for it.
 */
package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.ActiveNavigationsAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts how often {@code sendBlockUpdated} fires and samples the size of Lithium's
 * {@code activeNavigations} set on every call, logging the count together with the current,
 * average and maximum size every 600 calls.
 *
 * <p>Logs only with {@code -Dstructure_omg_optimization.active_nav_watch=true}. Observation only.
 */
@Mixin(ServerLevel.class)
public class ActiveNavigationsCounterMixin {

    /**
     * Read once when the class loads, so changing the property later has no effect;
     * Boolean.getBoolean is true only for the value "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("structure_omg_optimization.active_nav_watch");

    static {
        // Runs in class initialization, so the notice appears once per run and only when watching
        // is on.
        if (ENABLED) {
            EvteTecOptimization.LOGGER.info(
                    "[active-nav] watching sendBlockUpdated: calls, and the size of Lithium's activeNavigations");
        }
    }

    /**
     * Instance fields, so each ServerLevel keeps its own tally and its own 600-call cadence.
     */
    private long seenCalls;
    /**
     * Kept as a double so sumSetSize / samples gives a fractional average rather than a truncated
     * integer.
     */
    private double sumSetSize;
    private long samples;
    private long maxSetSize;
    /**
     * Failed reads still count toward seenCalls but are kept out of the sum, the sample count and
     * the maximum.
     */
    private long unreadable;

    @Inject(method = "sendBlockUpdated(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;I)V",
            at = @At("RETURN"))
    private void evteTec$countActiveNavigations(BlockPos pos, BlockState oldState, BlockState newState,
                                                     int flags, CallbackInfo ci) {
        // Disabled watching returns before any counter changes.
        if (!ENABLED) return;
        ServerLevel self = (ServerLevel) (Object) this;
        int size;
        try {
            size = ActiveNavigationsAccess.sizeOf(self);
        } catch (Throwable t) {
            size = -1;   // unreadable: keep counting calls, leave the size figure out
        }
        seenCalls++;
        if (size < 0) {
            unreadable++;
        } else {
            sumSetSize += size;
            samples++;
            // maxSetSize starts at 0, so a level whose set was always empty reports max 0.
            if (size > maxSetSize) maxSetSize = size;
        }
        // Example: with 600 calls and 3 failed reads, this logs at call 600 with samples 597 and 3
        // failures.
        if (seenCalls % 600 == 0) {
            // With no successful read the average would divide by zero, so the UNKNOWN line is
            // logged instead.
            if (samples == 0) {
                EvteTecOptimization.LOGGER.info(
                        "[active-nav] {} sendBlockUpdated calls | activeNavigations: UNKNOWN ({} reads failed - Lithium's set could not be read, so the size is NOT measured)",
                        seenCalls, unreadable);
            } else {
                // "now" is this call's read, so it shows -1 when this particular read failed even
                // though earlier ones succeeded.
                EvteTecOptimization.LOGGER.info(
                        "[active-nav] {} sendBlockUpdated calls | activeNavigations: now {}, avg {}, max {} | {} read(s) failed",
                        seenCalls, size, String.format("%.2f", sumSetSize / samples), maxSetSize, unreadable);
            }
        }
    }
}
