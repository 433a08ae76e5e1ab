package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.CornerChunkView;
import com.evtetec.terrain.CornerPrefetcher;
import com.evtetec.terrain.CornerTable;
import com.evtetec.terrain.PlateauCut;
import com.evtetec.terrain.SkyCut262;
import com.evtetec.terrain.SliceCutCensus;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.TruncatedProvider;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * The terrain corner-column cache (see {@link CornerTable}).
 *
 * <p>{@code @WrapMethod} keeps original call semantics. The cache engages for slice-provider
 * columns only:
 *
 * <ul>
 *   <li><b>Prefetch.</b> On a {@link CornerPrefetcher} helper thread the column is computed and
 *       stored for the generating worker, and nothing else happens.</li>
 *   <li><b>Exact key.</b> A column stored (or prefetched) under the same cell and tag is copied
 *       back.</li>
 *   <li><b>Range.</b> A column covering the requested rows is served from the table's range
 *       store.</li>
 *   <li><b>Miss.</b> The column is computed, shortened by the sky cut ({@link SkyCut262}) or the
 *       plateau cut ({@link PlateauCut}) where they apply, and stored for border cells.</li>
 * </ul>
 *
 * Served columns are occasionally recomputed and compared bit for bit; a mismatch switches the
 * cache off for the world.
 */
@Mixin(targets = "net/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator")
public abstract class NoiseInterpolatorCornerMixin {

    @Shadow
    @Final
    NoiseChunk this$0;

    /**
     * -2 marks the index as not yet looked up, as in the census mixin.
     */
    @Unique
    private int evteTec$index = -2;

