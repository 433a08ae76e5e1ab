// Stand-in for the game (Minecraft): Villager, only the members the mod uses.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.item.trading.MerchantOffers;

public class Villager extends net.minecraft.world.entity.Mob {

    public VillagerData villagerData = new VillagerData(null, 1);
    public MerchantOffers offers = new MerchantOffers();

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) { villagerData = data; }

    public void setOffers(MerchantOffers offers) { this.offers = offers; }
}
