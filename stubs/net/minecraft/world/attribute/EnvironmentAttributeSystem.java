// Stand-in for the game (Minecraft): EnvironmentAttributeSystem, only the members the mod uses.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

public class EnvironmentAttributeSystem {

    /** The value each attribute has everywhere in this stand-in. */
    public final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <V> V getValue(EnvironmentAttribute<V> attribute, BlockPos pos) { return (V) values.get(attribute); }
}
