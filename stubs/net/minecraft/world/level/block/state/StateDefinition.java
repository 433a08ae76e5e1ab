// Stand-in for the game (Minecraft): StateDefinition, only the members the mod uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    public final List<Property<?>> properties = new ArrayList<>();

    public Collection<Property<?>> getProperties() { return properties; }
}