    @WrapMethod(method = "fillArray", require = 0)
    private void evteTec$fillArray(final double[] output,
                                        final DensityFunction.ContextProvider provider,
                                        final Operation<Void> original) {
        final CornerChunkView chunk = (CornerChunkView) this.this$0;
        TerrainOpt.CORNER_CALLS.increment();

        final CornerTable table = chunk.evteTec$cornerTable();
        if (table == null || table.off || !OmgOpt.terrainCornerCache) {
            TerrainOpt.CORNER_NO_TABLE.increment();
            original.call(output, provider);
            return;
        }

        // The cache only handles slice-provider columns.
        if (chunk.evteTec$fillingCell() || provider != chunk.evteTec$sliceProvider()) {
            TerrainOpt.CORNER_NOT_SLICE.increment();
            original.call(output, provider);
            return;
        }

        int index = this.evteTec$index;
        if (index == -2) {
            index = chunk.evteTec$cornerIndex(this);
            this.evteTec$index = index;
        }
        // Records the highest interpolator index seen so far, including indices beyond the cached
        // range.
        if (index >= TerrainOpt.INTERPOLATORS) {
            TerrainOpt.INTERPOLATORS = index + 1;
        }
        // Only indices 0..255 are cached; any other index is computed vanilla.
        if (index < 0 || index > 255) {
            original.call(output, provider);
            return;
        }

        final long key = CornerTable.key(chunk.evteTec$cellStartBlockX(), chunk.evteTec$cellStartBlockZ());

        final int tag = CornerTable.tag(index, chunk.evteTec$cellNoiseMinY(), output.length);

        TerrainOpt.CORNER_COLUMNS.increment();

        // Prefetch helper: compute and store the column unless it is already known; only
        // interpolator 0 is prefetched unless CornerPrefetcher.ALL is set.
        if (OmgOpt.terrainCornerPrefetch && CornerPrefetcher.isHelper()) {
            // The helper skips other interpolators and leaves output unfilled; nothing on the
            // helper thread reads it.
            if (index != 0 && !CornerPrefetcher.ALL) {
                return;
            }
            if (table.get(key, tag) != null || table.getPre(key, tag) != null) {
                CornerPrefetcher.SKIPPED.increment();
                return;
            }
            original.call(output, provider);
            CornerPrefetcher.store(table, key, tag, output);
            return;
        }

        // requiredLen: how many rows from the bottom a served column must hold exactly. With the
        // sky cut active this is the larger of the barrier and the neighborhood's first sky row.
        final boolean allowSkyCut =
                index == 0 && chunk.evteTec$cellCountXZ() == 4
                        && table.skyCut != null && SkyCut262.usable();
        // Without the sky cut a served column must match in every row.
        int requiredLen = output.length;
        if (allowSkyCut) {
            int minBarrier = SkyCut262.neighborMinExact(
                    chunk.evteTec$cellNoiseMinY(), chunk.evteTec$cellHeight(),
                    output.length, chunk.evteTec$skipAboveY(), chunk.evteTec$beardMaxY());
            requiredLen = Math.max(minBarrier,
                    table.skyCut.neighborhoodFirstSky(chunk.evteTec$cellStartBlockX(),
                            chunk.evteTec$cellStartBlockZ(), chunk.evteTec$cellWidth(),
                            chunk.evteTec$cellNoiseMinY(), chunk.evteTec$cellHeight(), output.length));
        }

        // ---- layer 0: an exact-key column, stored or prefetched. ----
        boolean fromPre = false;
        double[] hit = table.get(key, tag, requiredLen);
        if (hit == null && OmgOpt.terrainCornerPrefetch) {
            hit = table.getPre(key, tag);
            fromPre = hit != null;
        }
        // A hit of a different length cannot fill this output, so it is treated as a miss and
        // falls through to the range lookup.
        if (hit != null && hit.length == output.length) {
            TerrainOpt.CORNER_HITS.increment();
            if (fromPre) {
                CornerPrefetcher.HITS.increment();
            }
            // Prefetched and stored hits take their sample from separate counters.
            if (fromPre ? table.takePreCheck() : table.takeCheck()) {
                if (fromPre) {
                    CornerPrefetcher.CHECKED.increment();
                }
                final double[] reference = new double[output.length];
                original.call(reference, provider);
                TerrainOpt.CORNER_VERIFY_COLUMNS.increment();
                for (int i = 0; i < reference.length; i++) {
                    // With the sky cut, rows at or above requiredLen may hold the -1.0
                    // placeholder where the recomputed value is not positive.
                    if (Double.doubleToRawLongBits(reference[i]) != Double.doubleToRawLongBits(hit[i])
                            && !(allowSkyCut && i >= requiredLen
                            && Double.doubleToRawLongBits(hit[i]) == Double.doubleToRawLongBits(-1.0D)
                            && reference[i] <= 0.0D)) {
                        TerrainOpt.CORNER_VERIFY_MISMATCHES.increment();
                        CornerPrefetcher.MISMATCHES.increment();
                        CornerPrefetcher.switchOff("a prefetched or cached column differs from the worker's own computation");
                        table.off = true;
                        EvteTecOptimization.LOGGER.error(
                                "TerrainOpt: a cached corner column DIFFERS from the recomputed one (interpolator {}, x {}, z {}, row {}: {} against {}); the corner-column cache is switched OFF for this world",
                                index, chunk.evteTec$cellStartBlockX(), chunk.evteTec$cellStartBlockZ(), i,
                                hit[i], reference[i]);
                        // One mismatch is enough to switch off the cache; the scan stops there and
                        // the reference column is copied below.
                        break;
                    }
                }
                // the recomputed column is the truth, keep it
                System.arraycopy(reference, 0, output, 0, output.length);
                return;
            }
            System.arraycopy(hit, 0, output, 0, output.length);
            // a prefetched column served on a border cell is stored under its exact key
            if (fromPre && chunk.evteTec$onBorder()) {
                // Stored under the exact key only on border cells, matching the population rule
                // for computed columns.
                table.put(key, tag, hit);
            }
            return;
        }

        // ---- layer 0.5: a stored column covering the requested rows. ----
        if (table.getRange(key, index, chunk.evteTec$cellNoiseMinY(), requiredLen, output)) {
            TerrainOpt.CORNER_HITS.increment();
            if (table.takeCheck()) {
                final double[] reference = new double[output.length];
                original.call(reference, provider);
                TerrainOpt.CORNER_VERIFY_COLUMNS.increment();
                for (int i = 0; i < reference.length; i++) {
                    // the same sky-cut placeholder exemption as layer 0
                    if (Double.doubleToRawLongBits(reference[i]) != Double.doubleToRawLongBits(output[i])
                            && !(allowSkyCut && i >= requiredLen
                            && Double.doubleToRawLongBits(output[i]) == Double.doubleToRawLongBits(-1.0D)
                            && reference[i] <= 0.0D)) {
                        TerrainOpt.CORNER_VERIFY_MISMATCHES.increment();
                        table.off = true;
                        EvteTecOptimization.LOGGER.error(
                                "TerrainOpt: a sub-range cached corner column DIFFERS from the recomputed one (interpolator {}, x {}, z {}, row {}: {} against {}); the corner-column cache is switched OFF for this world",
                                index, chunk.evteTec$cellStartBlockX(), chunk.evteTec$cellStartBlockZ(), i,
                                output[i], reference[i]);
                        System.arraycopy(reference, 0, output, 0, output.length);
                        return;
                    }
                }
            }
            return;
        }

        // ---- layer 1: miss. Compute the column, shortened where a cut applies. ----
        int computedExactLen = output.length;
        if (allowSkyCut) {
            int pSky = table.skyCut.chunkCutLayers(chunk.evteTec$cellStartBlockX(),
                    chunk.evteTec$cellStartBlockZ(), chunk.evteTec$cellWidth(),
                    chunk.evteTec$cellNoiseMinY(), chunk.evteTec$cellHeight(), output.length,
                    chunk.evteTec$skipAboveY(), chunk.evteTec$beardMaxY());
            // pSky at or above the full length means no rows can be cut, so the plateau cut or a
            // plain fill runs instead.
            if (pSky < output.length) {
                final double[] part = new double[pSky];
                try {
                    // Only the lower pSky rows are computed through the shortened provider;
                    // assemble fills the rest of output.
                    original.call(part, new TruncatedProvider(provider));
                    SkyCut262.assemble(output, part);
                    // Only the lower pSky rows are exact, and that is the length stored with the
                    // column below.
                    computedExactLen = pSky;
                    if (SkyCut262.takeReferee()) {
                        final double[] reference = new double[output.length];
                        original.call(reference, provider);
                        if (!SkyCut262.verify(output, reference, pSky, chunk.evteTec$cellStartBlockX(),
                                chunk.evteTec$cellStartBlockZ())) {
                            System.arraycopy(reference, 0, output, 0, output.length);
                            computedExactLen = output.length;
                        }
                    }
                } catch (RuntimeException e) {
                    SkyCut262.switchOff("the game's method failed on a shorter array: " + e);
                    original.call(output, provider);
                    computedExactLen = output.length;
                }
            } else if (OmgOpt.terrainPlateauCut && PlateauCut.usable()) {
                PlateauCut.bind(table);
                evteTec$computeColumn(output, provider, original, tag);
            } else {
                original.call(output, provider);
            }
        } else if (OmgOpt.terrainPlateauCut && index == 0 && PlateauCut.usable()) {
            PlateauCut.bind(table);
            evteTec$computeColumn(output, provider, original, tag);
        } else {
            original.call(output, provider);
        }

        // Slice census: passive observation of the computed column.
        if (SliceCutCensus.ON) {
            SliceCutCensus.column(
                    output, chunk.evteTec$cellNoiseMinY(),
                    chunk.evteTec$cellHeight(),
                    chunk.evteTec$skipAboveY());
        }

        // Populate: border columns only.
        if (chunk.evteTec$onBorder()) {
            final double[] copy = output.clone();
            // A single clone is shared by the exact-key store and the range store, and the output
            // array itself stays with the caller.
            table.put(key, tag, copy, computedExactLen);
            table.putRange(key, index, chunk.evteTec$cellNoiseMinY(), copy, computedExactLen);
        }
    }

