package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Two speedups for template loading, each checked against the plain answer for the first calls
 * of the run (or every call with {@code template_load.check_all}).
 *
 * <p><b>(1) Palette index.</b> {@link #sloActive()} tells callers whether the palette index may
 * answer lookups; {@link #sloCheck} compares its answer with the list's answer.
 *
 * <p><b>(2) Block-list sort.</b> {@link #buildInfoList} sorts three block lists by
 * {@code (pos.y, pos.x, pos.z)} and concatenates them. When every coordinate is in [0,4096) the
 * positions are packed into one {@code long} together with the list index, so sorting the
 * {@code long} array gives the same order as the game's stable (y, x, z) sort; otherwise the
 * game's comparator is used.
 *
 * <p>A single difference in either path switches both off for the rest of the run.
 */
public final class TemplateLoadFast {
    private static final String P = "structure_omg_optimization.structure.";

    /** Palette index. Off by default. */
    public static final boolean SLO_INDEX = Boolean.getBoolean(P + "slo_palette_index");
    /** Block-list sort. Off by default. */
    public static final boolean BUILD_LIST = Boolean.getBoolean(P + "template_build_list");

    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "template_load.check_all");
    private static final String PLANT = System.getProperty(P + "plant", "");
    /** Number of calls at the start of the run that are compared with the plain answer. */
    private static final long VERIFY_FIRST = RefereeDiet.first(3_000, 200);

    /** One mismatch in EITHER path latches this off for the rest of the run. */
    private static volatile boolean off;

    public static final LongAdder SLO_CALLS = new LongAdder();
    public static final LongAdder SLO_VERIFIED = new LongAdder();
    public static final LongAdder SLO_MISMATCH = new LongAdder();
    public static final LongAdder BUILD_LISTS = new LongAdder();
    public static final LongAdder BUILD_BLOCKS = new LongAdder();
    public static final LongAdder BUILD_FALLBACK = new LongAdder();
    public static final LongAdder BUILD_VERIFIED = new LongAdder();
    public static final LongAdder BUILD_MISMATCH = new LongAdder();
    private static final AtomicLong SLO_SEQ = new AtomicLong();
    private static final AtomicLong BUILD_SEQ = new AtomicLong();

    /** The game's order: y, then x, then z. */
    private static final Comparator<StructureTemplate.StructureBlockInfo> GAME_ORDER =
            Comparator.comparingInt((StructureTemplate.StructureBlockInfo i) -> i.pos().getY())
                    .thenComparingInt(i -> i.pos().getX())
                    .thenComparingInt(i -> i.pos().getZ());

    private TemplateLoadFast() {
    }

    public static boolean sloActive() {
        return SLO_INDEX && !off;
    }

    public static long sloSeq() {
        return SLO_SEQ.incrementAndGet();
    }

    public static boolean sloVerify(long seq) {
        // Call numbers start at 1, so the first VERIFY_FIRST calls are compared.
        return CHECK_ALL || seq <= VERIFY_FIRST;
    }

    /** Test hook: with plant=slo_index, call 700 gets an off-by-one answer to exercise the check. */
    public static int sloPlanted(long seq, int fast) {
        return "slo_index".equals(PLANT) && seq == 700 ? fast + 1 : fast;
    }

    private static void report() {
        EvteTecOptimization.LOGGER.info(
                "[Structure OMG template load] slo palette index: {} lookups answered by the map, "
                        + "{} compared with the list, {} differences"
                        + " | block list sort: {} lists ({} blocks), {} compared with the game's sort, "
                        + "{} differences, {} fallbacks to the game's sort",
                SLO_CALLS.sum(), SLO_VERIFIED.sum(), SLO_MISMATCH.sum(),
                BUILD_LISTS.sum(), BUILD_BLOCKS.sum(), BUILD_VERIFIED.sum(), BUILD_MISMATCH.sum(),
                BUILD_FALLBACK.sum());
    }

    /** Records one compared lookup; a difference switches both speedups off. */
    public static void sloCheck(int real, int fast, long seq) {
        // The count is read before incrementing, so concurrent callers may see the same n;
        // reporting is only a log cadence and tolerates that.
        long n = SLO_VERIFIED.sum() + 1;
        SLO_VERIFIED.increment();
        // Every 1,000th compared lookup logs a summary, or every 500,000th when every call is
        // checked.
        if (n % (CHECK_ALL ? 500_000L : 1_000L) == 0) report();
        if (real != fast) {
            SLO_MISMATCH.increment();
            // The flag is volatile and only ever set to true, so once any thread sees it, both
            // speedups stay off.
            off = true;
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG template load] the SLO palette index answered {} where the "
                            + "list answers {} (call {}); the palette index and the block list sort "
                            + "are switched OFF for this run", fast, real, seq);
        }
    }

    /**
     * Sorts the three lists in place and concatenates them as first, second, last. Returns null
     * when the sort is off. When verifying, copies are sorted with the game's comparator and
     * compared element by element; on a difference the sort is switched off and the reference
     * list is returned.
     */
    public static List<StructureTemplate.StructureBlockInfo> buildInfoList(
            List<StructureTemplate.StructureBlockInfo> first,
            List<StructureTemplate.StructureBlockInfo> last,
            List<StructureTemplate.StructureBlockInfo> second) {
        // Null tells the caller to build the list its own way.
        if (!BUILD_LIST || off) return null;
        long seq = BUILD_SEQ.incrementAndGet();
        // Numbering is separate from the palette lookups, so each speedup gets its own early
        // window of compared calls.
        boolean verify = CHECK_ALL || seq <= VERIFY_FIRST;
        List<StructureTemplate.StructureBlockInfo> f2 = null;
        List<StructureTemplate.StructureBlockInfo> l2 = null;
        List<StructureTemplate.StructureBlockInfo> s2 = null;
        if (verify) {
            // Copies are taken before the in-place sort, since the reference must start from the
            // unsorted input.
            f2 = new ArrayList<>(first);
            l2 = new ArrayList<>(last);
            s2 = new ArrayList<>(second);
        }
        // Each list is sorted by the same order as the game's comparator; if any list cannot use
        // the packed keys, all three fall back to the comparator.
        if (!sortFast(first) || !sortFast(second) || !sortFast(last)) {
            BUILD_FALLBACK.increment();
            first.sort(GAME_ORDER);
            second.sort(GAME_ORDER);
            last.sort(GAME_ORDER);
        }
        ArrayList<StructureTemplate.StructureBlockInfo> out
                = new ArrayList<>(first.size() + last.size() + second.size());
        out.addAll(first);
        out.addAll(second);
        out.addAll(last);
        BUILD_LISTS.increment();
        BUILD_BLOCKS.add(out.size());
        if (verify) {
            // Reference: the game's comparator sort on the copies.
            f2.sort(GAME_ORDER);
            s2.sort(GAME_ORDER);
            l2.sort(GAME_ORDER);
            ArrayList<StructureTemplate.StructureBlockInfo> ref
                    = new ArrayList<>(out.size());
            ref.addAll(f2);
            ref.addAll(s2);
            ref.addAll(l2);
            boolean same = ref.size() == out.size();
            if (same) {
                for (int i = 0; i < ref.size(); i++) {
                    // Identity comparison: both sorts move the same objects, so the same order
                    // means the same references at each slot.
                    if (ref.get(i) != out.get(i)) {
                        same = false;
                        break;
                    }
                }
            }
            BUILD_VERIFIED.increment();
            // Summaries come every 250 compared lists, or every 500 when every list is checked.
            if (BUILD_VERIFIED.sum() % (CHECK_ALL ? 500L : 250L) == 0) report();
            // A planted test run marks list 50 as different even when the orders match, to
            // exercise the switch-off path.
            if (!same || ("build_list".equals(PLANT) && seq == 50)) {
                BUILD_MISMATCH.increment();
                off = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG template load] the block list sort DIFFERS from the game's "
                                + "order (list {}, {} blocks); the palette index and the block list "
                                + "sort are switched OFF for this run", seq, out.size());
                // The reference list is returned instead of the fast result so this call still
                // gets the game's order.
                return ref;
            }
        }
        return out;
    }

    /** Sort {@code list} in place by the game's comparator. Returns {@code false} (list untouched)
     *  when the list is too long for the 20-bit index field or a coordinate is negative or
     *  at least 4096. The index in the low bits keeps equal positions in their original order. */
    private static boolean sortFast(List<StructureTemplate.StructureBlockInfo> list) {
        int n = list.size();
        // Empty and one-element lists are already sorted.
        if (n < 2) return true;
        // The index field is 20 bits, so a list of 1,048,576 entries or more could not be told
        // apart and falls back to the comparator.
        if (n >= (1 << 20)) return false;
        long[] keys = new long[n];
        for (int i = 0; i < n; i++) {
            BlockPos p = list.get(i).pos();
            int y = p.getY();
            int x = p.getX();
            int z = p.getZ();
            // The sign test on the OR catches any negative coordinate in one compare; with all
            // three in [0,4096) each fits its 12-bit field, so the packed key orders by y, then x,
            // then z.
            if (((y | x | z) < 0) || y >= 4096 || x >= 4096 || z >= 4096) return false;
            // bits 55-44 y, 43-32 x, 31-20 z, 19-0 index.
            keys[i] = (((long) y << 24 | (long) x << 12 | z) << 20) | i;
        }
        Arrays.sort(keys);
        // The copy is taken before writing back, because list.set overwrites slots that later keys
        // still point to.
        StructureTemplate.StructureBlockInfo[] src
                = list.toArray(new StructureTemplate.StructureBlockInfo[0]);
        for (int j = 0; j < n; j++) {
            // The low 20 bits hold the original index; equal positions tie on everything above it,
            // so they keep their input order just as the game's stable sort does.
            list.set(j, src[(int) (keys[j] & 0xFFFFF)]);
        }
        return true;
    }
}
