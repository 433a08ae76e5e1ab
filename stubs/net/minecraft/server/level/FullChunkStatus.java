// Stand-in for the game (Minecraft): FullChunkStatus, only the members the mod uses.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL;

    public boolean isOrAfter(FullChunkStatus other) { return ordinal() >= other.ordinal(); }
}
