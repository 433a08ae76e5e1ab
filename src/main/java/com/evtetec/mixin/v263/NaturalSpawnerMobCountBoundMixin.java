package com.evtetec.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.v263.MobCountBound;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.NaturalSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The consumer of {@link MobCountBound}: while ServerChunkCacheMobCountBoundMixin has the bound
 * armed, {@code createState} counts only the entities near the players instead of
 * {@code getAllEntities()}.
 */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMobCountBoundMixin {

    /**
     * require = 0 lets the game load when createState has no such call; the mob count then stays
     * the game's own.
     */
    @WrapOperation(
            method = "createState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;getAllEntities()Ljava/lang/Iterable;"),
            require = 0
    )
    private static Iterable<Entity> evteTec$boundedEntities(final ServerLevel level,
                                                            final Operation<Iterable<Entity>> original) {
        // Null means the bound is not armed for this level, and the game's full iterable is
        // counted.
        final List<Entity> near = MobCountBound.entities(level);
        return near != null ? near : original.call(level);
    }
}
