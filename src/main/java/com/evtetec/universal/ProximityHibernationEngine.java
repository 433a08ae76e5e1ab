package com.evtetec.universal;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Distance hibernation: structure work far from every player is skipped,
 * work near a player keeps running.
 */
public final class ProximityHibernationEngine {

    public static final double DEFAULT_ACTIVATION_RADIUS_SQ = 192.0 * 192.0;
    public static final AtomicLong HIBERNATED_STRUCTURE_TICKS = new AtomicLong();
    public static final AtomicLong ACTIVE_PROXIMITY_TICKS = new AtomicLong();

    private ProximityHibernationEngine() {
    }

    /**
     * Returns true if a player is within the activation radius.
     *
     * <p>Uses {@link ServerLevel#getNearestPlayer}, which scans the level's player list,
     * so the cost stays O(player_count).
     */
    public static boolean isPlayerNearby(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        // Nearest player within 256 blocks, spectators included, or null.
        Player nearest = level.getNearestPlayer(
                pos.getX(), pos.getY(), pos.getZ(), 16.0 * 16.0, false);
        // No player within 256 blocks counts as a hibernated tick.
        if (nearest == null) {
            HIBERNATED_STRUCTURE_TICKS.incrementAndGet();
            return false;
        }

        // Exact squared distance for the final gate, so the radius is a real radius.
        double distSq = nearest.distanceToSqr(pos.getX(), pos.getY(), pos.getZ());
        // getNearestPlayer already limits to 256 blocks (radius 16×16), and the activation radius
        // is 192, so this check narrows the result: a player 200 blocks away is found but still
        // counts as hibernated.
        if (distSq <= DEFAULT_ACTIVATION_RADIUS_SQ) {
            ACTIVE_PROXIMITY_TICKS.incrementAndGet();
            return true;
        }

        HIBERNATED_STRUCTURE_TICKS.incrementAndGet();
        return false;
    }
}
