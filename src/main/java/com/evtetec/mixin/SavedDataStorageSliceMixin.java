/*
 * Spreads the saving of dirty saved data over several ticks. When slicing is on, the autosave gate
 * is enabled and the caller is the level or server save, the head of scheduleSave snapshots the
 * dirty entry types, registers one stepper in OmgOpt.SAVEDDATA_STEPS, runs the first step at once
 * and cancels the vanilla body. Each step encodes entries while the gate admits them, clears their
 * dirty flag and chains an IO write onto pendingWriteFuture. evteTec$pending being non-null marks
 * a running sweep. saveAndJoin drops any sweep and sets evteTec$joining, so its own scheduleSave
 * runs vanilla, then waits for all queued writes.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Slices the autosave of level/server saved data across ticks: instead of encoding every dirty
 * entry at once, {@code scheduleSave()} hands the dirty entries to a stepper that encodes them under
 * the autosave tick budget and queues each write on the IO pool. {@code saveAndJoin()} and callers
 * other than the level/server save keep vanilla behaviour.
 */
@Mixin(SavedDataStorage.class)
public abstract class SavedDataStorageSliceMixin {

    /**
     * Each step looks entries up here by type when it encodes them, so data changed after the
     * snapshot is encoded in its current state.
     */
    @Shadow @Final private Map<SavedDataType<?>, Optional<SavedData>> cache;
    @Shadow @Final private HolderLookup.Provider registries;
    /**
     * Every sliced write is chained onto this future, and the sliced scheduleSave returns it, so
     * callers wait for the writes queued so far.
     */
    @Shadow private java.util.concurrent.CompletableFuture<?> pendingWriteFuture;
    @Shadow private boolean closed;

    /** Dirty entries of the running sweep, or null when no sweep is active. */
    @Unique private ArrayList<SavedDataType<?>> evteTec$pending;
    /**
     * Index into evteTec$pending of the next entry to encode; it advances even for entries
     * skipped as clean or failed.
     */
    @Unique private int evteTec$pos;
    /**
     * Counts the step calls of the current sweep; beginSweep resets it and the completion log
     * reports it.
     */
    @Unique private int evteTec$ticks;
    @Unique private long evteTec$sweepNanos;

    /** Set while saveAndJoin runs, so the nested scheduleSave stays vanilla. */
    @Unique private boolean evteTec$joining;

    /** Another save was requested while a sweep was still running. */
    @Unique private boolean evteTec$pendingRestart;
    /**
     * Created once per storage and reused by later sweeps; the same instance is added and removed,
     * so the registry never holds two for one storage.
     */
    @Unique private OmgOpt.SavedDataStep evteTec$stepper;

    @Shadow protected abstract <T extends SavedData> CompoundTag encodeUnchecked(SavedDataType<T> dataType, SavedData data, net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> registryOps);
    @Shadow protected abstract void tryWrite(SavedDataType<?> dataType, CompoundTag tag);

