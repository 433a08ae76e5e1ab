/*
 * Attaches a preliminary column table to each RandomState, built once as the constructor returns
 * and read or replaced through the CornerTableHolder accessors. CornerGate builds the table from
 * the settings; only a non-null table marked pure gets compiled parts: a sky cut of finalDensity
 * and a fast preliminarySurfaceLevel, each added only when its compiler reports itself usable. A
 * runtime or linkage error is passed to TerrainOpt.failOpen and the constructor still completes.
 */
package com.evtetec.terrain.mixin;

import com.evtetec.terrain.CornerGate;
import com.evtetec.terrain.CornerTable;
import com.evtetec.terrain.CornerTableHolder;
import com.evtetec.terrain.FastPrelimSurface262;
import com.evtetec.terrain.SkyCut262;
import com.evtetec.terrain.TerrainOpt;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the built preliminary column table (see {@link CornerTable}). Built
 * once at the end of the {@link RandomState} constructor via {@link CornerGate}.
 */
@Mixin(RandomState.class)
public abstract class RandomStateCornerMixin implements CornerTableHolder {

    /**
     * Volatile so a table stored at construction or through the setter is seen by other threads
     * without locking.
     */
    @Unique private volatile CornerTable evteTec$corner;

    @Override
    public CornerTable evteTec$cornerTable() {
        return this.evteTec$corner;
    }

    @Override
    public void evteTec$setCornerTable(CornerTable table) {
        this.evteTec$corner = table;
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void evteTec$buildCornerTable(
        NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed, CallbackInfo ci
    ) {
        // Build failure must NOT propagate out of the constructor.
        try {
            CornerTable table = CornerGate.build(settings);
            // A null or impure table is still stored below, just without compiled parts.
            if (table != null && table.pure) {
                RandomState self = (RandomState) (Object) this;
                // Compile vanilla's finalDensity when the table allows it.
                if (table.skyWhy == null && SkyCut262.usable()) {
                    // Skipped when the table records a skyWhy reason.
                    table.skyCut = SkyCut262.compile(settings.noiseRouter().finalDensity(), self);
                }
                // Compiled preliminarySurfaceLevel.
                if (FastPrelimSurface262.usable()) {
                    table.fastPrelim = FastPrelimSurface262.compile(
                        settings.noiseRouter().preliminarySurfaceLevel(), self);
                }
            }
            // Assigned only after the compiled parts are attached, so a reader never sees a partly
            // filled table from this build.
            this.evteTec$corner = table;
        } catch (RuntimeException | LinkageError t) {
            TerrainOpt.failOpen("corner-column table", t);
            // table stays unset
        }
    }
}
