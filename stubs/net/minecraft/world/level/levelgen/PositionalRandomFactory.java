// Stand-in for the game (Minecraft): PositionalRandomFactory, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
