/*
 * Under a system property that is read once, at the head of every server tick this walks a
 * snapshot of all overworld entities and asks each mob's navigation to path to a point offset by
 * 24 on both X and Z. It tallies successful paths and runtime exceptions in static counters that
 * persist across ticks.
 */
package com.evtetec.mixin;

import com.google.common.collect.Lists;
import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When {@code -Dstructure_omg_optimization.driver_path_mobs=true}, asks every overworld Mob to path
 * 24 blocks away on every server tick so Lithium's active navigation set fills, and logs the counts
 * every 200 ticks.
 */
@Mixin(MinecraftServer.class)
public class MobPathingMixin {

    /**
     * Boolean.getBoolean is true only when the property's text is "true", ignoring case; changing
     * it after class load has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("structure_omg_optimization.driver_path_mobs");

    /**
     * pathed and failed are running totals that are never reset, while asked counts only the
     * current tick.
     */
    private static int pathed;
    private static int failed;
    private static int ticks;

    static {
        if (ENABLED) {
            EvteTecOptimization.LOGGER.info("[path-mobs] on: each mob will be asked to path every tick, so Lithium's activeNavigations fills");
        }
    }

    @Inject(method = "tickServer(Ljava/util/function/BooleanSupplier;)V", at = @At("HEAD"))
    private void evteTec$pathMobs(BooleanSupplier haveTime, CallbackInfo ci) {
        if (!ENABLED) return;
        final MinecraftServer server = (MinecraftServer) (Object) this;
        final ServerLevel level = server.overworld();
        if (level == null) return;
        int asked = 0;
        // The loop walks a copy, so entities that are added or removed while it runs do not affect
        // this pass.
        final ArrayList<Entity> entities = Lists.newArrayList(level.getAllEntities());
        for (final Entity entity : entities) {
            if (!(entity instanceof Mob mob)) continue;
            try {
                final PathNavigation nav = mob.getNavigation();
                // A false result from moveTo still counts in asked but not in pathed.
                if (nav != null && nav.moveTo(mob.getX() + 24, mob.getY(), mob.getZ() + 24, 1.0D)) {
                    pathed++;
                }
            } catch (final RuntimeException e) {
                failed++;
            }
            asked++;
        }
        // Because ticks is incremented first, the first log line comes on the 200th enabled tick.
        if ((++ticks % 200) == 0) {
            EvteTecOptimization.LOGGER.info("[path-mobs] asked {} mobs this tick, {} given a path so far, {} failed", asked, pathed, failed);
        }
    }
}
