// Stand-in for the game (Minecraft): EntitySection, only the members the mod uses.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T> {
    public final List<T> entities = new ArrayList<>();

    public Stream<T> getEntities() { return entities.stream(); }
}
