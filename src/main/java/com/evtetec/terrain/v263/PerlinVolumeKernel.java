/*
 * Adds layers of gradient noise into the float array behind a density buffer for every point of a
 * volume, using quintic fades, a 16-entry gradient table and eight-corner blending. The public
 * entry points add (one layer from a 256-entry permutation) and addStack (every layer of a plan)
 * gather block coordinates into per-thread scratch, decide per axis whether coordinate wrapping
 * can be skipped, and hand each layer to addLayer. addLayer fills per-axis fraction and fade
 * tables, groups entries into runs and segments of equal integer cell, then picks add2DSingle,
 * addSingleColumn, addDirect or its own cached-hash loop. Every write path sets the per-thread
 * started flag first and adds into the array in z-outer, x-middle, y-inner order.
 */
package com.evtetec.terrain.v263;

import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.mixin.v263.DensityBufferAccessor;

import java.util.Arrays;

import net.minecraft.SharedConstants;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/**
 * Adds Perlin noise layers into a density buffer over a whole volume at once.
 * <p>
 * Entries that share an integer cell along X, Z (runs) or Y (segments) share their permutation and
 * gradient-hash lookups; the per-sample float work stays per entry. The buffer is walked z outer,
 * x middle, y inner.
 */
public final class PerlinVolumeKernel {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private PerlinVolumeKernel() {
    }

    // ---- gradient tables ----

    public static final int[] GX = {1, -1, 1, -1, 1, -1, 1, -1, 0, 0, 0, 0, 1, 0, -1, 0};
    /**
     * Entry h of GX, GY and GZ together is one gradient (GX[h], GY[h], GZ[h]); entries 0 to 11 are
     * the twelve directions with two unit components, and 12 to 15 repeat entries 0, 9, 1 and 11,
     * so any four-bit hash indexes all three tables directly.
     */
    public static final int[] GY = {1, 1, -1, -1, 0, 0, 0, 0, 1, -1, 1, -1, 1, -1, 1, -1};
    public static final int[] GZ = {0, 0, 0, 0, 1, 1, -1, -1, 1, 1, -1, -1, 0, 1, 0, -1};

    /**
     * Float copies of the three tables, filled once by the static block, so the inner loops read
     * floats directly.
     */
    private static final float[] GXF = new float[16];
    private static final float[] GYF = new float[16];
    private static final float[] GZF = new float[16];

    static {
        // Copies all 16 entries at class load; later writes to the public int arrays do not reach
        // these float copies.
        for (int i = 0; i < 16; i++) {
            GXF[i] = GX[i];
            GYF[i] = GY[i];
            GZF[i] = GZ[i];
        }
    }

    /** True when the given gradient tables equal the ones this kernel uses. */
    public static boolean tableMatches(int[] x, int[] y, int[] z) {
        // Compares contents element by element, so a caller can confirm its gradient tables are
        // the ones these loops use; a null argument gives false.
        return Arrays.equals(x, GX) && Arrays.equals(y, GY) && Arrays.equals(z, GZ);
    }

    /** True once the current call on this thread has started writing into the buffer. */
    public static boolean wroteSomething() {
        // add and addStack reset the flag on entry and each write path sets it just before the
        // first write, so false after a call means nothing was added; an empty volume returns
        // before the reset and leaves the previous call's value.
        return SCRATCH.get().started;
    }

    /** Returns the next per-thread local serial and counts {@code weight} noise calls. */
    public static long nextLocalCall(int weight) {
        // Both counters live in this thread's scratch; only NOISE_CALLS is shared between threads.
        Scratch s = SCRATCH.get();
        // Pre-increment, so the first call on a thread returns 1.
        long seq = ++s.localSeq;
        long prev = s.localCalls;
        long n = prev + weight;
        s.localCalls = n;
        // Report to the global counter in whole blocks of 1024 calls.
        if ((prev >> 10) != (n >> 10)) {
            // Subtraction binds tighter than the shift, so the block difference is shifted left by
            // 10. For prev = 1000 and weight = 50, n = 1050, the block numbers are 0 and 1, and
            // 1024 is added; the calls past the boundary stay in localCalls and are reported when
            // a later call crosses the next boundary.
            TerrainOpt.NOISE_CALLS.add((n >> 10) - (prev >> 10) << 10);
        }
        return seq;
    }

    /**
     * Per-thread scratch, grown on demand and reused across calls.
     */
    private static final class Scratch {
        /**
         * Serial returned by nextLocalCall, counted per thread.
         */
        long localSeq;
        /**
         * Running total of weights; only its crossings of 1024-call boundaries reach the shared
         * counter.
         */
        long localCalls;
        /**
         * Set by the write paths, reset by add and addStack, read by wroteSomething.
         */
        boolean started;
        /**
         * Block coordinates of the volume's x, y and z entries, gathered by add, addStack or
         * addStack2D and read by every sub-path; arrays only grow, so they may be longer than the
         * current volume.
         */
        int[] bx = new int[0];
        int[] by = new int[0];
        int[] bz = new int[0];
        /**
         * Per-(x, z) column sums for addStack2D, sizeX * sizeZ entries in z-outer order.
         */
        float[] col2d = new float[0];
        /**
         * Per-z fraction within its cell and its fade weight; zRun maps each z entry to its run,
         * and zFloor holds each run's integer cell, indexed by run.
         */
        float[] zRel = new float[0];
        float[] zAlpha = new float[0];
        int[] zRun = new int[0];
        int[] zFloor = new int[0];
        /**
         * Per-x fraction and fade weight, xRun mapping entries to runs; xx0 and xx1 hold, per run,
         * the permutation values for the x cell and the next cell.
         */
        float[] xRel = new float[0];
        float[] xAlpha = new float[0];
        int[] xRun = new int[0];
        int[] xx0 = new int[0];
        int[] xx1 = new int[0];
        /**
         * Four (x, y) permutation lookups per x entry at ix * 4, used by the paths whose y cell is
         * fixed.
         */
        int[] xy2d = new int[0];
        /**
         * Per-y fraction and fade weight; segStart and segEnd bound each segment of equal y cell
         * as a half-open range and segFloorY holds its cell.
         */
        float[] yRel = new float[0];
        float[] yAlpha = new float[0];
        int[] segFloorY = new int[0];
        int[] segStart = new int[0];
        int[] segEnd = new int[0];
        /**
         * Four permutation lookups per (x run, y segment), at run * segments * 4 + seg * 4.
         */
        int[] xyPerms = new int[0];
        /**
         * Indexed as pair * segments * 8 + seg * 8 + corner, with pair = z run * runsX + x run.
         */
        byte[] hashes = new byte[0];  // worst case runsX*runsZ*segments*8
        /**
         * Marks which run pairs already have cached hashes during the current addLayer call.
         */
        boolean[] done = new boolean[0];
        // fixed-size buffers
        final float[] xz00 = new float[16];
        /**
         * With xz00, addDirect's per-column tables: for each of the 16 gradients, the x/z part of
         * its dot product at the four x/z corner offsets.
         */
        final float[] xz10 = new float[16];
        final float[] xz01 = new float[16];
        final float[] xz11 = new float[16];
        /**
         * Doubled permutation and its gradient-index table, rebuilt by add on each call; 512
         * entries let index sums up to 511 skip masking.
         */
        final byte[] tmpP512 = new byte[512];
        final byte[] tmpPm16 = new byte[512];

