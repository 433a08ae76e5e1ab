/*
 * Flattens a Beardifier's Rigids and junctions into arrays, precomputes each one's horizontal
 * reach and the y range where it can contribute, and serves them through two reusable list
 * iterators. prepare(i, j, k) looks up, or builds and memoizes, the indices whose horizontal reach
 * covers column (i, k), keeps those whose y range holds j, and narrows both views to them.
 * mayContribute answers a coarser box query from the same bounds, and inert short-cuts it when
 * nothing can contribute. The views share their buffers with prepare, so one iteration must finish
 * before the next prepare call, and rewinding a view to its start drops the narrowing.
 */
package com.evtetec.terrain;

import it.unimi.dsi.fastutil.objects.AbstractObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * A per-column view of the Rigids and junctions of one Beardifier.
 *
 * Reach boxes are computed once. For each (x, z) column the pieces whose
 * horizontal reach covers it are memoized, and {@link #prepare} then narrows
 * them by y. The two views iterate the kept elements in their original order.
 */
public final class ColumnFilter {
    // Vertical and horizontal reach of a Rigid or junction.
    private static final int REACH = 12;
    // (x, z) column memo size.
    private static final int CACHE = 64;

    /**
     * Parallel arrays indexed by Rigid position: entry n of minX, maxX, minZ, maxZ, yLo, yHi and
     * hReach all describe rigids[n].
     */
    private final Beardifier.Rigid[] rigids;
    private final int rigidCount;
    private final int[] minX;
    private final int[] maxX;
    private final int[] minZ;
    private final int[] maxZ;
    /**
     * Inclusive y bounds tested by prepare and mayContribute; a NONE Rigid gets yLo above yHi, so
     * no y ever passes.
     */
    private final int[] yLo;
    private final int[] yHi;
    // Per-Rigid horizontal reach: REACH, or REACH / 2 for bury.
    private final int[] hReach;

    /**
     * Junction arrays are parallel too; jyLo and jyHi span sourceY - 12 to sourceY + 11 inclusive.
     */
    private final JigsawJunction[] junctions;
    private final int junctionCount;
    private final int[] jx;
    private final int[] jz;
    private final int[] jyLo;
    private final int[] jyHi;

    private final RigidView rigidView;
    private final JunctionView junctionView;
    private final boolean inert;

    // (x, z) column memo, direct-mapped with self-validating keys.
    private final long[] colKey;
    private final boolean[] colValid;
    /**
     * Per-slot index lists built by buildColumn in ascending order, which is what keeps the
     * narrowed views in the original order.
     */
    private final int[][] colRigids;
    private final int[][] colJunctions;

    // Build-phase scratch, sized to the worst case and copied to exact arrays.
    private final int[] scratchR;
    /**
     * Sized to the total counts because a column can keep every element.
     */
    private final int[] scratchJ;

    /**
     * Copies both sequences into arrays once; every later query reads only these arrays and the
     * bounds derived from them.
     */
    public ColumnFilter(ObjectListIterator<Beardifier.Rigid> pieces, ObjectListIterator<JigsawJunction> junctionIterator) {
        List<Beardifier.Rigid> rl = new ArrayList<>();
        while (pieces.hasNext()) {
            rl.add(pieces.next());
        }
        // Rewind the source iterators.
        pieces.back(Integer.MAX_VALUE);

        List<JigsawJunction> jl = new ArrayList<>();
        while (junctionIterator.hasNext()) {
            jl.add(junctionIterator.next());
        }
        junctionIterator.back(Integer.MAX_VALUE);

        this.rigidCount = rl.size();
        this.rigids = rl.toArray(new Beardifier.Rigid[0]);
        this.minX = new int[this.rigidCount];
        this.maxX = new int[this.rigidCount];
        this.minZ = new int[this.rigidCount];
        this.maxZ = new int[this.rigidCount];
        this.yLo = new int[this.rigidCount];
        this.yHi = new int[this.rigidCount];
        this.hReach = new int[this.rigidCount];

        for (int n = 0; n < this.rigidCount; n++) {
            Beardifier.Rigid r = this.rigids[n];
            BoundingBox b = r.f_223944_();
            this.minX[n] = b.m_162395_();
            this.maxX[n] = b.m_162399_();
            this.minZ[n] = b.m_162398_();
            this.maxZ[n] = b.m_162401_();

            // baseY is the box's m_162396_ value plus the Rigid's f_223946_ and anchors the ranges
            // below; for example baseY 64 gives 52..76 for BURY, 52..75 for BEARD_THIN, and for
            // BEARD_BOX 53 up to the box's m_162400_ value plus 11.
            int baseY = b.m_162396_() + r.f_223946_();
            TerrainAdjustment adj = r.f_223945_();
            // BURY reaches 6 blocks sideways and every other adjustment 12; both buildColumn and
            // mayContribute read this value.
            this.hReach[n] = adj == TerrainAdjustment.BURY ? REACH / 2 : REACH;

            // Vertical range in which the Rigid can contribute; empty for NONE.
            switch (adj) {
                case NONE -> {
                    this.yLo[n] = Integer.MAX_VALUE;
                    this.yHi[n] = Integer.MIN_VALUE;
                }
                case BURY -> {
                    this.yLo[n] = baseY - REACH;
                    this.yHi[n] = baseY + REACH;
                }
                case BEARD_THIN -> {
                    this.yLo[n] = baseY - REACH;
                    this.yHi[n] = baseY + REACH - 1;
                }
                case BEARD_BOX -> {
                    this.yLo[n] = baseY - (REACH - 1);
                    this.yHi[n] = b.m_162400_() + (REACH - 1);
                }
                default -> {
                    // Unknown adjustment: no y narrowing.
                    this.yLo[n] = Integer.MIN_VALUE;
                    this.yHi[n] = Integer.MAX_VALUE;
                }
            }
        }

        this.junctionCount = jl.size();
        this.junctions = jl.toArray(new JigsawJunction[0]);
        this.jx = new int[this.junctionCount];
        this.jz = new int[this.junctionCount];
        this.jyLo = new int[this.junctionCount];
        this.jyHi = new int[this.junctionCount];

        for (int n = 0; n < this.junctionCount; n++) {
            JigsawJunction j = this.junctions[n];
            this.jx[n] = j.m_210252_();
            this.jz[n] = j.m_210258_();
            int sourceY = j.m_210257_();
            this.jyLo[n] = sourceY - REACH;
            this.jyHi[n] = sourceY + REACH - 1;
        }

        // Inert when there is no junction and no Rigid has a non-empty y range.
        boolean anyActive = this.junctionCount > 0;
        // Stops at the first Rigid with a non-empty y range; when any junction exists the loop
        // body never runs.
        for (int n = 0; !anyActive && n < this.rigidCount; n++) {
            anyActive = this.yLo[n] <= this.yHi[n];
        }
        this.inert = !anyActive;

        this.scratchR = new int[this.rigidCount];
        this.scratchJ = new int[this.junctionCount];
        this.colKey = new long[CACHE];
        this.colValid = new boolean[CACHE];
        this.colRigids = new int[CACHE][];
        this.colJunctions = new int[CACHE][];
        // Each view's index buffer is sized to its full element count, the most prepare can write
        // into it.
        this.rigidView = new RigidView(this.rigids, this.rigidCount);
        this.junctionView = new JunctionView(this.junctions, this.junctionCount);

        // Adds one instance and this filter's element counts to TerrainOpt's counters, then calls
        // TerrainOpt.announce.
        TerrainOpt.INSTANCES.increment();
        TerrainOpt.RIGIDS.add(this.rigidCount);
        TerrainOpt.JUNCTIONS.add(this.junctionCount);
        TerrainOpt.announce();
    }

    /** True when no Rigid and no junction can contribute anywhere. */
    public boolean inert() {
        return this.inert;
    }

    /**
     * The filtered Rigids, in their original relative order.
     */
    public ObjectListIterator<Beardifier.Rigid> pieces() {
        // Returns the same view object on every call, so its position and narrowing are shared by
        // all callers.
        return this.rigidView;
    }

    public ObjectListIterator<JigsawJunction> junctions() {
        return this.junctionView;
    }

    /**
     * Narrows both views to the Rigids and junctions that may reach the block
     * at (i, j, k).
     */
    public void prepare(int i, int j, int k) {
        // Direct-mapped slot from the low three bits of i and k, giving 64 slots; for example i =
        // 13, k = -2 gives 5 << 3 | 6 = 46. Columns a multiple of eight apart in both x and z
        // share a slot and evict each other.
        int slot = (i & 7) << 3 | (k & 7);
        // Packs i into the high 32 bits and k, masked to unsigned, into the low 32, so each (i, k)
        // pair gets its own key; the mask stops a negative k from sign-extending over i.
        long key = (long) i << 32 ^ k & 0xFFFFFFFFL;
        // Rebuilds when the slot was never filled or holds another column; colValid is needed
        // because key comparison alone cannot tell an unfilled slot apart.
        if (!this.colValid[slot] || this.colKey[slot] != key) {
            buildColumn(slot, key, i, k);
        }

        int[] cr = this.colRigids[slot];
        int[] out = this.rigidView.idx;
        int n = 0;
        // Keeps the column's Rigids whose inclusive y range holds j, writing their indices in
        // ascending order into the view's own buffer and overwriting the previous narrowing.
        for (int c = 0; c < cr.length; c++) {
            int r = cr[c];
            if (j >= this.yLo[r] && j <= this.yHi[r]) {
                out[n++] = r;
            }
        }
        // Resets the position so iteration starts over; narrowed makes hasNext and next walk idx
        // instead of the full array.
        this.rigidView.n = n;
        this.rigidView.pos = 0;
        this.rigidView.narrowed = true;

        int[] cj = this.colJunctions[slot];
        int[] outJ = this.junctionView.idx;
        int m = 0;
        // Same y test for the column's junctions, against jyLo and jyHi.
        for (int c = 0; c < cj.length; c++) {
            int q = cj[c];
            if (j >= this.jyLo[q] && j <= this.jyHi[q]) {
                outJ[m++] = q;
            }
        }
        this.junctionView.n = m;
        this.junctionView.pos = 0;
        this.junctionView.narrowed = true;
    }

    /**
     * False when no Rigid's reach box and no junction's box touches the given
     * block box; true promises nothing.
     */
    public boolean mayContribute(int x0, int x1, int z0, int z1, int y0, int y1) {
        if (this.inert) {
            return false;
        }

        for (int n = 0; n < this.rigidCount; n++) {
            // Widens each Rigid box by hReach - 1 on both horizontal sides, the same reach
            // buildColumn accepts with dx < hReach, then tests overlap of inclusive ranges on all
            // three axes; for example minX 10, maxX 20 with reach 12 covers x -1..31.
            int h = this.hReach[n] - 1;
            if (
                    this.minX[n] - h <= x1 && this.maxX[n] + h >= x0
                            && this.minZ[n] - h <= z1 && this.maxZ[n] + h >= z0
                            && this.yLo[n] <= y1 && this.yHi[n] >= y0
            ) {
                return true;
            }
        }

        // A junction's box runs from jx - 12 to jx + 11, matching buildColumn's -REACH <= dx <
        // REACH.
        int h = REACH - 1;
        for (int n = 0; n < this.junctionCount; n++) {
            if (
                    this.jx[n] - REACH <= x1 && this.jx[n] + h >= x0
                            && this.jz[n] - REACH <= z1 && this.jz[n] + h >= z0
                            && this.jyLo[n] <= y1 && this.jyHi[n] >= y0
            ) {
                return true;
            }
        }

        return false;
    }

    private void buildColumn(int slot, long key, int i, int z) {
        int kept = 0;
        for (int n = 0; n < this.rigidCount; n++) {
            // dx and dz are the distances from the column to the box on each axis, zero inside it;
            // for example minX 10, maxX 20, i 25 gives dx 5, kept at reach 12, and a BURY Rigid
            // (reach 6) is kept at i 25 but dropped at i 26.
            int dx = Math.max(0, Math.max(this.minX[n] - i, i - this.maxX[n]));
            int dz = Math.max(0, Math.max(this.minZ[n] - z, z - this.maxZ[n]));
            int h = this.hReach[n];
            if (dx < h && dz < h) {
                this.scratchR[kept++] = n;
            }
        }
        // Copies the kept prefix to an exact-length array so the scratch buffer can be reused by
        // the next build.
        int[] rs = new int[kept];
        System.arraycopy(this.scratchR, 0, rs, 0, kept);

        int keptJ = 0;
        for (int n = 0; n < this.junctionCount; n++) {
            int dx = i - this.jx[n];
            int dz = z - this.jz[n];
            // Keeps junctions whose offsets i - jx and z - jz both lie in [-12, 11].
            if (dx >= -REACH && dx < REACH && dz >= -REACH && dz < REACH) {
                this.scratchJ[keptJ++] = n;
            }
        }
        int[] js = new int[keptJ];
        System.arraycopy(this.scratchJ, 0, js, 0, keptJ);

        this.colRigids[slot] = rs;
        this.colJunctions[slot] = js;
        this.colKey[slot] = key;
        this.colValid[slot] = true;

        TerrainOpt.COLUMN_BUILDS.increment();
        TerrainOpt.COLUMN_RIGIDS_SEEN.add(this.rigidCount);
        TerrainOpt.COLUMN_RIGIDS_KEPT.add(kept);
    }

    /**
     * Iterates all Rigids or, once narrowed, only those at idx[0..n); prepare writes idx, n, pos
     * and narrowed directly.
     */
    private static final class RigidView extends AbstractObjectListIterator<Beardifier.Rigid> {
        private final Beardifier.Rigid[] all;
        final int[] idx;
        int n;
        int pos;
        boolean narrowed;

        RigidView(Beardifier.Rigid[] all, int size) {
            this.all = all;
            this.idx = new int[size];
        }

        @Override
        public boolean hasNext() {
            return this.pos < (this.narrowed ? this.n : this.all.length);
        }

        @Override
        public Beardifier.Rigid next() {
            // When narrowed, maps the position through idx to the Rigid's index in all.
            return this.narrowed ? this.all[this.idx[this.pos++]] : this.all[this.pos++];
        }

        @Override
        public boolean hasPrevious() {
            return this.pos > 0;
        }

        @Override
        public Beardifier.Rigid previous() {
            return this.narrowed ? this.all[this.idx[--this.pos]] : this.all[--this.pos];
        }

        @Override
        public int nextIndex() {
            return this.pos;
        }

        @Override
        public int previousIndex() {
            return this.pos - 1;
        }

        @Override
        public int back(int step) {
            // Clamps step to [0, pos] and returns the distance moved; reaching position 0 clears
            // narrowed, so a full rewind turns the view back into the whole list until prepare
            // runs again.
            int b = Math.min(Math.max(step, 0), this.pos);
            this.pos -= b;
            if (this.pos == 0) {
                this.narrowed = false;
            }
            return b;
        }

        @Override
        public int skip(int step) {
            // Clamps forward moves to the elements left in the current list, narrowed or full.
            int s = Math.min(Math.max(step, 0), (this.narrowed ? this.n : this.all.length) - this.pos);
            this.pos += s;
            return s;
        }
    }

    /**
     * Same behavior as RigidView over the junctions, filled by prepare from jyLo and jyHi.
     */
    private static final class JunctionView extends AbstractObjectListIterator<JigsawJunction> {
        private final JigsawJunction[] all;
        final int[] idx;
        int n;
        int pos;
        boolean narrowed;

        JunctionView(JigsawJunction[] all, int size) {
            this.all = all;
            this.idx = new int[size];
        }

        @Override
        public boolean hasNext() {
            return this.pos < (this.narrowed ? this.n : this.all.length);
        }

        @Override
        public JigsawJunction next() {
            return this.narrowed ? this.all[this.idx[this.pos++]] : this.all[this.pos++];
        }

        @Override
        public boolean hasPrevious() {
            return this.pos > 0;
        }

        @Override
        public JigsawJunction previous() {
            return this.narrowed ? this.all[this.idx[--this.pos]] : this.all[--this.pos];
        }

        @Override
        public int nextIndex() {
            return this.pos;
        }

        @Override
        public int previousIndex() {
            return this.pos - 1;
        }

        @Override
        public int back(int step) {
            int b = Math.min(Math.max(step, 0), this.pos);
            this.pos -= b;
            if (this.pos == 0) {
                this.narrowed = false;
            }
            return b;
        }

        @Override
        public int skip(int step) {
            int s = Math.min(Math.max(step, 0), (this.narrowed ? this.n : this.all.length) - this.pos);
            this.pos += s;
            return s;
        }
    }
}
