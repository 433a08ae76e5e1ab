package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.SimulationEpoch;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.TickingTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A persistent epoch on every {@link TickingTracker} that advances only when a {@code setLevel} call
 * changes the chunk's full-status class ({@code ChunkLevel.m_287283_}).
 *
 * <p>Telemetry: every {@code setLevel} call bumps {@code OmgOpt.DORMANT_TRACKER_CALLS}; calls that change the
 * status class additionally bump {@code OmgOpt.DORMANT_FLIPS}.
 */
@Mixin(TickingTracker.class)
public abstract class TickingTrackerEpochMixin implements SimulationEpoch {

    /**
     * Read before the new level is stored, so the value found here is the level before this call.
     */
    @Shadow @Final protected Long2ByteMap f_184141_; // per-chunk levels

    @Unique private final AtomicInteger evteTec$epoch = new AtomicInteger();

    /**
     * The injection is at HEAD, so the epoch changes before setLevel stores the new level. require
     * = 0 leaves this injection optional.
     */
    @Inject(method = "setLevel(JI)V", at = @At("HEAD"), require = 0)
    private void evteTec$countTickingChange(long chunk, int level, CallbackInfo ci) {
        OmgOpt.DORMANT_TRACKER_CALLS.incrementAndGet();
        // A chunk that has no entry reads as the map's default return value.
        int oldLevel = f_184141_.get(chunk);
        // Only a change of the status class between the old and the new level counts as a flip.
        boolean entityChanged = ChunkLevel.m_287283_(oldLevel) != ChunkLevel.m_287283_(level);
        if (entityChanged) {
            // An AtomicInteger, so increments from different threads are not lost; on overflow it
            // wraps around to negative values.
            evteTec$epoch.incrementAndGet();
            OmgOpt.DORMANT_FLIPS.incrementAndGet();
        }
    }

    /** {@link SimulationEpoch}: the number of status-class flips seen so far, plus manual bumps. */
    @Override
    public int evteTec$epoch() { return evteTec$epoch.get(); }

    /** Advances the epoch without a level change. */
    @Override
    public void evteTec$bumpEpoch() { evteTec$epoch.incrementAndGet(); }
}
