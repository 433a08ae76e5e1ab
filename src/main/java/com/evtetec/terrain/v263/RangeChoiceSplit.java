package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

/**
 * Splits a range choice over a Y gradient input by layers: the in-range
 * layers are evaluated with the in-range branch only, the others with the
 * out-of-range branch only, each piece starting at a layer aligned to the
 * Interpolated cell heights inside the branches. Used only with sky
 * truncation and range split enabled, step 1 on every axis, at most one
 * contiguous in-range band, and when the split saves at least a quarter of
 * the branch work. Splits are compared bit by bit with the game's own
 * evaluation for the first 16 uses of each node and every 256th after that
 * (always in verify mode); a difference switches the split off for the run
 * unless in verify mode.
 */
public final class RangeChoiceSplit {
    private static final long CHECK_FIRST = 16;
    private static final long CHECK_EVERY = 256;
    private static final AtomicLong SPLITS = new AtomicLong();
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong SAVED_PER_MILLE = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    private static volatile boolean off;

    // plant: the in-range band is taken one layer late, the check must catch it
    private static final boolean PLANT = "split".equals(System.getProperty("structure_omg_optimization.terrain.plant"));
    // plant: the pieces start at unaligned layers
    private static final boolean PLANT_UNALIGNED =
            "split_unaligned".equals(System.getProperty("structure_omg_optimization.terrain.plant"));

    private static final IdentityHashMap<Object, long[]> NODES = new IdentityHashMap<>();
    private static volatile boolean axisFailed;
    private static volatile Method AXIS;

    private RangeChoiceSplit() {}

    /** Whether the input is a clamped gradient along Y; the axis accessor is looked up reflectively once. */
    private static boolean isYGradient(DensitySampler input) {
        Class<?> c = input.getClass();
        if (!c.getName().endsWith("GradientFunction$ClampedSampler")) {
            return false;
        }
        try {
            // After any reflection failure, every later input is declined without trying the
            // lookup again.
            if (axisFailed) return false;
            Method axis = AXIS;
            if (axis == null) {
                axis = c.getDeclaredMethod("axis");
                axis.setAccessible(true);
                // The accessor is cached from the first matching class; this relies on that class
                // name matching only one class.
                AXIS = axis;
            }
            return axis.invoke(input) == Direction.Axis.Y;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            axisFailed = true; // reflection failed: always leave it to the game from now on
            return false;
        }
    }

