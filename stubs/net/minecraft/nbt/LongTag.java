// Stand-in for the game (Minecraft): LongTag, only the members the mod uses.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
