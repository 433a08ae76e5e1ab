// Stand-in for the game (Minecraft): MaterialCondition (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.condition;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

public interface MaterialCondition {
    ConditionEvaluator compile(MaterialRuleContext context);

    record HolderHolder(Holder<MaterialCondition> holder) implements MaterialCondition {
        public ConditionEvaluator compile(MaterialRuleContext context) {
            return holder.value().compile(context);
        }
    }
}
