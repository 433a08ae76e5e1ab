// Stand-in for the game (Minecraft): BlockPos, only the members the mod uses.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.getX() == getX() && p.getY() == getY() && p.getZ() == getZ();
    }

    /**
     * This formula differs from Minecraft, which hashes as (y + z * 31) * 31 + x. Equal positions
     * still get equal hashes, but the values are not the game's.
     */
    @Override
    public int hashCode() {
        return (getX() * 31 + getY()) * 31 + getZ();
    }

    public static BlockPos containing(Vec3 v) {
        return new BlockPos((int) Math.floor(v.x()), (int) Math.floor(v.y()), (int) Math.floor(v.z()));
    }

    /** A position moved in place; the stand-in keeps its own coordinates behind the getters. */
    public static class MutableBlockPos extends BlockPos {
        private int mx;
        private int my;
        private int mz;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos setWithOffset(BlockPos pos, Direction dir) {
            return set(pos.getX() + dir.getStepX(), pos.getY() + dir.getStepY(), pos.getZ() + dir.getStepZ());
        }

        public MutableBlockPos set(int x, int y, int z) {
            mx = x;
            my = y;
            mz = z;
            return this;
        }

        @Override public int getX() { return mx; }
        @Override public int getY() { return my; }
        @Override public int getZ() { return mz; }

        public MutableBlockPos setY(int y) {
            my = y;
            return this;
        }
    }

    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public static int getX(long packed) { return (int) (packed >> 38); }

    public static int getY(long packed) { return (int) (packed << 52 >> 52); }

    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    public BlockPos offset(BlockPos by) { return offset(by.getX(), by.getY(), by.getZ()); }

    public BlockPos subtract(BlockPos by) { return offset(-by.getX(), -by.getY(), -by.getZ()); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
}
