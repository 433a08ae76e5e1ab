// Stand-in for the game (Minecraft): NbtAccounter, only the members the mod uses.
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
