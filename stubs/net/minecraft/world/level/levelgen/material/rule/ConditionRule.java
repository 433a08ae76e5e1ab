// Stand-in for the game (Minecraft): ConditionRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;

public record ConditionRule(MaterialCondition ifTrue, MaterialRule thenRun) implements MaterialRule {
    public RuleEvaluator compile(MaterialRuleContext context) {
        ConditionEvaluator condition = ifTrue.compile(context);
        RuleEvaluator then = thenRun.compile(context);
        return (x, y, z) -> condition.test() ? then.tryApply(x, y, z) : null;
    }
}
