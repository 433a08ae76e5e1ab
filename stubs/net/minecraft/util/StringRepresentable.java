// Stand-in for the game (Minecraft): StringRepresentable, only the members the mod uses.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
