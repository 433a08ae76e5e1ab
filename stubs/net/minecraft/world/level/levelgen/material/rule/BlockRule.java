// Stand-in for the game (Minecraft): BlockRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

/** A fixed state; it is its own evaluator. */
public record BlockRule(BlockState resultState) implements MaterialRule, RuleEvaluator {
    public RuleEvaluator compile(MaterialRuleContext context) {
        return this;
    }

    public BlockState tryApply(int blockX, int blockY, int blockZ) {
        return resultState;
    }
}