        /**
         * Grow-only: an array is replaced, without copying, only when shorter than requested, and
         * contents are never cleared, so callers write every entry before reading it.
         */
        void ensureCoords(int sizeX, int sizeY, int sizeZ) {
            if (bx.length < sizeX) bx = new int[sizeX];
            if (by.length < sizeY) by = new int[sizeY];
            if (bz.length < sizeZ) bz = new int[sizeZ];
        }

        /**
         * Each group is tested by one member's length because all its members are allocated
         * together; zFloor and the segment arrays are indexed by run or segment, whose counts
         * never exceed the axis size.
         */
        void ensure(int sizeX, int sizeY, int sizeZ) {
            if (zRel.length < sizeZ) {
                zRel = new float[sizeZ]; zAlpha = new float[sizeZ];
                zRun = new int[sizeZ]; zFloor = new int[sizeZ];
            }
            if (xRel.length < sizeX) {
                xRel = new float[sizeX]; xAlpha = new float[sizeX];
                xRun = new int[sizeX]; xx0 = new int[sizeX]; xx1 = new int[sizeX];
            }
            if (yRel.length < sizeY) {
                yRel = new float[sizeY]; yAlpha = new float[sizeY];
                segFloorY = new int[sizeY]; segStart = new int[sizeY]; segEnd = new int[sizeY];
            }
        }
    }

    /**
     * One scratch per thread, created on first use, so threads never share buffers; a call
     * overwrites whatever the previous call on the same thread left.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    // ---- coordinate wrapping ----

    private static final double HALF_ROUND_OFF = Math.nextDown(33554432.0D / 2.0D);

    /**
     * Returns x unchanged when farlands is set or |x| is below HALF_ROUND_OFF; otherwise subtracts
     * the nearest multiple of 33554432. For x = 20000000, x / 33554432 + 0.5 is about 1.096, which
     * floors to 1, giving -13554432.
     */
    private static double wrap(double x, boolean farlands) {
        if (farlands) return x;
        return x < -HALF_ROUND_OFF || x >= HALF_ROUND_OFF
                ? x - Math.floor(x / 33554432.0D + 0.5D) * 33554432.0D
                : x;
    }

    /**
     * Gives the amount subtracted from the y fraction in smeared mode: the limit is originalY when
     * it lies in [0, relativeY), otherwise relativeY, floored to a multiple of fudgeYScale, with
     * 1.0E-7 added before flooring so a quotient just below a whole number still reaches it. For
     * relativeY = 0.7, originalY = 5 and fudgeYScale = 0.5, 0.7 / 0.5 = 1.4 floors to 1 and the
     * result is 0.5, leaving a fraction of 0.2.
     */
    private static double fudge(double originalY, double relativeY, double fudgeYScale) {
        double fudgeLimit = originalY >= 0.0D && originalY < relativeY ? originalY : relativeY;
        return Mth.floor(fudgeLimit / fudgeYScale + 1.0E-7F) * fudgeYScale;
    }

