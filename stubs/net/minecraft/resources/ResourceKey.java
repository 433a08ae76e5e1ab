// Stand-in for the game (Minecraft): ResourceKey, only the members the mod uses.
package net.minecraft.resources;

/**
 * No registry name is carried, so equal ids from different registries give equal keys, unlike the
 * game's ResourceKey.
 */
public record ResourceKey<T>(Identifier identifier) {
}
