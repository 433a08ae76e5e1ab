// Stand-in for the game (Minecraft): MobSpawnSettings, only the members the mod uses.
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.HashMap;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {

    public static class SpawnerData {
    }

    public final Map<MobCategory, WeightedList<SpawnerData>> spawners = new HashMap<>();

    /**
     * A category never set gives null here; Minecraft gives an empty list.
     */
    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) { return spawners.get(category); }
}
