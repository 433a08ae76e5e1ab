// Stand-in for the game (Minecraft): ShortTag, only the members the mod uses.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}