    /**
     * Sums every layer of {@code plan} at the plan's fixed y per (x,z) column, then adds each column sum to every y.
     */
    private static void addStack2D(PerlinGetFast263.StackPlan plan, float[] vals, DensityVolume volume, int sizeX,
                                   int sizeY, int sizeZ, double xzScale, float amplitude, boolean farlands,
                                   Scratch s) {
        // Set before any write, on both the single-column and the grid path.
        s.started = true;
        // Per-layer plan arrays indexed by layer; the y0 arrays give each layer's y cell offset, y
        // fraction, fraction minus one and fade weight at the plan's fixed y.
        int n = plan.count;
        byte[][] p512s = plan.p512;
        byte[][] pm16s = plan.pm16;
        double[] ox = plan.ox;
        double[] oz = plan.oz;
        double[] freq = plan.freq;
        float[] amp = plan.amp;
        int[] y0Iy = plan.y0Iy;
        float[] y0Ry = plan.y0Ry;
        float[] y0Rym = plan.y0Rym;
        float[] y0Ay = plan.y0Ay;
        // With one column, all layers fold into one float total, so the buffer is touched sizeY
        // times in all rather than once per layer.
        if (sizeX == 1 && sizeZ == 1) {
            // Single column: one total over all layers, added to every y.
            int bx0 = volume.blockX(0);
            int bz0 = volume.blockZ(0);
            // The largest of |x| and |z| times |xzScale| is compared with plan.safeLimit to
            // decide, for every layer at once, whether wrap is skipped.
            double maxAbs = Math.max(Math.abs(bx0), Math.abs(bz0)) * Math.abs(xzScale);
            boolean noWrap = !farlands && maxAbs < plan.safeLimit;
            float total = 0.0F;
            for (int i = 0; i < n; i++) {
                double sc = xzScale * freq[i];
                double wx = (noWrap ? bx0 * sc : wrap(bx0 * sc, farlands)) + ox[i];
                double wz = (noWrap ? bz0 * sc : wrap(bz0 * sc, farlands)) + oz[i];
                // Floor by truncation, corrected for negatives: wx = -2.3 truncates to -2, which
                // is above -2.3, so fx becomes -3 and the fraction is 0.7.
                int fx = (int) wx;
                if (wx < fx) fx--;
                int fz = (int) wz;
                if (wz < fz) fz--;
                float rx = (float) (wx - fx);
                float rxm = rx - 1.0F;
                // Quintic fade 6t^5 - 15t^4 + 10t^3 in Horner form: t = 0.5 gives 0.5, t = 0.25
                // gives about 0.1035.
                float ax = rx * rx * rx * (rx * (rx * 6.0F - 15.0F) + 10.0F);
                float rz = (float) (wz - fz);
                float rzm = rz - 1.0F;
                float az = rz * rz * rz * (rz * (rz * 6.0F - 15.0F) + 10.0F);
                byte[] p = p512s[i];
                byte[] pm = pm16s[i];
                int fxm = fx & 0xFF;
                int fzm = fz & 0xFF;
                int iym = y0Iy[i];
                int x0 = p[fxm] & 0xFF;
                int x1 = p[fxm + 1] & 0xFF;
                int xy00 = p[x0 + iym] & 0xFF;
                int xy01 = p[x0 + iym + 1] & 0xFF;
                int xy10 = p[x1 + iym] & 0xFF;
                int xy11 = p[x1 + iym + 1] & 0xFF;
                // h0 to h3 are the corners (x, y) = (0,0), (1,0), (0,1), (1,1) in the z cell and
                // h4 to h7 the same in the next z cell, matching the offsets rx or rxm, ry or rym,
                // rz or rzm in g0 to g7.
                int h0 = pm[xy00 + fzm];
                int h1 = pm[xy10 + fzm];
                int h2 = pm[xy01 + fzm];
                int h3 = pm[xy11 + fzm];
                int h4 = pm[xy00 + fzm + 1];
                int h5 = pm[xy10 + fzm + 1];
                int h6 = pm[xy01 + fzm + 1];
                int h7 = pm[xy11 + fzm + 1];
                float ry = y0Ry[i];
                float rym = y0Rym[i];
                float ay = y0Ay[i];
                float g0 = GXF[h0] * rx + GYF[h0] * ry + GZF[h0] * rz;
                float g1 = GXF[h1] * rxm + GYF[h1] * ry + GZF[h1] * rz;
                float g2 = GXF[h2] * rx + GYF[h2] * rym + GZF[h2] * rz;
                float g3 = GXF[h3] * rxm + GYF[h3] * rym + GZF[h3] * rz;
                float g4 = GXF[h4] * rx + GYF[h4] * ry + GZF[h4] * rzm;
                float g5 = GXF[h5] * rxm + GYF[h5] * ry + GZF[h5] * rzm;
                float g6 = GXF[h6] * rx + GYF[h6] * rym + GZF[h6] * rzm;
                float g7 = GXF[h7] * rxm + GYF[h7] * rym + GZF[h7] * rzm;
                // Blend along x, then y, then z; each layer's result is scaled by the overall
                // amplitude times that layer's amp before it joins the total.
                float l00 = g0 + ax * (g1 - g0);
                float l10 = g2 + ax * (g3 - g2);
                float l01 = g4 + ax * (g5 - g4);
                float l11 = g6 + ax * (g7 - g6);
                float ly0 = l00 + ay * (l10 - l00);
                float ly1 = l01 + ay * (l11 - l01);
                total += amplitude * amp[i] * (ly0 + az * (ly1 - ly0));
            }
            // Every y of the column gets the same total because the plan fixes y.
            for (int iy = 0; iy < sizeY; iy++) vals[iy] += total;
            return;
        }
        // One y slot is enough here since y is fixed.
        s.ensureCoords(sizeX, 1, sizeZ);
        s.ensure(sizeX, 1, sizeZ);
        int[] bx = s.bx;
        int[] bz = s.bz;
        int maxCoord = 0;
        for (int ix = 0; ix < sizeX; ix++) {
            int v = volume.blockX(ix);
            bx[ix] = v;
            int a = v < 0 ? -v : v;
            if (a > maxCoord) maxCoord = a;
        }
        for (int iz = 0; iz < sizeZ; iz++) {
            int v = volume.blockZ(iz);
            bz[iz] = v;
            int a = v < 0 ? -v : v;
            if (a > maxCoord) maxCoord = a;
        }
        // Same wrap test as the single-column path, over the largest |x| or |z| in the whole
        // volume.
        boolean noWrap = !farlands && maxCoord * Math.abs(xzScale) < plan.safeLimit;
        int cols = sizeX * sizeZ;
        if (s.col2d.length < cols) s.col2d = new float[cols];
        float[] col2d = s.col2d;
        // Only the first cols entries are cleared; the array may be longer from an earlier call.
        Arrays.fill(col2d, 0, cols, 0.0F);
        if (s.xy2d.length < sizeX * 4) s.xy2d = new int[sizeX * 4];
        int[] xy2d = s.xy2d;
        float[] xRel = s.xRel;
        float[] xAlpha = s.xAlpha;
        for (int i = 0; i < n; i++) {
            byte[] p = p512s[i];
            byte[] pm = pm16s[i];
            double sc = xzScale * freq[i];
            double oxi = ox[i];
            double ozi = oz[i];
            int iym = y0Iy[i];
            float ry = y0Ry[i];
            float rym = y0Rym[i];
            float ay = y0Ay[i];
            float aAmp = amplitude * amp[i];
            // Per layer, each x entry's fraction, fade and four (x, y) lookups are computed once
            // and reused by every z row below.
            for (int ix = 0; ix < sizeX; ix++) {
                double wx = (noWrap ? bx[ix] * sc : wrap(bx[ix] * sc, farlands)) + oxi;
                int fx = (int) wx;
                if (wx < fx) fx--;
                float rx = (float) (wx - fx);
                xRel[ix] = rx;
                xAlpha[ix] = rx * rx * rx * (rx * (rx * 6.0F - 15.0F) + 10.0F);
                int fxm = fx & 0xFF;
                int x0 = p[fxm] & 0xFF;
                int x1 = p[fxm + 1] & 0xFF;
                int b = ix << 2;
                xy2d[b] = p[x0 + iym] & 0xFF;
                xy2d[b + 1] = p[x0 + iym + 1] & 0xFF;
                xy2d[b + 2] = p[x1 + iym] & 0xFF;
                xy2d[b + 3] = p[x1 + iym + 1] & 0xFF;
            }
            // ci walks columns z outer, x inner, the same column order as the buffer.
            int ci = 0;
            for (int iz = 0; iz < sizeZ; iz++) {
                double wz = (noWrap ? bz[iz] * sc : wrap(bz[iz] * sc, farlands)) + ozi;
                int fz = (int) wz;
                if (wz < fz) fz--;
                float rz = (float) (wz - fz);
                float rzm = rz - 1.0F;
                float az = rz * rz * rz * (rz * (rz * 6.0F - 15.0F) + 10.0F);
                int fzm = fz & 0xFF;
                for (int ix = 0; ix < sizeX; ix++) {
                    float rx = xRel[ix];
                    float rxm = rx - 1.0F;
                    float ax = xAlpha[ix];
                    int b = ix << 2;
                    int xy00 = xy2d[b];
                    int xy01 = xy2d[b + 1];
                    int xy10 = xy2d[b + 2];
                    int xy11 = xy2d[b + 3];
                    int h0 = pm[xy00 + fzm];
                    int h1 = pm[xy10 + fzm];
                    int h2 = pm[xy01 + fzm];
                    int h3 = pm[xy11 + fzm];
                    int h4 = pm[xy00 + fzm + 1];
                    int h5 = pm[xy10 + fzm + 1];
                    int h6 = pm[xy01 + fzm + 1];
                    int h7 = pm[xy11 + fzm + 1];
                    float g0 = GXF[h0] * rx + GYF[h0] * ry + GZF[h0] * rz;
                    float g1 = GXF[h1] * rxm + GYF[h1] * ry + GZF[h1] * rz;
                    float g2 = GXF[h2] * rx + GYF[h2] * rym + GZF[h2] * rz;
                    float g3 = GXF[h3] * rxm + GYF[h3] * rym + GZF[h3] * rz;
                    float g4 = GXF[h4] * rx + GYF[h4] * ry + GZF[h4] * rzm;
                    float g5 = GXF[h5] * rxm + GYF[h5] * ry + GZF[h5] * rzm;
                    float g6 = GXF[h6] * rx + GYF[h6] * rym + GZF[h6] * rzm;
                    float g7 = GXF[h7] * rxm + GYF[h7] * rym + GZF[h7] * rzm;
                    float l00 = g0 + ax * (g1 - g0);
                    float l10 = g2 + ax * (g3 - g2);
                    float l01 = g4 + ax * (g5 - g4);
                    float l11 = g6 + ax * (g7 - g6);
                    float ly0 = l00 + ay * (l10 - l00);
                    float ly1 = l01 + ay * (l11 - l01);
                    col2d[ci++] += aAmp * (ly0 + az * (ly1 - ly0));
                }
            }
        }
        // Spreads each column sum down its sizeY slots: column ci covers vals[ci * sizeY] through
        // vals[ci * sizeY + sizeY - 1].
        int index = 0;
        for (int ci = 0; ci < cols; ci++) {
            float cv = col2d[ci];
            for (int iy = 0; iy < sizeY; iy++) vals[index++] += cv;
        }
    }

