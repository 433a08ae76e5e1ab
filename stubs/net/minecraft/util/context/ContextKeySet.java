// Stand-in for the game (Minecraft): ContextKeySet, only the members the mod uses.
package net.minecraft.util.context;

public record ContextKeySet(String name) {
}
