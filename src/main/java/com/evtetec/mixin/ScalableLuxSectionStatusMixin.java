package com.evtetec.mixin;

import com.evtetec.opt.DiagCounters;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops repeated {@code updateSectionStatus} calls on the Starlight light engine interface when the
 * status of a section has not changed since the last call.
 *
 * <p>Targets the concrete class directly: {@code remap=false}, {@code require=0} - a silent no-op
 * with other lighting mods.
 */
@Pseudo // the target class is absent without Starlight
@Mixin(targets = "ca/spottedleaf/starlight/common/light/vanillainterface/ThreadedLevelLightEngineVanillaInterface", remap = false)
public abstract class ScalableLuxSectionStatusMixin {

    /**
     * Keyed by packed section position, valued 0 unknown, 1 empty, 2 non-empty. One map per light
     * engine instance, shared by every thread calling into it.
     */
    @Unique
    private final Long2ByteOpenHashMap evteTec$statusCache = new Long2ByteOpenHashMap(2048);

    @Inject(
            method = "updateSectionStatus(Lnet/minecraft/core/SectionPos;Z)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void evteTec$cutDuplicateSectionStatus(
            final SectionPos sectionPos,
            final boolean empty,
            final CallbackInfo ci
    ) {
        // the same status already sent for this section is redundant
        if (sectionPos == null) {
            return; // no position: leave the call to the original
        }
        final long pos = sectionPos.asLong();
        // 1 = empty, 2 = non-empty
        final byte desired = empty ? (byte) 1 : (byte) 2;
        // Light updates can arrive from several threads and the fastutil map is not thread-safe,
        // so every read and write goes through this lock.
        synchronized (evteTec$statusCache) {
            final byte current = evteTec$statusCache.get(pos); // default return value is 0 = unknown
            if (current == desired) {
                DiagCounters.SLX_CUT.increment();
                ci.cancel();
            } else {
                // Past 16,384 entries the whole map is dropped instead of evicting one by one;
                // afterwards every section reads 0, so the next call for each goes through once.
                if (evteTec$statusCache.size() > 16_384) {
                    evteTec$statusCache.clear(); // cheap size cap - a miss costs just one update
                }
                evteTec$statusCache.put(pos, desired);
            }
        }
    }

    /**
     * Forgets the cached status entries of a chunk that is being lit again, so the next
     * {@code updateSectionStatus} for its sections always goes through.
     */
    @Inject(
            method = "lightChunk(Lnet/minecraft/world/level/chunk/ChunkAccess;Z)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            require = 0)
    private void evteTec$forgetChunkSections(
            final ChunkAccess chunk,
            final boolean excludeBlocks,
            final CallbackInfoReturnable<?> cir
    ) {
        try {
            DiagCounters.SLX_FORGOT.increment();
            // The block X and Z of the chunk are shifted right by 4 to give section coordinates,
            // for example block X 48 gives section 3.
            final int cx = chunk.getPos().getMinBlockX() >> 4;
            final int cz = chunk.getPos().getMinBlockZ() >> 4;
            final int minSection = chunk.getMinSectionY();
            final int maxSection = chunk.getMaxSectionY();
            synchronized (evteTec$statusCache) {
                // Both ends are inclusive, so every section Y of the chunk is removed, and none is
                // left to skip a status update after relighting.
                for (int y = minSection; y <= maxSection; y++) {
                    evteTec$statusCache.remove(SectionPos.asLong(cx, y, cz));
                }
            }
        } catch (final Throwable t) {
            synchronized (evteTec$statusCache) {
                evteTec$statusCache.clear(); // on any failure drop the whole cache
            }
        }
    }

    /**
     * Clears the cache on close so entries do not outlive the engine.
     */
    @Inject(method = "close()V", at = @At("HEAD"), require = 0)
    private void evteTec$onClose(final CallbackInfo ci) {
        synchronized (evteTec$statusCache) {
            evteTec$statusCache.clear();
        }
    }
}
