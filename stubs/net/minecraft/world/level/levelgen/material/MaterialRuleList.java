// Stand-in for the game (Minecraft): MaterialRuleList, only the members the mod uses.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/** Answers with the first rule that answers. */
public record MaterialRuleList(NoiseChunk.BlockStateFiller[] materialRuleList) implements NoiseChunk.BlockStateFiller {
    public BlockState calculate(DensityFunction.FunctionContext context) {
        for (NoiseChunk.BlockStateFiller rule : materialRuleList) {
            BlockState state = rule.calculate(context);
            if (state != null) return state;
        }
        return null;
    }
}
