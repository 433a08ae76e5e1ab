package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.SimulationEpoch;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.SimulationChunkTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bumps an epoch counter whenever a chunk's level change flips its block-ticking state.
 */
@Mixin(SimulationChunkTracker.class)
public abstract class SimulationChunkTrackerEpochMixin implements SimulationEpoch {

    /**
     * Holds each chunk's current level before setLevel changes it.
     */
    @Shadow @Final protected Long2ByteMap chunks;

    @Unique private final AtomicInteger evteTec$epoch = new AtomicInteger();

    /**
     * Runs at HEAD so chunks still holds the old level to compare with the new one.
     */
    @Inject(method = "setLevel(JI)V", at = @At("HEAD"), require = 0)
    private void evteTec$countTickingChange(long chunk, int level, CallbackInfo ci) {
        OmgOpt.DORMANT_TRACKER_CALLS.incrementAndGet();
        // The epoch moves only when block ticking turns on or off; a level change that keeps the
        // same ticking state leaves it as is.
        if (ChunkLevel.isBlockTicking(this.chunks.get(chunk)) != ChunkLevel.isBlockTicking(level)) {
            this.evteTec$epoch.incrementAndGet();
            OmgOpt.DORMANT_FLIPS.incrementAndGet();
        }
    }

    /**
     * Readers compare two epoch values to tell whether any ticking state flipped in between.
     */
    @Override
    public int evteTec$epoch() {
        return this.evteTec$epoch.get();
    }
}
