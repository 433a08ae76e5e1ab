// Stand-in for the game (Minecraft): ItemStack, only the members the mod uses.
package net.minecraft.world.item;

public class ItemStack {
    public int count;

    /**
     * Only the count decides here; Minecraft also calls a stack of air empty.
     */
    public boolean isEmpty() { return count <= 0; }

    public Item item;

    public ItemStack() {
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }
}