    /**
     * Attempts the split; false = the caller runs the game's evaluation. On
     * true, out is completely written; original (the caller's own
     * evaluation) is run only for the check.
     */
    public static boolean apply(Object node, SamplerContext context, DensityBuffer out, DensityVolume volume,
                                DensitySampler input, float min, float max,
                                DensitySampler inRange, DensitySampler outOfRange,
                                Runnable original) {
        if (off || !OmgOpt.terrainSkyTruncate || !OmgOpt.terrainRangeSplit
                || !isYGradient(input)) {
            return false;
        }
        if (volume.stepBlockX() != 1 || volume.stepBlockY() != 1 || volume.stepBlockZ() != 1) {
            return false;
        }
        int sizeY = volume.sizeY();
        if (sizeY < 4) {
            return false;
        }
        // Pieces must start on a multiple of every Interpolated cell height inside the branches.
        int align = startAlignment(node, inRange, outOfRange);
        if (align < 1) {
            return false;
        }
        try {
            int first = -1;
            int last = -1;
            for (int i = 0; i < sizeY; i++) {
                // the gradient depends only on y: one column decides for the whole volume
                float v = input.sampleValue(context, volume.minBlockX(), volume.blockY(i), volume.minBlockZ());
                if (v >= min && v < max) {
                    if (first < 0) {
                        first = i;
                    } else if (last != i - 1) {
                        // A second in-range band starts at a layer that is not directly after the
                        // last in-range layer, so the split is declined.
                        return false; // more than one in-range band
                    }
                    last = i;
                }
            }
            // Example: in-range layers 3 to 6 give inside 4, and no in-range layer gives 0.
            int inside = first < 0 ? 0 : last - first + 1;
            boolean inConst = isConstant(inRange);
            boolean outConst = isConstant(outOfRange);
            // cost in evaluated layers per column; constant branches cost nothing
            int fromIn = 0;
            int fromOut = sizeY;
            int costSplit;
            if (inside == 0) {
                costSplit = outConst ? 0 : sizeY; // only the out-of-range branch
            } else if (inside == sizeY) {
                costSplit = inConst ? 0 : sizeY;  // only the in-range branch
            } else {
                // each piece starts at the aligned layer at or below its first layer
                fromIn = alignedStart(volume, first, align);
                // When the in-range band reaches the top, there is no upper out-of-range piece and
                // fromOut stays at sizeY, which costs nothing.
                fromOut = last + 1 < sizeY ? alignedStart(volume, last + 1, align) : sizeY;
                if (fromIn < 0 || fromOut < 0) {
                    return false;
                }
                // pieces shorter than two layers are left to the game
                if (last + 1 - fromIn < 2 || (first > 0 && first < 2) || (last + 1 < sizeY && sizeY - fromOut < 2)) {
                    return false;
                }
                // Each piece costs the layers from its aligned start. Example with sizeY 16, band
                // 4 to 9, aligned starts 4 and 8: in costs 6, out costs 4 + 8 = 12, total 18.
                costSplit = (inConst ? 0 : (last + 1 - fromIn)) + (outConst ? 0 : (first + sizeY - fromOut));
            }
            int costGame = (inConst ? 0 : sizeY) + (outConst ? 0 : sizeY);
            // With the numbers above, the game costs 32 and the split 18, a saving of 14; 14 * 4 =
            // 56 is at least 32, so the split goes ahead.
            if (costGame == 0 || (costGame - costSplit) * 4 < costGame) {
                return false; // saves less than a quarter of the branch work
            }
            if (PLANT_UNALIGNED && first > 0) {
                fromIn = first;
                fromOut = last + 1 < sizeY ? last + 1 : sizeY;
            }
            long splits = SPLITS.incrementAndGet();
            // The planted fault runs after the cost decision, so it changes only the fill and not
            // whether the split is taken.
            if (PLANT && first >= 0 && inside > 1) {
                first++;
            }
            // uses per node, for the first-use log and the check schedule
            long uses;
            synchronized (NODES) {
                // The map is simply cleared once it grows past 4096 nodes, which restarts every
                // node's use count and so its early checks and first-use log.
                if (NODES.size() > 4096) {
                    NODES.clear();
                }
                // The count is incremented under the lock so the check schedule sees a distinct
                // value on every use.
                uses = NODES.computeIfAbsent(node, k -> new long[1])[0] += 1;
            }
            if (uses == 1) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG range choice split] new node: volume {} x {} x {} from block y {} (step y {}), in-range layers {}..{} of {}, Interpolated cell lcm {}, pieces start at layers {} / {}, branches constant: {} / {}",
                        volume.sizeX(), sizeY, volume.sizeZ(), volume.minBlockY(), volume.stepBlockY(), first, last, sizeY, align, fromIn, fromOut, inConst, outConst);
            }
            if (splits % 500 == 0) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG range choice split] {} volumes split, {} compared with the game's own evaluation, {} differing voxels",
                        splits, CHECKED.get(), MISMATCHES.get());
            }
            if (inside == sizeY) {
                // completely in range: the in-range branch answers directly
                inRange.sampleVolume(context, out, volume);
            } else if (inside == 0) {
                // completely out of range: directly the out-of-range branch
                outOfRange.sampleVolume(context, out, volume);
            } else {
                // each piece is evaluated from its aligned start and copied from its own first layer
                fill(context, out, volume, inRange, fromIn, last + 1, first);
                if (first > 0) {
                    // The lower out-of-range piece starts at layer 0, which is always aligned, so
                    // no extra evaluation is needed.
                    fill(context, out, volume, outOfRange, 0, first, 0);
                }
                if (last + 1 < sizeY) {
                    fill(context, out, volume, outOfRange, fromOut, sizeY, last + 1);
                }
            }
            // Example: saving 14 of 32 adds 437 per mille; the stats later divide the sum by the
            // split count.
            SAVED_PER_MILLE.addAndGet(1000L * (costGame - costSplit) / costGame);
            // the first 16 uses of a node, then every 256th; always in verify mode
            if (OmgOpt.terrainVerify || uses <= 16 || (uses % 256) == 0) {
                check(context, out, volume, original, first, last);
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Once caught, the error switches the split off for the run, and the caller runs the
            // game's evaluation over whatever out holds.
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG range choice split] error: switched OFF for this run, the game's own evaluation runs", e);
            return false;
        }
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private static final IdentityHashMap<Object, Integer> ALIGN = new IdentityHashMap<>();
    private static final AtomicLong DECLINE_LOGS = new AtomicLong();

    /**
     * The lcm of the Interpolated cell heights in both branches, cached per
     * node; -1 when the branches cannot be walked.
     */
    private static int startAlignment(Object node, DensitySampler inRange, DensitySampler outOfRange) {
        Integer known;
        // The lock covers only the map; two threads can walk the same node at once, and both store
        // the same result.
        synchronized (ALIGN) {
            known = ALIGN.get(node);
        }
        if (known == null) {
            // The budget and lcm are shared by both branches, so the 20000-node limit and the lcm
            // cover the two trees together.
            int[] budget = {20000};
            int[] lcm = {1};
            String[] why = {null};
            boolean ok;
            try {
                ok = walk(inRange, 0, budget, lcm, why) && walk(outOfRange, 0, budget, lcm, why);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                why[0] = e.toString(); // reflection failed: the node is left to the game
                ok = false;
            }
            // Declines are cached as -1 too, so a node whose walk fails is not walked again until
            // the map is cleared.
            known = ok ? lcm[0] : -1;
            if (!ok && DECLINE_LOGS.incrementAndGet() <= 8) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG range choice split] a range choice node is left to the game: {}", why[0]);
            }
            synchronized (ALIGN) {
                if (ALIGN.size() > 4096) {
                    ALIGN.clear();
                }
                ALIGN.put(node, known);
            }
        }
        return known;
    }

    private static int alignedStart(DensityVolume volume, int index, int align) {
        // Layer 0 needs no alignment, since the evaluation can never start below the volume.
        if (align <= 1 || index <= 0) {
            return Math.max(index, 0);
        }
        // floorMod keeps the remainder non-negative for negative block Y. Example: with y -3 and
        // align 8, mod is 5, so the start moves back 5 layers at step 1.
        int mod = Math.floorMod(volume.blockY(index), align);
        if (mod == 0) {
            return index;
        }
        int step = volume.stepBlockY();
        if (mod % step != 0) {
            return -1; // the aligned layer is not on the volume's lattice
        }
        // step back to the aligned layer below the index
        return Math.max(0, (index - mod / step));
    }

    private static boolean walk(Object value, int depth, int[] budget, int[] lcm, String[] why)
            throws ReflectiveOperationException {
        if (value == null) {
            return true;
        }
        // Depth and budget are both counted before a value is looked at, so every visited value,
        // including list items, uses up budget.
        if (depth > 80 || --budget[0] < 0) {
            why[0] = depth > 80 ? "tree deeper than 80" : "tree bigger than 20000 nodes";
            return false; // too big or too deep: let the game decide
        }
        Class<?> c = value.getClass();
        if (value instanceof Iterable<?> items) {
            for (Object item : items) {
                if (!walk(item, depth + 1, budget, lcm, why)) return false;
            }
            return true;
        }
        if (c.isArray()) {
            if (!c.getComponentType().isPrimitive()) {
                for (Object item : (Object[]) value) {
                    if (!walk(item, depth + 1, budget, lcm, why)) return false;
                }
            }
            return true;
        }
        if (!c.isRecord()) {
            if (value instanceof DensitySampler) {
                why[0] = "a sampler that is not a record: " + c.getName();
                return false; // its children cannot be walked: let the game decide
            }
            // Values that are not samplers, such as noise holders or enums, are not searched
            // further.
            return true; // other non-record values are accepted as they are
        }
        boolean interpolated = c.getName().contains("InterpolatedFunction");
        for (RecordComponent component : c.getRecordComponents()) {
            Class<?> type = component.getType();
            // Only the cellSizeY component of an Interpolated node is read among the primitive
            // components; all other primitives are skipped.
            if (type.isPrimitive() && !(interpolated && component.getName().equals("cellSizeY"))) {
                // other primitive components are skipped
            } else if (type == String.class) {
                // strings are skipped
            } else {
                Method accessor = component.getAccessor();
                accessor.setAccessible(true);
                Object read = accessor.invoke(value);
                if (type.isPrimitive()) {
                    // the cell height of an Interpolated node
                    int cell = ((Number) read).intValue();
                    if (cell < 1 || cell > 64) {
                        why[0] = "an Interpolated cell height of " + cell;
                        return false;
                    }
                    // The running lcm is capped at 64. Example: cell heights 4 and 8 give 8; 8 and
                    // 12 give 24.
                    lcm[0] = lcm[0] / gcd(lcm[0], cell) * cell;
                    if (lcm[0] > 64) {
                        why[0] = "Interpolated cell heights with an lcm above 64";
                        return false;
                    }
                } else if (!walk(read, depth + 1, budget, lcm, why)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isConstant(DensitySampler sampler) {
        return sampler.getClass().getName().endsWith("ConstantFunction$Sampler");
    }

    /** Runs the branch over the layer range [from, to) and copies layers [copyFrom, to) into out, column by column. */
    private static void fill(SamplerContext context, DensityBuffer out, DensityVolume volume, DensitySampler branch,
                             int from, int to, int copyFrom) {
        int sizeY = volume.sizeY();
        int len = to - from;
        // The piece volume keeps the full X and Z extent and only narrows Y, starting at layer
        // from.
        DensityVolume part = new DensityVolume(
                volume.sizeX(), len, volume.sizeZ(),
                volume.minBlockX(), volume.blockY(from), volume.minBlockZ(),
                volume.stepBlockX(), volume.stepBlockY(), volume.stepBlockZ());
        try (ScopedDensityBuffer buffer = context.acquireBuffer(part)) {
            branch.sampleVolume(context, buffer, part);
            int columns = volume.sizeX() * volume.sizeZ();
            int copy = to - copyFrom;
            for (int c = 0; c < columns; c++) {
                // Buffers are laid out column-major with Y fastest: the piece holds len values per
                // column, and out holds sizeY.
                int src = c * len + (copyFrom - from);
                int dst = c * sizeY + copyFrom;
                for (int y = 0; y < copy; y++) {
                    out.set(dst + y, buffer.get(src + y));
                }
            }
        }
    }

    /** Reruns the game's own evaluation into out and compares it with the split's result. */
    private static void check(SamplerContext context, DensityBuffer out, DensityVolume volume, Runnable original,
                              int first, int last) {
        int size = volume.size();
        float[] mine = new float[size];
        for (int i = 0; i < size; i++) {
            mine[i] = out.get(i);
        }
        original.run();
        long different = 0;
        for (int i = 0; i < size; i++) {
            // compare raw bits: a sign flip is also a difference
            if (Float.floatToRawIntBits(mine[i]) != Float.floatToRawIntBits(out.get(i))) {
                different++;
            }
        }
        CHECKED.incrementAndGet();
        if (different != 0) {
            MISMATCHES.addAndGet(different);
            // In verify mode differences are reported but the split stays on, and the game's
            // values are already in out.
            if (!OmgOpt.terrainVerify) {
                off = true;
            }
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG range choice split] DIFFERS from the game's own evaluation in {} voxels of a {} x {} x {} volume (in-range layers {}..{}); {}",
                    different, volume.sizeX(), volume.sizeY(), volume.sizeZ(), first, last,
                    OmgOpt.terrainVerify ? "verify mode: reported only" : "switched OFF for this run");
        } else if (CHECKED.get() % 200 == 1) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG range choice split] {} volumes split (on average {} % of the game's branch work saved), {} compared with the game's own evaluation, {} differing voxels",
                    SPLITS.get(), String.format("%.1f", SAVED_PER_MILLE.get() / 10.0 / Math.max(1, SPLITS.get())), CHECKED.get(), MISMATCHES.get());
        }
    }
}
