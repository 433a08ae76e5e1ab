/*
 * Ties each NoiseChunk to a CornerTable through two pieces of per-chunk state. The first is the
 * RandomState captured when the constructor asks it for its router. The second is the table
 * resolved lazily from that RandomState and cached together with a resolution state byte. The
 * constructor's return hook asks CornerPrefetcher to fill the table for the chunk's 16-block
 * column. computePreliminarySurfaceLevel then answers from the table, filling misses from
 * FastPrelimSurface262 or the wrapped method. Sampled hits are recomputed, and a mismatch sets the
 * table's off flag, which every other path here checks.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.AquiferUniform;
import com.evtetec.terrain.BandedIterateColumn262;
import com.evtetec.terrain.CornerChunkView;
import com.evtetec.terrain.CornerPrefetcher;
import com.evtetec.terrain.CornerTable;
import com.evtetec.terrain.CornerTableHolder;
import com.evtetec.terrain.FastPrelimSurface262;
import com.evtetec.terrain.SkyCut262;
import com.evtetec.terrain.TerrainOpt;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.injection.At;

/**
 * Corner-column cache access (see {@link CornerTable}) on NoiseChunk: remembers the
 * RandomState, triggers corner prefetching, serves cached preliminary surface levels
 * and exposes the fields {@link CornerChunkView} needs.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.level.levelgen.NoiseChunk.class)
public abstract class NoiseChunkCornerMixin implements CornerChunkView {

    /**
     * A value of 1 marks a single-cell chunk. The prefetch trigger treats this as a query, and the
     * lean height router is only used in that case.
     */
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int cellCountXZ;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int cellHeight;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private net.minecraft.world.level.levelgen.Aquifer aquifer;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int cellNoiseMinY;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int firstCellX;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int firstCellZ;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private int cellWidth;
    @org.spongepowered.asm.mixin.Shadow private int cellStartBlockX;
    @org.spongepowered.asm.mixin.Shadow private int cellStartBlockZ;

    @org.spongepowered.asm.mixin.Shadow private boolean fillingCell;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private net.minecraft.world.level.levelgen.DensityFunction.ContextProvider sliceFillingContextProvider;
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final private java.util.List<?> interpolators;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private net.minecraft.world.level.levelgen.blending.Blender blender;

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker beardifier;
    /**
     * Kept with a separate computed flag, because every int is a possible result of beardMaxY.
     */
    @org.spongepowered.asm.mixin.Unique private int evteTec$beardMaxYVal;
    @org.spongepowered.asm.mixin.Unique private boolean evteTec$beardMaxYComputed;

    /**
     * These flags are static, and compareAndSet(false, true) succeeds only once, so each "not
     * used" message is logged at most once for all chunks.
     */
    private static final AtomicBoolean STRUCTURE_OMG_WHY = new AtomicBoolean();
    private static final AtomicBoolean STRUCTURE_OMG_WHY2 = new AtomicBoolean();

    @org.spongepowered.asm.mixin.Unique private RandomState evteTec$randomState;
    @org.spongepowered.asm.mixin.Unique private CornerTable evteTec$cornerTable;
    /**
     * 0 means not yet resolved. The values 1 and 2 are explained where they are set.
     */
    @org.spongepowered.asm.mixin.Unique private byte evteTec$cornerState;

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "<init>(ILnet/minecraft/world/level/levelgen/RandomState;IILnet/minecraft/world/level/levelgen/NoiseSettings;Lnet/minecraft/world/level/levelgen/DensityFunctions$BeardifierOrMarker;Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;Lnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;Lnet/minecraft/world/level/levelgen/blending/Blender;)V",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
    private void evteTec$prefetchTrigger(
            final int cellCountXZ,
            final RandomState randomState,
            final int minBlockX,
            final int minBlockZ,
            final net.minecraft.world.level.levelgen.NoiseSettings noiseSettings,
            final net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker beardifier,
            final net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings,
            final net.minecraft.world.level.levelgen.Aquifer.FluidPicker picker,
            final net.minecraft.world.level.levelgen.blending.Blender blender,
            final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Does nothing when the option is off, when the prefetcher is not usable, or when
        // CornerPrefetcher.isHelper() is true.
        if (!OmgOpt.terrainCornerPrefetch || !CornerPrefetcher.usable()
                || CornerPrefetcher.isHelper()) return;
        try {
            final int cellWidth = noiseSettings.getCellWidth();
            final boolean query = cellCountXZ == 1;
            // The cell width must divide 16: width 4 passes, width 3 fails. A non-query chunk must
            // cover exactly 16 blocks, for example 4 cells × 4 blocks. A query chunk (cellCountXZ
            // 1) skips that span check. The blender must be present and empty.
            if (blender == null || !blender.isEmpty() || cellWidth <= 0 || 16 % cellWidth != 0
                    || (!query && cellCountXZ * cellWidth != 16)
                    || !(randomState instanceof CornerTableHolder holder)) return;
            final CornerTable table = holder.evteTec$cornerTable();
            if (table == null || !table.pure || table.off) return;
            // The Ctx is built from the arguments of the first chunk that reaches this point, then
            // stored on the table so later chunks reuse it. Its beardifier is the marker constant,
            // not this chunk's beardifier.
            CornerPrefetcher.Ctx ctx = table.prefetchCtx;
            if (ctx == null) {
                // the single BeardifierMarker constant, looked up by name
                final Object suppressOrClub = Class
                        .forName("net.minecraft.world.level.levelgen.DensityFunctions$BeardifierMarker")
                        .getEnumConstants()[0];
                ctx = new CornerPrefetcher.Ctx(randomState, noiseSettings, settings,
                        picker, (net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker)
                                suppressOrClub, table);
                table.prefetchCtx = ctx;
            }
            // floorDiv rounds toward negative infinity: block -1 and block -16 both map to chunk
            // -1, and block -17 maps to -2.
            CornerPrefetcher.request(ctx, Math.floorDiv(minBlockX, 16), Math.floorDiv(minBlockZ, 16), query);
        } catch (final Throwable t) {
            // any failure switches the prefetcher off
            CornerPrefetcher.switchOff(t.toString());
        }
    }

    /**
     * Remembers the RandomState for the corner table lookup. For heightmap queries only
     * (a single-cell chunk while {@code BandedIterateColumn262.IN_HEIGHT_QUERY} is set)
     * the router is replaced by a lean one whose climate channels are zero; it is built
     * once per corner table and stored there.
     */
    @WrapOperation(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/RandomState;router()Lnet/minecraft/world/level/levelgen/NoiseRouter;"), require = 0)
    private NoiseRouter evteTec$rememberRandomState(final RandomState randomState, final Operation<NoiseRouter> original) {
        // Captured before the wrapped call, because evteTec$cornerTable depends on this field and
        // returns null while it is unset.
        this.evteTec$randomState = randomState;
        final NoiseRouter full = original.call(randomState);
        if (this.cellCountXZ == 1 && BandedIterateColumn262.IN_HEIGHT_QUERY.get()[0]
                && randomState instanceof CornerTableHolder holder) {
            final CornerTable t = holder.evteTec$cornerTable();
            if (t != null && t.pure && !t.off) {
                // Built once per table and then read from the table by every later height-query
                // chunk.
                NoiseRouter lean = t.leanHeightRouter;
                if (lean == null) {
                    lean = evteTec$buildLeanHeightRouter(full);
                    t.leanHeightRouter = lean;
                }
                return lean;
            }
        }
        return full;
    }

    @org.spongepowered.asm.mixin.Unique
    private static boolean evteTec$hasInterpolated(final net.minecraft.world.level.levelgen.DensityFunction fn) {
        // A one-element array lets the lambda report a hit. The visitor returns each function
        // unchanged, and the mapped result is discarded, so nothing is altered.
        final boolean[] found = {false};
        fn.mapAll(df -> {
            if (!found[0] && df instanceof net.minecraft.world.level.levelgen.DensityFunctions.MarkerOrMarked m
                    && "Interpolated".equals(m.type().name())) found[0] = true;
            return df;
        });
        return found[0];
    }

    @org.spongepowered.asm.mixin.Unique
    private static NoiseRouter evteTec$buildLeanHeightRouter(final NoiseRouter full) {
        // if any climate channel contains an Interpolated marker, the full router is kept
        if (evteTec$hasInterpolated(full.temperature())
                || evteTec$hasInterpolated(full.vegetation())
                || evteTec$hasInterpolated(full.continents())
                || evteTec$hasInterpolated(full.erosion())
                || evteTec$hasInterpolated(full.depth())
                || evteTec$hasInterpolated(full.ridges())) {
            return full;
        }
        final net.minecraft.world.level.levelgen.DensityFunction z = DensityFunctions.zero();
        // The arguments follow NoiseRouter's record order. The aquifer noises,
        // preliminarySurfaceLevel and finalDensity are kept, while the six climate channels and
        // the three vein channels become zero.
        return new NoiseRouter(full.barrierNoise(), full.fluidLevelFloodednessNoise(),
                full.fluidLevelSpreadNoise(), full.lavaNoise(),
                z, z, z, z, z, z, full.preliminarySurfaceLevel(),
                full.finalDensity(), z, z, z);
    }

    @WrapMethod(method = "computePreliminarySurfaceLevel", require = 0)
    private int evteTec$preliminaryLevel(final long key, final Operation<Integer> original) {
        final CornerTable t = this.evteTec$cornerTable();
        if (t == null || t.off) return original.call(key);
        TerrainOpt.LEVEL_ASKED.increment();
        // Integer.MIN_VALUE is the value level returns when it holds no stored level for this key.
        final int stored = t.level(key);
        if (stored != Integer.MIN_VALUE) {
            TerrainOpt.LEVEL_HITS.increment();
            // Only hits picked by takeLevelCheck are recomputed. On a mismatch the recomputed
            // value is returned, and the table stays off for every chunk that shares it.
            if (t.takeLevelCheck()) {
                final int reference = original.call(key);
                TerrainOpt.LEVEL_VERIFY.increment();
                if (reference != stored) {
                    TerrainOpt.LEVEL_MISMATCHES.increment();
                    t.off = true;
                    EvteTecOptimization.LOGGER.error(
                            "TerrainOpt: a cached preliminary surface level DIFFERS from the recomputed one (column key {}: {} against {}); the corner-column cache is switched OFF for this world",
                            key,
                            stored,
                            reference);
                    return reference;
                }
            }
            return stored;
        }
        // the fast path decodes the column key back to x/z; sampled calls are checked against vanilla
        final FastPrelimSurface262 fp = t.fastPrelim;
        int value;
        if (fp != null && FastPrelimSurface262.usable()) {
            final int x = ColumnPos.getX(key);
            final int z = ColumnPos.getZ(key);
            value = fp.compute(x, z);
            if (FastPrelimSurface262.takeReferee()) {
                final int ref = original.call(key);
                // On sampled calls, verify receives both values and its result is what gets stored
                // and returned.
                value = FastPrelimSurface262.verify(value, ref, x, z);
            }
        } else {
            value = original.call(key);
        }
        // Both paths store the value, so a later call with the same key becomes a hit.
        t.putLevel(key, value);
        return value;
    }

    @Override
    public CornerTable evteTec$cornerTable() {
        byte s = this.evteTec$cornerState;
        if (s == 0) {
            final RandomState rs = this.evteTec$randomState;
            // State stays 0 in this case, so a later call tries the lookup again.
            if (rs == null) return null;
            // resolved once per chunk: 1 = table in use, 2 = not used
            s = 2;
            // The table is used only when the option is on, the RandomState holds a table, and the
            // blender is present and empty. In any other case the state is set to 2 and never
            // checked again.
            if (OmgOpt.terrainCornerCache && rs instanceof CornerTableHolder h
                    && blender != null && blender.isEmpty()) {
                final CornerTable t = h.evteTec$cornerTable();
                if (t != null && t.pure) { this.evteTec$cornerTable = t; s = 1; }
                else if (STRUCTURE_OMG_WHY.compareAndSet(false, true)) {
                    EvteTecOptimization.LOGGER.info(
                            "TerrainOpt: corner-column cache not used: table {} pure {} why '{}'",
                            t == null ? "missing" : "present", t != null && t.pure, t == null ? "" : t.why);
                }
            } else if (STRUCTURE_OMG_WHY2.compareAndSet(false, true)) {
                EvteTecOptimization.LOGGER.info(
                        "TerrainOpt: corner-column cache not used: option {} holder {} blender {} empty {}",
                        OmgOpt.terrainCornerCache,
                        rs instanceof CornerTableHolder,
                        blender != null,
                        blender != null && blender.isEmpty());
            }
            this.evteTec$cornerState = s;
        }
        // Returns null when the state is 2.
        return s == 1 ? this.evteTec$cornerTable : null;
    }

    // ---- CornerChunkView implementation (see that interface for the contracts) ----

    @Override public boolean evteTec$fillingCell() { return this.fillingCell; }
    /**
     * Returned as Object, so callers must cast it themselves.
     */
    @Override public Object evteTec$sliceProvider() { return this.sliceFillingContextProvider; }
    @Override public int evteTec$cellStartBlockX() { return this.cellStartBlockX; }
    @Override public int evteTec$cellStartBlockZ() { return this.cellStartBlockZ; }
    @Override public int evteTec$skipAboveY() {
        // Integer.MAX_VALUE means no cutoff applies when the aquifer is not an
        // AquiferUniform.View.
        return this.aquifer instanceof AquiferUniform.View v ? v.evteTec$skipAboveY() : Integer.MAX_VALUE;
    }
    @Override public int evteTec$cellCountXZ() { return this.cellCountXZ; }
    @Override public int evteTec$beardMaxY() {
        // SkyCut262.beardMaxY runs on the first call, and later calls return the stored value.
        if (!this.evteTec$beardMaxYComputed) {
            this.evteTec$beardMaxYVal = SkyCut262.beardMaxY(this.beardifier);
            this.evteTec$beardMaxYComputed = true;
        }
        return this.evteTec$beardMaxYVal;
    }
    @Override public int evteTec$cellHeight() { return this.cellHeight; }
    @Override public int evteTec$cellWidth() { return this.cellWidth; }
    @Override public int evteTec$cellNoiseMinY() { return this.cellNoiseMinY; }
    @Override public int evteTec$cornerIndex(final Object interpolator) {
        // identity search, allocation-free
        final java.util.List<?> list = this.interpolators;
        // The comparison is by reference, so an equal but distinct object is not found. The method
        // returns -1 when the object is absent, and the index follows the interpolators list
        // order.
        for (int i = 0, n = list.size(); i < n; i++) {
            if (list.get(i) == interpolator) return i;
        }
        return -1;
    }
    @Override public boolean evteTec$onBorder() {
        final int cx = Math.floorDiv(this.cellStartBlockX, this.cellWidth);
        final int cz = Math.floorDiv(this.cellStartBlockZ, this.cellWidth);
        // This is true on both the first cell and the far edge. With firstCellX 0, cellCountXZ 4
        // and width 4, cellStartBlockX 0 gives cx 0 (border), 8 gives cx 2 (not a border), and 16
        // gives cx 4 (border).
        return cx == this.firstCellX || cx == this.firstCellX + this.cellCountXZ
                || cz == this.firstCellZ || cz == this.firstCellZ + this.cellCountXZ;
    }

}
