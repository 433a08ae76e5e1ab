// Stand-in for the game (Minecraft): NotCondition (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.condition;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

public record NotCondition(MaterialCondition target) implements MaterialCondition {
    public ConditionEvaluator compile(MaterialRuleContext context) {
        ConditionEvaluator inner = target.compile(context);
        return () -> !inner.test();
    }
}
