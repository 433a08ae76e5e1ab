/*
 * Decides, for each run of a chunk tracker's queued updates, whether to replay the run from a
 * recorded template, to let vanilla run while checking it against the template, or to stay out of
 * it. The caller calls head before the updates and hands its result to tail afterwards; in verify
 * mode the caller also feeds each level change vanilla makes into the returned Recorder. All modes
 * share static per-radius counters and the disabled flag: any thrown error or verify mismatch sets
 * the flag, and from then on head returns null. A summary of the counters is logged at most once a
 * minute.
 */
package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.world.level.ChunkPos;

public final class PlayerTrackerReplayRuntime {

    private PlayerTrackerReplayRuntime() {
    }

    /** The master switch, read once. */
    private static final boolean MASTER = TickBudget.configBool("enabled", true);
    /** Verify mode: vanilla runs and every replayable run is checked against the template. */
    private static final boolean VERIFY = MASTER && TickBudget.configBool("universal.player_tracker_replay_verify", false);
    /** Replay mode; never on together with verify. */
    private static final boolean REPLAY = MASTER && !VERIFY && TickBudget.configBool("universal.player_tracker_replay", false);

    /**
     * Set by fail and by a verify mismatch; nothing here clears it, so once set it stays set for
     * the process.
     */
    private static volatile boolean disabled;

    /** True when either verify or replay mode is on. */
    public static boolean wanted() {
        // Both flags are computed once at class load, so the answer never changes while running.
        return VERIFY || REPLAY;
    }

    /** Returned by {@link #head} when the replay has taken the run. */
    public static final Object SERVED = new Object();

    // Diagnostics counters, per radius slot.
    private static final int SLOTS = 4;
    /**
     * Columns 0 to 6 count the R_ codes from check, column 7 counts runs whose op log was not one
     * removal followed by one addition, and column 8 counts head calls with an empty queue.
     */
    private static final long[][] REASON = new long[SLOTS][9];
    private static final long[] VERIFIED = new long[SLOTS];
    private static final long[] MISMATCH = new long[SLOTS];
    /**
     * Eligible counters time vanilla runs that were replayable, from head to tail, in verify mode
     * only.
     */
    private static final long[] ELIGIBLE_NS = new long[SLOTS];
    private static final long[] ELIGIBLE_MAX_NS = new long[SLOTS];
    private static final long[] ELIGIBLE_N = new long[SLOTS];
    /**
     * Other counters time verify-mode runs that were not replayable.
     */
    private static final long[] OTHER_NS = new long[SLOTS];
    private static final long[] OTHER_MAX_NS = new long[SLOTS];
    private static final long[] OTHER_N = new long[SLOTS];
    /**
     * Replay counters time only the replay call itself, in replay mode.
     */
    private static final long[] REPLAY_NS = new long[SLOTS];
    private static final long[] REPLAY_MAX_NS = new long[SLOTS];
    private static final long[] REPLAY_N = new long[SLOTS];
    private static final long[] SETLEVELS = new long[SLOTS];
    /**
     * Start of the current one-minute logging window; maybeLog compares against it.
     */
    private static long lastLogNs = System.nanoTime();
    private static boolean logged;
    /**
     * Minus one means not computed yet; extraRadius fills it in on first use.
     */
    private static volatile int extraRadiusValue = -1;

    public static int extraRadius() {
        int v = extraRadiusValue;
        if (v < 0) {
            // Only look for the extra radius when the feature is on.
            v = (!REPLAY && !VERIFY) ? 32 : PlayerTrackerReplay.detectExtraRadius();
            extraRadiusValue = v;
        }
        return v;
    }

    /** The diagnostics slot for a view distance: 8, 32, the extra radius, or other. */
    private static int slot(int maxDistance) {
        // For example 8 gives slot 0, 32 gives slot 1, 48 gives slot 2 only when the extra radius
        // is 48, and 12 gives slot 3; when the extra radius is 32 or less, slot 2 is never chosen.
        return maxDistance == 8 ? 0 : maxDistance == 32 ? 1 : extraRadius() > 32 && maxDistance == extraRadius() ? 2 : 3;
    }

    /** Verify mode's per-run record: the expected level changes, if any, and the ones vanilla actually made. */
    public static final class Recorder {

        final int slot;
        final long startNs;
        final long a;
        final long b;
        /**
         * Null when the run was not replayable, in which case expLevel is null too.
         */
        final LongArrayList expPos;
        final IntArrayList expLevel;
        final LongArrayList actPos = new LongArrayList();
        final IntArrayList actLevel = new IntArrayList();

        Recorder(int slot, long startNs, long a, long b, LongArrayList expPos, IntArrayList expLevel) {
            this.slot = slot;
            this.startNs = startNs;
            this.a = a;
            this.b = b;
            this.expPos = expPos;
            this.expLevel = expLevel;
        }

        /** True when the run was replayable and its level changes are to be compared. */
        public boolean traces() {
            // A null expPos means tail only times the run and does not compare it.
            return expPos != null;
        }

