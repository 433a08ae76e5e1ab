package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bounds mob-cap counting in {@code tickChunks}.
 *
 * <p>When bounding is enabled, more chunks are loaded than the configured threshold and players are
 * in the level, {@code NaturalSpawner.createState(...)} is given only the entities within the
 * configured distance of a player instead of all entities. Below the threshold the call is unchanged.
 * Every call is timed, bounded or not.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMobCountBoundMixin {

    @Shadow @Final private ServerLevel level;

    @Shadow public abstract int getLoadedChunksCount();

    /**
     * Compared with the current state so that only a change of mode is logged, not every tick.
     */
    @Unique private boolean evteTec$bounded; // last logged state

    @WrapOperation(
            method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;J)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/NaturalSpawner;createState(ILjava/lang/Iterable;Lnet/minecraft/world/level/NaturalSpawner$ChunkGetter;Lnet/minecraft/world/level/LocalMobCapCalculator;)Lnet/minecraft/world/level/NaturalSpawner$SpawnState;"),
            require = 0
    )
    private NaturalSpawner.SpawnState evteTec$boundMobCount(
            int spawnCap,
            Iterable<Entity> entities,
            NaturalSpawner.ChunkGetter chunkGetter,
            LocalMobCapCalculator localMobCapCalculator,
            Operation<NaturalSpawner.SpawnState> original
    ) {
        Iterable<Entity> use = entities;
        boolean bound = false;
        // Bounding needs the option on and more loaded chunks than the threshold; with no players
        // in the level the full entity list is passed unchanged.
        if (OmgOpt.mobCountBound && getLoadedChunksCount() > OmgOpt.mobCountBoundChunks) {
            final List<ServerPlayer> players = level.players();
            if (!players.isEmpty()) {
                use = evteTec$nearPlayers(level, players, OmgOpt.mobCountBoundDistance);
                bound = true;
                OmgOpt.MOBCOUNT_SWAPPED.incrementAndGet();
                // This cast is sound because evteTec$nearPlayers returns an ArrayList.
                OmgOpt.MOBCOUNT_SWAPPED_ENTITIES.addAndGet(((List<Entity>) use).size());
            }
        }
        // log switches between bounded and vanilla counting
        evteTec$setBounded(bound);
        // The timing covers only the original call, not collecting the nearby entities.
        final long t0 = System.nanoTime();
        final NaturalSpawner.SpawnState state = original.call(spawnCap, use, chunkGetter, localMobCapCalculator);
        final long ns = System.nanoTime() - t0;
        // timing per call, bounded or not
        OmgOpt.MOBCOUNT_CALLS.incrementAndGet();
        OmgOpt.MOBCOUNT_NANOS.addAndGet(ns);
        OmgOpt.noteMobCountMax(ns);
        if (bound) {
            OmgOpt.MOBCOUNT_BOUNDED_TICKS.incrementAndGet();
        }
        return state;
    }

    @Unique
    private static final EntityTypeTest<Entity, Entity> ALL_ENTITIES =
            EntityTypeTest.forClass(Entity.class);

    @Unique
    private static List<Entity> evteTec$nearPlayers(final ServerLevel lvl, final List<ServerPlayer> players, final int r) {
        // Entities in a box around each player spanning the full world height. With several players a
        // set keeps entities in overlapping boxes from being counted more than once. Dragon parts are skipped.
        final double minY = lvl.getMinY();
        // The upper bound is maxY + 1 so the box reaches the whole top block layer.
        final double maxY = lvl.getMaxY() + 1;
        final List<Entity> out = new ArrayList<>(512);
        // With a single player there are no overlapping boxes, so no set is needed.
        final ReferenceOpenHashSet<Entity> seen =
                players.size() > 1 ? new ReferenceOpenHashSet<>() : null;
        for (int i = 0; i < players.size(); i++) {
            final ServerPlayer p = players.get(i);
            // A square of 2r in X and Z around each player, for example r = 128 gives a 256 by 256
            // column.
            final AABB box = new AABB(p.getX() - r, minY, p.getZ() - r, p.getX() + r, maxY, p.getZ() + r);
            // When there is a set, seen.add returns false for an entity that is already counted,
            // and that entity is filtered out.
            lvl.getEntities(ALL_ENTITIES, box,
                    e -> !OmgOpt.isDragonPart(e) && (seen == null || seen.add(e)), out);
        }
        return out;
    }

    /** Logs when counting switches between bounded and vanilla. */
    @Unique
    private void evteTec$setBounded(final boolean on) {
        if (on != this.evteTec$bounded) {
            this.evteTec$bounded = on;
            EvteTecOptimization.LOGGER.info("[Structure OMG] mob-cap counting {} ({} chunks loaded, threshold {}, distance {} blocks)",
                    on ? "BOUNDED to the players' surroundings" : "back to vanilla (all entities)",
                    getLoadedChunksCount(),
                    OmgOpt.mobCountBoundChunks, OmgOpt.mobCountBoundDistance);
        }
    }
}
