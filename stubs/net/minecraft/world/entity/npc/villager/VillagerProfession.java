// Stand-in for the game (Minecraft): VillagerProfession, only the profession the mod names.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class VillagerProfession {
    public static final ResourceKey<VillagerProfession> FARMER = new ResourceKey<>(new Identifier("minecraft", "farmer"));
}
