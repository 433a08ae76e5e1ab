// Stand-in for the game (Minecraft): SequenceRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

/** Answers with the first rule that answers. */
public record SequenceRule(List<MaterialRule> sequence) implements MaterialRule {
    public RuleEvaluator compile(MaterialRuleContext context) {
        RuleEvaluator[] rules = sequence.stream().map(r -> r.compile(context)).toArray(RuleEvaluator[]::new);
        return (x, y, z) -> {
            for (RuleEvaluator r : rules) {
                BlockState state = r.tryApply(x, y, z);
                if (state != null) return state;
            }
            return null;
        };
    }
}
