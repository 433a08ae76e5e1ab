// Stand-in for the game (Minecraft): EntityTypeTest, only the members the mod uses.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return entity -> type.isInstance(entity) ? type.cast(entity) : null;
    }

    T tryCast(B entity);
}
