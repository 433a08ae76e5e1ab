package com.evtetec.mixin;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Diagnostic on Beardifier.compute. It counts how many calls fall inside
 * affectedBox and, of those, how many also lie outside the inflated unions of
 * the piece boxes and the junction positions, i.e. calls whose expensive loops
 * a screen on those unions could skip. Nothing is cancelled and the result is
 * untouched.
 */
@Mixin(Beardifier.class)
public class MoogsBeardifierFilterMixin {

    // Diagnostic counters. LongAdder because this is a hot function and a single
    // AtomicLong would be a contention point.
    @Unique private static final LongAdder evteTec$total = new LongAdder();
    /**
     * Calls inside affectedBox, where the expensive loops run.
     */
    @Unique private static final LongAdder evteTec$reachedLoops = new LongAdder();
    @Unique private static final LongAdder evteTec$skippedExpensive = new LongAdder();
    /**
     * Inside affectedBox but outside the piece union, held only by the junction union.
     */
    @Unique private static final LongAdder evteTec$junctionHeld = new LongAdder();
    /**
     * Calls outside affectedBox, or with a null affectedBox.
     */
    @Unique private static final LongAdder evteTec$vanillaBailsFree = new LongAdder();

    @Shadow @Final private List<Beardifier.Rigid> pieces;
    @Shadow @Final private List<JigsawJunction> junctions;
    @Shadow @Final private BoundingBox affectedBox;

    // Inflated unions of the two lists, built lazily on first use.
    @Unique private volatile BoundingBox evteTec$piecesBox;
    @Unique private volatile BoundingBox evteTec$junctionsBox;

    static {
        // Print the counters at JVM exit so every run ends with a final line.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> System.out.println("[STRUCTURE-OMG-DIAG] final " + evteTec$diagnosticLine())));
    }

    @Unique
    private static String evteTec$diagnosticLine() {
        long total = evteTec$total.sum();
        long loops = evteTec$reachedLoops.sum();
        long skipped = evteTec$skippedExpensive.sum();
        long held = evteTec$junctionHeld.sum();
        long free = evteTec$vanillaBailsFree.sum();
        // Each guard returns 0.0 when its denominator is zero, so the line never shows NaN.
        return String.format(Locale.ROOT,
                "BEARDIFIER-DIAG total=%d reachedLoops=%d skippedExpensive=%d junctionHeld=%d vanillaBailsFree=%d"
                        + " | B-13 ADDRESSABLE = %.2f %% of the expensive calls | %.2f %% of all calls",
                total, loops, skipped, held, free,
                loops == 0 ? 0.0 : 100.0 * skipped / loops,
                total == 0 ? 0.0 : 100.0 * skipped / total);
    }

    @Unique
    private static void evteTec$maybeLog(long every) {
        // sum() is not a snapshot under concurrent increments, so a multiple of every can be
        // skipped or logged twice.
        long n = evteTec$total.sum();
        if (n == 1L || n % every == 0L) {
            System.out.println("[STRUCTURE-OMG-DIAG] " + (n == 1L ? "FIRST CALL, " : "")
                    + evteTec$diagnosticLine());
        }
    }

    /**
     * Racing threads may both build the box; the results are equal, so the volatile write is
     * harmless.
     */
    @Unique
    private BoundingBox evteTec$inflatedPieceBox() {
        BoundingBox out = evteTec$piecesBox;
        if (out == null) {
            // Both unions are inflated by 12 blocks on each side.
            int r = 12;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Beardifier.Rigid rigid : this.pieces) {
                BoundingBox b = rigid.box();
                // groundLevelDelta can move the ground level outside the box's own
                // vertical range, so both are covered.
                int groundY = b.minY() + rigid.groundLevelDelta();
                minX = Math.min(minX, b.minX() - r);
                // A piece whose ground is 5 below minY extends the union down to minY - 17.
                minY = Math.min(minY, Math.min(b.minY(), groundY) - r);
                minZ = Math.min(minZ, b.minZ() - r);
                maxX = Math.max(maxX, b.maxX() + r);
                maxY = Math.max(maxY, Math.max(b.maxY(), groundY) + r);
                maxZ = Math.max(maxZ, b.maxZ() + r);
            }
            // An empty list leaves min above max, so null means "no union"; it is then rebuilt on
            // every call.
            out = minX > maxX ? null : new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            this.evteTec$piecesBox = out;
        }
        return out;
    }

    @Unique
    private BoundingBox evteTec$inflatedJunctionBox() {
        BoundingBox out = this.evteTec$junctionsBox;
        if (out == null) {
            int r = 12;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (JigsawJunction j : this.junctions) {
                int x = j.getSourceX();
                int y = j.getSourceGroundY();
                int z = j.getSourceZ();
                minX = Math.min(minX, x - r);
                minY = Math.min(minY, y - r);
                minZ = Math.min(minZ, z - r);
                maxX = Math.max(maxX, x + r);
                maxY = Math.max(maxY, y + r);
                maxZ = Math.max(maxZ, z + r);
            }
            out = minX > maxX ? null : new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            this.evteTec$junctionsBox = out;
        }
        return out;
    }

    @Inject(
            method = "compute(Lnet/minecraft/world/level/levelgen/DensityFunction$FunctionContext;)D",
            at = @At("HEAD")
    )
    private void evteTec$countCalls(
            DensityFunction.FunctionContext context,
            CallbackInfoReturnable<Double> cir
    ) {
        // Counts observe; they cannot change a result.
        evteTec$total.increment();
        evteTec$maybeLog(100_000L);

        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();

        // Order matters: the pieces screen returns before the junction screen, so junctionHeld
        // counts only calls the piece union missed.
        if (this.affectedBox != null && this.affectedBox.isInside(x, y, z)) {
            evteTec$reachedLoops.increment();

            // Inside the inflated piece union: the piece loop may contribute.
            BoundingBox pieces = this.evteTec$inflatedPieceBox();
            if (pieces != null && pieces.isInside(x, y, z)) {
                return;
            }
            // The same screen applied to the junction loop.
            BoundingBox junctionBox = this.evteTec$inflatedJunctionBox();
            if (junctionBox != null && junctionBox.isInside(x, y, z)) {
                evteTec$junctionHeld.increment();
                return;
            }
            evteTec$skippedExpensive.increment();
            return;
        }
        evteTec$vanillaBailsFree.increment();
    }
}
