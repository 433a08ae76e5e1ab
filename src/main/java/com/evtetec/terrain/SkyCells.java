/*
 * Decides whether the fast "sky cell" answers in terrain generation may be used, and keeps the
 * counters and logs that track them. Startup code calls analyze and analyzeSolid once per
 * NoiseRouter to check that its density-function tree has the shape the fast path relies on,
 * filling a CornerTable with positions of interpolated functions. Per-cell callers ask usable or
 * lowUsable, sample cells for the referee with takeReferee or takeLowReferee, and report any
 * disagreement through mismatch or lowMismatch. A mismatch sets a volatile flag that turns the
 * matching path off for the rest of the run, and the PLANT options can inject one wrong answer to
 * exercise that check.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

public final class SkyCells {

    /** Deliberately flips the 1000th fast answer, so that the referee can be seen to catch it. */
    public static final boolean PLANT =
            Boolean.getBoolean("structure_omg_optimization.terrain.sky_cells.plant");

    /** Referee checks: the first N eligible cells, then every EVERY-th one. */
    private static final long REFEREE_FIRST = Long.getLong("structure_omg_optimization.terrain.sky_cells.check_first", RefereeDiet.first(20000L, 2000L));

    /**
     * When set, every eligible cell is refereed, whatever the first-N and every-N rules say.
     */
    private static final boolean CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.sky_cells.check_all");

    /**
     * SEEN counts sky cells found and FAST counts those answered without the game's rule; both
     * feed the periodic log in seen.
     */
    public static final LongAdder SEEN = new LongAdder();
    public static final LongAdder FAST = new LongAdder();

    /**
     * Sampling step for refereeing once the first REFEREE_FIRST eligible cells are past. The low
     * path uses it too.
     */
    private static final long EVERY = RefereeDiet.every(61L, 509L);
    public static final LongAdder REFEREED = new LongAdder();
    public static final LongAdder BLOCKS_COMPARED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    public static final LongAdder NO_BEARD = new LongAdder();

    /**
     * Coverage counters for each cell asked and for each per-chunk decision. The chunk counters
     * are summed in decided and printed in cellAsked.
     */
    public static final LongAdder CELLS_ALL = new LongAdder();
    public static final LongAdder CELLS_BELOW_SKIP = new LongAdder();
    public static final LongAdder CELLS_NOT_NEGATIVE = new LongAdder();
    public static final LongAdder CHUNKS_OK = new LongAdder();
    public static final LongAdder CHUNKS_NO_TABLE = new LongAdder();
    public static final LongAdder CHUNKS_NO_BLENDER = new LongAdder();
    public static final LongAdder CHUNKS_NO_AQUIFER = new LongAdder();
    public static final LongAdder CHUNKS_BEARD = new LongAdder();

    /**
     * ELIGIBLE numbers the referee-eligible cells so sampling is spread over the whole run.
     * PLANTED counts calls only while PLANT is on, and off latches true after the first mismatch.
     */
    private static final AtomicLong ELIGIBLE = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();
    private static volatile boolean off;

    private SkyCells() {}

    /**
     * True unless the property is exactly "false", ignoring case, so an unset property leaves
     * interpolator skipping on.
     */
    public static final boolean SKIP_INTERP = !"false".equalsIgnoreCase(
            System.getProperty("structure_omg_optimization.terrain.cells_skip_interp"));

    /** Access to C2ME's per-chunk interpolator array, null when the field is not there. */
    private static final VarHandle C2ME_ARRAY;
    /**
     * Holds one cached zero-length array for emptyLike and is replaced whenever a caller passes a
     * different array class.
     */
    private static volatile Object[] emptyArray;

    /**
     * Opt-in alternative to the reflective array handle. When set, usable stays true even if the
     * handle could not be obtained.
     */
    public static final boolean VANILLA_SWAP;

    static {
        // The handle is only looked up when interpolator skipping is on. Any failure to find or
        // open the field leaves it null, so every caller must check hasC2meArray first.
        VarHandle vh = null;
        if (SKIP_INTERP) try {
            Field f = NoiseChunk.class.getDeclaredField("c2me$interpolatorsArray");
            f.setAccessible(true);
            vh = MethodHandles.privateLookupIn(NoiseChunk.class,
                    MethodHandles.lookup()).unreflectVarHandle(f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            vh = null;
        }
        C2ME_ARRAY = vh;
        VANILLA_SWAP = Boolean.getBoolean("structure_omg_optimization.terrain.cells_vanilla_swap");
    }

    public static boolean hasC2meArray() { return C2ME_ARRAY != null; }

    /**
     * Returns null both when the handle is missing and when the field itself holds null.
     */
    public static Object[] c2meArray(Object noiseChunk) {
        return C2ME_ARRAY == null ? null : (Object[]) C2ME_ARRAY.get(noiseChunk);
    }

    /**
     * Requires hasC2meArray to be true, since it calls the handle without checking for null.
     */
    public static void setC2meArray(Object noiseChunk, Object[] array) {
        C2ME_ARRAY.set(noiseChunk, array);
    }

    /** An empty array of the same type as the given one, cached. */
    public static Object[] emptyLike(Object[] array) {
        // Reads the volatile field once so the class check and the return use the same array. For
        // example, a String[] after a cached Object[] replaces the cache with a new String[0].
        Object[] e = emptyArray;
        if (e == null || e.getClass() != array.getClass()) {
            e = (Object[]) Array.newInstance(array.getClass().getComponentType(), 0);
            emptyArray = e;
        }
        return e;
    }

    /**
     * Sky cells are usable until a mismatch, and when interpolator skipping is on they also need
     * either the array handle or the vanilla swap option.
     */
    public static boolean usable() {
        return !off && (!SKIP_INTERP || C2ME_ARRAY != null || VANILLA_SWAP);
    }

    /**
     * Each call takes the next number, so the order of calls decides which cells are checked. With
     * a first count of 3 and a step of 5, calls 1, 2, 3, 5, 10, 15 and so on return true.
     */
    public static boolean takeReferee() {
        long n = ELIGIBLE.incrementAndGet();
        return CHECK_ALL || n <= REFEREE_FIRST || n % EVERY == 0;
    }

    /**
     * Logs only when the total of the five chunk outcomes is a positive multiple of 150, so
     * callers should bump exactly one chunk counter before each call.
     */
    public static void decided() {
        long c = CHUNKS_OK.sum() + CHUNKS_NO_TABLE.sum() + CHUNKS_NO_BLENDER.sum()
                + CHUNKS_NO_AQUIFER.sum() + CHUNKS_BEARD.sum();
        if (!TerrainOpt.QUIET && c > 0 && c % 150 == 0)
            EvteTecOptimization.LOGGER.info("[Structure OMG sky cells] chunks decided {}: {} usable, {} without corner table, {} blender, {} aquifer, {} beardifier unknown",
                    c, CHUNKS_OK.sum(), CHUNKS_NO_TABLE.sum(), CHUNKS_NO_BLENDER.sum(), CHUNKS_NO_AQUIFER.sum(), CHUNKS_BEARD.sum());
    }

    /**
     * Reads the sum before incrementing, so the log line fires on the call after each 100000th
     * cell rather than on the very first call.
     */
    public static void cellAsked() {
        long n = CELLS_ALL.sum();
        CELLS_ALL.increment();
        if (!TerrainOpt.QUIET && n > 0 && n % 100000 == 0)
            EvteTecOptimization.LOGGER.info("[Structure OMG sky cells] coverage: {} cells asked, {} below the aquifer skip level, {} with a corner >= 0, {} passed (sky), {} next to a structure; chunks: {} usable, {} without corner table, {} blender, {} aquifer, {} beardifier unknown; below the skip level: {} reached the certificate ({} equal, {} margin, {} rejected), {} straddling ({} of them with the global fluid ending below the cell), {} next to a structure, {} answered by the constant, {} gated before (option off, no game picker, y below -54)",
                    n, CELLS_BELOW_SKIP.sum(), CELLS_NOT_NEGATIVE.sum(), SEEN.sum(), NO_BEARD.sum(),
                    CHUNKS_OK.sum(), CHUNKS_NO_TABLE.sum(), CHUNKS_NO_BLENDER.sum(), CHUNKS_NO_AQUIFER.sum(), CHUNKS_BEARD.sum(),
                    LOW_ASKED.sum(), LOW_EQUAL.sum(), LOW_MARGIN.sum(), LOW_REJECT.sum(),
                    LOW_STRADDLE.sum(), LOW_STRADDLE_OK.sum(), LOW_NEAR_BEARD.sum(), LOW_FAST.sum(), LOW_GATED.sum());
    }

    /**
     * Increments before summing, so n is at least one and the log fires on each 100000th sky cell.
     */
    public static void seen() {
        SEEN.increment();
        long n = SEEN.sum();
        if (!TerrainOpt.QUIET && n % 100000 == 0)
            EvteTecOptimization.LOGGER.info("[Structure OMG sky cells] {} sky cells found, {} answered by the aquifer alone, {} compared with the game's rule ({} blocks), {} differences, {} left to the game next to a structure",
                    n, FAST.sum(), REFEREED.sum(), BLOCKS_COMPARED.sum(), MISMATCHES.sum(), NO_BEARD.sum());
    }

    public static void fast() {
        FAST.increment();
    }

    /**
     * Counters for cells below the aquifer skip level, kept apart from the sky counters so the low
     * path can be judged and switched off on its own.
     */
    public static final LongAdder LOW_ASKED = new LongAdder();
    public static final LongAdder LOW_GATED = new LongAdder();
    public static final LongAdder LOW_STRADDLE_OK = new LongAdder();
    public static final LongAdder LOW_EQUAL = new LongAdder();
    public static final LongAdder LOW_MARGIN = new LongAdder();
    public static final LongAdder LOW_REJECT = new LongAdder();
    public static final LongAdder LOW_NEAR_BEARD = new LongAdder();
    public static final LongAdder LOW_STRADDLE = new LongAdder();
    public static final LongAdder LOW_FAST = new LongAdder();
    public static final LongAdder LOW_REFEREED = new LongAdder();
    public static final LongAdder LOW_BLOCKS_COMPARED = new LongAdder();
    public static final LongAdder LOW_MISMATCHES = new LongAdder();
    private static final AtomicLong LOW_ELIGIBLE = new AtomicLong();
    private static final AtomicLong LOW_PLANTED = new AtomicLong();
    private static final boolean LOW_PLANT =
            Boolean.getBoolean("structure_omg_optimization.terrain.sky_cells_low.plant");
    private static final boolean LOW_CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.sky_cells_low.check_all");
    private static volatile boolean lowOff;

    /**
     * Codes for what lies near a cell in the structure terrain adjustment: nothing, a box, or
     * unknown.
     */
    public static final int BEARD_NO = 0;
    public static final int BEARD_BOX = 1;
    public static final int BEARD_UNKNOWN = 2;

    /** Sky cells below the aquifer skip level; switched off on their own after a mismatch. */
    public static boolean lowUsable() {
        // Also requires usable(), so a mismatch on the main path switches the low path off as
        // well.
        return !lowOff && usable();
    }

    /**
     * kind 1 counts as equal levels, kind 2 as a margin, and any other value as rejected. The log
     * fires on every 50000th call.
     */
    public static void lowAsked(int kind) {
        LOW_ASKED.increment();
        if (kind == 1) LOW_EQUAL.increment();
        else if (kind == 2) LOW_MARGIN.increment();
        else LOW_REJECT.increment();
        long n = LOW_ASKED.sum();
        if (!TerrainOpt.QUIET && n % 50000 == 0)
            EvteTecOptimization.LOGGER.info("[Structure OMG sky cells low] {} cells below the aquifer skip level reached the certificate: {} air by equal levels, {} air by a margin of 5, {} left to the game, {} next to a structure, {} straddling the skip level; {} answered by the constant, {} compared with the game's rule ({} blocks, {} differences)",
                    n, LOW_EQUAL.sum(), LOW_MARGIN.sum(), LOW_REJECT.sum(), LOW_NEAR_BEARD.sum(),
                    LOW_STRADDLE.sum(), LOW_FAST.sum(), LOW_REFEREED.sum(), LOW_BLOCKS_COMPARED.sum(), LOW_MISMATCHES.sum());
    }

    /**
     * Uses the same first-N and every-N limits as takeReferee but its own numbering, so both paths
     * each get their first REFEREE_FIRST checks.
     */
    public static boolean takeLowReferee() {
        long n = LOW_ELIGIBLE.incrementAndGet();
        return LOW_CHECK_ALL || n <= REFEREE_FIRST || n % EVERY == 0;
    }

    /** Fast-path exerciser, default off. */
    public static BlockState maybePlantLow(BlockState fast) {
        // The counter only advances while LOW_PLANT is on, because of the short-circuit. The
        // 1000th call returns stone, which the low referee should then report as a difference.
        if (LOW_PLANT && LOW_PLANTED.incrementAndGet() == 1000)
            return Blocks.STONE.defaultBlockState();
        return fast;
    }

    /**
     * Only lowOff is set, so sky cells above the skip level keep running.
     */
    public static void lowMismatch(String detail) {
        LOW_MISMATCHES.increment();
        lowOff = true;
        EvteTecOptimization.LOGGER.error("[Structure OMG sky cells low] the air answer DIFFERS from the game's rule ({}); the below-skip-level air cells are switched OFF for this run", detail);
    }

    /**
     * Setting off disables both the sky path and the low path, since lowUsable also checks usable.
     */
    public static void mismatch(String detail) {
        MISMATCHES.increment();
        off = true;
        EvteTecOptimization.LOGGER.error("[Structure OMG sky cells] the fast answer DIFFERS from the game's rule ({}); sky cells are switched OFF for this run", detail);
    }

    /**
     * On its 1000th call while PLANT is on, flips the answer between air and stone and leaves
     * every other call untouched.
     */
    public static BlockState maybePlant(BlockState fast) {
        if (PLANT && PLANTED.incrementAndGet() == 1000)
            return fast.isAir() ? Blocks.STONE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState();
        return fast;
    }

    /** Null when the router has the expected shape, otherwise the reason it does not. */
    public static String analyze(NoiseRouter router) {
        // Reflection and router calls may throw, and any such failure is returned as the reason
        // text instead of escaping.
        try {
            DensityFunction[] before = {
                    router.barrierNoise(),
                    router.fluidLevelFloodednessNoise(),
                    router.fluidLevelSpreadNoise(),
                    router.lavaNoise(),
                    router.temperature(),
                    router.vegetation(),
                    router.continents(),
                    router.erosion(),
                    router.depth(),
                    router.ridges(),
                    router.preliminarySurfaceLevel()
            };
            // None of the router's other outputs may contain an interpolated function.
            for (DensityFunction f : before) if (countInterpolated(f) != 0) return "an interpolated function before the final density";
            if (!spine(router.finalDensity(), 0)) return "the final density is not min(squeeze(c * interpolated(...)), ...) with c > 0";
        } catch (RuntimeException | LinkageError t) {
            return t.toString();
        }
        return null;
    }

    /**
     * Builds a readable type tree for failure messages. Record components of DensityFunction type
     * are expanded to five levels of depth, holders are always followed, and each level cuts its
     * own text at 900 characters plus "...".
     */
    private static String describe(Object o, int depth) {
        if (o == null) return "null";
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
        try {
            if (o instanceof DensityFunctions.HolderHolder holder) sb.append("<").append(describe(holder.function().value(), depth + 1)).append(">");
            else if (depth < 5 && o.getClass().isRecord()) {
                boolean any = false;
                for (RecordComponent rc : o.getClass().getRecordComponents()) {
                    if (!DensityFunction.class.isAssignableFrom(rc.getType())) continue;
                    Method acc = rc.getAccessor();
                    acc.setAccessible(true);
                    sb.append(any ? ", " : "(").append(rc.getName()).append("=").append(describe(acc.invoke(o), depth + 1));
                    any = true;
                }
                if (any) sb.append(")");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            sb.append("?");
        }
        return sb.length() > 900 ? sb.substring(0, 900) + "..." : sb.toString();
    }

    private static DensityFunction unwrap(DensityFunction density) {
        // Follows at most 16 holder references; a chain longer than that comes back still wrapped.
        int guard = 0;
        while (density instanceof DensityFunctions.HolderHolder holder && guard++ < 16) density = holder.function().value();
        return density;
    }

    /**
     * Collects interpolated functions in the order mapAll visits them, dropping repeats. The
     * position of a function in this order is the index stored in the CornerTable.
     */
    private static LinkedHashSet<DensityFunction> distinctInterpolated(DensityFunction root) {
        LinkedHashSet<DensityFunction> set = new LinkedHashSet<>();
        root.mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction f) {
                if (isInterpolated(f)) set.add(f);
                return f;
            }
        });
        return set;
    }

    /**
     * Calls the public no-argument accessor of that name, which is how range_choice fields are
     * read without naming the class.
     */
    private static Object component(Object record, String name) throws ReflectiveOperationException {
        Method m = record.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(record);
    }

    /**
     * Fills the table's noodle and vein indexes when the final density is
     * min(..., range_choice(interpolated, constant >= 1, ...)); otherwise records why not.
     */
    public static void analyzeSolid(NoiseRouter router, CornerTable table) {
        // why stays null only when every check below passes, and it is stored in solidWhy at the
        // end, so null there means the solid analysis succeeded.
        String why = null;
        try {
            DensityFunction fin = unwrap(router.finalDensity());
            if (!(fin instanceof DensityFunctions.TwoArgumentSimpleFunction min)
                    || min.type() != DensityFunctions.TwoArgumentSimpleFunction.Type.MIN) {
                why = "the final density is not a min of two functions: " + describe(fin, 0);
            } else {
                DensityFunction base = min.argument1();
                DensityFunction caves = unwrap(min.argument2());
                // The min's first argument must reach exactly one distinct interpolated function,
                // which becomes index 0 of the final density's list.
                if (distinctInterpolated(base).size() != 1)
                    why = "the first argument of the final density min does not hold exactly one interpolated function";
                else if (!caves.getClass().getSimpleName().equals("RangeChoice"))
                    why = "the second argument of the final density min is not a range_choice";
                else {
                    DensityFunction input = unwrap((DensityFunction) component(caves, "input"));
                    DensityFunction inRange = unwrap((DensityFunction) component(caves, "whenInRange"));
                    double lo = (double) component(caves, "minInclusive");
                    double hi = (double) component(caves, "maxExclusive");
                    if (!isInterpolated(input)) why = "the input of the noodle range_choice is not an interpolated function";
                    else if (!positiveConstant(inRange) || inRange.minValue() < 1.0) why = "the in-range branch of the noodle range_choice is not a constant >= 1";
                    else if (!(lo < hi)) why = "empty range in the noodle range_choice";
                    else if (!isInterpolated(unwrap(router.veinToggle()))) why = "the vein toggle is not an interpolated function";
                    else {
                        // The vein toggle's interpolated function is expected straight after those
                        // of the final density. For example, five distinct functions in the final
                        // density (indexes 0 to 4) and eight in the router give veinIdx 5, which
                        // passes 2 <= 5 < 8.
                        int veinIdx = distinctInterpolated(router.finalDensity()).size();
                        LinkedHashSet<DensityFunction> all = new LinkedHashSet<>();
                        router.mapAll(new DensityFunction.Visitor() {
                            @Override
                            public DensityFunction apply(DensityFunction f) {
                                if (isInterpolated(f)) all.add(f);
                                return f;
                            }
                        });
                        if (veinIdx < 2 || veinIdx >= all.size()) why = "the interpolated functions of the router are not ordered as expected";
                        else {
                            // Index 1 is taken as the noodle input, the next interpolated function
                            // in visit order after the base at index 0.
                            table.noodleIdx = 1;
                            table.noodleMin = lo;
                            table.noodleMax = hi;
                            table.veinIdx = veinIdx;
                            table.interpCount = all.size();
                            // The ridged indexes are only set when veinRidged holds exactly two
                            // distinct interpolated functions, both after veinIdx and at different
                            // positions. Otherwise, or on a runtime failure here, those fields
                            // keep their previous values.
                            try {
                                List<DensityFunction> allList = new ArrayList<>(all);
                                List<DensityFunction> ridged = new ArrayList<>(distinctInterpolated(router.veinRidged()));
                                int[] where = new int[ridged.size()];
                                for (int r = 0; r < where.length; r++) where[r] = allList.indexOf(ridged.get(r));
                                if (where.length == 2 && where[0] > veinIdx && where[1] > veinIdx && where[0] != where[1]) {
                                    table.veinRidgedAIdx = where[0];
                                    table.veinRidgedBIdx = where[1];
                                }
                            } catch (RuntimeException ignored) { }
                            // The noodle branch reports its own failure in noodleWhy, so a failed
                            // branch still leaves solidWhy null.
                            analyzeNoodleBranch(unwrap((DensityFunction) component(caves, "whenOutOfRange")),
                                    new ArrayList<>(distinctInterpolated(router.finalDensity())), table);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            why = t.toString();
        }
        table.solidWhy = why;
    }

    /**
     * Expects add(thickness, mul(constant, max(abs(a), abs(b)))) with the operands of add, mul and
     * max in either order. Each return before the end sets only noodleWhy and leaves the index
     * fields as they were.
     */
    private static void analyzeNoodleBranch(DensityFunction out, List<DensityFunction> interpolated, CornerTable table) {
        try {
            if (!(out instanceof DensityFunctions.TwoArgumentSimpleFunction add)
                    || add.type() != DensityFunctions.TwoArgumentSimpleFunction.Type.ADD) {
                table.noodleWhy = "the out-of-range branch is " + out.getClass().getSimpleName() + ", not an add";
                return;
            }
            DensityFunction x = unwrap(add.argument1());
            DensityFunction y = unwrap(add.argument2());
            // When neither operand is interpolated, thick is null and product becomes x, and the
            // null check below rejects it.
            DensityFunction thick = isInterpolated(x) ? x : isInterpolated(y) ? y : null;
            DensityFunction product = thick == x ? y : x;
            if (thick == null || !(product instanceof DensityFunctions.TwoArgumentSimpleFunction mul)
                    || mul.type() != DensityFunctions.TwoArgumentSimpleFunction.Type.MUL) {
                table.noodleWhy = "the add is " + x.getClass().getSimpleName() + " + " + y.getClass().getSimpleName()
                        + ", not thickness + mul";
                return;
            }
            DensityFunction p = unwrap(mul.argument1());
            DensityFunction q = unwrap(mul.argument2());
            DensityFunction constant = positiveConstant(p) ? p : positiveConstant(q) ? q : null;
            DensityFunction max = constant == p ? q : p;
            if (constant == null || !(max instanceof DensityFunctions.TwoArgumentSimpleFunction mx)
                    || mx.type() != DensityFunctions.TwoArgumentSimpleFunction.Type.MAX) {
                table.noodleWhy = "the mul is " + p.getClass().getSimpleName() + " * " + q.getClass().getSimpleName()
                        + ", not constant * max";
                return;
            }
            DensityFunction a = absInput(unwrap(mx.argument1()));
            DensityFunction b = absInput(unwrap(mx.argument2()));
            if (a == null || b == null || !isInterpolated(a) || !isInterpolated(b)) {
                table.noodleWhy = "the max arguments are " + unwrap(mx.argument1()).getClass().getSimpleName() + " and "
                        + unwrap(mx.argument2()).getClass().getSimpleName() + ", not abs of interpolated functions";
                return;
            }
            // Indexes are positions in the final density's interpolated list. They must be
            // present, distinct, and not 0 or noodleIdx, since those belong to the base and the
            // noodle input.
            int ti = interpolated.indexOf(visited(thick)), ai = interpolated.indexOf(visited(a)), bi = interpolated.indexOf(visited(b));
            if (ti < 0 || ai < 0 || bi < 0 || ai == bi || ti == ai || ti == bi || ti == 0 || ai == 0 || bi == 0
                    || ti == table.noodleIdx || ai == table.noodleIdx || bi == table.noodleIdx) {
                table.noodleWhy = "the interpolated functions of the branch have indexes " + ti + ", " + ai + ", " + bi
                        + " in a list of " + interpolated.size();
                return;
            }
            // The constant's minValue is its value, because positiveConstant already required min
            // to equal max.
            table.noodleC = constant.minValue();
            table.noodleThickIdx = ti;
            table.noodleAIdx = ai;
            table.noodleBIdx = bi;
        } catch (RuntimeException | LinkageError t) {
            // An exception marks the thickness index as -1 as well as recording the reason.
            table.noodleThickIdx = -1;
            table.noodleWhy = t.toString();
        }
    }

    private static DensityFunction visited(DensityFunction f) {
        // Returns the first interpolated function the visitor reports from f, so the indexOf
        // lookups compare objects taken the same way as the list's entries. Falls back to f itself
        // when none is reported.
        LinkedHashSet<DensityFunction> set = distinctInterpolated(f);
        return set.isEmpty() ? f : set.iterator().next();
    }

    /** The input of an ABS Mapped function, null for anything else. */
    private static DensityFunction absInput(DensityFunction f) {
        try {
            // Matches by simple class name and reads the enum through reflection, returning null
            // for a non-ABS Mapped or when reflection fails.
            if (!f.getClass().getSimpleName().equals("Mapped")) return null;
            Method type = f.getClass().getMethod("type");
            Method input = f.getClass().getMethod("input");
            type.setAccessible(true);
            input.setAccessible(true);
            return "ABS".equals(((Enum<?>) type.invoke(f)).name()) ? unwrap((DensityFunction) input.invoke(f)) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Counts every visit, so a function reached twice counts twice; callers only compare the
     * result with zero.
     */
    private static int countInterpolated(DensityFunction root) {
        int[] n = {0};
        root.mapAll(new DensityFunction.Visitor() {
            @Override
            public DensityFunction apply(DensityFunction f) {
                if (isInterpolated(f)) n[0]++;
                return f;
            }
        });
        return n[0];
    }

    private static boolean isInterpolated(DensityFunction f) {
        // Matches a marker whose type enum name is "Interpolated", without depending on the enum
        // class itself.
        return f instanceof DensityFunctions.MarkerOrMarked m && "Interpolated".equals(m.type().name());
    }

    /**
     * Accessors found on the first Mapped function met, then reused for every later call to
     * squeezeInput.
     */
    private static Method mappedType, mappedInput;

    /** The input of a SQUEEZE Mapped function, null otherwise. */
    private static DensityFunction squeezeInput(DensityFunction f) {
        try {
            if (!f.getClass().getSimpleName().equals("Mapped")) return null;
            if (mappedType == null) {
                // mappedInput is assigned before mappedType because mappedType is the field that
                // signals the cache is filled.
                Method type = f.getClass().getMethod("type");
                Method input = f.getClass().getMethod("input");
                type.setAccessible(true);
                input.setAccessible(true);
                mappedInput = input;
                mappedType = type;
            }
            return "SQUEEZE".equals(((Enum<?>) mappedType.invoke(f)).name()) ? (DensityFunction) mappedInput.invoke(f) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * True when the function reaches an interpolated function only through squeeze,
     * multiplication by a positive constant, and the first min argument (or the second
     * one when the first holds no interpolated function).
     */
    private static boolean spine(DensityFunction f, int depth) {
        // Paths deeper than 16 steps are rejected rather than followed.
        if (depth > 16) return false;
        if (f instanceof DensityFunctions.HolderHolder holder) return spine(holder.function().value(), depth + 1);
        if (isInterpolated(f)) return true;
        DensityFunction squeezed = squeezeInput(f);
        if (squeezed != null) return spine(squeezed, depth + 1);
        // For example, min(squeeze(2 * interpolated(x)), caves) passes: min tries its first
        // argument, squeeze is unwrapped, the constant 2 is dropped from the mul, and the
        // interpolated marker ends the walk with true.
        if (f instanceof DensityFunctions.TwoArgumentSimpleFunction t) {
            DensityFunction a = t.argument1(), b = t.argument2();
            if (t.type() == DensityFunctions.TwoArgumentSimpleFunction.Type.MUL) {
                if (positiveConstant(a)) return spine(b, depth + 1);
                if (positiveConstant(b)) return spine(a, depth + 1);
                return false;
            }
            if (t.type() == DensityFunctions.TwoArgumentSimpleFunction.Type.MIN) {
                if (spine(a, depth + 1)) return true;
                // The second min argument is only tried when the first contains no interpolated
                // function at all, so a first argument whose interpolated function sits under
                // another operation fails the whole check.
                return countInterpolated(a) == 0 && spine(b, depth + 1);
            }
        }
        return false;
    }

    private static boolean positiveConstant(DensityFunction f) {
        // A function counts only when its class is named Constant and its single value is above
        // zero; zero and negative constants fail.
        return f.getClass().getSimpleName().equals("Constant")
                && f.minValue() == f.maxValue() && f.minValue() > 0;
    }
}