        /** Records a level change vanilla made. */
        public void add(long pos, int level) {
            actPos.add(pos);
            actLevel.add(level);
        }
    }

    /**
     * Forwards every Host call directly to the bridge, so check and replay read and write the live
     * tracker.
     */
    private static final class BridgeHost implements PlayerTrackerReplay.Host {

        final com.evtetec.opt.OmgTrackerBridge t;

        BridgeHost(com.evtetec.opt.OmgTrackerBridge t) {
            this.t = t;
        }

        public int maxDistance() {
            return t.evteTec$maxDistance();
        }

        public int queueSize() {
            return t.evteTec$queueSize();
        }

        public void removeFromQueue(long pos) {
            t.evteTec$removeFromQueue(pos);
        }

        public void setLevel(long pos, int level) {
            t.evteTec$setLevel(pos, level);
        }

        public int chunkCount() {
            return t.evteTec$chunkCount();
        }

        public int levelOrDefault(long pos) {
            return t.evteTec$levelOrDefault(pos);
        }
    }

    /**
     * Called before the tracker runs its updates. Returns {@link #SERVED} when the move was replayed, a
     * {@link Recorder} in verify mode, or null to let vanilla run unobserved.
     */
    public static Object head(com.evtetec.opt.OmgTrackerBridge t, com.evtetec.opt.OmgDistanceOps ops) {
        // Runs before the disabled check, so the first call starts the background pre-bake even
        // when the replay has been switched off.
        PlayerTrackerReplay.startBackgroundPrebake();
        if (disabled) {
            return null;
        }
        try {
            // Holding the tracker's lock keeps the checks, the replay and the counter updates for
            // one tracker from interleaving with another head call on it.
            synchronized (t) {
        int d = t.evteTec$maxDistance();
        int s = slot(d);
        // An empty queue means there is nothing to replay; it is counted as idle and vanilla runs.
        if (t.evteTec$queueSize() == 0) {
            REASON[s][8]++;
            return null;
        }
        // Only verify mode needs the start time, since tail measures the whole run from it.
        long start = PlayerTrackerReplayRuntime.VERIFY ? System.nanoTime() : 0L;
        long a = 0L;
        long b = 0L;
        int n = ops.evteTec$opCount();
        int reason;
        // Only a log of exactly a removal followed by an addition can describe a one-chunk move:
        // op 0 gives the old chunk a, op 1 the new chunk b.
        if (n == 2 && !ops.evteTec$opIsAdd(0) && ops.evteTec$opIsAdd(1)) {
            a = ops.evteTec$opPos(0);
            b = ops.evteTec$opPos(1);
            long[] others = new long[64];
            // A negative count is treated the same as another source in reach, so check is
            // skipped.
            int no = ops.evteTec$otherSources(b, others);
            reason = no < 0 ? PlayerTrackerReplay.R_OTHERS : PlayerTrackerReplay.check(new BridgeHost(t), a, b, others, no);
        } else {
            // Seven is not an R_ code; it fills the log-not-a-move column of REASON.
            reason = 7;
        }
        REASON[s][reason]++;
        if (reason != PlayerTrackerReplay.R_OK) {
            // In verify mode a non-replayable run still gets a Recorder, with null expectations,
            // so tail times it under the other counters.
            return PlayerTrackerReplayRuntime.VERIFY ? new Recorder(s, start, a, b, null, null) : null;
        }
        // Verify mode computes the expected changes without touching the tracker and leaves the
        // actual work to vanilla.
        if (PlayerTrackerReplayRuntime.VERIFY) {
            LongArrayList ep = new LongArrayList();
            IntArrayList el = new IntArrayList();
            PlayerTrackerReplay.expected(new BridgeHost(t), a, b, ep, el);
            return new Recorder(s, start, a, b, ep, el);
        }
        long t0 = System.nanoTime();
        PlayerTrackerReplay.replay(new BridgeHost(t), a, b);
        long dt = System.nanoTime() - t0;
        REPLAY_N[s]++;
        REPLAY_NS[s] += dt;
        REPLAY_MAX_NS[s] = Math.max(REPLAY_MAX_NS[s], dt);
        maybeLog();
        // SERVED tells the caller the replay has already applied the move.
        return PlayerTrackerReplayRuntime.SERVED;
            }
        } catch (Throwable ex) {
            // Any error switches the feature off and returns null, leaving the run to vanilla.
            fail("head", ex);
            return null;
        }
    }

