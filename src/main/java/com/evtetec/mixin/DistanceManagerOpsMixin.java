/*
 * Keeps, per distance-manager instance, a short log of chunk-level player changes made between
 * ticket updates, and exposes it through OmgDistanceOps. Each addPlayer, and each removePlayer
 * that leaves a chunk with no key in playersPerChunk, appends an entry. runAllUpdates clears the
 * log when it returns. The writers, the readers and the key walk all share one lock.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgDistanceOps;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(net.minecraft.server.level.DistanceManager.class)
public abstract class DistanceManagerOpsMixin implements OmgDistanceOps {

    /**
     * Map from a packed chunk position to the players counted there; its key set decides whether a
     * removal emptied a chunk, and it is what evteTec$otherSources walks.
     */
    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    private it.unimi.dsi.fastutil.longs.Long2ObjectMap<it.unimi.dsi.fastutil.objects.ObjectSet<net.minecraft.server.level.ServerPlayer>> playersPerChunk;

    /**
     * The log has four slots, but evteTec$opCount keeps counting past four, so a count above four
     * tells readers that only the first four entries were kept; for example, five adds before
     * runAllUpdates give a count of 5, with slots 0-3 holding the first four chunks.
     */
    @org.spongepowered.asm.mixin.Unique
    private long[] evteTec$opPos = new long[4];
    /**
     * Parallel to evteTec$opPos: true for an add and false for a removal.
     */
    @org.spongepowered.asm.mixin.Unique
    private boolean[] evteTec$opAdd = new boolean[4];
    @org.spongepowered.asm.mixin.Unique
    private int evteTec$opCount;
    @org.spongepowered.asm.mixin.Unique
    private Object evteTec$opLock = new Object();

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "addPlayer(Lnet/minecraft/core/SectionPos;Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL"), require = 0)
    private void evteTec$logAdd(SectionPos pos, ServerPlayer player, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Every add is logged, even when the chunk already had players.
        evteTec$log(pos.chunk().pack(), true);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "removePlayer(Lnet/minecraft/core/SectionPos;Lnet/minecraft/server/level/ServerPlayer;)V",
            at = @org.spongepowered.asm.mixin.injection.At("TAIL"), require = 0)
    private void evteTec$logRemove(SectionPos pos, ServerPlayer player, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        long packed = pos.chunk().pack();
        synchronized (evteTec$opLock) {
            // This runs at TAIL, after the player has left, so the removal is logged only when the
            // chunk key is gone from the map; removing one of several players in a chunk logs
            // nothing.
            if (!playersPerChunk.containsKey(packed)) {
                int n = evteTec$opCount;
                if (n < 4) {
                    evteTec$opPos[n] = packed;
                    evteTec$opAdd[n] = false;
                }
                evteTec$opCount = n + 1;
            }
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "runAllUpdates(Lnet/minecraft/server/level/ChunkMap;)Z",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
    private void evteTec$clearLog(ChunkMap chunkMap, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        synchronized (evteTec$opLock) {
            // Only the count is reset; old slot values stay in place but are overwritten before
            // any index below the new count is read again.
            evteTec$opCount = 0;
        }
    }

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$log(long packed, boolean add) {
        synchronized (evteTec$opLock) {
            int n = evteTec$opCount;
            if (n < 4) {
                evteTec$opPos[n] = packed;
                evteTec$opAdd[n] = add;
            }
            evteTec$opCount = n + 1;
        }
    }

    @Override
    public int evteTec$opCount() {
        synchronized (evteTec$opLock) {
            return evteTec$opCount;
        }
    }

    @Override
    public long evteTec$opPos(int i) {
        synchronized (evteTec$opLock) {
            // The index i must lie in 0-3, or the array access throws.
            return evteTec$opPos[i];
        }
    }

    @Override
    public boolean evteTec$opIsAdd(int i) {
        synchronized (evteTec$opLock) {
            return evteTec$opAdd[i];
        }
    }

    @Override
    public int evteTec$otherSources(long exclude, long[] out) {
        synchronized (evteTec$opLock) {
            try {
                int n = 0;
                it.unimi.dsi.fastutil.longs.LongIterator it1 = playersPerChunk.keySet().iterator();
                while (it1.hasNext()) {
                    long k = it1.nextLong();
                    if (k == exclude) {
                        continue;
                    }
                    if (n == out.length) {
                        return -1;
                    }
                    out[n++] = k;
                }
                return n;
            } catch (java.util.ConcurrentModificationException ex) {
                return -1;
            }
        }
    }
}
