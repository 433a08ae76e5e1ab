/*
 * Makes ChunkMap.move(player) iterate tracker candidates from a per-ChunkMap TrackIndex instead of
 * every value of entityMap. The addEntity and removeEntity hooks keep that index in step right
 * after the map is changed, and ChunkMapTrackedEntityMixin makes each tracker a TrackIndex.Handle.
 * When the index is missing or its size differs from entityMap, move() rebuilds it from the
 * vanilla iterator. A due consistency check that fails also triggers a rebuild. Any exception,
 * thread mismatch, unknown map type or repeated mismatch calls markBroken and detaches the index,
 * and from then on move() uses the plain vanilla iterator.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.TrackIndex;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Iterator;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serves the tracker candidates for {@code ChunkMap.move()} from a {@link TrackIndex}, and keeps the
 * index in sync at the places the game modifies the set of trackers: {@code entityMap.put/remove} in
 * {@code addEntity}/{@code removeEntity}. On any trouble it falls back to the vanilla iteration.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapTrackIndexMixin {

    /**
     * Declared raw; the add hook looks up the tracker that was just stored under the entity's id
     * and expects a TrackIndex.Handle.
     */
    @Shadow
    @Final
    private Int2ObjectMap entityMap;

    /**
     * Created lazily by the first move() that runs with the index enabled. It is null while the
     * index is off, broken or detached, and both hooks then do nothing.
     */
    @Unique
    private TrackIndex evteTec$trackIdx;

    @Inject(method = "addEntity(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;put(ILjava/lang/Object;)Ljava/lang/Object;", shift = At.Shift.AFTER),
            require = 0)
    private void evteTec$trackAdd(Entity entity, CallbackInfo ci) {
        TrackIndex idx = this.evteTec$trackIdx;
        // Once broken, adds are skipped; the next move() sees the broken flag and detaches the
        // index.
        if (idx == null || TrackIndex.broken) {
            return;
        }
        try {
            // The injection runs after put(), so this reads back the tracker that vanilla just
            // stored for this entity.
            Object tracked = this.entityMap.get(entity.getId());
            if (!(tracked instanceof TrackIndex.Handle handle) || !idx.add(handle)) {
                TrackIndex.markBroken("a new tracker does not carry the hooks of this mod");
            }
        } catch (Throwable t) {
            TrackIndex.markBroken(t.toString());
        }
    }

    @Inject(method = "removeEntity(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;remove(I)Ljava/lang/Object;", shift = At.Shift.AFTER),
            require = 0)
    private void evteTec$trackRemove(Entity entity, CallbackInfo ci) {
        TrackIndex idx = this.evteTec$trackIdx;
        if (idx == null) {
            return;
        }
        try {
            // Unlike the add hook, this runs whenever an index exists, even after it was marked
            // broken.
            idx.remove(entity);
        } catch (Throwable t) {
            TrackIndex.markBroken(t.toString());
        }
    }

    /** Drops the index and detaches it from everything it is attached to. */
    @Unique
    private void evteTec$trackDetach() {
        TrackIndex idx = this.evteTec$trackIdx;
        if (idx != null) {
            // The field is cleared before detachAll(), so it is already null even if detaching
            // throws.
            this.evteTec$trackIdx = null;
            idx.detachAll();
        }
    }

    @WrapOperation(method = "move(Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/objects/ObjectCollection;iterator()Lit/unimi/dsi/fastutil/objects/ObjectIterator;"),
            require = 0)
    private ObjectIterator evteTec$trackCandidates(ObjectCollection values, Operation<ObjectIterator> original,
                                                        @Local(argsOnly = true) ServerPlayer player) {
        if (!OmgOpt.entityTrackIndex || TrackIndex.broken) {
            evteTec$trackDetach(); // index off or broken: drop it and iterate as vanilla
            return original.call(values);
        }
        // A player without a connection, or a ChunkMap missing the invoker, gets the vanilla
        // iterator but keeps the index.
        if (player.connection == null || !(this instanceof ChunkMapAccessor accessor)) {
            return original.call(values);
        }
        try {
            Thread thread = Thread.currentThread();
            TrackIndex idx = this.evteTec$trackIdx;
            if (idx != null && idx.owner() != thread) {
                // the index belongs to the thread that built it
                TrackIndex.markBroken("move() was called from a thread other than the one that built the index");
                evteTec$trackDetach();
                return original.call(values);
            }
            // the hash table of the entity map, which fixes its visiting order
            int[] table = TrackIndex.tableOf(this.entityMap);
            if (table == null) {
                TrackIndex.markBroken("the entity map is not fastutil's Int2ObjectOpenHashMap, whose visiting order is known");
                evteTec$trackDetach();
                return original.call(values);
            }
            int expected = this.entityMap.size();
            // A size that differs from entityMap means an add or remove was missed, so the index
            // is rebuilt before it is used.
            boolean rebuild = idx == null || idx.size() != expected;
            if (!rebuild && idx.checkDue()) {
                if (!idx.check()) {
                    // The index gives up when it is already broken or when noteResync() exceeds 3.
                    // Otherwise the mismatch only forces a rebuild.
                    if (TrackIndex.broken || idx.noteResync() > 3) {
                        // repeated mismatches: give up and stay vanilla
                        TrackIndex.markBroken("the index differed from the game's trackers four times");
                        evteTec$trackDetach();
                        return original.call(values);
                    }
                    rebuild = true; // mismatch: rebuild the index
                }
            }
            if (rebuild) {
                if (idx == null) {
                    idx = new TrackIndex(thread);
                }
                // rebuilt from the trackers in the map's own visiting order
                if (!idx.rebuild(original.call(values), expected, table)) {
                    evteTec$trackDetach();
                    idx.detachAll(); // also covers a freshly built index that was never stored
                    return original.call(values);
                }
                this.evteTec$trackIdx = idx;
            }
            // The cap is the view distance in blocks; for example, 10 chunks gives 160.0.
            double cap = accessor.evteTec$getPlayerViewDistance(player) * 16.0;
            boolean verify = OmgOpt.entityTrackVerify;
            // With verification on, a second vanilla iterator is passed for comparison. A null
            // result means the index could not serve this player, so it is dropped.
            ObjectIterator<Object> candidates = idx.candidates(player, cap, verify, table,
                    verify ? original.call(values) : null);
            if (candidates != null) {
                return candidates;
            }
            evteTec$trackDetach();
            return original.call(values);
        } catch (Throwable t) {
            TrackIndex.markBroken(t.toString());
            evteTec$trackDetach();
            return original.call(values);
        }
    }
}
