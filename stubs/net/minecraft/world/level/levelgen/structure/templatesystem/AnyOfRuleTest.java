// Stand-in for the game (Minecraft): AnyOfRuleTest, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class AnyOfRuleTest extends RuleTest {
    private final List<RuleTest> rules;

    public AnyOfRuleTest(List<RuleTest> rules) {
        this.rules = rules;
    }

    public boolean test(BlockState state, BlockPos pos, RandomSource random) {
        for (RuleTest r : rules) if (r.test(state, pos, random)) return true;
        return false;
    }
}
