// Stand-in for the game (Minecraft): PersistentEntitySectionManager, only the members the mod uses.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class PersistentEntitySectionManager<T> {

    private final Long2ObjectMap<Visibility> chunkVisibility = new Long2ObjectOpenHashMap<>();

    private final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();
}
