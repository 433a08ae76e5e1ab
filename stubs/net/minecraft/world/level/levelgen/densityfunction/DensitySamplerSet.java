// Stand-in for the game (Minecraft): DensitySamplerSet (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Map;

public class DensitySamplerSet {
    private final Map<DensityFunction, DensitySampler.Bound> samplers;

    public DensitySamplerSet(Map<DensityFunction, DensitySampler.Bound> samplers) {
        this.samplers = samplers;
    }

    public DensitySampler.Bound get(DensityFunction function) {
        return samplers.get(function);
    }
}
