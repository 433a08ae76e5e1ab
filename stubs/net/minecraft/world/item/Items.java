// Stand-in for the game (Minecraft): Items, only the items the mod names.
package net.minecraft.world.item;

public class Items {
    public static final Item WHEAT = new Item();
    public static final Item EMERALD = new Item();
    public static final Item BREAD = new Item();
    public static final Item CARROT = new Item();
}
