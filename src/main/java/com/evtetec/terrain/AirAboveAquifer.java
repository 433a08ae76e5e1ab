package com.evtetec.terrain;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/**
 * Per-chunk wrapper for the vanilla-like aquifer. Cells with non-positive density that lie well above
 * the chunk's surface heights are answered from the uniform sky fluid status. Everything else goes to
 * the delegate. The {@link AquiferUniform.View uniform view} is forwarded to the delegate.
 *
 * <p>With {@code TerrainOpt.VERIFY} set, every cell that would be answered here is also passed to the
 * delegate. The delegate's answer is returned and any disagreement is counted and logged.
 */
public final class AirAboveAquifer implements Aquifer, AquiferUniform.View {
    /** Number of slots in the bound cache; a power of two, used as a mask. */
    private static final int SLOTS = 16;

    /** Distance above the lowest uniform-status Y at which shortcuts may start. */
    private static final int CENTRE_BELOW = 22;

    /** Together with {@link #CENTRE_BELOW}, the margin a cell must keep above the surface bound. */
    private static final int EARLY_RETURN_CENTRE_OFFSET = 12;

    /** The last probe result, kept per thread and reused while picker, minY and height stay the same. */
    private record Probe(Aquifer.FluidPicker picker, int minY, int height, Aquifer.FluidStatus status, int minShortcutY) {}

    private static final ThreadLocal<Probe> LAST_PROBE = new ThreadLocal<>();

    /**
     * Returns the delegate itself when its class is not vanilla-like, or when the picker shows no
     * uniform air status below the top of the world. Otherwise returns a wrapper around it.
     */
    public static Aquifer wrap(Aquifer delegate, NoiseChunk chunk, Aquifer.FluidPicker picker, int minY, int height) {
        // Only the exact vanilla-like class is wrapped, because the shortcut relies on its
        // behaviour above the surface.
        if (!AquiferMembers.vanillaLike(delegate)) return delegate;
        Probe probe = LAST_PROBE.get();
        // Pickers are compared by identity, so a new picker object always triggers a fresh probe
        // even if it is equivalent.
        if (probe == null || probe.picker != picker || probe.minY != minY || probe.height != height) {
            probe = probe(picker, minY, height);
            LAST_PROBE.set(probe);
        }
        // A null status means the probe found no Y at or below the top where every sample agrees
        // and gives air.
        if (probe.status == null) return delegate;
        TerrainOpt.AQ_CHUNKS.increment();
        TerrainOpt.announceAquifer();
        return new AirAboveAquifer(delegate, chunk, probe.status, probe.minShortcutY);
    }

    /**
     * Samples the picker at a fixed set of columns, from 24 above the top down to 24 below the bottom.
     * It finds the lowest Y down to which all samples return the same status, and the lowest Y down to
     * which that status gives air. A null status in the result means no shortcut is possible.
     */
    private static Probe probe(Aquifer.FluidPicker picker, int minY, int height) {
        int top = minY + height;
        int[][] xz = {{0, 0}, {1234567, -7654321}, {-99, 77}, {16, 16}, {-16, -16},
                {30000000, 29999999}, {-29999999, 1}, {257, -513}, {7, 100000},
                {-65536, 65535}, {123456789, 987654}, {-3, -3}};
        // The status at the first column just above the top is the reference that every other
        // sample must match by identity.
        Aquifer.FluidStatus s = picker.m_183538_(xz[0][0], top + 24, xz[0][1]);
        if (s == null) return new Probe(picker, minY, height, null, 0);
        int y0 = top + 24;
        // The scan stops at the first Y where any column differs, so y0 is the bottom of an
        // unbroken run that starts at top + 24.
        for (int y = top + 24; y >= minY - 24; y--) {
            boolean same = true;
            for (int[] c : xz) same &= picker.m_183538_(c[0], y, c[1]) == s;
            if (!same) break;
            y0 = y;
        }
        // Scan downward for the lowest Y at which the status still yields air.
        int level = top + 25;
        for (int y = top + 24; y >= minY - 24 && s.m_188405_(y).m_60795_(); y--) level = y;
        // Either bound lying above the top of the world leaves no shortcut region inside it.
        if (level > top || y0 > top) return new Probe(picker, minY, height, null, 0);
        // The shortcut starts at the higher of the air floor and y0 + 22. For example, level 40
        // and y0 100 give 122.
        return new Probe(picker, minY, height, s, Math.max(level, y0 + CENTRE_BELOW));
    }

    private final Aquifer delegate;
    private final NoiseChunk chunk;
    private final Aquifer.FluidStatus status;
    private final int minShortcutY;
    private final long[] key = new long[SLOTS];
    private final long[] bound = new long[SLOTS];
    private final boolean[] valid = new boolean[SLOTS];
    private long calls, shortcuts;

    /** A one-entry cache in front of the slot cache, for repeated lookups of the same region. */
    private int lastL = Integer.MIN_VALUE, lastN;
    private long lastBound;

    private AirAboveAquifer(Aquifer delegate, NoiseChunk chunk, Aquifer.FluidStatus status, int minShortcutY) {
        this.delegate = delegate;
        this.chunk = chunk;
        this.status = status;
        this.minShortcutY = minShortcutY;
    }

