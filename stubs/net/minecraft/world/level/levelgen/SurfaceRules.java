// Stand-in for the game (Minecraft): SurfaceRules (26.2), only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class SurfaceRules {
    /** A sequence answers with its first rule that answers. */
    public static RuleSource sequence(RuleSource... sources) {
        return context -> {
            List<SurfaceRule> rules = new ArrayList<>();
            for (RuleSource s : sources) rules.add(s.apply(context));
            return (x, y, z) -> {
                for (SurfaceRule r : rules) {
                    BlockState state = r.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        };
    }

    public static class Context {
        private int stoneDepthAbove;
        private int stoneDepthBelow;
        private int surfaceDepth;
        private long lastUpdateXZ;
        private java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> possibleBiomes;
    }

    public interface RuleSource {
        SurfaceRule apply(Context context);
    }

    public interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }
}
