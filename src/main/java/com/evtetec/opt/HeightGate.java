package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.mixin.MultiNoiseBiomeSourceAccessor;
import com.evtetec.terrain.BiomeDepthGroups;
import com.evtetec.terrain.ClimateColumns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Measures whether a structure attempt could be refused from its first height query because no
 * biome the structure can spawn in is reachable in that column.
 * <p>
 * The shortcut decides a column from one climate sample per column instead of one biome lookup
 * per quart. The first {@value HeightGate#CHECK_FIRST} decided columns are also decided quart by
 * quart, and one different answer takes the gate off for the run. The start position of a refused
 * attempt is compared with the refusal afterwards; an accepted start inside the refused column
 * takes the gate off for that structure class.
 * <p>
 * In {@code on} mode nothing is ended early unless
 * {@code -Dstructure_omg_optimization.structure.height_gate.abort_unsafe=true} is set; otherwise it
 * measures exactly as {@code census} does.
 */
public final class HeightGate {
    /** 0 off, 1 measure only, 2 measure and, with abort_unsafe, end refused attempts when trusted. */
    public static final int MODE = mode();

    private static int mode() {
        String m = System.getProperty("structure_omg_optimization.structure.height_gate", "off");
        return "on".equals(m) ? 2 : "census".equals(m) ? 1 : 0;
    }

    /** Agreements with the quart-by-quart answer in a class before it is trusted. */
    private static final int TRUST_AFTER = 60;
    /** Columns that always get the quart-by-quart answer too, from the first query. */
    private static final long CHECK_FIRST = 400;
    private static final boolean PLANT = Boolean.getBoolean("structure_omg_optimization.structure.height_gate.plant");
    /**
     * Diagnostic flag: ends trusted refused attempts instead of only measuring them. It is not what
     * {@code on} does by default.
     */
    private static final boolean ABORT_UNSAFE =
            Boolean.getBoolean("structure_omg_optimization.structure.height_gate.abort_unsafe");

    /** Marker error for ending a structure attempt early. */
    public static final class Abort extends Error {
        /**
         * No cause, suppression off and no writable stack trace: the single shared ABORT instance
         * is thrown without the cost of filling in a stack.
         */
        Abort() {
            super("structure height gate", null, false, false);
        }
    }

    public static final Abort ABORT = new Abort();

    public static Scope enter(Structure structure, Structure.GenerationContext context) {
        // With the gate off no scope is made; leave, end and begin all accept the null this
        // returns.
        if (MODE == 0) return null;
        Scope s = new Scope();
        // Scopes chain per thread, so an attempt started inside another restores the outer one in
        // leave.
        s.prev = CUR.get();
        s.ctx = context;
        // Statistics are keyed by the structure's runtime class, so all structures of one class
        // share trust, bans and tick.
        s.stat = STATS.computeIfAbsent(structure.getClass(), c -> new Stat(c.getName()));
        s.stat.attempts.increment();
        CUR.set(s);
        if (MODE == 2 && !ABORT_UNSAFE && WARNED.compareAndSet(false, true))
            EvteTecOptimization.LOGGER.warn("[Structure OMG height gate] structure.height_gate=on runs as census: the shortcut is not exact (it refused columns the game's biome test accepts), so no attempt is ended early and the world stays the game's; the diagnostic flag -Dstructure_omg_optimization.structure.height_gate.abort_unsafe=true restores the old abort");
        long n = SCOPES.incrementAndGet();
        // Report every 1024th attempt.
        if ((n & 1023) == 0) report();
        return s;
    }

    public static void leave(Scope s) {
        // Callers must pair leave with enter on the same thread, or the thread-local chain is left
        // pointing at a stale scope.
        if (s != null) CUR.set(s.prev);
    }

    /**
     * Decides the first height query of the current attempt: whether the column at (x, z) is
     * refused by the gate. Returns the current scope, or null when there is none or it has already
     * been decided.
     */
    public static Scope begin(int x, int z) {
        Scope s = CUR.get();
        // Only the first height query of an attempt is decided; later calls in the same scope
        // return null.
        if (s == null || !s.first) return null;
        s.first = false;
        Stat st = s.stat;
        st.queries.increment();
        try {
            long t0 = System.nanoTime();
            boolean refused = columnRefused(s.ctx, x, z, false);
            st.gateNs.add(System.nanoTime() - t0);

            // The first CHECK_FIRST columns are also decided quart by quart.
            if (CHECKED.get() < CHECK_FIRST && CHECKED.incrementAndGet() > 0) {
                boolean full = columnRefused(s.ctx, x, z, true);
                boolean shown = refused;
                // With the plant flag, the first column the full lookup accepts is reported as
                // refused once, so the difference path and the run-wide switch-off can be seen to
                // fire.
                if (PLANT && !full && PLANTED.compareAndSet(false, true)) shown = true; // proves the check fires
                if (shown && !full) {
                    BROKEN.increment();
                    globalOff = true;
                    EvteTecOptimization.LOGGER.error("[Structure OMG height gate] DIFFERS: the group shortcut refuses the column ({}, {}) but a quart of it holds a valid biome - the gate is off for this run", x, z);
                    // The shortcut's answer is dropped for this column and, through globalOff, no
                    // later refusal can abort.
                    refused = false; // with the gate off nothing is decided from here on anyway
                }
                if (CHECKED.get() == CHECK_FIRST)
                    EvteTecOptimization.LOGGER.info("[Structure OMG height gate] {} columns checked against the quart-by-quart answer, {} differences", CHECK_FIRST, BROKEN.sum());
            }
            // decided lets biome compare the start position once; biome clears it again.
            s.decided = true;
            s.refused = refused;
            s.gx = x;
            s.gz = z;
            if (refused) {
                st.refused.increment();
                if (MODE == 2 && ABORT_UNSAFE && !globalOff && st.trusted && !st.banned
                        // One refused attempt in thirty-two per class still runs in full.
                        && (++st.tick & 31) != 0) {
                    s.abort = true;
                    st.aborts.increment();
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // A failing shortcut switches the gate off for this class.
            s.decided = false;
            s.abort = false;
            if (!st.banned) {
                st.banned = true;
                EvteTecOptimization.LOGGER.warn("[Structure OMG height gate] {} switched off for this class: {}", st.name, e.toString());
            }
        }
        return s;
    }

    public static boolean aborts(Scope s) {
        // Requires a non-null scope, as returned by begin.
        return s.abort;
    }

    /** Credits the height query time of a refused scope to the class ledger. */
    public static void end(Scope s, long ns) {
        // Only refused and still decided scopes are credited; once biome has run, decided is false
        // and nothing is added.
        if (s != null && s.decided && s.refused) s.stat.wastedNs.add(ns);
    }

    /** Compares the biome test of an attempt's start position with the gate's decision. */
    public static void biome(Structure.GenerationStub stub, boolean valid) {
        Scope s = CUR.get();
        if (s == null || !s.decided) return;
        Stat st = s.stat;
        s.decided = false;
        if (!s.refused) {
            if (!valid) st.missed.increment(); // the game would have looked and placed nothing
            return;
        }
        // A refused column whose start position is accepted is a difference.
        boolean inColumn = stub.position().getX() >> 2 == s.gx >> 2
                && stub.position().getZ() >> 2 == s.gz >> 2;
        if (valid && inColumn) {
            st.violations.increment();
            ban(st, "the start position is in the column of the first height query and its biome is ACCEPTED although no quart of the column is valid");
        } else if (!inColumn) {
            // The start is not where the first height query was made, so the refusal can't be judged.
            st.badPos.increment();
            if (st.trusted) ban(st, "the start position is not in the column of the first height query");
            else if (st.agree.sum() > 0 || st.badPos.sum() > 3) st.banned = true;
        } else {
            st.agree.increment();
            // Trust needs TRUST_AFTER agreeing refusals with no off-column start and no accepted
            // start ever recorded for the class; a banned class never becomes trusted.
            if (!st.trusted && !st.banned && st.agree.sum() >= TRUST_AFTER && st.badPos.sum() == 0 && st.violations.sum() == 0) {
                st.trusted = true;
                EvteTecOptimization.LOGGER.info("[Structure OMG height gate] {} trusted after {} agreeing refused attempts", st.name, st.agree.sum());
            }
        }
    }

    private static void ban(Stat st, String why) {
        // Logs only the first ban, or a ban that revokes trust, so repeated differences of a
        // banned class stay quiet.
        if (!st.banned || st.trusted)
            EvteTecOptimization.LOGGER.error("[Structure OMG height gate] DIFFERS: {}: {} - the gate is off for this class", st.name, why);
        st.banned = true;
        st.trusted = false;
    }

    /**
     * True when no quart of the X/Z column holds a valid biome. {@code quartByQuart} forces the
     * lookup of every quart in the column instead of the climate-column shortcut.
     */
    private static boolean columnRefused(Structure.GenerationContext ctx, int x, int z, boolean quartByQuart) {
        BiomeSource source = ctx.chunkGenerator().getBiomeSource();
        Climate.Sampler sampler = ctx.randomState().sampler();
        Predicate<Holder<Biome>> valid = ctx.validBiome();
        LevelHeightAccessor level = ctx.heightAccessor();
        int qx = QuartPos.fromBlock(x);
        int qz = QuartPos.fromBlock(z);

        if (!quartByQuart && source instanceof MultiNoiseBiomeSourceAccessor ms
                && (OmgOpt.terrainClimateColumns && !ClimateColumns.isOff())) {
            // One climate sample per column instead of one biome lookup per quart.
            Climate.TargetPoint point = sampler.sample(qx, QuartPos.fromBlock(64), qz);
            Object[] values = BiomeDepthGroups.columnValues(ms.evteTec$parameters(), point);
            // No group answer means the shortcut can't decide, so the column is treated as
            // reachable rather than refused.
            if (values == null) return false;
            for (Object v : values) if (valid.test((Holder<Biome>) v)) return false;
            return true;
        }

        // The quart range reaches two quarts beyond the level's min and max Y on each side.
        int qMin = QuartPos.fromBlock(level.getMinY()) - 2;
        int qMax = QuartPos.fromBlock(level.getMaxY()) + 2;
        Holder<Biome> last = null;
        for (int qy = qMin; qy <= qMax; qy++) {
            Holder<Biome> b = source.getNoiseBiome(qx, qy, qz, sampler);
            // The comparison is by reference, so equal holders that are distinct objects are each
            // tested; skipping only repeats never changes the answer.
            if (b == last) continue; // consecutive equal biomes are tested once
            last = b;
            if (valid.test(b)) return false;
        }
        return true;
    }

    static final class Stat {
        final String name;
        final LongAdder attempts = new LongAdder();
        final LongAdder queries = new LongAdder();
        final LongAdder refused = new LongAdder();
        final LongAdder agree = new LongAdder();
        final LongAdder badPos = new LongAdder();
        final LongAdder violations = new LongAdder();
        final LongAdder missed = new LongAdder();
        final LongAdder aborts = new LongAdder();
        final LongAdder wastedNs = new LongAdder();
        final LongAdder gateNs = new LongAdder();
        volatile boolean trusted;
        volatile boolean banned;
        /**
         * Read and written without synchronisation, unlike the other fields.
         */
        long tick; // counts refused attempts that may be aborted, per class

        Stat(String name) {
            this.name = name;
        }
    }

    public static final class Scope {
        Scope prev;
        Stat stat;
        Structure.GenerationContext ctx;
        boolean first = true;
        boolean decided;
        boolean refused;
        boolean abort;
        int gx, gz;
    }

    private HeightGate() {
    }

    private static final AtomicBoolean WARNED = new AtomicBoolean();
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicBoolean PLANTED = new AtomicBoolean();
    private static final java.util.concurrent.atomic.LongAdder BROKEN = new java.util.concurrent.atomic.LongAdder();
    private static volatile boolean globalOff;
    private static final AtomicLong SCOPES = new AtomicLong();
    private static final ThreadLocal<Scope> CUR = new ThreadLocal<>();
    private static final Map<Class<?>, Stat> STATS = new ConcurrentHashMap<>();

    private static void report() {
        List<Stat> all = new ArrayList<>(STATS.values());
        // Sorted by descending wasted time, so the report shows the classes whose refusals would
        // save the most first.
        all.sort(Comparator.comparingLong(st -> -st.wastedNs.sum()));
        StringBuilder sb = new StringBuilder("[Structure OMG height gate] mode ").append(
                MODE == 2 ? ABORT_UNSAFE ? "on (aborts attempts: UNSAFE)" : "on (runs as census: no attempt is aborted)" : "census").append(", ").append(SCOPES.get()).append(" attempts");
        int shown = 0;
        for (Stat st : all) {
            // Classes with no first height query yet are left out and don't count toward the six
            // shown.
            if (st.queries.sum() == 0) continue;
            if (shown++ >= 6) break;
            sb.append("\n    ").append(st.name)
              .append(": attempts ").append(st.attempts.sum())
              .append(", first height queries ").append(st.queries.sum())
              .append(", refused by the gate ").append(st.refused.sum())
              .append(" (agree ").append(st.agree.sum())
              .append(", start outside the column ").append(st.badPos.sum())
              .append(", ACCEPTED ").append(st.violations.sum()).append("), missed ").append(st.missed.sum())
              .append(", aborted ").append(st.aborts.sum())
              .append(", height queries the gate would skip ").append(st.wastedNs.sum() / 1_000_000).append(" ms")
              .append(", gate cost ").append(st.gateNs.sum() / 1_000_000).append(" ms")
              .append(st.trusted ? " [trusted]" : st.banned ? " [banned]" : "");
        }
        EvteTecOptimization.LOGGER.info(sb.toString());
    }
}