    @Override
    public BlockState m_207104_(DensityFunction.FunctionContext context, double density) {
        // Positive density means solid terrain, and that is never shortcut.
        if (density > 0.0) return delegate.m_207104_(context, density);
        int y = context.m_207114_();
        // Flush the counters into the shared statistics every 16384 calls.
        if (((calls += 1L) & 16383L) == 0L) {
            TerrainOpt.AQ_CALLS.add(16384);
            TerrainOpt.AQ_SHORTCUTS.add(shortcuts);
            shortcuts = 0L;
        }
        // The cell must sit at least 35 blocks above the bound, since 12 + 22 = 34 and the
        // comparison is strict. With a bound of 80, y must be 115 or more.
        if (y >= minShortcutY && y - EARLY_RETURN_CENTRE_OFFSET - CENTRE_BELOW > bound(context.m_207115_(), context.m_207113_())) {
            BlockState answer = status.m_188405_(y);
            if (TerrainOpt.VERIFY) {
                // Compare against the delegate and return its answer.
                BlockState reference = delegate.m_207104_(context, density);
                TerrainOpt.AQ_VERIFY_CALLS.increment();
                if (reference != answer) {
                    // The sum is read before the increment, so under concurrency slightly more
                    // than five mismatches may be logged.
                    if (TerrainOpt.AQ_VERIFY_MISMATCHES.sum() < 5)
                        TerrainOpt.LOG.error("TerrainOpt AQUIFER VERIFY MISMATCH at {},{},{}: delegate {} skipped-answer {}",
                                context.m_207115_(), y, context.m_207113_(), reference, answer);
                    TerrainOpt.AQ_VERIFY_MISMATCHES.increment();
                }
                return reference;
            }
            shortcuts++;
            return answer;
        }
        return delegate.m_207104_(context, density);
    }

    /**
     * Whether a box with lower Y {@code y0} and the given corner columns lies entirely in the
     * shortcut region, i.e. at or above the minimum shortcut Y and far enough above the bound at
     * all four corners.
     */
    public boolean skippableBox(int x0, int x1, int z0, int z1, int y0) {
        if (y0 < minShortcutY) return false;
        // This is computed in long, matching bound, which returns Long.MIN_VALUE when no column
        // was usable.
        long need = (long) y0 - EARLY_RETURN_CENTRE_OFFSET - CENTRE_BELOW;
        return need > bound(x0, z0) && need > bound(x1, z0)
                && need > bound(x0, z1) && need > bound(x1, z1);
    }

    @Override public boolean m_142203_() { return delegate.m_142203_(); }

    // Forward the uniform view to the delegate, if it offers one.
    @Override
    public BlockState evteTec$uniformState(DensityFunction.FunctionContext context) {
        return delegate instanceof AquiferUniform.View view ? view.evteTec$uniformState(context) : null;
    }

    @Override
    public int evteTec$skipAboveY() {
        return delegate instanceof AquiferUniform.View view ? view.evteTec$skipAboveY() : Integer.MAX_VALUE;
    }

    @Override
    public Aquifer.FluidPicker evteTec$picker() {
        return delegate instanceof AquiferUniform.View view ? view.evteTec$picker() : null;
    }

    @Override
    public int evteTec$airCellKind(int x0, int y0, int z0) {
        return delegate instanceof AquiferUniform.View view ? view.evteTec$airCellKind(x0, y0, z0) : 0;
    }

    /**
     * Highest surface height plus 8 over a grid of columns covering the two 16-block regions on each
     * axis starting at {@code (x - 5) >> 4} and {@code (z - 5) >> 4}. Results are cached per region
     * pair in a small slot cache.
     */
    private long bound(int x, int z) {
        // The 5-block shift aligns regions with the sampled columns. For example, x = 20 gives l =
        // 0, which covers columns 0 to 24.
        int l = (x - 5) >> 4, n = (z - 5) >> 4;
        if (l == lastL && n == lastN) return lastBound;
        // The low half is masked so that a negative n does not sign-extend over l.
        long k = ((long) l << 32) ^ (n & 0xFFFFFFFFL);
        // Different region pairs can share a slot. The stored key tells them apart, and a clash
        // simply overwrites the slot.
        int slot = (l * 5 + n) & (SLOTS - 1);
        if (valid[slot] && key[slot] == k) {
            lastL = l;
            lastN = n;
            return lastBound = bound[slot];
        }
        // If every column is skipped, the bound stays at Long.MIN_VALUE, so any Y at or above
        // minShortcutY passes.
        long max = Long.MIN_VALUE;
        // The grid is 6 by 6 columns, at offsets 0, 4, 8, 16, 20 and 24 from the region origin on
        // each axis.
        for (int u = 0; u <= 1; u++) for (int tx = 0; tx <= 8; tx += 4) {
            int cx = u * 16 + l * 16 + tx;
            for (int w = 0; w <= 1; w++) for (int tz = 0; tz <= 8; tz += 4) {
                // Columns reported as Integer.MAX_VALUE are left out.
                int q = chunk.m_198256_(cx, w * 16 + n * 16 + tz);
                if (q != Integer.MAX_VALUE) max = Math.max(max, q + 8L);
            }
        }
        key[slot] = k; bound[slot] = max; valid[slot] = true;
        lastL = l;
        lastN = n;
        lastBound = max;
        TerrainOpt.AQ_BOUND_BUILDS.increment();
        return max;
    }
}
