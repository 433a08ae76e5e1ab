// Stand-in for the game (Minecraft): SectionPos, only the members the mod uses.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.ChunkPos;

public class SectionPos {

    public static SectionPos bottomOf(ChunkAccess chunk) { return new SectionPos(); }

    public int x, y, z;

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public long asLong() { return asLong(x, y, z); }

    public ChunkPos chunk() { return new ChunkPos(x, z); }
}