    /**
     * Adds one layer with its doubled permutation p and gradient-index table pm into vals, using
     * block coordinates already gathered in bx, by and bz; noWrapXZ and noWrapY come from the
     * caller and, when true, skip wrap on that axis.
     */
    private static void addLayer(Scratch s, byte[] p, byte[] pm, double offsetX, double offsetY, double offsetZ,
                                 float[] vals, int[] bx, int[] by, int[] bz,
                                 int sizeX, int sizeY, int sizeZ, double xzScale, double yScale,
                                 float amplitude, boolean smeared, double fudgeYScale, boolean noWrapXZ, boolean noWrapY,
                                 boolean farlands) {
        // Empty sizes return before the started flag is set.
        if (sizeY <= 0 || sizeX <= 0 || sizeZ <= 0) return;

        // yScale==0 && !smeared: the layer varies only along x,z — compute the value once per column and add down each column.
        if (yScale == 0.0D && !smeared) {
            s.started = true;
            // add2DSingle builds its own x tables and reads no run or segment data, so the passes
            // below are skipped.
            add2DSingle(p, pm, offsetX, offsetY, offsetZ, vals, bx, bz, sizeX, sizeY, sizeZ,
                    xzScale, amplitude, noWrapXZ, farlands, s);
            return;
        }
        if (sizeX == 1 && sizeZ == 1) {
            // single column: the x/z cell is shared by every y.
            s.started = true;
            // Only the first x and z coordinates matter; by still supplies all sizeY y
            // coordinates.
            addSingleColumn(p, pm, offsetX, offsetY, offsetZ, vals, bx[0], by, bz[0], sizeY,
                    xzScale, yScale, amplitude, smeared, fudgeYScale, noWrapXZ, noWrapY, farlands);
            return;
        }
        // The tables must be sized before the run, segment and permutation passes fill them;
        // addDirect and the merged loop then read the same scratch arrays, so these passes must
        // run first.
        s.ensure(sizeX, sizeY, sizeZ);
        // Z runs: consecutive entries sharing the same integer cell.
        float[] zRel = s.zRel;
        float[] zAlpha = s.zAlpha;
        int[] zRun = s.zRun;
        int[] zFloor = s.zFloor;
        int runsZ = 0, prevFlZ = 0;
        for (int iz = 0; iz < sizeZ; iz++) {
            double z = (noWrapXZ ? (bz[iz] * xzScale) : wrap(bz[iz] * xzScale, farlands)) + offsetZ;
            int floorZ = (int) z;
            if (z < floorZ) floorZ--;
            float rel = (float) (z - floorZ);
            zRel[iz] = rel;
            zAlpha[iz] = rel * rel * rel * (rel * (rel * 6.0F - 15.0F) + 10.0F);
            // A new run opens whenever the cell differs from the previous entry's; a cell that
            // reappears after a change opens another run, so runs are consecutive, not unique.
            if (iz == 0 || floorZ != prevFlZ) {
                zFloor[runsZ++] = floorZ;
                prevFlZ = floorZ;
            }
            // runsZ counts runs so far, so each entry points at the run it opened or continues.
            zRun[iz] = runsZ - 1;
        }
        // X runs (siblings across sizeX -> runs).
        float[] xRel = s.xRel;
        float[] xAlpha = s.xAlpha;
        int[] xRun = s.xRun;
        int[] xx0 = s.xx0;
        int[] xx1 = s.xx1;
        int runsX = 0;
        for (int ix = 0; ix < sizeX; ix++) {
            // For block x 0, 4, 8, 12 with xzScale 0.0625 and offsetX 0, x is 0, 0.25, 0.5, 0.75,
            // all in cell 0, so runsX is 1 and all four entries share xx0 and xx1.
            double x = (noWrapXZ ? (bx[ix] * xzScale) : wrap(bx[ix] * xzScale, farlands)) + offsetX;
            int floorX = (int) x;
            if (x < floorX) floorX--;
            float rel = (float) (x - floorX);
            xRel[ix] = rel;
            xAlpha[ix] = rel * rel * rel * (rel * (rel * 6.0F - 15.0F) + 10.0F);
            // prevFlZ now holds the previous x cell; the ix == 0 test opens the first run, so the
            // z value it held is never compared.
            if (ix == 0 || floorX != prevFlZ) {
                // Only the first entry of a run does the two permutation reads; masking keeps xx +
                // 1 at most 256.
                int xx = floorX & 0xFF;
                xx0[runsX] = p[xx] & 0xFF;
                xx1[runsX] = p[xx + 1] & 0xFF;
                runsX++;
                prevFlZ = floorX;
            }
            xRun[ix] = runsX - 1;
        }
        // Y segments: consecutive entries sharing the same floorY. yRel holds the fudged offset
        // when smeared; yAlpha always uses the unfudged one.
        float[] yRel = s.yRel;
        float[] yAlpha = s.yAlpha;
        int[] segFloorY = s.segFloorY;
        int[] segStart = s.segStart;
        int[] segEnd = s.segEnd;
        int segments = 0;
        for (int iy = 0; iy < sizeY; iy++) {
            // originalY stays unwrapped because fudge compares it with the fraction.
            double originalY = by[iy] * yScale;
            double y = (noWrapY ? originalY : wrap(originalY, farlands)) + offsetY;
            int floorY = (int) y;
            if (y < floorY) floorY--;
            double relativeY = y - floorY;
            float relF = (float) relativeY;
            yAlpha[iy] = relF * relF * relF * (relF * (relF * 6.0F - 15.0F) + 10.0F);
            yRel[iy] = smeared ? (float) (relativeY - fudge(originalY, relativeY, fudgeYScale)) : relF;
            // For by = 0 to 7, yScale 0.25 and offsetY 0, the cells are 0,0,0,0,1,1,1,1, giving
            // segments [0,4) and [4,8); each segment's end is set when the next one opens.
            if (iy == 0 || floorY != prevFlZ) {
                if (segments > 0) segEnd[segments - 1] = iy;
                segFloorY[segments] = floorY;
                segStart[segments] = iy;
                segments++;
                prevFlZ = floorY;
            }
        }
        // Closes the last segment; segments is at least 1 here because sizeY is positive.
        if (segments > 0) segEnd[segments - 1] = sizeY;
        // Permutation lookups for every (X run, Y segment): (x0, x1) x (floorY, floorY+1).
        int xyLen = runsX * segments * 4;
        // Per run and segment, the order is (x0, cell), (x0, cell+1), (x1, cell), (x1, cell+1);
        // xx0r, xx1r and fl are each at most 255, so every sum stays below 512.
        if (s.xyPerms.length < xyLen) s.xyPerms = new int[xyLen];
        int[] xyPerms = s.xyPerms;
        for (int rx = 0; rx < runsX; rx++) {
            int xx0r = xx0[rx];
            int xx1r = xx1[rx];
            int idx = rx * segments * 4;
            for (int seg = 0; seg < segments; seg++) {
                int fl = segFloorY[seg] & 0xFF;
                xyPerms[idx] = p[xx0r + fl] & 0xFF;
                xyPerms[idx + 1] = p[xx0r + fl + 1] & 0xFF;
                xyPerms[idx + 2] = p[xx1r + fl] & 0xFF;
                xyPerms[idx + 3] = p[xx1r + fl + 1] & 0xFF;
                idx += 4;
            }
        }

        // Set after all table passes and before the first write to vals.
        s.started = true;

        // Every X and Z entry is its own run: no hash cache needed.
        if (runsX == sizeX && runsZ == sizeZ) {
            // With no repeated x or z cell, each run pair is visited once and a cached hash would
            // be read only by the entry that stored it, so addDirect looks hashes up directly.
            addDirect(pm, vals, sizeX, sizeY, sizeZ, segments, amplitude, s);
            return;
        }

        // General merged path: pair over (run-X, run-Z), cache the 8 y-invariant hashes per (seg, pair).
        int pairs = runsX * runsZ;
        // Each pair holds segments * 8 gradient indices, one block of eight per segment.
        int perPair = segments * 8;
        if (s.hashes.length < pairs * perPair) s.hashes = new byte[pairs * perPair];
        if (s.done.length < pairs) s.done = new boolean[pairs];
        byte[] hashes = s.hashes;
        boolean[] done = s.done;
        // Only the first pairs flags are cleared; pair never reaches pairs, so stale flags beyond
        // it are never read.
        java.util.Arrays.fill(done, 0, pairs, false);

        // index follows buffer order z, x, y, so the segments of one column fill consecutive
        // slots.
        int index = 0;
        for (int iz = 0; iz < sizeZ; iz++) {
            float relZ = zRel[iz];
            float relZm = relZ - 1.0F;
            float alphaZ = zAlpha[iz];
            int rz = zRun[iz];
            // The z cell comes from the run table, through this entry's run index.
            int fl = zFloor[rz] & 0xFF;
            for (int ix = 0; ix < sizeX; ix++) {
                float relX = xRel[ix];
                float relXm = relX - 1.0F;
                float alphaX = xAlpha[ix];
                int rx = xRun[ix];
                int pair = rz * runsX + rx;
                int base = pair * perPair;
                // Hashes depend only on the x run, the z run and each segment's y cell, so the
                // first entry of a pair fills them and every later entry in both runs reads them
                // back.
                if (!done[pair]) {
                    // First sibling of this (run-X, run-Z): fill the cached hashes for every segment.
                    int idx = rx * segments * 4;
                    int o = base;
                    for (int seg = 0; seg < segments; seg++) {
                        int s0 = xyPerms[idx];
                        int s1 = xyPerms[idx + 1];
                        int s2 = xyPerms[idx + 2];
                        int s3 = xyPerms[idx + 3];
                        idx += 4;
                        // Stored in corner order (0,0,0), (1,0,0), (0,1,0), (1,1,0), then the same
                        // in the next z cell; s2 is the (x1, cell) lookup, so it comes second.
                        hashes[o] = pm[s0 + fl];
                        hashes[o + 1] = pm[s2 + fl];
                        hashes[o + 2] = pm[s1 + fl];
                        hashes[o + 3] = pm[s3 + fl];
                        hashes[o + 4] = pm[s0 + fl + 1];
                        hashes[o + 5] = pm[s2 + fl + 1];
                        hashes[o + 6] = pm[s1 + fl + 1];
                        hashes[o + 7] = pm[s3 + fl + 1];
                        o += 8;
                    }
                    done[pair] = true;
                }
                int o = base;
                for (int seg = 0; seg < segments; seg++) {
                    int h0 = hashes[o];
                    int h1 = hashes[o + 1];
                    int h2 = hashes[o + 2];
                    int h3 = hashes[o + 3];
                    int h4 = hashes[o + 4];
                    int h5 = hashes[o + 5];
                    int h6 = hashes[o + 6];
                    int h7 = hashes[o + 7];
                    o += 8;
                    // Each corner's dot product splits into an x/z part fixed for this entry and
                    // segment and a y gradient scaled per y entry, so the y loop needs one
                    // multiply-add per corner.
                    float d000xz = GXF[h0] * relX + GZF[h0] * relZ;
                    float g000y = GYF[h0];
                    float d100xz = GXF[h1] * relXm + GZF[h1] * relZ;
                    float g100y = GYF[h1];
                    float d010xz = GXF[h2] * relX + GZF[h2] * relZ;
                    float g010y = GYF[h2];
                    float d110xz = GXF[h3] * relXm + GZF[h3] * relZ;
                    float g110y = GYF[h3];
                    float d001xz = GXF[h4] * relX + GZF[h4] * relZm;
                    float g001y = GYF[h4];
                    float d101xz = GXF[h5] * relXm + GZF[h5] * relZm;
                    float g101y = GYF[h5];
                    float d011xz = GXF[h6] * relX + GZF[h6] * relZm;
                    float g011y = GYF[h6];
                    float d111xz = GXF[h7] * relXm + GZF[h7] * relZm;
                    float g111y = GYF[h7];
                    int end = segEnd[seg];
                    // Segments are contiguous in y, so index runs through all sizeY slots of this
                    // column across the segment loop.
                    for (int iy = segStart[seg]; iy < end; iy++) {
                        float ry = yRel[iy];
                        float rym = ry - 1.0F;
                        float ay = yAlpha[iy];
                        float c0 = d000xz + g000y * ry;
                        float c1 = d100xz + g100y * ry;
                        float c2 = d010xz + g010y * rym;
                        float c3 = d110xz + g110y * rym;
                        float c4 = d001xz + g001y * ry;
                        float c5 = d101xz + g101y * ry;
                        float c6 = d011xz + g011y * rym;
                        float c7 = d111xz + g111y * rym;
                        float l00 = c0 + alphaX * (c1 - c0);
                        float l10 = c2 + alphaX * (c3 - c2);
                        float l01 = c4 + alphaX * (c5 - c4);
                        float l11 = c6 + alphaX * (c7 - c6);
                        float ly0 = l00 + ay * (l10 - l00);
                        float ly1 = l01 + ay * (l11 - l01);
                        vals[index++] += amplitude * (ly0 + alphaZ * (ly1 - ly0));
                    }
                }
            }
        }
    }


