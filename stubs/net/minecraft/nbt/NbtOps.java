// Stand-in for the game (Minecraft): NbtOps, only the members the mod uses.
package net.minecraft.nbt;

public class NbtOps implements com.mojang.serialization.DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();
}
