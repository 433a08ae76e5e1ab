// Stand-in for the game (Minecraft): TagKey, only the members the mod uses.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
