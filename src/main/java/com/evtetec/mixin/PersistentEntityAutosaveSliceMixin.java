package com.evtetec.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.tickbudget.TickBudget;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Spreads the entity autosave across ticks.
 *
 * <p>Instead of storing every chunk at once, {@code autoSave} takes the set of chunks to save
 * and works it off as far as the "autosave" gate admits each tick. Chunks that show up while
 * the sweep runs are added to it.
 *
 * <p>With {@code OmgOpt.autosaveReconcile} each stored chunk's entity signature is remembered;
 * when the sweep ends, chunks whose signature changed, and chunks the sweep never saw, are
 * stored again. With the gate off or {@code OmgOpt.saveUnsliced} set, the vanilla autosave runs.
 * A {@code saveAll} drops any sweep in progress.
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class PersistentEntityAutosaveSliceMixin {

    @Shadow @Final private Long2ObjectMap<Visibility> chunkVisibility;
    @Shadow @Final private EntitySectionStorage<EntityAccess> sectionStorage;
    /**
     * Chunks the vanilla autosave would store; it is read again every step, so its contents may
     * differ between ticks.
     */
    @Shadow protected abstract LongSet getAllChunksToSave();
    @Shadow protected abstract boolean processChunkUnload(long chunkPos);
    @Shadow protected abstract boolean storeChunkSections(long chunkPos, Consumer<EntityAccess> output);

    /** When positive, caps the chunks stored per tick (system property
     *  {@code structure_omg_optimization.test_entity_sweep_per_tick}); 0 leaves it to the gate. */
    @Unique private static final int evteTec$TEST_PER_TICK =
            Integer.getInteger("structure_omg_optimization.test_entity_sweep_per_tick", 0);

    /** Chunk positions still to store in this sweep, or null when no sweep runs. */
    @Unique private LongLinkedOpenHashSet evteTec$pending;
    /** Set when an autosave arrives while a sweep is still running; a new sweep starts once it ends. */
    @Unique private boolean evteTec$pendingRestart;
    /**
     * Number of step calls the current sweep has taken, reported in the end-of-sweep log line.
     */
    @Unique private int evteTec$pendingTicks;
    /** Chunk key to entity signature at store time, compared again at the end of the sweep. */
    @Unique private Long2LongOpenHashMap evteTec$sigs;
    /** Chunks stored in this sweep when reconciling is off. */
    @Unique private LongOpenHashSet evteTec$savedChunks;
    /**
     * Chunks stored again by the reconcile pass in this sweep.
     */
    @Unique private int evteTec$resaved;
    /**
     * Size of the chunk set when the sweep began; logged only when neither signature map nor saved
     * set exists.
     */
    @Unique private int evteTec$initialCount;

    /**
     * Cancelling the vanilla autosave is what moves the work into the sweep; returning without
     * cancel leaves the vanilla path intact.
     */
    @Inject(method = "autoSave()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$sliceAutoSave(CallbackInfo ci) {
        // Gate off: drop any sweep and let the vanilla autosave run.
        if (!TickBudget.gate("autosave").enabled()) {
            evteTec$pending = null;
            evteTec$sigs = null;
            evteTec$savedChunks = null;
            evteTec$pendingRestart = false;
            return;
        }
        if (OmgOpt.saveUnsliced) {
            evteTec$pending = null;
            evteTec$sigs = null;
            evteTec$savedChunks = null;
            evteTec$pendingRestart = false;
            return;
        }
        // An empty but non-null pending set counts as no sweep running, so a new one starts
        // straight away.
        if (evteTec$pending != null && !evteTec$pending.isEmpty()) {
            // A sweep is still running; start another one once it ends.
            evteTec$pendingRestart = true;
            ci.cancel();
            return;
        }
        evteTec$startSweep();
        // The first slice runs in the same tick as the autosave request, not one tick later.
        evteTec$step(false);
        ci.cancel();
    }

    @Unique
    private void evteTec$startSweep() {
        LongSet all = getAllChunksToSave();
        evteTec$pending = new LongLinkedOpenHashSet(all);
        evteTec$initialCount = all.size();
        evteTec$pendingTicks = 0;
        // Exactly one of the two tracking structures exists per sweep, chosen by the reconcile
        // option at start time.
        evteTec$sigs = OmgOpt.autosaveReconcile ? new Long2LongOpenHashMap() : null;
        evteTec$savedChunks = OmgOpt.autosaveReconcile ? null : new LongOpenHashSet();
        evteTec$resaved = 0;
    }

    /** Continues a running sweep every tick. */
    @Inject(method = "tick()V", at = @At("TAIL"), require = 0)
    private void evteTec$autoSaveTick(CallbackInfo ci) {
        if (evteTec$pending != null) {
            // Turning the gate off mid-sweep abandons the remaining chunks instead of finishing
            // them.
            if (!TickBudget.gate("autosave").enabled()) { evteTec$pending = null; evteTec$sigs = null; evteTec$savedChunks = null; evteTec$pendingRestart = false; return; }
            evteTec$step(false);
        }
    }

    /** A full save stores everything itself, so any running sweep is dropped. */
    @Inject(method = "saveAll()V", at = @At("HEAD"), require = 0)
    private void evteTec$saveAllCoversPending(CallbackInfo ci) {
        evteTec$pending = null;
        evteTec$sigs = null;
        evteTec$savedChunks = null;
        evteTec$pendingRestart = false;
    }

    /**
     * Stores pending chunks while the gate admits them, or all of them when {@code flush} is set.
     * Finishes the sweep once nothing is left.
     */
    @Unique
    private void evteTec$step(boolean flush) {
        LongLinkedOpenHashSet pending = evteTec$pending;
        if (pending == null) return;
        // Add chunks that appeared since the sweep started and have not been stored in it yet.
        for (long chunk : getAllChunksToSave()) {
            if (!pending.contains(chunk)) {
                if (evteTec$sigs != null) {
                    if (!evteTec$sigs.containsKey(chunk)) pending.add(chunk);
                } else if (evteTec$savedChunks != null && !evteTec$savedChunks.contains(chunk)) {
                    pending.add(chunk);
                }
            }
        }
        TickBudget.Gate gate = TickBudget.gate("autosave");
        gate.tickBegin();
        evteTec$pendingTicks++;
        int i = 0;
        // flush ignores both the test cap and the gate; otherwise the test cap, when positive,
        // limits stores per tick before the gate is asked.
        while (!pending.isEmpty() && (flush || ((evteTec$TEST_PER_TICK <= 0 || i < evteTec$TEST_PER_TICK) && gate.admit()))) {
            i++;
            // Removing from the front keeps insertion order, so chunks from the initial set go
            // before those added later.
            long chunk = pending.removeFirstLong();
            evteTec$storeOne(chunk, true);
        }
        gate.tickEnd();
        if (pending.isEmpty()) {
            // Cleared before reconciling so a failure there still leaves no sweep running.
            evteTec$pending = null;
            evteTec$reconcile();
            int savedThisSweep = evteTec$sigs != null ? evteTec$sigs.size()
                    : (evteTec$savedChunks != null ? evteTec$savedChunks.size() : evteTec$initialCount);
            if (savedThisSweep > 0) {
                // Once per sweep, with the total time spent reconciling so far.
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG tick-budget] autosave: {} chunks with entities saved over {} tick(s), "
                                + "{} stored again because their entities changed during the sweep "
                                + "(the check itself: {} ms in all so far, longest {} ms)",
                        savedThisSweep, evteTec$pendingTicks, evteTec$resaved,
                        OmgOpt.AUTOSAVE_RECONCILE_NANOS.get() / 1_000_000L,
                        OmgOpt.AUTOSAVE_RECONCILE_MAX_NANOS.get() / 1_000_000L);
            }
            evteTec$savedChunks = null;
            if (evteTec$pendingRestart) {
                evteTec$pendingRestart = false;
                // The queued restart is dropped if the gate was turned off or unsliced saving was
                // chosen meanwhile.
                if (TickBudget.gate("autosave").enabled() && !OmgOpt.saveUnsliced) {
                    evteTec$startSweep();
                }
            }
        }
    }

    @Unique
    private void evteTec$storeOne(long chunk, boolean remember) {
        Long2LongOpenHashMap sigs = evteTec$sigs;
        // The signature is taken before storing, because storing a hidden chunk unloads it and its
        // sections may no longer be readable.
        long before = (sigs != null && remember) ? evteTec$signature(chunk) : 0L;
        if (chunkVisibility.get(chunk) == Visibility.HIDDEN) {
            processChunkUnload(chunk);
        } else {
            storeChunkSections(chunk, e -> {});
        }
        // Recorded even if storing changed nothing; a key present in the map is what marks the
        // chunk as already stored.
        if (sigs != null && remember) sigs.put(chunk, before);
        else if (evteTec$savedChunks != null && remember) evteTec$savedChunks.add(chunk);
    }

    /**
     * At the end of a sweep, stores again every visible chunk whose entity signature changed
     * since it was stored, and every chunk to save that the sweep never stored.
     */
    @Unique
    private void evteTec$reconcile() {
        Long2LongOpenHashMap sigs = evteTec$sigs;
        // Cleared up front so this pass runs at most once per sweep.
        evteTec$sigs = null;
        if (sigs == null || sigs.isEmpty()) return;
        long t0 = System.nanoTime();
        try {
            for (long chunk : sigs.keySet()) {
                // Hidden chunks were unloaded when stored, so there is nothing left to compare.
                if (chunkVisibility.get(chunk) == Visibility.HIDDEN) continue;
                // A read failure gives -1, which differs from a good earlier signature and forces
                // a store.
                if (evteTec$signature(chunk) != sigs.get(chunk)) {
                    storeChunkSections(chunk, e -> {});
                    evteTec$resaved++;
                    OmgOpt.AUTOSAVE_ENTITY_RESAVED.incrementAndGet();
                }
            }
            // Chunks the sweep never stored.
            for (long chunk : getAllChunksToSave()) {
                if (!sigs.containsKey(chunk)) {
                    if (chunkVisibility.get(chunk) == Visibility.HIDDEN) { processChunkUnload(chunk); } else { storeChunkSections(chunk, e -> {}); }
                    evteTec$resaved++;
                    OmgOpt.AUTOSAVE_ENTITY_RESAVED.incrementAndGet();
                }
            }
        } catch (RuntimeException e) {
            // Reconciling is best-effort; a failure only stops it.
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG tick-budget] autosave reconcile stopped: {}", e.toString());
        }
        // Measured even after an exception, so the reported totals include aborted passes.
        long reconcile = System.nanoTime() - t0;
        OmgOpt.AUTOSAVE_RECONCILE_NANOS.addAndGet(reconcile);
        OmgOpt.AUTOSAVE_RECONCILE_MAX_NANOS.accumulateAndGet(reconcile, Math::max);
    }

    /**
     * Order-independent checksum of the saveable entities in a chunk: the sum of mixed UUID
     * hashes combined with their count. {@code -1} if reading the sections fails.
     */
    @Unique
    private long evteTec$signature(long chunk) {
        long[] acc = new long[2]; // [hash sum, count]
        try {
            // Entities are summed, not chained, so iteration order within and across sections does
            // not change the result.
            sectionStorage.getExistingSectionsInChunk(chunk).forEach(s ->
                s.getEntities().filter(EntityAccess::shouldBeSaved).forEach(e -> {
                    UUID u = e.getUUID();
                    long m = u.getMostSignificantBits() * 0x9e3779b97f4a7c15L ^ u.getLeastSignificantBits();
                    m = (m ^ (m >>> 31)) * 0xbf58476d1ce4e5b9L; // mix the bits before summing
                    m ^= m >>> 29;
                    acc[0] += m;
                    acc[1]++;
                }));
        } catch (RuntimeException e) {
            return -1L;
        }
        // The count term separates sets whose hash sums collide, e.g. no entities gives 0 while a
        // read failure gives -1.
        return acc[0] * 31L + acc[1];
    }
}
