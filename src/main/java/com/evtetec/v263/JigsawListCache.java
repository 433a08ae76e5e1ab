package com.evtetec.v263;

import com.evtetec.EvteTecOptimization;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Jigsaw-list cache for Minecraft 26.3 (mixin/v263/StructureTemplateJigsawCacheMixin, switch
 * {@code structure.jigsaw_list_cache}), the twin of {@link com.evtetec.opt.JigsawListCache262}.
 *
 * An {@link Entry} keeps, per palette and rotation, each jigsaw's rotated position relative to the
 * origin and its rotated state, and builds the list for an origin from them. A referee compares
 * cached lists with the game's: on the first {@code check_first} calls and then on every 64th one,
 * or on all of them with {@code check_all}. A single difference or failure switches the cache off
 * for the rest of the run.
 */
public final class JigsawListCache {

    private static final String P = "structure_omg_optimization.structure.jigsaw_list_cache.";
    /**
     * Boolean.getBoolean reads a system property, and it is false when the property is unset.
     */
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "check_all");
    /** Tampers with one list to prove the referee catches a difference. */
    private static final boolean PLANT = Boolean.getBoolean(P + "plant");
    /**
     * For example, the default 2000 checks calls 1 to 2000, then 2048, 2112 and every further
     * multiple of 64.
     */
    private static final long REFEREE_FIRST = Long.getLong(P + "check_first", 2000);

    public static final LongAdder CALLS = new LongAdder();
    public static final LongAdder BUILT = new LongAdder();
    public static final LongAdder REFEREED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    private static final AtomicLong ELIGIBLE = new AtomicLong();
    private static final AtomicLong PLANTED = new AtomicLong();
    private static volatile boolean off;

    private JigsawListCache() {}

    /** The jigsaws of one palette at one rotation; {@link #source} is the palette's list, by reference. */
    public static final class Entry {
        /**
         * Matched by identity, so a palette that hands out a new list needs a new entry.
         */
        final List<StructureTemplate.JigsawBlockInfo> source;
        final StructureTemplate.JigsawBlockInfo[] infos;
        final BlockPos[] relative;
        final BlockState[] rotated;

        private Entry(List<StructureTemplate.JigsawBlockInfo> source, StructureTemplate.JigsawBlockInfo[] infos,
                      BlockPos[] relative, BlockState[] rotated) {
            this.source = source;
            this.infos = infos;
            this.relative = relative;
            this.rotated = rotated;
        }

        /** Rotates the palette's jigsaws once, as the game does for every getJigsaws call. */
        public static Entry build(List<StructureTemplate.JigsawBlockInfo> jigsaws, Rotation rotation) {
            // Copied once at build, so later changes to the list do not reach the entry.
            StructureTemplate.JigsawBlockInfo[] infos = jigsaws.toArray(new StructureTemplate.JigsawBlockInfo[0]);
            // Only the rotation is set. Mirror and pivot stay at the settings' defaults.
            StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
            BlockPos[] relative = new BlockPos[infos.length];
            BlockState[] rotated = new BlockState[infos.length];
            for (int i = 0; i < infos.length; i++) {
                relative[i] = StructureTemplate.calculateRelativePosition(settings, infos[i].pos());
                rotated[i] = infos[i].state().rotate(rotation);
            }
            return new Entry(jigsaws, infos, relative, rotated);
        }

        /** A fresh, mutable list for the origin {@code pos}. */
        public List<StructureTemplate.JigsawBlockInfo> list(BlockPos pos) {
            ArrayList<StructureTemplate.JigsawBlockInfo> out = new ArrayList<>(infos.length);
            for (int i = 0; i < infos.length; i++) {
                // A new position per call, offset from the origin. The rotated states are shared
                // across calls.
                out.add(infos[i].withInfo(pos.offset(relative[i]), rotated[i]));
            }
            return out;
        }

        public boolean matches(List<StructureTemplate.JigsawBlockInfo> jigsaws) {
            // Identity plus size, so a list that grew or shrank after build no longer matches.
            return source == jigsaws && infos.length == jigsaws.size();
        }
    }

    public static boolean usable() {
        return !off;
    }

    public static boolean takeReferee() {
        long n = ELIGIBLE.incrementAndGet();
        // Counts every call that asks, from 1 upward.
        return CHECK_ALL || n <= REFEREE_FIRST || (n % 64) == 0;
    }

    /** True once, on the 500th request, with the plant switch on. */
    public static boolean plantNow() {
        // The counter keeps rising after 500, so it fires on the 500th call only.
        return PLANT && PLANTED.incrementAndGet() == 500;
    }

    public static void called() {
        CALLS.increment();
        long n = CALLS.sum();
        if (n % 100_000 == 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG jigsaw lists] {} getJigsaws calls, {} (template, palette, rotation) entries built, {} compared with the game's list, {} differences",
                    n, BUILT.sum(), REFEREED.sum(), MISMATCHES.sum());
        }
    }

    public static boolean same(List<StructureTemplate.JigsawBlockInfo> ours, List<StructureTemplate.JigsawBlockInfo> game) {
        // List equality compares elements pairwise in order, so a reordered list counts as a
        // difference.
        return ours.equals(game);
    }

    public static void mismatch(String what) {
        MISMATCHES.increment();
        // Nothing clears off, so the cache stays off until the run ends.
        off = true;
        EvteTecOptimization.LOGGER.error(
                "[Structure OMG jigsaw lists] the cached list DIFFERS from the game's ({}); the jigsaw list cache is switched OFF for this run", what);
    }

    public static void fail(Throwable t) {
        off = true;
        // Only the throwable's text is logged, with no stack trace.
        EvteTecOptimization.LOGGER.warn(
                "[Structure OMG jigsaw lists] the cache failed, the game's own method is used from now on: {}", t.toString());
    }
}
