// Stand-in for the game (Minecraft): Interval, only the members the mod uses.
package net.minecraft.util;

public record Interval(float min, float max) {
}
