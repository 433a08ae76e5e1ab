// Stand-in for the game (Minecraft): Item, a kind of item.
package net.minecraft.world.item;

public class Item {
}
