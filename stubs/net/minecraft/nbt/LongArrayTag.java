// Stand-in for the game (Minecraft): LongArrayTag, only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag, CollectionTag {
    final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(data, t.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