    /** Compares what vanilla wrote against what the replay would have written; a mismatch switches the replay off. */
    public static void tail(Recorder r) {
        if (r == null) {
            return;
        }
        try {
        // This span includes the vanilla update run that happened between head and tail.
        long dt = System.nanoTime() - r.startNs;
        int s = r.slot;
        if (r.expPos == null) {
            OTHER_N[s]++;
            OTHER_NS[s] += dt;
            OTHER_MAX_NS[s] = Math.max(OTHER_MAX_NS[s], dt);
        } else {
            ELIGIBLE_N[s]++;
            ELIGIBLE_NS[s] += dt;
            ELIGIBLE_MAX_NS[s] = Math.max(ELIGIBLE_MAX_NS[s], dt);
            SETLEVELS[s] += r.actPos.size();
            VERIFIED[s]++;
            // The lists are compared element by element, so the same changes in a different call
            // order also count as a mismatch.
            boolean same = r.expPos.equals(r.actPos) && r.expLevel.equals(r.actLevel);
            if (!same) {
                MISMATCH[s]++;
                EvteTecOptimization.LOGGER.error("[Structure OMG Optimization] player tracker replay verify: MISMATCH radius {} move {} -> {}: vanilla made {} setLevel calls, the replay would have made {}; the replay is switched off",
                        slotName(s), ChunkPos.unpack(r.a), ChunkPos.unpack(r.b), r.actPos.size(), r.expPos.size());
                // After a mismatch every later head returns null, so neither replay nor
                // verification runs again.
                disabled = true;
            }
        }
        maybeLog();
        } catch (Throwable ex) {
            fail("tail", ex);
        }
    }

    /** Called when the hook could not be installed; switches the replay off. */
    public static void hookFailed(Throwable ex) {
        fail("hook", ex);
    }

    /** Switches the replay off for good and logs why. */
    private static void fail(String where, Throwable ex) {
        disabled = true;
        EvteTecOptimization.LOGGER.error("[Structure OMG Optimization] player tracker replay switched off ({}): {}", where, ex.toString());
    }

    /** The radius shown for a slot; "other" for anything not prepared. */
    private static String slotName(int s) {
        return s == 0 ? "8" : s == 1 ? "32" : s == 2 ? String.valueOf(extraRadius()) : "other";
    }

    private static void maybeLog() {
        long now = System.nanoTime();
        // Sixty billion nanoseconds is sixty seconds, so at most one summary per minute.
        if (now - lastLogNs < 60_000_000_000L) {
            return;
        }
        lastLogNs = now;
        logged = true;
        EvteTecOptimization.LOGGER.info("{}", summary());
    }

    /** The status and the running costs. */
    public static String summary() {
        StringBuilder sb = new StringBuilder()
                .append("[Structure OMG Optimization] player tracker replay (")
                .append(VERIFY ? "verify" : REPLAY ? "on" : "off")
                .append(disabled ? ", SWITCHED OFF" : "")
                .append("):");
        for (int s = 0; s < SLOTS; s++) {
            long runs = 0;
            // Column 8 is left out, so a slot whose head calls all found an empty queue is not
            // shown at all.
            for (int i = 0; i < 8; i++) {
                runs += REASON[s][i];
            }
            if (runs == 0) {
                continue;
            }
            sb.append(" | radius ").append(slotName(s)).append(": runs ").append(runs)
                    .append(", replayable ").append(REASON[s][0]);
            sb.append(" (not a move ").append(REASON[s][1])
                    .append(", queue ").append(REASON[s][2])
                    .append(", state ").append(REASON[s][3])
                    .append(", other player ").append(REASON[s][4])
                    .append(", size ").append(REASON[s][5])
                    .append(", not prebaked ").append(REASON[s][6])
                    .append(", log not a move ").append(REASON[s][7])
                    .append("; idle ").append(REASON[s][8]).append(')');
            if (PlayerTrackerReplayRuntime.VERIFY) {
                sb.append(", verified ").append(VERIFIED[s])
                        .append(", MISMATCHES ").append(MISMATCH[s]);
                sb.append(", vanilla run replayable: n=").append(ELIGIBLE_N[s])
                        .append(" mean ").append(mean(ELIGIBLE_NS[s], ELIGIBLE_N[s]))
                        .append(" us max ").append(ELIGIBLE_MAX_NS[s] / 1000).append(" us, setLevel calls ")
                        .append(SETLEVELS[s]);
                sb.append("; other runs: n=").append(OTHER_N[s])
                        .append(" mean ").append(mean(OTHER_NS[s], OTHER_N[s]))
                        .append(" us max ").append(OTHER_MAX_NS[s] / 1000).append(" us");
            } else if (REPLAY) {
                sb.append(", replayed ").append(REPLAY_N[s])
                        .append(" mean ").append(mean(REPLAY_NS[s], REPLAY_N[s]))
                        .append(" us max ").append(REPLAY_MAX_NS[s] / 1000).append(" us");
            }
        }
        return sb.toString();
    }

    private static long mean(long ns, long n) {
        // Converts to microseconds with integer division: 3,000,000 ns over 2 runs gives 1,500 us;
        // zero runs gives 0 rather than dividing by zero.
        return n == 0 ? 0 : ns / n / 1000;
    }

    /** True once a summary line has been written. */
    public static boolean logged() {
        // Set by maybeLog; it stays true once the first summary line is written.
        return logged;
    }
}
