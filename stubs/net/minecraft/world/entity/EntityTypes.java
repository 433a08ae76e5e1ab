// Stand-in for the game (Minecraft): EntityTypes, only the types the mod names.
package net.minecraft.world.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.npc.villager.Villager;

public class EntityTypes {
    public static final EntityType<Villager> VILLAGER = of(Villager::new);
    public static final EntityType<Mob> ZOMBIE = of(Mob::new);
    public static final EntityType<Mob> COW = of(Mob::new);

    private static <T extends Entity> EntityType<T> of(Supplier<T> factory) {
        EntityType<T> type = new EntityType<>();
        type.factory = factory;
        return type;
    }
}
