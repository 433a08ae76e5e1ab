/*
 * Lets non-player server entities that sit still on the ground skip the block-effect pass, so it
 * runs on at most one tick in four while they stay in the same block. Before a skip,
 * evteTec$shouldSkipBlockCheck rules out any entity that is moving, burning, in water or lava,
 * freezing, hurt or dying, in powder snow, in a portal, under a non-zero stuck multiplier, inside
 * a non-air block, or standing on magma or a campfire. Two per-entity fields hold the block
 * position and the tick of the last check that ran. Any ruling-out state clears the tick, so the
 * next still tick runs the check again.
 */
package com.evtetec.mixin;

import com.evtetec.opt.OmgOpt;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityBlockCheckSmoothingMixin {

    /**
     * A non-empty deque means movement was recorded this tick, and the entity is treated as
     * moving.
     */
    @Shadow
    @Final
    private ArrayDeque<?> movementThisTick;

    @Shadow
    public int tickCount;

    @Shadow
    public int invulnerableTime;

    @Shadow
    public boolean isInPowderSnow;

    @Shadow
    public boolean wasInPowderSnow;

    @Shadow
    public PortalProcessor portalProcess;

    @Shadow
    protected Vec3 stuckSpeedMultiplier;

    @Shadow
    public abstract Level level();

    @Shadow
    public abstract Vec3 position();

    @Shadow
    public abstract Vec3 oldPosition();

    @Shadow
    public abstract Vec3 getDeltaMovement();

    @Shadow
    public abstract boolean onGround();

    @Shadow
    public abstract boolean isRemoved();

    @Shadow
    public abstract boolean isSpectator();

    @Shadow
    public abstract boolean isPassenger();

    @Shadow
    public abstract boolean isVehicle();

    @Shadow
    public abstract boolean isOnFire();

    @Shadow
    public abstract boolean isInLava();

    @Shadow
    public abstract boolean isInWater();

    @Shadow
    public abstract boolean isFreezing();

    @Shadow
    public abstract int getRemainingFireTicks();

    @Shadow
    public abstract BlockState getInBlockState();

    @Shadow
    public abstract BlockPos getOnPosLegacy();

    @Shadow
    public abstract int getBlockX();

    @Shadow
    public abstract int getBlockY();

    @Shadow
    public abstract int getBlockZ();

    /**
     * Cancelling at HEAD skips the whole applyEffectsFromBlocks body; require = 0 lets the mixin
     * apply even when that method is not found.
     */
    @Inject(method = "applyEffectsFromBlocks()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$smoothEntityBlockCheck(CallbackInfo ci) {
        if (evteTec$shouldSkipBlockCheck()) {
            OmgOpt.ENTITY_BLOCK_CHECKS_SKIPPED.incrementAndGet();
            ci.cancel();
        }
    }

    @Unique
    private boolean evteTec$shouldSkipBlockCheck() {
        // With the feature off, the vanilla pass always runs.
        if (!OmgOpt.entityBlockSmoothing) {
            return false;
        }

        Object self = this;
        // These entities never skip, and they return without clearing the stored tick.
        if (self instanceof Player || isRemoved() || isSpectator() || isPassenger() || isVehicle()) {
            return false;
        }

        var level = level();
        // Client-side levels always run the check.
        if (level == null || level.isClientSide()) {
            return false;
        }
        if (wasInPowderSnow || isInPowderSnow || portalProcess != null || !onGround()) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }
        if (movementThisTick != null && !movementThisTick.isEmpty()) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }

        Vec3 delta = getDeltaMovement();
        // The squared-speed limit 1.0E-4 means a speed below 0.01 blocks per tick; a delta of
        // (0.005, 0, 0.005) gives 5.0E-5 and passes.
        if (delta == null || delta.x * delta.x + delta.y * delta.y + delta.z * delta.z >= 1.0E-4) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }

        Vec3 pos = position();
        Vec3 oldPos = oldPosition();
        // The squared limit 1.0E-6 means the entity moved less than 0.001 blocks since its old
        // position.
        if (pos == null || oldPos == null || pos.distanceToSqr(oldPos) >= 1.0E-6) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }

        if (invulnerableTime > 0) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }
        if (self instanceof LivingEntity living && (living.hurtTime > 0 || living.deathTime > 0)) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }
        if (isOnFire() || isInLava() || isInWater() || isFreezing() || getRemainingFireTicks() > 0) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }
        // Any non-zero component of the stuck multiplier counts as slowed and rules out a skip.
        if (stuckSpeedMultiplier != null
                && (stuckSpeedMultiplier.x != 0.0D || stuckSpeedMultiplier.y != 0.0D || stuckSpeedMultiplier.z != 0.0D)) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }

        BlockState inBlock = getInBlockState();
        if (inBlock != null && !inBlock.isAir()) {
            evteTec$lastBlockCheckTick = -1;
            return false;
        }

        BlockPos onPos = getOnPosLegacy();
        if (onPos != null) {
            BlockState onBlock = level.getBlockState(onPos);
            // Magma and campfire blocks under the entity always force the check.
            if (onBlock != null
                    && !onBlock.isAir()
                    && (onBlock.getBlock() instanceof net.minecraft.world.level.block.MagmaBlock
                    || onBlock.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock)) {
                evteTec$lastBlockCheckTick = -1;
                return false;
            }
        }

        // A new block position is recorded together with this tick, and the check runs.
        long currentBlockPos = BlockPos.asLong(getBlockX(), getBlockY(), getBlockZ());
        if (currentBlockPos != evteTec$lastBlockCheckPos) {
            evteTec$lastBlockCheckPos = currentBlockPos;
            evteTec$lastBlockCheckTick = tickCount;
            return false;
        }

        int currentTick = tickCount;
        int lastTick = evteTec$lastBlockCheckTick;
        // Trace: a check runs at tick 100, ticks 101-103 skip (differences 1-3), and tick 104
        // gives a difference of 4, so it falls through, records 104 and runs. A stored -1, or a
        // tickCount below the stored tick, also falls through.
        if (lastTick != -1 && currentTick >= lastTick && currentTick - lastTick < 4) {
            return true;
        }

        evteTec$lastBlockCheckTick = currentTick;
        return false;
    }

    @Unique
    private long evteTec$lastBlockCheckPos = Long.MIN_VALUE;

    /**
     * The value -1 means no check is recorded, so the next qualifying tick runs the check and
     * records itself.
     */
    @Unique
    private int evteTec$lastBlockCheckTick = -1;
}
