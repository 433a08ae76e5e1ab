package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.v263.SkyTruncation;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Marks {@code getBaseHeight} calls as height queries for {@link SkyTruncation}.
 * <p>
 * The mark is set only when both sky truncation and height bands are enabled and the
 * heightmap type treats the generator's default block as opaque; otherwise the call is a
 * plain pass-through.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class HeightQueryFlagMixin {
    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    @WrapMethod(method = "getBaseHeight", require = 0)
    private int evteTec$markHeightQuery(int x, int z, Heightmap.Types types,
                                             LevelHeightAccessor level, RandomState random,
                                             Operation<Integer> orig) {
        // Both option flags are tested first, so the predicate is only evaluated when both are on.
        boolean marker;
        try {
            marker = OmgOpt.terrainSkyTruncate && OmgOpt.terrainHeightBands
                    && types.isOpaque().test(this.settings.value().defaultBlock());
        } catch (RuntimeException ignored) {
            // A predicate read that cannot complete never marks.
            marker = false;
        }
        // Unmarked calls pay nothing beyond the flag checks.
        if (!marker) return orig.call(x, z, types, level, random);
        // Begin and end are paired by the finally block, so the mark is cleared even if the query
        // throws.
        SkyTruncation.beginHeightQuery();
        try {
            // The call runs with identical arguments; only the surrounding mark differs.
            return orig.call(x, z, types, level, random);
        } finally {
            SkyTruncation.endHeightQuery();
        }
    }
}
