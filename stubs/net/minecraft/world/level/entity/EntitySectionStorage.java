// Stand-in for the game (Minecraft): EntitySectionStorage, only the members the mod uses.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.stream.Stream;

public class EntitySectionStorage<T> {
    /** The sections of each chunk, by ChunkPos.pack. */
    public final Long2ObjectMap<List<EntitySection<T>>> sections = new Long2ObjectOpenHashMap<>();

    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunkPos) {
        return sections.getOrDefault(chunkPos, List.of()).stream();
    }
}
