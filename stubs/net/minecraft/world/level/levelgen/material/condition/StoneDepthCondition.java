// Stand-in for the game (Minecraft): StoneDepthCondition (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material.condition;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/** True while the stone depth on the surface's side is within 1 + offset (+ surface depth) + secondary. */
public record StoneDepthCondition(int offset, boolean addSurfaceDepth, int secondaryDepthRange,
                                  CaveSurface surfaceType) implements MaterialCondition {
    public ConditionEvaluator compile(MaterialRuleContext context) {
        return () -> {
            int depth = surfaceType == CaveSurface.CEILING ? context.stoneDepthBelow() : context.stoneDepthAbove();
            int secondary = secondaryDepthRange == 0 ? 0
                    : (int) Mth.map(context.getSurfaceSecondary(), -1.0, 1.0, 0.0, secondaryDepthRange);
            int limit = 1 + offset + (addSurfaceDepth ? context.surfaceDepth() : 0) + secondary;
            return depth <= limit;
        };
    }
}
