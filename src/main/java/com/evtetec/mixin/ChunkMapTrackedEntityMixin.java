package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.TrackIndex;

import java.util.Set;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes TrackedEntity internals to {@link TrackIndex} and keeps its seen flags in sync. Also adds:
 *
 * <ol>
 *   <li><b>Range-cull fast path</b> in {@code updatePlayer}: a player out of range is removed and the
 *       vanilla update is skipped.
 *       </li>
 *   <li>{@code getEffectiveRange}: for entities without passengers the result is the scaled own
 *       range, so the passenger scan only runs for vehicles.
 *       </li>
 * </ol>
 */
@Mixin(targets = "net/minecraft/server/level/ChunkMap$TrackedEntity")
public abstract class ChunkMapTrackedEntityMixin implements TrackIndex.Handle {

    @Shadow
    @Final
    private Entity entity;

    @Shadow
    @Final
    private int range;

    @Shadow
    @Final
    private Set<ServerPlayerConnection> seenBy;

    /**
     * Never called: Mixin replaces this body with the target method, and the AssertionError only
     * shows if shadowing failed.
     */
    @Shadow
    private int scaledRange(int range) {
        throw new AssertionError();
    }

    @Shadow
    private int getEffectiveRange() {
        throw new AssertionError();
    }

    @Shadow
    public abstract void removePlayer(ServerPlayer player);

    @Override
    public Entity evteTec$trackedEntity() {
        return this.entity;
    }

    @Override
    public boolean evteTec$seenByAny() {
        return !this.seenBy.isEmpty();
    }

    @Override
    public boolean evteTec$seenBy(ServerPlayer player) {
        return this.seenBy.contains(player.connection);
    }

    @Override
    public int evteTec$trackRange() {
        return this.range;
    }

    @Override
    public int evteTec$scaled(int base) {
        return this.scaledRange(base);
    }

    @Override
    public int evteTec$effectiveRange() {
        return this.getEffectiveRange();
    }

    /** Tells the entity's index whether any player currently sees it. */
    @Unique
    private void evteTec$syncSeen() {
        if (this.entity instanceof TrackIndex.Slot slot) {
            TrackIndex idx = slot.evteTec$trackIndex();
            if (idx != null) {
                idx.setSeen(this.entity, !this.seenBy.isEmpty());
            }
        }
    }

    /**
     * Both the update and the remove hooks run at TAIL so the flag reflects seenBy after vanilla
     * has changed it.
     */
    @Inject(method = "updatePlayer", at = @At("TAIL"), require = 0)
    private void evteTec$seenAfterUpdate(ServerPlayer player, CallbackInfo ci) {
        this.evteTec$syncSeen();
    }

    @Inject(method = "removePlayer", at = @At("TAIL"), require = 0)
    private void evteTec$seenAfterRemove(ServerPlayer player, CallbackInfo ci) {
        this.evteTec$syncSeen();
    }

    /** For entities without passengers, the effective range is the scaled own tracking range. */
    @Inject(method = "getEffectiveRange", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastEffectiveRange(CallbackInfoReturnable<Integer> cir) {
        if (OmgOpt.entityTrackingOpt && !this.entity.isVehicle()) {
            cir.setReturnValue(this.scaledRange(this.range));
        }
    }

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastUpdatePlayer(ServerPlayer player, CallbackInfo ci) {
        if (!OmgOpt.entityTrackingOpt) {
            return;
        }
        // These cases return without cancelling, so vanilla still handles self-tracking and
        // players without a connection.
        if (player == this.entity || player.connection == null) {
            return; // the entity itself or a player without connection: left to vanilla
        }
        if (player.level() != this.entity.level()) {
            // a player in another level never sees the entity
            if (!this.seenBy.isEmpty()) {
                this.removePlayer(player);
            }
            ci.cancel();
            return;
        }
        double dx = player.getX() - this.entity.getX();
        double dz = player.getZ() - this.entity.getZ();
        // This cast assumes the entity's level is a ServerLevel, which holds for server-side
        // trackers.
        ChunkMap chunkMap = ((ServerLevel) this.entity.level()).getChunkSource().chunkMap;
        if (!(chunkMap instanceof ChunkMapAccessor accessor)) {
            return;
        }
        int viewDistance = accessor.evteTec$getPlayerViewDistance(player);
        double maxViewRange = viewDistance * 16.0;
        // Each axis is tested separately against a square first, which is cheaper than the squared
        // distance; for example, a dx of 200 fails a 160-block view range.
        if (Math.abs(dx) > maxViewRange || Math.abs(dz) > maxViewRange) {
            // outside the player's view square: not visible, vehicles included
            if (!this.seenBy.isEmpty()) {
                this.removePlayer(player);
            }
            OmgOpt.TRACKED_ENTITY_FAST_CULLED.incrementAndGet();
            ci.cancel();
            return;
        }
        // horizontal squared distance against the smaller of tracking range and view range
        double distSq = dx * dx + dz * dz;
        // This matches fastEffectiveRange for non-vehicles without going through that hook.
        int effectiveRange = !this.entity.isVehicle() ? this.scaledRange(this.range) : this.getEffectiveRange();
        double allowedRange = Math.min((double) effectiveRange, maxViewRange);
        // Both distances are squared, so no square root is taken; an allowed range of 64 compares
        // distSq against 4096.
        if (distSq > allowedRange * allowedRange) {
            if (!this.seenBy.isEmpty()) {
                this.removePlayer(player);
            }
            OmgOpt.TRACKED_ENTITY_FAST_CULLED.incrementAndGet();
            ci.cancel();
        }
        // players in range go on to the vanilla update
    }
}
