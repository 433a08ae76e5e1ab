// Stand-in for the game (Minecraft, 26.3 package): EntityPredicate, only the members the mod uses.
package net.minecraft.advancements.predicates.entity;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record EntityPredicate(Predicate<Entity> test) {
    /**
     * Level and origin are ignored here; the game's predicate uses them for location and distance
     * checks.
     */
    public boolean matches(ServerLevel level, Vec3 origin, Entity entity) { return test.test(entity); }
}
