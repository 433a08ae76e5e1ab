// Stand-in for the game (Minecraft): NaturalSpawner, only the members the mod uses.
package net.minecraft.world.level;

public class NaturalSpawner {
    public static class SpawnState {
    }

    public interface ChunkGetter {
    }
}
