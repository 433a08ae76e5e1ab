// Stand-in for the game (Minecraft): RuleEvaluator (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;

public interface RuleEvaluator {
    BlockState tryApply(int blockX, int blockY, int blockZ);
}
