package com.evtetec.v263;

import com.evtetec.opt.OmgOpt;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Bounded mob-cap counting for Minecraft 26.3, where {@code NaturalSpawner.createState} takes the
 * level and reads its entities itself. mixin/v263/ServerChunkCacheMobCountBoundMixin arms the bound
 * around that call; mixin/v263/NaturalSpawnerMobCountBoundMixin then hands createState only the
 * entities within {@code universal.mobcount_bound.distance} blocks of a player (as the 26.2
 * mixin/ServerChunkCacheMobCountBoundMixin does).
 */
public final class MobCountBound {

    /**
     * This type test matches every entity, so only the box and the predicate below narrow what
     * getEntities returns.
     */
    private static final EntityTypeTest<Entity, Entity> ALL_ENTITIES = EntityTypeTest.forClass(Entity.class);

    /** The level whose count is bounded on this thread, or null. */
    private static final ThreadLocal<ServerLevel> ARMED = new ThreadLocal<>();

    private MobCountBound() {
    }

    /**
     * The bound is per thread and must be paired with disarm on the same thread. Only calls made
     * on the arming thread, for this level, are bounded.
     */
    public static void arm(ServerLevel level) {
        ARMED.set(level);
    }

    public static void disarm() {
        ARMED.remove();
    }

    /** The entities near the players of {@code level} when the bound is armed for it, else null. */
    public static List<Entity> entities(ServerLevel level) {
        // This compares by identity, so a level other than the armed one falls back to null.
        if (ARMED.get() != level) return null;
        final List<ServerPlayer> players = level.players();
        // With no players there is no box to draw, so the result is null, as when unarmed.
        if (players.isEmpty()) return null;
        final List<Entity> out = nearPlayers(level, players, OmgOpt.mobCountBoundDistance);
        OmgOpt.MOBCOUNT_SWAPPED.incrementAndGet();
        OmgOpt.MOBCOUNT_SWAPPED_ENTITIES.addAndGet(out.size());
        return out;
    }

    /** A full-height square of 2r around each player; an entity in several boxes counts once, dragon parts not at all. */
    private static List<Entity> nearPlayers(ServerLevel level, List<ServerPlayer> players, int r) {
        final double minY = level.getMinY();
        // The top block at getMaxY reaches up to getMaxY + 1, so the box includes its full height.
        final double maxY = level.getMaxY() + 1;
        final List<Entity> out = new ArrayList<>(512);
        // One player's box cannot yield an entity twice, so the identity set is only built for two
        // or more players.
        final ReferenceOpenHashSet<Entity> seen = players.size() > 1 ? new ReferenceOpenHashSet<>() : null;
        for (ServerPlayer p : players) {
            // With r = 128 and a player at x = 10, the box spans x from -118 to 138.
            final AABB box = new AABB(p.getX() - r, minY, p.getZ() - r, p.getX() + r, maxY, p.getZ() + r);
            // seen.add runs only after the dragon-part test, so parts are never recorded. Matching
            // entities are appended straight into out.
            level.getEntities(ALL_ENTITIES, box, e -> !OmgOpt.isDragonPart(e) && (seen == null || seen.add(e)), out);
        }
        return out;
    }
}
