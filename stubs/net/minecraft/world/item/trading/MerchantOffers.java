// Stand-in for the game (Minecraft): MerchantOffers, a villager's trades.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
}
