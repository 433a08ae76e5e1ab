// Stand-in for the game (Minecraft): IntArrayTag, only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag, CollectionTag {
    final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(data, t.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
