// Stand-in for the game (Minecraft): BiomeCondition (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.condition;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

/** True when one of the context's possible biomes is in the set. */
public record BiomeCondition(HolderSet<Biome> biomes) implements MaterialCondition {
    public ConditionEvaluator compile(MaterialRuleContext context) {
        boolean any = context.possibleBiomes().stream().anyMatch(biomes::contains);
        return () -> any;
    }
}
