// Stand-in for the game (Minecraft): FloatTag, only the members the mod uses.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public FloatTag copy() {
        return this;
    }
}
