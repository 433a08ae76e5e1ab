// Stand-in for the game (Minecraft): Property, only the members the mod uses.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public String getName(T value) { return String.valueOf(value); }
}
