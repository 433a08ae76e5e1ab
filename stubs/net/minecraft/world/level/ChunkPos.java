// Stand-in for the game (Minecraft): ChunkPos, only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk position; packed into a long with x in the low 32 bits and z in the high 32 bits. */
public record ChunkPos(int x, int z) {
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static int getX(long pos) { return (int) pos; }

    public static int getZ(long pos) { return (int) (pos >>> 32); }

    public static ChunkPos unpack(long pos) { return new ChunkPos(getX(pos), getZ(pos)); }

    public long pack() { return pack(x, z); }

    public static long pack(BlockPos pos) { return pack(pos.getX() >> 4, pos.getZ() >> 4); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getChessboardDistance(ChunkPos other) { return Math.max(Math.abs(x - other.x), Math.abs(z - other.z)); }

    public int getBlockX(int offset) { return (x << 4) + offset; }

    public int getBlockZ(int offset) { return (z << 4) + offset; }
}
