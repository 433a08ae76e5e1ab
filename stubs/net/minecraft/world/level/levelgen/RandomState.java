// Stand-in for the game (Minecraft): RandomState, only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final Function<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseCache = new HashMap<>();
    private final Function<net.minecraft.world.level.levelgen.densityfunction.DensityFunction, DensitySampler> samplers;

    /**
     * The game builds its router, climate sampler and noises from the generator settings and seed;
     * this stub takes them ready-made.
     */
    public RandomState(NoiseRouter router, Climate.Sampler sampler,
                       Function<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noises,
                       Function<net.minecraft.world.level.levelgen.densityfunction.DensityFunction, DensitySampler> samplers) {
        this.router = router;
        this.sampler = sampler;
        this.noises = noises;
        this.samplers = samplers;
    }

    public NoiseRouter router() { return router; }

    public Climate.Sampler sampler() { return sampler; }

    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        return noiseCache.computeIfAbsent(key, noises);
    }

    /** 26.3. */
    public DensitySampler getSampler(net.minecraft.world.level.levelgen.densityfunction.DensityFunction function) {
        return samplers.apply(function);
    }
}
