// Stand-in for the game (Minecraft): PalettedContainer, only the members the mod uses.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.IdMap;

public class PalettedContainer<T> {
    private final T[] values;
    private IdMap<T> registry;
    private Strategy strategy;

    public PalettedContainer(T[] values) {
        this.values = values;
    }

    /** Bits an entry takes to tell the distinct values apart: 0 for a single value. */
    public int bitsPerEntry() {
        long distinct = Arrays.stream(values).distinct().count();
        return 64 - Long.numberOfLeadingZeros(distinct - 1);
    }

    public static class Strategy {
    }
}
