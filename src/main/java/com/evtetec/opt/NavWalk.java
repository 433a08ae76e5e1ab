package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.mixin.PathNavigationAccessor;
import com.evtetec.mixin.ServerLevelNavAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * The navigation window. While it is open, a block change in its level asks only the armed
 * navigations ({@link NavArmed}: a live path, no recompute waiting, the change within the reach of
 * the game's own distance test) whether the path must be planned again, instead of every
 * navigating mob of the level; the ones that say yes are recomputed as the game does.
 *
 * A Roguelike room opens it at its first block (roguelike.nav_walk); the burst rule opens it by
 * itself once a tick has changed more than {@code OmgOpt.navThreshold} blocks in one level
 * (universal.nav_walk, {@code OmgOpt.navAuto}, which both need). With {@code OmgOpt.navVerify}
 * every change is also asked of every mob and compared; on a difference the slow answer is used.
 *
 * Server thread only. The table follows the navigations through {@link #navEpoch}: a navigation
 * changed outside the window bumps it and the next change rebuilds the table; a tick that keeps
 * doing so gives up, and the game's walk answers for the rest of that tick.
 */
public final class NavWalk {

    /** Whether a window is open. */
    public static volatile boolean open;
    /** Bumped by the epoch hooks whenever a navigation changes outside the window. */
    public static final AtomicLong navEpoch = new AtomicLong();

    /** Rebuilds in one window before it gives up. */
    private static final int REBUILD_CAP = 16;

    /**
     * One table for every level. Only one window is open at a time, and level names its level.
     */
    private static final NavArmed<PathNavigation> ARMED = new NavArmed<>();
    private static ServerLevel level;
    private static long epoch;
    private static int rebuilds;
    private static int sinceRevalidate;
    /** The position being asked about, for {@link NavArmed.Probe#wants}. */
    private static BlockPos asking;

    // The table of the last window, reused by a window opened in the same level and tick with no
    // navigation changed in between.
    private static ServerLevel lastLevel;
    private static long lastTick;
    private static long lastEpoch;

    // Burst rule: block changes counted per tick and level.
    private static ServerLevel burstLevel;
    private static long burstTick;
    private static int burstCount;
    private static boolean burstGaveUp;

    /**
     * Null until hooksOk has read the classes, then the cached answer.
     */
    private static Boolean hooks;

    private static final NavArmed.Probe<PathNavigation> PROBE = new NavArmed.Probe<>() {
        @Override
        public boolean armed(PathNavigation nav) {
            // Armed: the path is not finished and no delayed recompute is waiting.
            return !nav.isDone() && !((PathNavigationAccessor) nav).evteTec$hasDelayedRecomputation();
        }

        @Override
        public boolean sphere(PathNavigation nav, double[] into) {
            Path path = nav.getPath();
            Node end = path == null ? null : path.getEndNode();
            if (end == null) return false;
            Mob mob = ((PathNavigationAccessor) nav).evteTec$mob();
            // The game's test: within the path's remaining length of the midpoint of mob and end.
            into[0] = NavArmed.midpoint(end.x, mob.getX());
            into[1] = NavArmed.midpoint(end.y, mob.getY());
            into[2] = NavArmed.midpoint(end.z, mob.getZ());
            // Nodes still ahead, e.g. 10 nodes with the next at index 4 give 6.
            into[3] = NavArmed.limitFor(path.getNodeCount() - path.getNextNodeIndex());
            return true;
        }

        @Override
        public boolean wants(PathNavigation nav, long packedPos) {
            // Reads asking, not packedPos, so asking must be set before ARMED.ask is called.
            return nav.shouldRecomputePath(asking);
        }

        @Override
        public boolean gone(PathNavigation nav) {
            return ((PathNavigationAccessor) nav).evteTec$mob().isRemoved();
        }
    };

    private NavWalk() {
    }

    /**
     * Whether the accessors, the epoch hook and the block hook (mixin/ServerLevelNavWalkMixin) are
     * woven into the game's classes; without them no window opens. Read once.
     */
    public static boolean hooksOk() {
        // Not synchronized: this is meant for the server thread. Once set, the classes are not
        // read again unless setHooksOkForTest(null) is called.
        Boolean h = hooks;
        if (h == null) {
            boolean epochHook = false;
            boolean blockHook = false;
            for (Method m : Mob.class.getDeclaredMethods()) {
                // Matched by name only, through the evteTec$ part.
                if (m.getName().contains("evteTec$epoch")) epochHook = true;
            }
            for (Method m : ServerLevel.class.getDeclaredMethods()) {
                if (m.getName().contains("evteTec$navWindow")) blockHook = true;
            }
            h = epochHook && blockHook && ServerLevelNavAccessor.class.isAssignableFrom(ServerLevel.class)
                    && PathNavigationAccessor.class.isAssignableFrom(PathNavigation.class);
            if (!h) {
                EvteTecOptimization.LOGGER.warn("[omgopt] navigation walk: the epoch or block hook or the navigation "
                        + "accessors are not in the game's classes - no window opens, the game's walk answers");
            }
            hooks = h;
        }
        return h;
    }

    /** Test hook: what {@link #hooksOk} answers (null reads the classes again). */
    public static void setHooksOkForTest(Boolean ok) { hooks = ok; }

    /** Opens the window for a level (a window open for another level is closed first). */
    public static void begin(ServerLevel lvl) {
        // Any one of these missing leaves every block change to the game's walk.
        if (!OmgOpt.navAuto || lvl == null || !hooksOk()) return;
        if (open) {
            // Already open for this level: nothing is counted or rebuilt.
            if (level == lvl) return;
            end();
        }
        long t0 = System.nanoTime();
        // Read even when the table is reused, for the NAV_MOBS count.
        Set<Mob> mobs = navigating(lvl);
        // Reuse needs the same level, the same game tick and no epoch bump since end() recorded
        // them.
        if (lvl == lastLevel && lvl.getGameTime() == lastTick && navEpoch.get() == lastEpoch) {
            OmgOpt.NAV_REUSED.incrementAndGet();
        } else {
            ARMED.reset(navigations(mobs), PROBE);
        }
        level = lvl;
        // Taken after the table is built, so bumps from before the window do not count as foreign
        // changes.
        epoch = navEpoch.get();
        rebuilds = 0;
        sinceRevalidate = 0;
        open = true;
        OmgOpt.NAV_WINDOWS.incrementAndGet();
        OmgOpt.NAV_MOBS.addAndGet(mobs.size());
        OmgOpt.NAV_ARMED.addAndGet(ARMED.size());
        OmgOpt.NAV_OPEN_NANOS.addAndGet(System.nanoTime() - t0);
    }

    /** Closes the window; does nothing when none is open. */
    public static void end() {
        if (!open) return;
        open = false;
        lastLevel = level;
        // level is set whenever open is true. These three values decide reuse in the next begin.
        lastTick = level.getGameTime();
        lastEpoch = navEpoch.get();
        level = null;
    }

    /** Closes a window left open from an earlier tick; its table is not reused. */
    public static void abort() {
        if (open) OmgOpt.NAV_EXPIRED.incrementAndGet();
        end();
        // forget clears lastLevel, so the next begin builds a fresh table.
        forget();
    }

    /** Restarts the burst rule's count and closes a window it may have opened. */
    public static void resetAuto() {
        end();
        forget();
        burstLevel = null;
        burstCount = 0;
        burstGaveUp = false;
    }

    /**
     * A block changed in a level (server thread). Returns true when the window answered for it:
     * the armed navigations that want to know were recomputed, and the game's walk over every
     * mob is to be skipped. False leaves the walk to the game.
     */
    public static boolean blockChanged(ServerLevel lvl, BlockPos pos) {
        if (!OmgOpt.navAuto) return false;
        // No window for this level: the change only counts toward the burst rule.
        if (!open || level != lvl) {
            long tick = lvl.getGameTime();
            // The count restarts on a new tick or another level. A change in a second level
            // therefore restarts the first level's count.
            if (lvl != burstLevel || tick != burstTick) {
                burstLevel = lvl;
                burstTick = tick;
                burstCount = 0;
                burstGaveUp = false;
            }
            // With navThreshold 100, changes 1 to 100 go to the game and the 101st opens the
            // window. After a give-up the game answers until the tick or level changes.
            if (burstGaveUp || ++burstCount <= OmgOpt.navThreshold) return false;
            begin(lvl);
            // begin can decline, for example when the hooks are missing.
            if (!open || level != lvl) return false;
            OmgOpt.NAV_AUTO.incrementAndGet();
        }
        long t0 = System.nanoTime();
        ServerLevelNavAccessor acc = (ServerLevelNavAccessor) (Object) lvl;
        try {
            // The table is brought up to date before it is asked.
            if (navEpoch.get() != epoch) {
                // A navigation changed outside the window: the table is read again.
                if (++rebuilds > REBUILD_CAP) {
                    OmgOpt.NAV_GIVEUPS.incrementAndGet();
                    burstGaveUp = true;
                    end();
                    forget();
                    return false;
                }
                ARMED.reconcile(navigations(navigating(lvl)), PROBE);
                OmgOpt.NAV_REBUILDS.incrementAndGet();
                epoch = navEpoch.get();
                OmgOpt.NAV_RECONCILE_NANOS.addAndGet(System.nanoTime() - t0);
            } else if (++sinceRevalidate >= NavArmed.REVALIDATE_EVERY) {
                sinceRevalidate = 0;
                OmgOpt.NAV_STALE.addAndGet(ARMED.revalidate(PROBE));
            }
            OmgOpt.NAV_BLOCKS.incrementAndGet();
            long a0 = System.nanoTime();
            // Must come before ask, because Probe.wants reads it.
            asking = pos;
            List<PathNavigation> answer = new ArrayList<>(ARMED.ask(BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()), pos.getX(), pos.getY(), pos.getZ(), PROBE));
            OmgOpt.NAV_TESTED.addAndGet(ARMED.takeTested());
            OmgOpt.NAV_ASKS.addAndGet(ARMED.takeAsked());
            boolean mismatch = false;
            if (OmgOpt.navVerify) {
                List<PathNavigation> slow = new ArrayList<>();
                // The full walk over every navigating mob, used as the reference.
                for (PathNavigation nav : navigations(navigating(lvl))) {
                    if (nav.shouldRecomputePath(pos)) slow.add(nav);
                }
                OmgOpt.NAV_VERIFIED.incrementAndGet();
                // Compared by identity, ignoring order.
                if (!sameMembers(slow, answer)) {
                    OmgOpt.NAV_MISMATCH.incrementAndGet();
                    mismatch = true;
                    // On a difference the slow answer is what gets recomputed.
                    answer = slow;
                }
            }
            OmgOpt.NAV_ASK_NANOS.addAndGet(System.nanoTime() - a0);
            // The game's flag, set around the recomputes as its own walk does. The finally clears
            // it even when a recompute throws.
            acc.evteTec$setUpdatingNavigations(true);
            try {
                for (PathNavigation nav : answer) {
                    nav.recomputePath();
                    OmgOpt.NAV_RECOMPUTED.incrementAndGet();
                }
            } finally {
                acc.evteTec$setUpdatingNavigations(false);
            }
            // Done after the recomputes, which changed the navigations in the answer.
            ARMED.settle(PROBE);
            // A mismatch means the table missed or misjudged a navigation, so it is rebuilt from
            // all the mobs.
            if (mismatch) ARMED.reconcile(navigations(navigating(lvl)), PROBE);
            // The window's own recomputes are no foreign change.
            epoch = navEpoch.get();
            return true;
        } catch (RuntimeException e) {
            OmgOpt.NAV_ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.warn("[omgopt] navigation walk failed, the game's walk answers: {}", e.toString());
            end();
            forget();
            return false;
        } finally {
            // Includes changes that gave up or failed.
            OmgOpt.NAV_NANOS.addAndGet(System.nanoTime() - t0);
        }
    }

    private static void forget() {
        lastLevel = null;
        ARMED.clear();
    }

    private static Set<Mob> navigating(ServerLevel lvl) {
        return ((ServerLevelNavAccessor) (Object) lvl).evteTec$navigatingMobs();
    }

    private static List<PathNavigation> navigations(Set<Mob> mobs) {
        List<PathNavigation> out = new ArrayList<>(mobs.size());
        for (Mob mob : mobs) out.add(mob.getNavigation());
        return out;
    }

    /**
     * Same size, and every member of b is in a, by identity.
     */
    private static boolean sameMembers(List<PathNavigation> a, List<PathNavigation> b) {
        if (a.size() != b.size()) return false;
        Set<PathNavigation> s = Collections.newSetFromMap(new IdentityHashMap<>());
        s.addAll(a);
        return s.containsAll(b);
    }
}