    // ---- addLayer sub-paths ----

    /** yScale==0 && !smeared: one value per (x,z) column, added to every y of that column. */
    private static void add2DSingle(byte[] p, byte[] pm, double offsetX, double offsetY, double offsetZ,
                                    float[] vals, int[] bx, int[] bz,
                                    int sizeX, int sizeY, int sizeZ, double xzScale, float amplitude,
                                    boolean noWrapXZ, boolean farlands, Scratch s) {
        // wrap(0) is 0 with or without farlands, so every entry sits at offsetY, and its cell,
        // fraction and fade are computed once.
        double wy = wrap(0.0D, farlands) + offsetY;
        int floorY = (int) wy;
        if (wy < floorY) floorY--;
        float ry = (float) (wy - floorY);
        float rym = ry - 1.0F;
        float ay = ry * ry * ry * (ry * (ry * 6.0F - 15.0F) + 10.0F);
        // Masked to 0..255 so x0 + iym + 1 stays at most 511 inside the doubled table.
        int iym = floorY & 0xFF;

        // Asks for a y size of 1 since y is fixed.
        s.ensure(sizeX, 1, sizeZ);
        // Four (x, y) lookups per x entry at ix * 4, ordered (x0, y), (x0, y+1), (x1, y), (x1,
        // y+1).
        if (s.xy2d.length < sizeX * 4) s.xy2d = new int[sizeX * 4];
        int[] xy2d = s.xy2d;
        float[] xRel = s.xRel;
        float[] xAlpha = s.xAlpha;

            // This x pass runs once and serves every z row below.
            for (int ix = 0; ix < sizeX; ix++) {
                double wx = (noWrapXZ ? (bx[ix] * xzScale) : wrap(bx[ix] * xzScale, farlands)) + offsetX;
                int fx = (int) wx;
                if (wx < fx) fx--;
                float rx = (float) (wx - fx);
                xRel[ix] = rx;
                xAlpha[ix] = rx * rx * rx * (rx * (rx * 6.0F - 15.0F) + 10.0F);
                int xx = fx & 0xFF;
                int x0 = p[xx] & 0xFF;
                int x1 = p[xx + 1] & 0xFF;
                int b = ix << 2;
                xy2d[b] = p[x0 + iym] & 0xFF;
                xy2d[b + 1] = p[x0 + iym + 1] & 0xFF;
                xy2d[b + 2] = p[x1 + iym] & 0xFF;
                xy2d[b + 3] = p[x1 + iym + 1] & 0xFF;
            }

        int index = 0;
        // index runs z outer, x middle, y inner; each column adds one value to its sizeY slots.
        for (int iz = 0; iz < sizeZ; iz++) {
            double wz = (noWrapXZ ? (bz[iz] * xzScale) : wrap(bz[iz] * xzScale, farlands)) + offsetZ;
            int fz = (int) wz;
            if (wz < fz) fz--;
            float rz = (float) (wz - fz);
            float rzm = rz - 1.0F;
            float az = rz * rz * rz * (rz * (rz * 6.0F - 15.0F) + 10.0F);
            int fzm = fz & 0xFF;
            for (int ix = 0; ix < sizeX; ix++) {
                float rx = xRel[ix];
                float rxm = rx - 1.0F;
                float ax = xAlpha[ix];
                int b = ix << 2;
                int xy00 = xy2d[b];
                int xy01 = xy2d[b + 1];
                int xy10 = xy2d[b + 2];
                int xy11 = xy2d[b + 3];
                // xy10 is read before xy01 so h1 is the x neighbour and h2 the y neighbour,
                // matching the offsets used in g1 and g2.
                int h0 = pm[xy00 + fzm];
                int h1 = pm[xy10 + fzm];
                int h2 = pm[xy01 + fzm];
                int h3 = pm[xy11 + fzm];
                int h4 = pm[xy00 + fzm + 1];
                int h5 = pm[xy10 + fzm + 1];
                int h6 = pm[xy01 + fzm + 1];
                int h7 = pm[xy11 + fzm + 1];
                float g0 = GXF[h0] * rx + GYF[h0] * ry + GZF[h0] * rz;
                float g1 = GXF[h1] * rxm + GYF[h1] * ry + GZF[h1] * rz;
                float g2 = GXF[h2] * rx + GYF[h2] * rym + GZF[h2] * rz;
                float g3 = GXF[h3] * rxm + GYF[h3] * rym + GZF[h3] * rz;
                float g4 = GXF[h4] * rx + GYF[h4] * ry + GZF[h4] * rzm;
                float g5 = GXF[h5] * rxm + GYF[h5] * ry + GZF[h5] * rzm;
                float g6 = GXF[h6] * rx + GYF[h6] * rym + GZF[h6] * rzm;
                float g7 = GXF[h7] * rxm + GYF[h7] * rym + GZF[h7] * rzm;
                float l00 = g0 + ax * (g1 - g0);
                float l10 = g2 + ax * (g3 - g2);
                float l01 = g4 + ax * (g5 - g4);
                float l11 = g6 + ax * (g7 - g6);
                float ly0 = l00 + ay * (l10 - l00);
                float ly1 = l01 + ay * (l11 - l01);
                // One noise evaluation per column; the y loop only repeats the add.
                float val = amplitude * (ly0 + az * (ly1 - ly0));
                for (int iy = 0; iy < sizeY; iy++) vals[index++] += val;
            }
        }
    }

