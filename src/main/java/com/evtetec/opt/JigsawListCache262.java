package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Jigsaw-list cache for Minecraft 26.2.
 *
 * An {@link Entry} keeps the game's jigsaw list of a template as (jigsaw info, position
 * relative to the origin, state, nbt) per jigsaw, and rebuilds the list for a new origin
 * instead of recomputing it. A referee compares cached lists with the game's: on the first
 * {@code check_first} eligible calls and then on every 64th one, or on all of them with
 * {@code check_all}. A single difference switches the cache off for the rest of the run.
 */
public final class JigsawListCache262 {

    /** The lever. Off unless the property is set to true. */
    public static final boolean ENABLED = Boolean.getBoolean(
            "structure_omg_optimization.structure.jigsaw_list_cache262");

    /** Referee every eligible call instead of only the first ones and every 64th. */
    private static final boolean CHECK_ALL = Boolean.getBoolean(
            "structure_omg_optimization.structure.jigsaw_list_cache262.check_all");
    /**
     * The planting switch tampers with one list to prove the referee catches a difference.
     */
    private static final boolean PLANT = Boolean.getBoolean(
            "structure_omg_optimization.structure.jigsaw_list_cache262.plant");
    /**
     * An absent property uses 2000; a non-numeric value also falls back to 2000.
     */
    private static final long REFEREE_FIRST = Long.getLong(
            "structure_omg_optimization.structure.jigsaw_list_cache262.check_first", 2000);

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder BUILT = new LongAdder();
    public static final LongAdder REFEREED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong ELIGIBLE = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();
    /**
     * Once set it is never reset, so the cache stays off until the JVM restarts.
     */
    private static volatile boolean off;

    private JigsawListCache262() {}

    /**
     * A computed list. {@link #source} is the list it was built for, compared by reference;
     * {@link #infos}, {@link #rotated} and {@link #nbts} are taken from the game's list,
     * {@link #relative} holds the positions relative to the origin used at build time.
     */
    public static final class Entry {
        final List<StructureTemplate.JigsawBlockInfo> source;
        final StructureTemplate.JigsawBlockInfo[] infos;
        final BlockPos[] relative;
        final BlockState[] rotated;
        final CompoundTag[] nbts;

        private Entry(List<StructureTemplate.JigsawBlockInfo> source,
                      StructureTemplate.JigsawBlockInfo[] infos, BlockPos[] relative,
                      BlockState[] rotated, CompoundTag[] nbts) {
            this.source = source;
            this.infos = infos;
            this.relative = relative;
            this.rotated = rotated;
            this.nbts = nbts;
        }

        public static Entry build(List<StructureTemplate.JigsawBlockInfo> source,
                                  List<StructureTemplate.JigsawBlockInfo> game, BlockPos origin) {
            StructureTemplate.JigsawBlockInfo[] infos = game.toArray(new StructureTemplate.JigsawBlockInfo[0]);
            BlockPos[] relative = new BlockPos[infos.length];
            BlockState[] rotated = new BlockState[infos.length];
            CompoundTag[] nbts = new CompoundTag[infos.length];
            for (int i = 0; i < infos.length; i++) {
                StructureTemplate.StructureBlockInfo b = infos[i].info();
                // Positions are stored relative to the build origin so list(pos) can re-place them
                // with offset: a jigsaw at (10, 64, 5) built at origin (8, 64, 0) is stored as (2,
                // 0, 5) and becomes (102, 70, 205) for origin (100, 70, 200).
                relative[i] = b.pos().subtract(origin);
                rotated[i] = b.state();
                nbts[i] = b.nbt();
            }
            return new Entry(source, infos, relative, rotated, nbts);
        }

        /** A fresh list with the provided origin. */
        public ArrayList<StructureTemplate.JigsawBlockInfo> list(BlockPos pos) {
            int n = infos.length;
            ArrayList<StructureTemplate.JigsawBlockInfo> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Info, state and nbt are reused as is; only the position is new for each call.
                out.add(infos[i].withInfo(new StructureTemplate.StructureBlockInfo(
                        pos.offset(relative[i]), rotated[i], nbts[i])));
            }
            return out;
        }

        public boolean matches(List<StructureTemplate.JigsawBlockInfo> jigsaws) {
            // Identity comparison: an equal but distinct list never matches, and the size check
            // guards against a source list changed in place.
            return source == jigsaws && infos.length == jigsaws.size();
        }
    }

    public static boolean usable() {
        return ENABLED && !off;
    }

    public static boolean takeReferee() {
        long n = ELIGIBLE.incrementAndGet();
        // With the default of 2000, calls 1 to 2000 are checked, then 2048, 2112 and every 64th
        // after.
        return CHECK_ALL || n <= REFEREE_FIRST || (n % 64) == 0;
    }

    public static boolean plantNow() {
        // Exactly one list is planted, on the 500th request, because the counter passes 500 only
        // once.
        return PLANT && PLANTED.incrementAndGet() == 500;
    }

    /** Proof instrument for the plant mode only: swaps the block state of the given entry between stone and dirt. */
    public static StructureTemplate.JigsawBlockInfo planted(StructureTemplate.JigsawBlockInfo first) {
        // Reference comparison against the default stone state; any other state, including other
        // stone states, becomes stone.
        BlockState other = first.info().state() == Blocks.STONE.defaultBlockState()
                ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
        return first.withInfo(new StructureTemplate.StructureBlockInfo(
                first.info().pos(), other, first.info().nbt()));
    }

    public static void called() {
        CALLS.increment();
        // Increment and sum are not atomic together, so under concurrency a multiple of 100000 may
        // be logged twice or skipped.
        long n = CALLS.sum();
        if (n % 100_000 == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG jigsaw lists 26.2] {} getJigsaws calls, {} (template, palette, rotation) entries built, {} compared with the game's list, {} differences",
                    n, BUILT.sum(), REFEREED.sum(), MISMATCHES.sum());
        }
    }

    public static boolean same(List<StructureTemplate.JigsawBlockInfo> ours,
                               List<StructureTemplate.JigsawBlockInfo> game) {
        if (ours.size() != game.size()) {
            return false;
        }
        for (int i = 0; i < ours.size(); i++) {
            // Order matters: the same jigsaws in another order count as a difference.
            if (!ours.get(i).equals(game.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static void mismatch(String what) {
        MISMATCHES.increment();
        // Set before logging, so other threads stop using the cache as soon as possible.
        off = true;
        EvteTecOptimization.LOGGER.error(
                "[Structure OMG jigsaw lists 26.2] the cached list DIFFERS from the game's ({}); the jigsaw list cache is switched OFF for this run", what);
    }

    public static void fail(Throwable t) {
        off = true;
        EvteTecOptimization.LOGGER.warn(
                "[Structure OMG jigsaw lists 26.2] the cache failed, the game's own method is used from now on: {}", t.toString());
    }
}
