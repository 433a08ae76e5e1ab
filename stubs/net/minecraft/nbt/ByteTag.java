// Stand-in for the game (Minecraft): ByteTag, only the members the mod uses.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
