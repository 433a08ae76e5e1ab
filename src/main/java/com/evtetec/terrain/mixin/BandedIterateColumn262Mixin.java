package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.heightmap.HeightPair;
import com.evtetec.terrain.BandedIterateColumn262;
import com.evtetec.terrain.CornerTable;
import com.evtetec.terrain.CornerTableHolder;
import com.evtetec.terrain.SkyCut262;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Two-band Y scan for height-only {@code iterateNoiseColumn} calls: the band from just below
 * sea level up to the (possibly sky-cut) top is scanned first, and the lower band only when
 * the upper one misses. Column-filling calls and predicates other than heightmap opacity
 * tests or a {@link HeightPair.Scan} keep the original full-column scan.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class BandedIterateColumn262Mixin {

    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    /**
     * Only a heightmap opacity predicate ({@code Heightmap.Types#isOpaque()}) or a
     * {@link HeightPair.Scan} qualifies; any other predicate keeps the full-column scan.
     */
    @Unique
    private static boolean evteTec$isSafePredicate(Predicate<BlockState> stoppingState) {
        // A Scan qualifies whatever its fields hold; its counters are checked separately against
        // the reference scan.
        if (stoppingState instanceof HeightPair.Scan) return true;
        for (Heightmap.Types t : Heightmap.Types.values()) {
            // Identity comparison: only the exact predicate instances returned by isOpaque()
            // match, not equivalent lambdas.
            if (stoppingState == t.isOpaque()) return true;
        }
        return false;
    }

    @WrapMethod(method = "iterateNoiseColumn(Lnet/minecraft/world/level/LevelHeightAccessor;"
            + "Lnet/minecraft/world/level/levelgen/RandomState;II"
            + "Lorg/apache/commons/lang3/mutable/MutableObject;Ljava/util/function/Predicate;)Ljava/util/OptionalInt;",
            require = 0)
    private OptionalInt evteTec$bandedIterate(LevelHeightAccessor level, RandomState random,
                                                   int blockX, int blockZ,
                                                   MutableObject<NoiseColumn> columnOut,
                                                   Predicate<BlockState> stoppingState,
                                                   Operation<OptionalInt> original) {
        // A non-null column holder needs every Y filled, so banding would leave it partial; a null
        // predicate has nothing to stop on.
        if (columnOut != null || stoppingState == null || !BandedIterateColumn262.active()
                || !evteTec$isSafePredicate(stoppingState)) {
            return original.call(level, random, blockX, blockZ, columnOut, stoppingState);
        }
        // Kept so the catch block can reset it and the sampled check can compare or overwrite its
        // counters.
        final HeightPair.Scan scan = stoppingState instanceof HeightPair.Scan s ? s : null;
        // Fail-open: any fault => original full-column scan with the predicate reset
        //   (a Scan may have latched state mid-scan).
        try {
            // Settings are clamped to the accessor so minY and height match the range the original
            // scan would cover.
            NoiseGeneratorSettings ngs = (NoiseGeneratorSettings) this.settings.value();
            NoiseSettings ns = ngs.noiseSettings().clampToHeightAccessor(level);
            int ch = ns.getCellHeight();
            int minY = ns.minY();
            int height = ns.height();
            int maxY = minY + height;
            // Columns shorter than 20 cells, or a non-positive cell height, gain too little from
            // banding and use one full scan.
            if (ch <= 0 || height < ch * 20) return original.call(level, random, blockX, blockZ, null, stoppingState);

            // Lower the scan top to the sky-cut boundary of this column when the predicate
            //   does not stop on air and the boundary lies strictly inside the column.
            int scanTop = maxY;
            // The sky cut only applies when the RandomState carries a corner table built with one.
            if (SkyCut262.usable() && random instanceof CornerTableHolder th) {
                CornerTable ct = th.evteTec$cornerTable();
                if (ct != null && ct.skyCut != null
                        && !stoppingState.test(Blocks.AIR.defaultBlockState())) {
                    int cw = ns.getCellWidth();
                    if (cw > 0) {
                        int skyTop = ct.skyCut.columnSkyTopY(blockX, blockZ, cw, ch, minY, maxY, ngs.seaLevel());
                        // The cut must leave at least one cell above minY and lie below maxY, or
                        // the trimmed accessor would be empty or unchanged.
                        if (skyTop < scanTop && skyTop > minY + ch) {
                            scanTop = skyTop;
                        }
                    }
                }
            }

            // The flag is saved and restored in finally so nested or reentrant scans on this
            // thread see the caller's value.
            boolean[] hq = BandedIterateColumn262.IN_HEIGHT_QUERY.get();
            boolean prev = hq[0];

            // band split: the upper band starts two cells below sea level, cell-aligned. If that
            //   leaves too little room above or below, scan the single (possibly trimmed) column.
            int mid = Math.floorDiv(ngs.seaLevel() - 2 * ch, ch) * ch;
            // Example: seaLevel 63, ch 8 gives floorDiv(47, 8) * 8 = 40; if that is within two
            // cells of minY or one cell of scanTop, banding is skipped.
            if (mid <= minY + 2 * ch || mid >= scanTop - ch) {
                if (scanTop < maxY) {
                    // Only the top is trimmed; the column still starts at minY, so a miss needs no
                    // second band.
                    LevelHeightAccessor trimmed = LevelHeightAccessor.create(minY, scanTop - minY);
                    hq[0] = true;
                    OptionalInt trimmedRes;
                    try {
                        trimmedRes = original.call(trimmed, random, blockX, blockZ, null, stoppingState);
                    } finally {
                        hq[0] = prev;
                    }
                    BandedIterateColumn262.BAND1_HITS.increment();
                    if (!BandedIterateColumn262.shouldCheck(blockX, blockZ)) return trimmedRes;
                    HeightPair.Scan refPred = scan != null ? scan.freshCopy() : null;
                    Predicate<BlockState> refScanPred = refPred != null ? refPred : stoppingState;
                    OptionalInt ref = original.call(level, random, blockX, blockZ, null, refScanPred);
                    OptionalInt out = BandedIterateColumn262.verify(trimmedRes, ref, blockX, blockZ);
                    if (refPred == null) return out;
                    // Same counter agreement rules as the banded path below; a mismatch replaces
                    // the Scan state with the reference.
                    boolean accountingOk = (scan.nA < 0) == (refPred.nA < 0) && (scan.nB < 0) == (refPred.nB < 0);
                    if (accountingOk && scan.nA >= 0
                            && (scan.n - scan.nA) != (refPred.n - refPred.nA)) {
                        accountingOk = false;
                    }
                    if (accountingOk && scan.nB >= 0
                            && (scan.n - scan.nB) != (refPred.n - refPred.nB)) {
                        accountingOk = false;
                    }
                    if (out != trimmedRes || !accountingOk) {
                        if (out == trimmedRes) {
                            BandedIterateColumn262.verify(OptionalInt.of(-999999), ref, blockX, blockZ);
                        }
                        scan.copyFrom(refPred);
                        return ref;
                    }
                    return out;
                }
                // No sky cut and no usable split: the plain full scan is exact.
                return original.call(level, random, blockX, blockZ, null, stoppingState);
            }

            OptionalInt res;
            // Upper band [mid, scanTop) is scanned first because most surface hits lie above sea
            // level minus two cells.
            LevelHeightAccessor sub1 = LevelHeightAccessor.create(mid, scanTop - mid);
            hq[0] = true;
            try {
                res = original.call(sub1, random, blockX, blockZ, null, stoppingState);
                if (res.isPresent()) {
                    BandedIterateColumn262.BAND1_HITS.increment();
                } else {
                    BandedIterateColumn262.BAND2_FALLBACKS.increment();
                    // upper band missed: scan the remaining lower band [minY, mid)
                    LevelHeightAccessor sub2 = LevelHeightAccessor.create(minY, mid - minY);
                    // The Scan keeps its state from the upper band, so its counters continue
                    // across both bands as in one top-down scan.
                    res = original.call(sub2, random, blockX, blockZ, null, stoppingState);
                }
            } finally {
                hq[0] = prev;
            }

            // Unsampled columns return the banded result with no reference scan.
            if (!BandedIterateColumn262.shouldCheck(blockX, blockZ)) return res;
            // Sampled check against an independent full-column scan; a Scan predicate is run as a
            //   fresh copy so its counters can be compared with the banded one.
            HeightPair.Scan refPred = scan != null ? scan.freshCopy() : null;
            Predicate<BlockState> refScanPred = refPred != null ? refPred : stoppingState;
            // The reference uses the untrimmed level, so it also checks the sky-cut trim.
            OptionalInt ref = original.call(level, random, blockX, blockZ, null, refScanPred);
            OptionalInt out = BandedIterateColumn262.verify(res, ref, blockX, blockZ);
            if (refPred == null) return out;
            // The Scan counters must agree with the reference: same latched/unlatched state for
            //   nA and nB, and the same distance from n for each latched one.
            boolean accountingOk = (scan.nA < 0) == (refPred.nA < 0) && (scan.nB < 0) == (refPred.nB < 0);
            if (accountingOk && scan.nA >= 0
                    && (scan.n - scan.nA) != (refPred.n - refPred.nA)) {
                accountingOk = false;
            }
            if (accountingOk && scan.nB >= 0
                    && (scan.n - scan.nB) != (refPred.n - refPred.nB)) {
                accountingOk = false;
            }
            // On any disagreement the reference wins, for both the returned height and the Scan
            // counters.
            if (out != res || !accountingOk) {
                if (out == res) {
                    // heights agree but the Scan counters do not: report it as a mismatch
                    BandedIterateColumn262.verify(OptionalInt.of(-999999), ref, blockX, blockZ);
                }
                scan.copyFrom(refPred);
                return ref;
            }
            return out;
        } catch (Throwable t) {
            // The Scan may hold partial counters from the banded attempt; reset it before
            // rerunning the full original scan.
            if (scan != null) scan.reset();
            BandedIterateColumn262.failOpen(t);
            // The original columnOut is passed again, which is null on every path that reaches the
            // try.
            return original.call(level, random, blockX, blockZ, columnOut, stoppingState);
        }
    }
}