    /**
     * Classifies the first caller outside {@code SavedDataStorage}: "level" for
     * {@code ServerLevel#saveLevelData}, "server" for {@code MinecraftServer#saveAllChunks}, null
     * for anything else (or if the stack cannot be walked).
     */
    @Unique
    private static String evteTec$gameCaller() {
        // Frames declared by SavedDataStorage are skipped, and the mixin's merged methods count
        // among them, so the first frame left is the code that requested the save.
        try {
            return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                    .filter(f -> f.getDeclaringClass() != SavedDataStorage.class)
                    .findFirst()
                    .map(f -> {
                        Class<?> c = f.getDeclaringClass();
                        String m = f.getMethodName();
                        // Only an exact class and method name match counts. A save started from
                        // MinecraftServer.saveAllChunks gives "server", while any other caller
                        // gives null and the save stays vanilla.
                        if (c == ServerLevel.class && m.equals("saveLevelData")) return "level";
                        if (c == MinecraftServer.class && m.equals("saveAllChunks")) return "server";
                        return null;
                    })
                    .orElse(null));
        } catch (Throwable t) {
            // A failed walk gives null, which makes scheduleSave fall back to vanilla rather than
            // fail.
            return null;
        }
    }

    /** Where the currently tracked sweep came from ("level" / "server"), for its completion line. */
    @Unique private String evteTec$sweepSource = "?";

    /** Tags encoded at sweep start, for the savedata_verify comparison. */
    @Unique private Map<SavedDataType<?>, CompoundTag> evteTec$vanillaTags;

    /**
     * With require = 0 the wrap is left out without error if the target method cannot be found.
     */
    @WrapMethod(method = "saveAndJoin()V", require = 0)
    private void evteTec$joinWrap(Operation<Void> original) {
        // The finally block clears this flag even when the vanilla save throws, so later autosaves
        // can be sliced again.
        evteTec$joining = true;
        try {
            // drop any running sweep; vanilla's save inside saveAndJoin writes everything still dirty
            evteTec$pending = null;
            evteTec$pendingRestart = false;
            if (evteTec$stepper != null) {
                // Unregistering the stepper stops any later step from encoding the dropped sweep
                // after this flush.
                OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
            }
            original.call();
            CompletableFuture<?> f = pendingWriteFuture;
            // The join happens only when sliced writes may sit on the future. A failed earlier
            // write surfaces as a RuntimeException from join and is logged instead of rethrown.
            if (f != null && (OmgOpt.savedDataSlice || OmgOpt.savedDataEverSwept)) {
                try {
                    f.join();
                } catch (RuntimeException e) {
                    EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] an earlier saved-data write failed: {}",
                            e.toString());
                }
            }
        } finally {
            evteTec$joining = false;
        }
    }

    @Inject(method = "scheduleSave()Ljava/util/concurrent/CompletableFuture;", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$sliceSchedule(CallbackInfoReturnable<CompletableFuture<?>> cir) {
        if (evteTec$joining) return;
        // If any of these checks fails, control reaches the cleanup below and the vanilla body
        // runs.
        if (!closed && !OmgOpt.saveUnsliced && OmgOpt.savedDataSlice && TickBudget.gate("autosave").enabled()) {
            String source = evteTec$gameCaller();
            // An unrecognised caller gets a plain vanilla save, and a running sweep is left as it
            // is.
            if (source == null) return;
            if (evteTec$pending != null) {
                // a sweep is still running: remember the request and restart once it completes
                evteTec$pendingRestart = true;
                // The restart happens when the running sweep finishes. Here the caller gets the
                // current write chain, or a completed future if there is none.
                cir.setReturnValue(pendingWriteFuture != null ? pendingWriteFuture
                        : CompletableFuture.completedFuture(null));
                return;
            }
            // With fewer than two dirty entries there is nothing worth slicing, so vanilla saves
            // them.
            if (!evteTec$beginSweep(source, false)) return;
            try {
                // The first step runs in the requesting tick, so a sweep begins writing at once.
                evteTec$step(false);
            } catch (Throwable t) {
                // Returning without a return value lets the vanilla body save whatever is still
                // dirty, so dropping the sweep loses no data.
                evteTec$pending = null;
                OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
                EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] the first step of the sliced saved-data sweep failed and the sweep was dropped: {}",
                        t.toString());
                return;
            }
            cir.setReturnValue(pendingWriteFuture);
            return;
        }
        // With slicing off or the storage closed, a running sweep is abandoned. Its unreached
        // entries are still dirty, so the vanilla save that follows writes them.
        evteTec$pending = null;
        evteTec$vanillaTags = null;
        evteTec$pendingRestart = false;
        if (evteTec$stepper != null) {
            OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
        }
    }

    /** Snapshots the dirty entries; a regular sweep needs at least two, a restart at least one. */
    @Unique
    private boolean evteTec$beginSweep(String source, boolean single) {
        ArrayList<SavedDataType<?>> dirty = new ArrayList<>();
        // Only present entries whose data is dirty are listed, in the cache's iteration order.
        cache.forEach((type, optional) -> optional.filter(SavedData::isDirty).ifPresent(data -> dirty.add(type)));
        // A regular request with one dirty entry fails 1 < 2 and stays vanilla. A restart with one
        // dirty entry passes 1 < 1 and starts a sweep.
        if (dirty.size() < (single ? 1 : 2)) return false;
        evteTec$sweepSource = source;
        evteTec$pending = dirty;
        evteTec$pos = 0;
        evteTec$ticks = 0;
        evteTec$sweepNanos = 0L;
        if (evteTec$stepper == null) {
            // The stepper catches every Throwable, so a failing step drops its sweep and
            // unregisters instead of propagating to whoever runs the registered steps.
            evteTec$stepper = drain -> {
                try {
                    evteTec$step(drain);
                } catch (Throwable t) {
                    evteTec$pending = null;
                    OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
                    EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] the sliced saved-data sweep failed and was dropped: {}",
                            t.toString());
                }
            };
        }
        OmgOpt.SAVEDDATA_STEPS.addIfAbsent(evteTec$stepper);
        return true;
    }

    /** Encodes entries of the running sweep until the gate's budget is used up (or all of them when draining). */
    @Unique
    private void evteTec$step(boolean drain) {
        ArrayList<SavedDataType<?>> list = evteTec$pending;
        if (list == null) return;
        // If the gate was switched off in the middle of a sweep, the sweep is abandoned. Unreached
        // entries stay dirty for the next save. A drain step ignores the gate.
        if (!drain && !TickBudget.gate("autosave").enabled()) {
            evteTec$pending = null;
            evteTec$vanillaTags = null;
            evteTec$pendingRestart = false;
            if (evteTec$stepper != null) {
                OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
            }
            return;
        }
        TickBudget.Gate gate = TickBudget.gate("autosave");
        // tickBegin and tickEnd bracket this step, so admit() measures the budget for this step
        // alone.
        gate.tickBegin();
        evteTec$ticks++;
        long t0 = System.nanoTime();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // The verify snapshot is taken only on the first step of a sweep, while evteTec$pos is
        // still 0.
        if (OmgOpt.savedDataVerify && evteTec$pos == 0) {
            evteTec$vanillaTags = evteTec$vanillaTags();
        }
        // A drain step encodes everything left. Otherwise admit() decides for each entry.
        // evteTec$pos advances before any skip, so a skipped entry is never retried in this sweep.
        while (evteTec$pos < list.size() && (drain || gate.admit())) {
            SavedDataType<?> type = list.get(evteTec$pos++);
            Optional<SavedData> optional = cache.get(type);
            // An entry removed, emptied or already saved clean since the snapshot is skipped. With
            // pending [A, B, C] and B saved elsewhere, only A and C are encoded.
            if (optional == null || optional.isEmpty() || !optional.get().isDirty()) continue;
            SavedData data = optional.get();
            long e0 = System.nanoTime();
            CompoundTag tag;
            try {
                tag = encodeUnchecked(type, data, ops);
            } catch (RuntimeException e) {
                EvteTecOptimization.LOGGER.error("[Structure OMG tick-budget] saved data '{}' could not be encoded for the autosave (it stays dirty): {}",
                        type, e.toString());
                continue;
            }
            // The flag is cleared only after encoding succeeded. An entry whose encode threw stays
            // dirty for a later save.
            data.setDirty(false);
            OmgOpt.SAVEDDATA_ENCODED.incrementAndGet();
            OmgOpt.SAVEDDATA_ENCODE_NANOS.addAndGet(System.nanoTime() - e0);
            if (OmgOpt.savedDataVerify) {
                OmgOpt.SAVEDDATA_VERIFY_ENTRIES.incrementAndGet();
                CompoundTag atSweepStart = evteTec$vanillaTags == null ? null
                        : evteTec$vanillaTags.get(type);
                // A mismatch only means the data changed between sweep start and this encode. It
                // is counted and logged, and the new tag is still written.
                if (atSweepStart != null && !tag.equals(atSweepStart)) {
                    EvteTecOptimization.LOGGER.info("[Structure OMG tick-budget] savedata_verify: {} changed between the sweep start and its encode; the current bytes are written",
                            type);
                    OmgOpt.SAVEDDATA_VERIFY_MISMATCH.incrementAndGet();
                }
            }
            // These copies are effectively final, so the write lambda can capture them.
            SavedDataType<?> writeType = type;
            CompoundTag writeTag = tag;
            SavedData writeData = data;
            // writes stay in order: each one is chained behind the previous write
            pendingWriteFuture = pendingWriteFuture.exceptionally(ex -> null).thenCompose(ignored -> {
                try {
                    return CompletableFuture.runAsync(() -> tryWrite(writeType, writeTag), Util.ioPool());
                } catch (RuntimeException e1) {
                    // If the write cannot be submitted to the IO pool, the data is marked dirty
                    // again so a later save retries it.
                    writeData.setDirty(true);
                    EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] saved data '{}' could not be queued for writing ({}); it stays dirty",
                            writeType, e1.toString());
                    return CompletableFuture.completedFuture(null);
                }
            });
        }
        gate.tickEnd();
        long spent = System.nanoTime() - t0;
        evteTec$sweepNanos += spent;
        OmgOpt.noteSavedDataTick(spent);
        // The sweep is done once every snapshot entry has been visited. The log reports the
        // snapshot size, which includes any skipped entries.
        if (evteTec$pos >= list.size()) {
            evteTec$pending = null;
            evteTec$vanillaTags = null;
            if (evteTec$stepper != null) {
                OmgOpt.SAVEDDATA_STEPS.remove(evteTec$stepper);
            }
            OmgOpt.SAVEDDATA_SWEEPS.incrementAndGet();
            OmgOpt.savedDataEverSwept = true;
            EvteTecOptimization.LOGGER.info("[Structure OMG tick-budget] saved data ({} storage): {} entries encoded over {} tick(s), {} ms in all, longest tick {} ms",
                    evteTec$sweepSource, list.size(), evteTec$ticks, evteTec$sweepNanos / 1_000_000L,
                    OmgOpt.SAVEDDATA_MAX_TICK_NANOS.get() / 1_000_000L);
            // A request that came in during the sweep starts a new sweep with single = true, so
            // one dirty entry is enough. That sweep is only registered here, and its first step
            // comes from the registry.
            if (evteTec$pendingRestart) {
                evteTec$pendingRestart = false;
                if (OmgOpt.savedDataSlice && TickBudget.gate("autosave").enabled() && !OmgOpt.saveUnsliced) {
                    evteTec$beginSweep(evteTec$sweepSource, true);
                }
            }
        }
    }

    /** Times vanilla's own collect of the dirty tags. */
    @WrapOperation(
            method = "scheduleSave()Ljava/util/concurrent/CompletableFuture;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/SavedDataStorage;collectDirtyTagsToSave()Ljava/util/Map;"),
            require = 0
    )
    private Map<SavedDataType<?>, CompoundTag> evteTec$timeVanillaCollect(SavedDataStorage self,
            Operation<Map<SavedDataType<?>, CompoundTag>> original) {
        // The timing is recorded in finally, so a collect that throws is still counted.
        long t0 = System.nanoTime();
        try {
            return original.call(self);
        } finally {
            long ns = System.nanoTime() - t0;
            OmgOpt.SAVEDDATA_VANILLA_COLLECTS.incrementAndGet();
            OmgOpt.SAVEDDATA_VANILLA_NANOS.addAndGet(ns);
            OmgOpt.noteSavedDataVanillaMax(ns);
        }
    }

    /** Encodes every dirty entry as it is now, for the savedata_verify comparison. */
    @Unique
    private Map<SavedDataType<?>, CompoundTag> evteTec$vanillaTags() {
        // Encodes every dirty entry in one go at sweep start, so enabling verify adds a full
        // encode pass to the first step.
        Map<SavedDataType<?>, CompoundTag> tags = new HashMap<>();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (Map.Entry<SavedDataType<?>, Optional<SavedData>> entry : cache.entrySet()) {
            Optional<SavedData> optional = entry.getValue();
            if (optional != null && !optional.isEmpty() && optional.get().isDirty()) {
                try {
                    tags.put(entry.getKey(), evteTec$encodeForVerify(entry.getKey(), optional.get(), ops));
                } catch (RuntimeException e) {
                    EvteTecOptimization.LOGGER.warn("[Structure OMG tick-budget] savedata_verify: cannot encode {} for the comparison: {}",
                            entry.getKey(), e.toString());
                }
            }
        }
        return tags;
    }

    /**
     * A failure here is caught by the caller, which logs it and leaves that type out of the map,
     * so that entry is not compared later.
     */
    @Unique
    private CompoundTag evteTec$encodeForVerify(SavedDataType<?> type, SavedData data, RegistryOps<Tag> ops) {
        return encodeUnchecked(type, data, ops);
    }
}
