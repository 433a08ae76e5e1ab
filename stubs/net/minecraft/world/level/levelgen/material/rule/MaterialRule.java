// Stand-in for the game (Minecraft): MaterialRule (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

public interface MaterialRule {
    RuleEvaluator compile(MaterialRuleContext context);

    record HolderHolder(Holder<MaterialRule> holder) implements MaterialRule {
        public RuleEvaluator compile(MaterialRuleContext context) {
            return holder.value().compile(context);
        }
    }
}