    /**
     * sizeX == 1 && sizeZ == 1: a single y-column at one (x,z) location.
     */
    private static void addSingleColumn(byte[] p, byte[] pm, double offsetX, double offsetY, double offsetZ,
                                        float[] vals, int bx0, int[] by, int bz0, int sizeY,
                                        double xzScale, double yScale, float amplitude, boolean smeared,
                                        double fudgeYScale, boolean noWrapXZ, boolean noWrapY,
                                        boolean farlands) {
        // The (x, z) cell is invariant down the whole column.
        double x = (noWrapXZ ? (bx0 * xzScale) : wrap(bx0 * xzScale, farlands)) + offsetX;
        int floorX = (int) x;
        if (x < floorX) floorX--;
        float relX = (float) (x - floorX);
        float relXm = relX - 1.0F;
        float alphaX = relX * relX * relX * (relX * (relX * 6.0F - 15.0F) + 10.0F);
        // The two x permutation reads here are shared by every y cell of the column.
        int fxm = floorX & 0xFF;
        int x0 = p[fxm] & 0xFF;
        int x1 = p[fxm + 1] & 0xFF;

        double z = (noWrapXZ ? (bz0 * xzScale) : wrap(bz0 * xzScale, farlands)) + offsetZ;
        int floorZ = (int) z;
        if (z < floorZ) floorZ--;
        float relZ = (float) (z - floorZ);
        float relZm = relZ - 1.0F;
        float alphaZ = relZ * relZ * relZ * (relZ * (relZ * 6.0F - 15.0F) + 10.0F);
        int fzm = floorZ & 0xFF;

        // Per-corner x/z dot products and y gradients, recomputed only when floorY changes.
        float d000xz = 0.0F;
        // Zero only as a start; all are set on iy == 0 before first use.
        float d100xz = 0.0F;
        float d010xz = 0.0F;
        float d110xz = 0.0F;
        float d001xz = 0.0F;
        float d101xz = 0.0F;
        float d011xz = 0.0F;
        float d111xz = 0.0F;
        float g000y = 0.0F;
        float g100y = 0.0F;
        float g010y = 0.0F;
        float g110y = 0.0F;
        float g001y = 0.0F;
        float g101y = 0.0F;
        float g011y = 0.0F;
        float g111y = 0.0F;
        // Together with the iy == 0 test, this forces the first refresh.
        int prevFloorY = Integer.MIN_VALUE;
        for (int iy = 0; iy < sizeY; iy++) {
            double originalY = by[iy] * yScale;
            double y = (noWrapY ? originalY : wrap(originalY, farlands)) + offsetY;
            int floorY = (int) y;
            if (y < floorY) floorY--;
            double relativeY = y - floorY;
            float relF = (float) relativeY;
            float alphaY = relF * relF * relF * (relF * (relF * 6.0F - 15.0F) + 10.0F);
            // In smeared mode ry is shifted by fudge while alphaY keeps the unfudged fraction, so
            // corner offsets move but the y blend weight does not.
            float ry = smeared ? (float) (relativeY - fudge(originalY, relativeY, fudgeYScale)) : relF;
            float rym = ry - 1.0F;
            // Consecutive y entries in the same cell reuse the previous hashes and x/z parts; a
            // cell that returns after a change is recomputed.
            if (iy == 0 || floorY != prevFloorY) {
                prevFloorY = floorY;
                int fym = floorY & 0xFF;
                int xy00 = p[x0 + fym] & 0xFF;
                int xy01 = p[x0 + fym + 1] & 0xFF;
                int xy10 = p[x1 + fym] & 0xFF;
                int xy11 = p[x1 + fym + 1] & 0xFF;
                int h0 = pm[xy00 + fzm];
                int h1 = pm[xy10 + fzm];
                int h2 = pm[xy01 + fzm];
                int h3 = pm[xy11 + fzm];
                int h4 = pm[xy00 + fzm + 1];
                int h5 = pm[xy10 + fzm + 1];
                int h6 = pm[xy01 + fzm + 1];
                int h7 = pm[xy11 + fzm + 1];
                d000xz = GXF[h0] * relX + GZF[h0] * relZ;
                g000y = GYF[h0];
                d100xz = GXF[h1] * relXm + GZF[h1] * relZ;
                g100y = GYF[h1];
                d010xz = GXF[h2] * relX + GZF[h2] * relZ;
                g010y = GYF[h2];
                d110xz = GXF[h3] * relXm + GZF[h3] * relZ;
                g110y = GYF[h3];
                d001xz = GXF[h4] * relX + GZF[h4] * relZm;
                g001y = GYF[h4];
                d101xz = GXF[h5] * relXm + GZF[h5] * relZm;
                g101y = GYF[h5];
                d011xz = GXF[h6] * relX + GZF[h6] * relZm;
                g011y = GYF[h6];
                d111xz = GXF[h7] * relXm + GZF[h7] * relZm;
                g111y = GYF[h7];
            }
            float c0 = d000xz + g000y * ry;
            float c1 = d100xz + g100y * ry;
            float c2 = d010xz + g010y * rym;
            float c3 = d110xz + g110y * rym;
            float c4 = d001xz + g001y * ry;
            float c5 = d101xz + g101y * ry;
            float c6 = d011xz + g011y * rym;
            float c7 = d111xz + g111y * rym;
            float l00 = c0 + alphaX * (c1 - c0);
            float l10 = c2 + alphaX * (c3 - c2);
            float l01 = c4 + alphaX * (c5 - c4);
            float l11 = c6 + alphaX * (c7 - c6);
            float ly0 = l00 + alphaY * (l10 - l00);
            float ly1 = l01 + alphaY * (l11 - l01);
            // vals[iy] is this column's slot because sizeX and sizeZ are both 1.
            vals[iy] += amplitude * (ly0 + alphaZ * (ly1 - ly0));
        }
    }

