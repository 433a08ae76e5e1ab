// Stand-in for the game (Minecraft): Heightmap, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG,
        OCEAN_FLOOR_WG;

        /** The blocks this heightmap stops at. */
        public Predicate<BlockState> isOpaque() {
            return this == OCEAN_FLOOR_WG ? BlockState::isSolid : state -> !state.isAir();
        }
    }

    private long[] data = new long[37];

    public long[] getRawData() { return data; }

    public void setRawData(long[] data) { this.data = data; }

    private final Types type;
    /** First free y a column, above the highest block seen; the chunk's bottom where none was. */
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.type = type;
        Arrays.fill(firstAvailable, chunk.getMinY());
    }

    public int getFirstAvailable(int x, int z) { return firstAvailable[x + z * 16]; }

    /** Notes a block placed; true when the column rose. */
    public boolean update(int x, int y, int z, BlockState state) {
        // Only ever raises the column here; the game's update also lowers it when the top block is
        // removed.
        if (!type.isOpaque().test(state) || y < firstAvailable[x + z * 16]) return false;
        firstAvailable[x + z * 16] = y + 1;
        return true;
    }

    /** Builds the given heightmaps from the chunk's blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int i = 0; i < chunk.getSectionsCount(); i++) {
                int baseY = chunk.getMinY() + i * 16;
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            BlockState state = chunk.getSection(i).getBlockState(x, y, z);
                            map.update(x, baseY + y, z, state);
                        }
            }
        }
    }
}
