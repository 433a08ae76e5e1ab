// Stand-in for the game (Minecraft): ContextKey, only the members the mod uses.
package net.minecraft.util.context;

public record ContextKey<T>(String name) {
}
