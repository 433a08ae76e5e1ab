// Stand-in for the game (Minecraft): EntityType, only the members the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import java.util.function.Supplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public MobCategory category;
    /** In chunks. */
    public int clientTrackingRange;

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public MobCategory getCategory() { return category; }

    public int clientTrackingRange() { return clientTrackingRange; }

    public final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    private final Holder<EntityType<?>> holder = new Holder<>() {
        @Override public EntityType<?> value() { return EntityType.this; }
        // Always empty here; the game's built-in holders give their registry key once bound.
        @Override public Optional<ResourceKey<EntityType<?>>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<EntityType<?>> tag) { return tags.contains(tag); }
    };

    public Holder<EntityType<?>> builtInRegistryHolder() { return holder; }

    public Supplier<T> factory;

    /** A new entity of this type in the level, not yet added to it. */
    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored and no feature check is made, so this never gives null as
        // the game can.
        T entity = factory.get();
        entity.type = this;
        entity.level = level;
        return entity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) { return entity.getType() == this ? (T) entity : null; }
}
