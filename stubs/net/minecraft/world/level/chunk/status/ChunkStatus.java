// Stand-in for the game (Minecraft): ChunkStatus, only the members the mod uses.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkStatus {
    /**
     * Only four of the game's statuses exist here, numbered 0 to 3, so ordering covers just these.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 1);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", 2);
    public static final ChunkStatus FULL = new ChunkStatus("full", 3);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    public boolean isBefore(ChunkStatus other) { return index < other.index; }

    @Override
    public String toString() { return "minecraft:" + name; }

    public EnumSet<Heightmap.Types> heightmapsAfter() {
        // The game returns each status's heightmap set; this stub throws.
        throw new UnsupportedOperationException("the stand-in does not know each status's heightmaps");
    }
}
