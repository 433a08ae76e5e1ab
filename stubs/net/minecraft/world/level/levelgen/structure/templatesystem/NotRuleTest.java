// Stand-in for the game (Minecraft): NotRuleTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class NotRuleTest extends RuleTest {
    private final RuleTest rule;

    public NotRuleTest(RuleTest rule) {
        this.rule = rule;
    }

    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        return !rule.test(state, pos, random);
    }
}
