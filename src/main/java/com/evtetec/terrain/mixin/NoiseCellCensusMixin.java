/*
 * Times each interpolation cell that NoiseChunk works through and reports the time to
 * NoiseCellCensus under that cell's sign key and block Y. The RETURN hook on selectCellYZ opens an
 * interval by setting the key, the start time and the Y. The HEAD hooks on selectCellYZ,
 * advanceCellX, swapSlices and stopInterpolation close it through censusEnd. Because the HEAD hook
 * of selectCellYZ runs before its RETURN hook, the previous cell is reported before the next one
 * opens. The three unique fields hold the open interval for one NoiseChunk.
 */
package com.evtetec.terrain.mixin;

import com.evtetec.terrain.NoiseCellCensus;

/**
 * Census hooks on NoiseChunk. Each selected cell is classified per interpolator by the
 * sign of its eight corner values (N = all negative, P = all positive, M = mixed, "SKIP"
 * when there are no interpolators); the cell's time runs until the next select, advance,
 * swap or stop. {@code fillSlice} calls are timed separately. All hooks do nothing while
 * the census is off.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.level.levelgen.NoiseChunk.class)
public abstract class NoiseCellCensusMixin {

    /**
     * Each element is cast to NoiseInterpolatorCornersAccessor during classification, so every
     * interpolator in this list must be a type that accessor applies to.
     */
    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private java.util.List<Object> interpolators;

    /**
     * Read when a cell is selected, so the census records the Y at which that cell starts.
     */
    @org.spongepowered.asm.mixin.Shadow
    private int cellStartBlockY;

    /**
     * A null key means no interval is open, and censusEnd then does nothing.
     */
    @org.spongepowered.asm.mixin.Unique private String evteTec$censusKey;
    @org.spongepowered.asm.mixin.Unique private long evteTec$censusStart;
    @org.spongepowered.asm.mixin.Unique private int evteTec$censusY;

    @org.spongepowered.asm.mixin.Unique
    private void evteTec$censusEnd() {
        // The key is cleared before reporting, so repeated end calls for the same cell report it
        // only once. The reported duration is the current nanoTime minus the start taken at
        // classification.
        if (this.evteTec$censusKey != null) {
            final var key = this.evteTec$censusKey;
            this.evteTec$censusKey = null;
            NoiseCellCensus.cell(key, System.nanoTime() - this.evteTec$censusStart,
                    this.evteTec$censusY);
        }
    }

    // ---- close the open cell's interval at the start of every stage that ends a cell

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "selectCellYZ(II)V", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void evteTec$censusHeadSelect(final int cellY, final int cellZ,
            final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (NoiseCellCensus.ON) {
            this.evteTec$censusEnd();
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "advanceCellX(I)V", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void evteTec$censusHeadAdvance(final int cellX,
            final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (NoiseCellCensus.ON) {
            this.evteTec$censusEnd();
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "swapSlices()V", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void evteTec$censusHeadSwap(final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (NoiseCellCensus.ON) {
            this.evteTec$censusEnd();
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "stopInterpolation()V", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void evteTec$censusHeadStop(final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (NoiseCellCensus.ON) {
            this.evteTec$censusEnd();
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "selectCellYZ(II)V", at = @org.spongepowered.asm.mixin.injection.At("RETURN"), require = 0)
    private void evteTec$censusClassify(final int cellY, final int cellZ,
            final org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (!NoiseCellCensus.ON) return;
        // With no interpolators the whole cell gets the key "SKIP", and its timing is still
        // recorded.
        final int n = this.interpolators.size();
        if (n == 0) {
            this.evteTec$censusKey = "SKIP";
        } else {
            final char[] k = new char[n];
            for (int i = 0; i < n; i++) {
                final var c = (NoiseInterpolatorCornersAccessor) this.interpolators.get(i);
                // Maximum and minimum over the eight corners, built as a tree of pairwise max/min
                // calls with no array.
                final double max = Math.max(
                        Math.max(Math.max(c.evteTec$n000(), c.evteTec$n001()),
                                Math.max(c.evteTec$n010(), c.evteTec$n011())),
                        Math.max(Math.max(c.evteTec$n100(), c.evteTec$n101()),
                                Math.max(c.evteTec$n110(), c.evteTec$n111())));
                final double min = Math.min(
                        Math.min(Math.min(c.evteTec$n000(), c.evteTec$n001()),
                                Math.min(c.evteTec$n010(), c.evteTec$n011())),
                        Math.min(Math.min(c.evteTec$n100(), c.evteTec$n101()),
                                Math.min(c.evteTec$n110(), c.evteTec$n111())));
                // the tolerance only affects the classification, not generation
                k[i] = max < -1.0e-9 ? 'N' : min > 1.0e-9 ? 'P' : 'M';
            }
            // There is one character per interpolator, in list order. Corners from -0.5 to -0.1
            // give max -0.1 < -1e-9, so 'N'. Corners from -0.2 to 0.3 pass neither test, so 'M'. A
            // corner exactly 0 also gives 'M'. Three interpolators might yield "NPM".
            this.evteTec$censusKey = new String(k);
        }
        this.evteTec$censusY = this.cellStartBlockY;
        // The start is taken last, so the classification work itself is not counted in the cell's
        // time.
        this.evteTec$censusStart = System.nanoTime();
    }

    /**
     * Timed around the wrapped call only. When the census is off, the call passes straight
     * through.
     */
    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(
            method = "fillSlice", require = 0)
    private void evteTec$censusSlice(final boolean slice0, final int firstCellX,
            final com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original) {
        if (!NoiseCellCensus.ON) {
            original.call(slice0, firstCellX);
            return;
        }
        final long t = System.nanoTime();
        original.call(slice0, firstCellX);
        // Slice time is reported separately from cell time, through NoiseCellCensus.slice.
        NoiseCellCensus.slice(System.nanoTime() - t);
    }
}