    /**
     * Every X and Z entry is its own run. When segments == sizeY, per-hash x/z dot tables are built per (x,z) column.
     */
    private static void addDirect(byte[] pm, float[] vals, int sizeX, int sizeY, int sizeZ,
                                  int segments, float amplitude, Scratch s) {
        // Reads the tables addLayer filled in this call; runsX == sizeX and runsZ == sizeZ here,
        // so run indices equal entry indices: zFloor[iz] is entry iz's cell and x entry ix's
        // lookups start at ix * segments * 4.
        float[] zRel = s.zRel;
        float[] zAlpha = s.zAlpha;
        int[] zFloor = s.zFloor;
        float[] xRel = s.xRel;
        float[] xAlpha = s.xAlpha;
        float[] yRel = s.yRel;
        float[] yAlpha = s.yAlpha;
        int[] segStart = s.segStart;
        int[] segEnd = s.segEnd;
        int[] xyPerms = s.xyPerms;
        float[] xz00 = s.xz00;
        float[] xz10 = s.xz10;
        float[] xz01 = s.xz01;
        float[] xz11 = s.xz11;
        int index = 0;
        // segments == sizeY means every y entry has its own cell, so no hash is shared along y
        // either.
        if (segments == sizeY) {
            for (int iz = 0; iz < sizeZ; iz++) {
                float relZ = zRel[iz];
                float relZm = relZ - 1.0F;
                float alphaZ = zAlpha[iz];
                int fzm = zFloor[iz] & 0xFF;
                for (int ix = 0; ix < sizeX; ix++) {
                    float relX = xRel[ix];
                    float relXm = relX - 1.0F;
                    float alphaX = xAlpha[ix];
                    // Tabulates the x/z part of the dot product for all 16 gradients at the four
                    // x/z corner offsets, 64 values per column, so each corner below costs a table
                    // read plus its y term.
                    for (int h = 0; h < 16; h++) {
                        float gx = GXF[h];
                        float gz = GZF[h];
                        xz00[h] = gx * relX + gz * relZ;
                        xz10[h] = gx * relXm + gz * relZ;
                        xz01[h] = gx * relX + gz * relZm;
                        xz11[h] = gx * relXm + gz * relZm;
                    }
                    // One segment per y entry.
                    int pi = ix * sizeY * 4;
                    for (int iy = 0; iy < sizeY; iy++) {
                        int xy00 = xyPerms[pi];
                        int xy01 = xyPerms[pi + 1];
                        int xy10 = xyPerms[pi + 2];
                        int xy11 = xyPerms[pi + 3];
                        pi += 4;
                        int h0 = pm[xy00 + fzm];
                        int h1 = pm[xy10 + fzm];
                        int h2 = pm[xy01 + fzm];
                        int h3 = pm[xy11 + fzm];
                        int h4 = pm[xy00 + fzm + 1];
                        int h5 = pm[xy10 + fzm + 1];
                        int h6 = pm[xy01 + fzm + 1];
                        int h7 = pm[xy11 + fzm + 1];
                        float ry = yRel[iy];
                        float rym = ry - 1.0F;
                        float ay = yAlpha[iy];
                        // Corners at y and y+1 share x/z offsets, so c0 and c2 both read xz00, c1
                        // and c3 read xz10, and likewise for the next z cell.
                        float c0 = xz00[h0] + GYF[h0] * ry;
                        float c1 = xz10[h1] + GYF[h1] * ry;
                        float c2 = xz00[h2] + GYF[h2] * rym;
                        float c3 = xz10[h3] + GYF[h3] * rym;
                        float c4 = xz01[h4] + GYF[h4] * ry;
                        float c5 = xz11[h5] + GYF[h5] * ry;
                        float c6 = xz01[h6] + GYF[h6] * rym;
                        float c7 = xz11[h7] + GYF[h7] * rym;
                        float l00 = c0 + alphaX * (c1 - c0);
                        float l10 = c2 + alphaX * (c3 - c2);
                        float l01 = c4 + alphaX * (c5 - c4);
                        float l11 = c6 + alphaX * (c7 - c6);
                        float ly0 = l00 + ay * (l10 - l00);
                        float ly1 = l01 + ay * (l11 - l01);
                        vals[index++] += amplitude * (ly0 + alphaZ * (ly1 - ly0));
                    }
                }
            }
            return;
        }
        // Fewer segments than y entries: hashes and x/z parts are computed once per segment and
        // reused by each y in it.
        for (int iz = 0; iz < sizeZ; iz++) {
            float relZ = zRel[iz];
            float relZm = relZ - 1.0F;
            float alphaZ = zAlpha[iz];
            int fzm = zFloor[iz] & 0xFF;
            for (int ix = 0; ix < sizeX; ix++) {
                float relX = xRel[ix];
                float relXm = relX - 1.0F;
                float alphaX = xAlpha[ix];
                // pi starts at this x entry's block of segments * 4 lookups.
                int pi = ix * segments * 4;
                for (int seg = 0; seg < segments; seg++) {
                    int xy00 = xyPerms[pi];
                    int xy01 = xyPerms[pi + 1];
                    int xy10 = xyPerms[pi + 2];
                    int xy11 = xyPerms[pi + 3];
                    pi += 4;
                    int h0 = pm[xy00 + fzm];
                    int h1 = pm[xy10 + fzm];
                    int h2 = pm[xy01 + fzm];
                    int h3 = pm[xy11 + fzm];
                    int h4 = pm[xy00 + fzm + 1];
                    int h5 = pm[xy10 + fzm + 1];
                    int h6 = pm[xy01 + fzm + 1];
                    int h7 = pm[xy11 + fzm + 1];
                    float d000xz = GXF[h0] * relX + GZF[h0] * relZ;
                    float g000y = GYF[h0];
                    float d100xz = GXF[h1] * relXm + GZF[h1] * relZ;
                    float g100y = GYF[h1];
                    float d010xz = GXF[h2] * relX + GZF[h2] * relZ;
                    float g010y = GYF[h2];
                    float d110xz = GXF[h3] * relXm + GZF[h3] * relZ;
                    float g110y = GYF[h3];
                    float d001xz = GXF[h4] * relX + GZF[h4] * relZm;
                    float g001y = GYF[h4];
                    float d101xz = GXF[h5] * relXm + GZF[h5] * relZm;
                    float g101y = GYF[h5];
                    float d011xz = GXF[h6] * relX + GZF[h6] * relZm;
                    float g011y = GYF[h6];
                    float d111xz = GXF[h7] * relXm + GZF[h7] * relZm;
                    float g111y = GYF[h7];
                    int end = segEnd[seg];
                    for (int iy = segStart[seg]; iy < end; iy++) {
                        float ry = yRel[iy];
                        float rym = ry - 1.0F;
                        float ay = yAlpha[iy];
                        float c0 = d000xz + g000y * ry;
                        float c1 = d100xz + g100y * ry;
                        float c2 = d010xz + g010y * rym;
                        float c3 = d110xz + g110y * rym;
                        float c4 = d001xz + g001y * ry;
                        float c5 = d101xz + g101y * ry;
                        float c6 = d011xz + g011y * rym;
                        float c7 = d111xz + g111y * rym;
                        float l00 = c0 + alphaX * (c1 - c0);
                        float l10 = c2 + alphaX * (c3 - c2);
                        float l01 = c4 + alphaX * (c5 - c4);
                        float l11 = c6 + alphaX * (c7 - c6);
                        float ly0 = l00 + ay * (l10 - l00);
                        float ly1 = l01 + ay * (l11 - l01);
                        vals[index++] += amplitude * (ly0 + alphaZ * (ly1 - ly0));
                    }
                }
            }
        }
    }

