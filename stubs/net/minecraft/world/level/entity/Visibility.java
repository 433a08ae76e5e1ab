// Stand-in for the game (Minecraft): Visibility, only the members the mod uses.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN
}
