package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Spreads the non-flush chunk autosave over several ticks under the autosave tick budget. Each chunk
 * holder is saved only if needed, in the same order as the snapshot taken at the start of the sweep.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapAutosaveSliceMixin {

    @Shadow
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;

    @Shadow
    @Final
    private Long2LongMap nextChunkSaveTime;

    @Shadow
    protected abstract boolean saveChunkIfNeeded(ChunkHolder holder, long time);

    @Unique
    private ChunkHolder[] evteTec$pendingHolders;

    @Unique
    private int evteTec$pendingPos;

    @Unique
    private int evteTec$pendingTicks;

    @Unique
    private long evteTec$pendingNow;

    /** An autosave arrived while the previous sweep was still running; start another one when it ends. */
    @Unique
    private boolean evteTec$pendingRestart;

    @Unique
    private int evteTec$pendingSaves;

    @Unique
    private long evteTec$maxUnitMs;

    @Unique
    private long evteTec$maxStepMs;

    /**
     * With require = 0, the mod still loads if this target is missing, and autosave then runs
     * unsliced as in vanilla.
     */
    @Inject(method = "saveAllChunks(Z)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$sliceChunkSave(boolean force, CallbackInfo ci) {
        // A flush, a disabled budget and the unsliced option all clear pending state before
        // returning, so that no stale sweep resumes later in a tick hook.
        if (force) { // flush: drop any pending sweep and let vanilla save everything
            evteTec$pendingHolders = null;
            evteTec$pendingRestart = false;
            return;
        }
        if (!TickBudget.gate("autosave").enabled()) {
            evteTec$pendingHolders = null;
            evteTec$pendingRestart = false;
            return;
        }
        if (OmgOpt.saveUnsliced) {
            evteTec$pendingHolders = null;
            evteTec$pendingRestart = false;
            return;
        }
        // Only one sweep runs at a time; overlapping autosaves collapse into a single restart flag
        // however many arrive.
        if (evteTec$pendingHolders != null) {
            evteTec$pendingRestart = true; // sweep still running; restart once it ends
            ci.cancel();
            return;
        }
        evteTec$startSweep();
        evteTec$step(false);
        ci.cancel();
    }

    @Unique
    private void evteTec$startSweep() {
        // Clearing the timers first makes every holder in the snapshot eligible for
        // saveChunkIfNeeded under the single sweep time.
        this.nextChunkSaveTime.clear(); // the full save supersedes the per-chunk save timers
        // The snapshot fixes the order and the length of the sweep; holders loaded after this
        // point wait for the next sweep.
        this.evteTec$pendingHolders = this.visibleChunkMap.values().toArray(new ChunkHolder[0]);
        this.evteTec$pendingPos = 0;
        this.evteTec$pendingTicks = 0;
        this.evteTec$pendingSaves = 0;
        this.evteTec$maxUnitMs = 0L;
        this.evteTec$maxStepMs = 0L;
        // one "now" for staleness across the whole sweep
        this.evteTec$pendingNow = Util.getMillis();
    }

    /**
     * The hook runs at the end of ChunkMap.tick, so each tick advances the sweep by at most one
     * step.
     */
    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"), require = 0)
    private void evteTec$chunkSaveTick(BooleanSupplier haveTime, CallbackInfo ci) {
        if (this.evteTec$pendingHolders == null) {
            return;
        }
        if (!TickBudget.gate("autosave").enabled()) { // budget turned off: drop the sweep
            this.evteTec$pendingHolders = null;
            this.evteTec$pendingRestart = false;
            return;
        }
        this.evteTec$step(false);
    }

    @Unique
    private void evteTec$step(boolean drain) {
        ChunkHolder[] holders = this.evteTec$pendingHolders;
        if (holders == null) {
            return;
        }
        TickBudget.Gate gate = TickBudget.gate("autosave");
        gate.tickBegin();
        long stepStart = System.nanoTime();
        this.evteTec$pendingTicks++;
        // A limit of 0 means no per-tick save cap; draining also sets the cap to 0 and skips the
        // gate, so every remaining holder is processed in one call.
        int savesLimit = drain ? 0 : OmgOpt.autosaveSavesPerTick;
        int saves = 0;
        // Without draining, the gate can stop the loop before the first holder, so a tick may make
        // no progress and the sweep then spans more ticks.
        while (this.evteTec$pendingPos < holders.length
                && (savesLimit <= 0 || saves < savesLimit) && (drain || gate.admit())) {
            ChunkHolder holder = holders[this.evteTec$pendingPos++];
            // a chunk holder unloaded since the snapshot no longer sits in visibleChunkMap
            if (this.visibleChunkMap.get(holder.getPos().pack()) != holder) {
                continue;
            }
            long t0 = System.nanoTime();
            if (this.saveChunkIfNeeded(holder, this.evteTec$pendingNow)) {
                saves++;
                this.evteTec$pendingSaves++;
                OmgOpt.AUTOSAVE_SAVES.incrementAndGet();
            }
            // longest single save of the sweep
            this.evteTec$maxUnitMs = Math.max(this.evteTec$maxUnitMs, (System.nanoTime() - t0) / 1_000_000L);
        }
        gate.tickEnd();
        this.evteTec$maxStepMs = Math.max(this.evteTec$maxStepMs, (System.nanoTime() - stepStart) / 1_000_000L);

        // An empty snapshot finishes on its first step and logs nothing.
        if (this.evteTec$pendingPos >= holders.length) {
            this.evteTec$pendingHolders = null;
            if (holders.length > 0) {
                EvteTecOptimization.LOGGER.info("[Structure OMG tick-budget] autosave (chunks): {} chunk holders checked over {} tick(s), {} chunks copied (limit per tick {}), longest single save {} ms, longest tick of the sweep {} ms",
                        holders.length, this.evteTec$pendingTicks, this.evteTec$pendingSaves,
                        OmgOpt.autosaveSavesPerTick == 0 ? "none" : OmgOpt.autosaveSavesPerTick,
                        this.evteTec$maxUnitMs, this.evteTec$maxStepMs);
            }
            // an autosave came in during the sweep: start the next one
            if (this.evteTec$pendingRestart) {
                this.evteTec$pendingRestart = false;
                // The conditions are checked again because they can change during a sweep; a
                // restart that is no longer allowed is dropped.
                if (TickBudget.gate("autosave").enabled() && !OmgOpt.saveUnsliced) {
                    // The new sweep only takes its snapshot here; its first step runs on the next
                    // tick hook.
                    this.evteTec$startSweep();
                }
            }
        }
    }
}
