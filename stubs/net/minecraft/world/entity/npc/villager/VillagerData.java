// Stand-in for the game (Minecraft): VillagerData, a villager's profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public record VillagerData(ResourceKey<VillagerProfession> profession, int level) {
    /**
     * Ignores registries; the game looks the key up there.
     */
    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }
}
