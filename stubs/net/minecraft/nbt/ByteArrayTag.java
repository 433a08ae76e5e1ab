// Stand-in for the game (Minecraft): ByteArrayTag, only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag, CollectionTag {
    final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(data, t.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
