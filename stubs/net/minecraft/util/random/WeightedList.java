// Stand-in for the game (Minecraft): WeightedList, only the members the mod uses.
package net.minecraft.util.random;

public class WeightedList<E> {
}