    /**
     * Adds one noise layer, given its 256-entry permutation, into {@code buffer}.
     */
    public static void add(byte[] perms, double offsetX, double offsetY, double offsetZ, DensityBuffer buffer,
                           DensityVolume volume, double xzScale, double yScale, float amplitude, boolean smeared,
                           double fudgeYScale) {
        int sizeX = volume.sizeX();
        int sizeY = volume.sizeY();
        int sizeZ = volume.sizeZ();
        // An empty volume returns before the scratch or its started flag is touched.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) return;

        Scratch s = SCRATCH.get();
        // Reset so wroteSomething reflects only this call.
        s.started = false;
        // Coordinates are gathered once; the largest magnitude per axis decides below whether wrap
        // can be skipped.
        s.ensureCoords(sizeX, sizeY, sizeZ);
        int[] bx = s.bx;
        int[] by = s.by;
        int[] bz = s.bz;
        int maxXZ = 0;
        int maxY = 0;
        for (int i = 0; i < sizeX; i++) {
            int v = volume.blockX(i);
            bx[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxXZ) maxXZ = a;
        }
        for (int i = 0; i < sizeY; i++) {
            int v = volume.blockY(i);
            by[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxY) maxY = a;
        }
        for (int i = 0; i < sizeZ; i++) {
            int v = volume.blockZ(i);
            bz[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxXZ) maxXZ = a;
        }
        // Doubled permutation table and its gradient-index table (low four bits).
        byte[] p5 = s.tmpP512;
        // Reads the first 256 entries of perms into this thread's fixed buffers, which every add
        // call overwrites.
        byte[] pm = s.tmpPm16;
        for (int i = 0; i < 256; i++) {
            byte v = perms[i];
            // Doubling lets p[i + 1] and p[a + b + 1], with a and b in 0..255, index without
            // wrapping.
            p5[i] = v;
            p5[i + 256] = v;
            // The low four bits pick one of the 16 gradients and are stored as non-negative bytes,
            // so later reads need no mask.
            byte m = (byte) (v & 0xF);
            pm[i] = m;
            pm[i + 256] = m;
        }
        boolean farlands = SharedConstants.DEBUG_ENABLE_FARLANDS;
        // If every |coordinate| times the scale is below HALF_ROUND_OFF, wrap would return its
        // input unchanged, so it is skipped; with farlands set the test is false, but wrap then
        // returns its input anyway.
        boolean noWrapXZ = !farlands && maxXZ * Math.abs(xzScale) < HALF_ROUND_OFF;
        boolean noWrapY = !farlands && maxY * Math.abs(yScale) < HALF_ROUND_OFF;
        // Writes go into the float array the accessor returns, at (iz * sizeX + ix) * sizeY + iy.
        float[] vals = ((DensityBufferAccessor) buffer).evteTec$values();
        addLayer(s, p5, pm, offsetX, offsetY, offsetZ, vals, bx, by, bz, sizeX, sizeY, sizeZ,
                xzScale, yScale, amplitude, smeared, fudgeYScale, noWrapXZ, noWrapY, farlands);
    }

    /**
     * Adds every layer described by {@code plan} into {@code buffer}, sharing one coordinate pass across all layers.
     */
    public static void addStack(PerlinGetFast263.StackPlan plan, DensityBuffer buffer, DensityVolume volume,
                                double xzScale, double yScale, float amplitude, boolean smeared) {
        int sizeX = volume.sizeX();
        int sizeY = volume.sizeY();
        int sizeZ = volume.sizeZ();
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) return;

        Scratch s = SCRATCH.get();
        // Reset once for the whole stack; the first layer to write sets it.
        s.started = false;
        float[] vals = ((DensityBufferAccessor) buffer).evteTec$values();
        boolean farlands = SharedConstants.DEBUG_ENABLE_FARLANDS;
        // Coordinates are gathered once and shared by every layer, rather than once per layer as
        // separate add calls would.
        s.ensureCoords(sizeX, sizeY, sizeZ);
        int[] bx = s.bx;
        int[] by = s.by;
        int[] bz = s.bz;
        int maxXZ = 0;
        int maxY = 0;
        for (int i = 0; i < sizeX; i++) {
            int v = volume.blockX(i);
            bx[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxXZ) maxXZ = a;
        }
        for (int i = 0; i < sizeY; i++) {
            int v = volume.blockY(i);
            by[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxY) maxY = a;
        }
        for (int i = 0; i < sizeZ; i++) {
            int v = volume.blockZ(i);
            bz[i] = v;
            int a = v < 0 ? -v : v;
            if (a > maxXZ) maxXZ = a;
        }
        // Both wrap tests use the plan's safeLimit.
        boolean noWrapXZ = !farlands && maxXZ * Math.abs(xzScale) < plan.safeLimit;
        boolean noWrapY = !farlands && maxY * Math.abs(yScale) < plan.safeLimit;
        int n = plan.count;
        byte[][] p512s = plan.p512;
        byte[][] pm16s = plan.pm16;
        double[] ox = plan.ox;
        double[] oy = plan.oy;
        double[] oz = plan.oz;
        double[] freq = plan.freq;
        double[] fudge = plan.fudge;
        float[] amp = plan.amp;
        // Each layer gets xzScale * freq and yScale * freq, amplitude times its amp, its fudge
        // scale only in smeared mode, and the plan's p512 and pm16 tables as addLayer's p and pm.
        for (int i = 0; i < n; i++) {
            double f = freq[i];
            addLayer(s, p512s[i], pm16s[i], ox[i], oy[i], oz[i], vals,
                    bx, by, bz, sizeX, sizeY, sizeZ,
                    xzScale * f, yScale * f, amplitude * amp[i], smeared, smeared ? fudge[i] : 0.0D,
                    noWrapXZ, noWrapY, farlands);
        }
    }

}