    /**
     * Computes a column through the plateau cut: the lower {@code PlateauCut.layers} rows are
     * computed and the rest filled with the learned constant. With no cut known the full column
     * is computed and learned.
     */
    @Unique
    private static void evteTec$computeColumn(final double[] output,
                                                   final DensityFunction.ContextProvider provider,
                                                   final Operation<Void> original,
                                                   final int tag) {
        final int p = PlateauCut.layers(tag, output.length);
        // A cut length of 0 means no cut is known for this tag yet; the full column is computed,
        // and PlateauCut.learn takes the constant from it.
        if (p == 0) {
            original.call(output, provider);
            PlateauCut.FULL.increment();
            PlateauCut.learn(tag, output);
            return;
        }
        final double[] part = new double[p];
        try {
            original.call(part, new TruncatedProvider(provider));
        } catch (RuntimeException e) {
            // The plateau cut is turned off after a throw on a shorter array, and this column is
            // recomputed in full.
            PlateauCut.switchOff("the game's method does not take a shorter array: " + e);
            original.call(output, provider);
            return;
        }
        PlateauCut.assemble(output, part, PlateauCut.constant(tag));
        if (PlateauCut.takeReferee(tag)) {
            final double[] reference = new double[output.length];
            original.call(reference, provider);
            if (!PlateauCut.same(output, reference, tag)) {
                System.arraycopy(reference, 0, output, 0, output.length);
            }
        }
    }

}
