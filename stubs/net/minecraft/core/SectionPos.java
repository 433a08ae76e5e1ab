// Stand-in for the game (Minecraft): SectionPos, only the members the mod uses.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.Entity;

public class SectionPos {

    public static SectionPos bottomOf(ChunkAccess chunk) { return of(chunk.getPos().x(), chunk.getMinSectionY(), chunk.getPos().z()); }

    /**
     * Public mutable fields here; the game's SectionPos is an immutable Vec3i subclass, so its
     * coordinates cannot be changed.
     */
    public int x, y, z;

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public long asLong() { return asLong(x, y, z); }

    public ChunkPos chunk() { return new ChunkPos(x, z); }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static SectionPos of(int x, int y, int z) {
        SectionPos p = new SectionPos();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    public static SectionPos of(Entity entity) {
        return of(blockToSectionCoord(entity.getBlockX()), blockToSectionCoord(entity.getBlockY()), blockToSectionCoord(entity.getBlockZ()));
    }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
}
