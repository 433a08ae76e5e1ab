/*
 * Bumps an epoch on the distance manager's ticking tracker at the start of each chunk-holder level
 * update, when ChunkLevel.m_287283_ differs for the old and new level. The tracker's kind is found
 * once per ChunkMap and cached. Only C2ME's NoOPTickingMap that also implements SimulationEpoch
 * enables the hook; any other kind leaves it inert for good. Calls and flips are counted.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.SimulationEpoch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.server.level.ChunkMap.class)
public abstract class ChunkMapBlockTickingEpochMixin {
    private static final String C2ME_TICKING_MAP = "com.ishland.c2me.notickvd.common.NoOPTickingMap";

    // 0 = not yet checked, 1 = C2ME no-op ticking map with an epoch, 2 = anything else
    @Unique private byte evteTec$trackerKind;

    @Inject(
        method = "updateChunkScheduling(JILnet/minecraft/server/level/ChunkHolder;I)Lnet/minecraft/server/level/ChunkHolder;",
        at = @At("HEAD"),
        require = 0)
    private void evteTec$countHolderLevelChange(long pos, int newLevel,
            net.minecraft.server.level.ChunkHolder holder, int oldLevel, CallbackInfoReturnable<net.minecraft.server.level.ChunkHolder> cir) {
        byte kind = evteTec$trackerKind;
        net.minecraft.server.level.TickingTracker tracker = null;
        if (kind == 0) {
            try {
                tracker = ((DistanceManagerAccessor) ((net.minecraft.server.level.ChunkMap) (Object) this).m_143145_())
                    .evteTec$tickingTracker();
                // Matching is by exact class name, so a subclass of the C2ME map counts as kind 2.
                kind = (byte) (tracker != null
                    && tracker.getClass().getName().equals(C2ME_TICKING_MAP)
                    && tracker instanceof SimulationEpoch ? 1 : 2);
            } catch (Throwable t) {
                // Any throwable during lookup also counts as kind 2, so a failed lookup is never
                // retried.
                kind = 2;
            }
            evteTec$trackerKind = kind;
        }
        // The kind is cached before this option is read, so turning dormantTickers on later still
        // works for kind 1.
        if (kind != 1 || !OmgOpt.dormantTickers) return;
        // Only the first call has the tracker in hand; later calls fetch it again.
        if (tracker == null) {
            tracker = ((DistanceManagerAccessor) ((net.minecraft.server.level.ChunkMap) (Object) this).m_143145_())
                .evteTec$tickingTracker();
        }
        OmgOpt.DORMANT_TRACKER_CALLS.incrementAndGet();
        // When both levels give the same value, the epoch is left alone and only the call is
        // counted.
        if (net.minecraft.server.level.ChunkLevel.m_287283_(oldLevel) != net.minecraft.server.level.ChunkLevel.m_287283_(newLevel)) {
            ((SimulationEpoch) tracker).evteTec$bumpEpoch();
            OmgOpt.DORMANT_FLIPS.incrementAndGet();
        }
    }

}
