// Stand-in for the game (Minecraft): DoubleTag, only the members the mod uses.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }
}
