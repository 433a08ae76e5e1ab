package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * One structure's Beardifier candidates (rigids and junctions), narrowed per
 * sample column (x,z) and then by the sample's y.
 *
 * <p>The per-(x,z) column cache holds a superset of the candidates; the per-column
 * y window narrows it to those whose {@code [yLo..yHi]} contains the sample y.
 */
public final class CandidateViews {
    /** Horizontal reach of a junction. */
    private static final int REACH = 12;
    /** Direct-mapped column-cache size (power of two). */
    private static final int COLS = 1 << 10, MASK = COLS - 1;
    /**
     * Direct-mapped slot for a column. Distinct (x,z) pairs can share a slot, so callers also
     * compare the full key and rebuild on a mismatch, evicting the older column. The result is
     * always in [0, COLS).
     */
    private static int slot(int x, int z) {
        int h = x * 374761393 + z * 668265263;
        h = (h ^ (h >>> 13)) & MASK;
        return h;
    }

    private static final int[] EMPTY = new int[0];
    // Shared 0-length candidate arrays for the empty fast path.
    public static final Beardifier.Rigid[] EMPTY_RIGIDS = new Beardifier.Rigid[0];
    public static final JigsawJunction[] EMPTY_JUNCTIONS = new JigsawJunction[0];
    // Narrow rigids by column and y; opt out by setting the property to "false".
    private static final boolean NARROW_RIGIDS;
    static {
        String s = System.getProperty("structure_omg_optimization.terrain.beardifier_filter.narrow_rigids");
        NARROW_RIGIDS = !"false".equals(s);
    }
    // Narrow junctions by column and y; opt out by setting the property to "false".
    private static final boolean NARROW_JUNCTIONS;
    static {
        String s = System.getProperty("structure_omg_optimization.terrain.beardifier_filter.narrow_junctions");
        NARROW_JUNCTIONS = !"false".equals(s);
    }
    // Reuse the sticky y window and report changes by array identity; off re-narrows every sample.
    private static final boolean FAST = !Boolean.getBoolean("structure_omg_optimization.terrain.hook_fast_off");
    // Log the callers that walk a narrowed view.
    private static final boolean READERS = Boolean.getBoolean("structure_omg_optimization.terrain.beardifier_filter.readers");
    private static final ConcurrentHashMap<String, Boolean> READER_SEEN = new ConcurrentHashMap<>();

    private final Beardifier.Rigid[] rigids;
    private final JigsawJunction[] junctions;

    /**
     * Bounding box passed at construction. Min/max sentinels when no box was supplied.
     */
    public final int bMinX, bMaxX, bMinY, bMaxY, bMinZ, bMaxZ;

    /** Per-rigid axis-aligned bbox bounds. */
    private final int[] minX, maxX, minZ, maxZ;
    /** Per-rigid y window outside which the rigid is skipped; NONE gets the empty
     * window (MAX_VALUE, MIN_VALUE). */
    private final int[] yLo, yHi;
    /** Per-rigid horizontal reach: 6 for BURY, 12 otherwise. */
    private final int[] hReach;
    // True for the BEARD_* adjustments.
    private final boolean[] canLower;
    // Junctions as compact arrays for the column predicate.
    private final int[] jx, jz, jyLo, jyHi;

    // Views handed to the Beardifier; narrowed at consume time.
    private final RigidView rigidView;
    private final JunctionView junctionView;

    // Prebuilt single-element and full selections.
    private final Beardifier.Rigid[][] singleRigids;
    private final JigsawJunction[][] singleJunctions;
    private final int[][] singleIndices;
    private final int[][] singleJunctionIndices;
    private final int[] allRigidIndices;
    private final int[] allJunctionIndices;

    /** Logs each distinct caller chain (up to 60) that walked a narrowed view. */
    private static void noteReader(String what) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            // Frames of this class, the collections, and the Throwable itself are skipped, so the
            // key names the real callers, at most six of them.
            if (c.startsWith("com.evtetec.terrain.CandidateViews") || c.startsWith("java.util.")
                    || c.startsWith("java.lang.Throwable")) continue;
            sb.append(c).append('.').append(e.getMethodName()).append(" < ");
            if (++n >= 6) break;
        }
        String key = what + " " + sb;
        // At most about 60 distinct keys are recorded. putIfAbsent ensures each caller chain is
        // logged only once.
        if (READER_SEEN.size() < 60 && READER_SEEN.putIfAbsent(key, Boolean.TRUE) == null) {
            EvteTecOptimization.LOGGER.info("[beardifier readers] {} walked while narrowed by: {}", what, sb);
        }
    }

    // The first thread to ask owns a Sel read without a map lookup; other threads use the map.
    private final AtomicReference<Owner> owner = new AtomicReference<>();
    /**
     * Created lazily for non-owner threads. Entries are keyed by Thread and are not removed here.
     */
    private volatile ConcurrentHashMap<Thread, Sel> others;

    private record Owner(Thread thread, Sel sel) {}

    private Sel sel() {
        Thread t = Thread.currentThread();
        Owner o = owner.get();
        // Fast path: the owning thread reads its Sel with one volatile load and no map lookup.
        if (o != null && o.thread == t) return o.sel;
        return selSlow(t, o);
    }

    private Sel selSlow(Thread t, Owner seen) {
        if (seen == null) {
            Owner mine = new Owner(t, new Sel());
            // Only one thread wins the CAS. A loser that is not the owner falls through to the
            // shared map, so it never uses the owner's Sel.
            if (owner.compareAndSet(null, mine)) return mine.sel;
            Owner now = owner.get();
            if (now.thread == t) return now.sel;
        }
        ConcurrentHashMap<Thread, Sel> m = others;
        // Double-checked creation. The field is volatile, so a thread that sees the map non-null
        // also sees it fully constructed.
        if (m == null) {
            synchronized (this) {
                m = others;
                if (m == null) { m = new ConcurrentHashMap<>(); others = m; }
            }
        }
        return m.computeIfAbsent(t, k -> new Sel());
    }

    /** One thread's column cache, y-narrowed selection and C2ME binding state. */
    private final class Sel {
        final long[] colKey = new long[COLS];
        final boolean[] colValid = new boolean[COLS];
        final int[][] colR = new int[COLS][], colJ = new int[COLS][]; // candidate index superset
        final Beardifier.Rigid[][] colRigid = new Beardifier.Rigid[COLS][]; // candidate refs
        final JigsawJunction[][] colJunc = new JigsawJunction[COLS][];     // candidate refs
        final int[][] selR = new int[COLS][], selJ = new int[COLS][];
        final Beardifier.Rigid[][] selRigid = new Beardifier.Rigid[COLS][];
        final JigsawJunction[][] selJunc = new JigsawJunction[COLS][];
        // Sticky y-window for this column: while y stays in [lo,hi] the selection
        // is unchanged, so a sample does one compare pair instead of re-scanning.
        final int[] lo = new int[COLS], hi = new int[COLS];
        final boolean[] selValid = new boolean[COLS];
        /**
         * Scratch arrays sized to the full candidate counts, so a column or y selection can never
         * overflow them.
         */
        final int[] tmpR = new int[CandidateViews.this.rigids.length], tmpJ = new int[CandidateViews.this.junctions.length];
        // Cached subsets keyed by a bitmask of candidate indices (bit c <-> candidate c),
        // only for 2..12 candidates.
        final Beardifier.Rigid[][] maskRigids = CandidateViews.this.rigids.length > 1 && CandidateViews.this.rigids.length <= 12
                ? new Beardifier.Rigid[1 << CandidateViews.this.rigids.length][] : null;
        final int[][] maskRigidIndices = CandidateViews.this.rigids.length > 1 && CandidateViews.this.rigids.length <= 12
                ? new int[1 << CandidateViews.this.rigids.length][] : null;
        final JigsawJunction[][] maskJunctions = CandidateViews.this.junctions.length > 1 && CandidateViews.this.junctions.length <= 12
                ? new JigsawJunction[1 << CandidateViews.this.junctions.length][] : null;
        final int[][] maskJunctionIndices = CandidateViews.this.junctions.length > 1 && CandidateViews.this.junctions.length <= 12
                ? new int[1 << CandidateViews.this.junctions.length][] : null;
        // Current selection handed out by the views.
        int[] curR = EMPTY, curJ = EMPTY;
        Beardifier.Rigid[] curRigidArr = EMPTY_RIGIDS;
        JigsawJunction[] curJuncArr = EMPTY_JUNCTIONS;
        /**
         * Whether C2ME's arrays on the Beardifier currently hold curRigidArr/curJuncArr.
         */
        boolean c2meValid;
        int skips;
        boolean narrowedR, narrowedJ;
        boolean verifying;
        // Last selection returned, to detect changes by array identity.
        int[] lastR = EMPTY, lastJ = EMPTY;
        // Reusable iterators, one pair per Sel.
        final RigidItr rigidItr = new RigidItr();
        final JunctionItr junctionItr = new JunctionItr();
    }

    /** Iterators over selected indices, reused while not in use. */
    private final class RigidItr implements Iterator<Beardifier.Rigid> {
        private int[] idx;
        private int n;
        private int i;
        private boolean inUse;

        RigidItr reset(int[] idx, int n) {
            this.idx = idx;
            this.n = n;
            // inUse is set here and cleared once hasNext or next finds the end. An iterator
            // abandoned early stays marked, and later walks get new instances.
            this.i = 0;
            this.inUse = true;
            return this;
        }

        @Override public boolean hasNext() {
            boolean has = i < n;
            if (!has) {
                inUse = false;
            }
            return has;
        }

        @Override public Beardifier.Rigid next() {
            if (i >= n) {
                inUse = false;
                throw new NoSuchElementException();
            }
            return rigids[idx[i++]];
        }
    }

    private final class JunctionItr implements Iterator<JigsawJunction> {
        private int[] idx;
        private int n;
        private int i;
        private boolean inUse;

        JunctionItr reset(int[] idx, int n) {
            this.idx = idx;
            this.n = n;
            this.i = 0;
            this.inUse = true;
            return this;
        }

        @Override public boolean hasNext() {
            boolean has = i < n;
            if (!has) {
                inUse = false;
            }
            return has;
        }

        @Override public JigsawJunction next() {
            if (i >= n) {
                inUse = false;
                throw new NoSuchElementException();
            }
            return junctions[idx[i++]];
        }
    }

    public boolean verifying() { return sel().verifying; }
    public void setVerifying(boolean v) { sel().verifying = v; }

    /**
     * Whether any candidate could influence the box [x0..x1]x[y0..y1]x[z0..z1].
     * plant drops the horizontal margin; lowerOnly considers only BEARD_* rigids.
     */
    public boolean reaches(int x0, int x1, int y0, int y1, int z0, int z1, boolean plant, boolean lowerOnly) {
        // Rigids with an empty y window never reach anything. With lowerOnly, only the BEARD_*
        // kinds count.
        for(int n=0;n<rigids.length;n++){
            if(yLo[n]>yHi[n] || (lowerOnly && !canLower[n])) continue;
            // The margin is hReach+1, with one more block of padding in y. plant removes the
            // horizontal margin but keeps the y padding.
            int h = plant ? 0 : hReach[n]+1;
            if(x1>=minX[n]-h && x0<=maxX[n]+h && z1>=minZ[n]-h && z0<=maxZ[n]+h && y1>=yLo[n]-1 && y0<=yHi[n]+1) return true;
        }
        int r = plant ? 0 : REACH+1;
        for(int n=0;n<junctions.length;n++){
            if(x1>=jx[n]-r && x0<=jx[n]+r && z1>=jz[n]-r && z0<=jz[n]+r && y1>=jyLo[n]-1 && y0<=jyHi[n]+1) return true;
        }
        return false;
    }

    /**
     * Union of all candidates' influence boxes, padded by 1, as {x0,x1,y0,y1,z0,z1};
     * null when no candidate can contribute.
     */
    public int[] unionBounds() {
        int x0=Integer.MAX_VALUE,x1=Integer.MIN_VALUE,z0=Integer.MAX_VALUE,z1=Integer.MIN_VALUE,y0=Integer.MAX_VALUE,y1=Integer.MIN_VALUE;
        for(int n=0;n<rigids.length;n++){
            // Only rigids with a non-empty window contribute. For minX=0, hReach=12 the union
            // starts at x=-13.
            if(yLo[n]<=yHi[n]){ x0=Math.min(x0,minX[n]-hReach[n]-1); x1=Math.max(x1,maxX[n]+hReach[n]+1);
                z0=Math.min(z0,minZ[n]-hReach[n]-1); z1=Math.max(z1,maxZ[n]+hReach[n]+1); y0=Math.min(y0,yLo[n]-1); y1=Math.max(y1,yHi[n]+1); }
        }
        for(int n=0;n<junctions.length;n++){
            x0=Math.min(x0,jx[n]-REACH-1); x1=Math.max(x1,jx[n]+REACH+1); z0=Math.min(z0,jz[n]-REACH-1);
            z1=Math.max(z1,jz[n]+REACH+1); y0=Math.min(y0,jyLo[n]-1); y1=Math.max(y1,jyHi[n]+1);
        }
        // With no rigid window and no junction, the bounds stay at their MAX/MIN start values and
        // null is returned.
        if(x0>x1||y0>y1||z0>z1) return null; // nothing can contribute
        return new int[]{x0,x1,y0,y1,z0,z1};
    }

    public CandidateViews(List<Beardifier.Rigid> pieces, List<JigsawJunction> juncs) { this(pieces, juncs, null); }
    /** Also caches the given bounding box. */
    public CandidateViews(List<Beardifier.Rigid> pieces, List<JigsawJunction> juncs, BoundingBox box) {
        // Without a box, each bound spans the whole int range, so any containment test against it
        // passes.
        if (box != null) { bMinX = box.minX(); bMaxX = box.maxX(); bMinY = box.minY(); bMaxY = box.maxY(); bMinZ = box.minZ(); bMaxZ = box.maxZ(); }
        else { bMinX = Integer.MIN_VALUE; bMaxX = Integer.MAX_VALUE; bMinY = Integer.MIN_VALUE; bMaxY = Integer.MAX_VALUE; bMinZ = Integer.MIN_VALUE; bMaxZ = Integer.MAX_VALUE; }
        // The arrays are taken once at construction. Later changes to the given lists are not
        // seen.
        this.rigids = pieces.toArray(new Beardifier.Rigid[0]);
        this.junctions = juncs.toArray(new JigsawJunction[0]);
        int rc = rigids.length;
        this.minX=new int[rc]; this.maxX=new int[rc]; this.minZ=new int[rc]; this.maxZ=new int[rc];
        this.yLo=new int[rc]; this.yHi=new int[rc]; this.hReach=new int[rc]; this.canLower=new boolean[rc];
        for (int n=0;n<rc;n++) {
            Beardifier.Rigid r = rigids[n];
            BoundingBox b = r.box();
            minX[n]=b.minX(); maxX[n]=b.maxX(); minZ[n]=b.minZ(); maxZ[n]=b.maxZ();
            // Base height for the BURY and BEARD windows: the box bottom shifted by the piece's
            // ground-level delta.
            int base = b.minY()+r.groundLevelDelta();
            // BURY pieces reach 6 blocks horizontally, and every other kind reaches 12. canLower
            // marks BEARD_THIN and BEARD_BOX, which reaches(..., lowerOnly) restricts to.
            hReach[n]="BURY".equals(r.terrainAdjustment().name()) ? 6 : 12; canLower[n]=r.terrainAdjustment().name().startsWith("BEARD");
            // A NONE piece gets an empty window and is never selected.
            switch (r.terrainAdjustment().name()) {
            // MAX..MIN is an empty window (yLo > yHi). buildColumn, reaches and unionBounds skip
            // such a rigid, so a NONE piece is never a candidate.
            case "NONE": yLo[n]=Integer.MAX_VALUE; yHi[n]=Integer.MIN_VALUE; break;
            case "BURY": yLo[n]=base-12;   yHi[n]=base+12;   break;
            // BEARD_THIN spans 24 values, base-12 through base+11. BURY spans 25, base-12 through
            // base+12.
            case "BEARD_THIN": yLo[n]=base-12;   yHi[n]=base+11;   break;
            case "BEARD_BOX":  yLo[n]=base-11; yHi[n]=b.maxY()+11; break;
            case "ENCAPSULATE": yLo[n]=b.minY()-12; yHi[n]=b.maxY()+12; break;
            // Any adjustment name not listed fails construction, so a new kind cannot be silently
            // narrowed away.
            default: throw new IllegalStateException("unknown TerrainAdjustment " + r.terrainAdjustment());
            }
            // Narrowing disabled -> a window that NEVER drops anything (conservative superset).
            if (!NARROW_RIGIDS) { yLo[n]=-1_000_000; yHi[n]=1_000_000; hReach[n]=1<<24; }
        }
        int jc = junctions.length;
        this.jx=new int[jc]; this.jz=new int[jc]; this.jyLo=new int[jc]; this.jyHi=new int[jc];
        for (int n=0;n<jc;n++) {
            JigsawJunction j = junctions[n];
            jx[n]=j.getSourceX(); jz[n]=j.getSourceZ();
            // A junction covers 24 y values around its source ground: ground-12 through ground+11.
            jyLo[n]=j.getSourceGroundY()-REACH; jyHi[n]=j.getSourceGroundY()+REACH-1;
            // Narrowing disabled -> keep ALL junctions (conservative superset).
            if (!NARROW_JUNCTIONS) { jyLo[n]=-1_000_000; jyHi[n]=1_000_000; }
        }
        // Prebuilt singleton and full selections.
        this.singleRigids = new Beardifier.Rigid[rc][];
        for (int i=0;i<rc;i++) singleRigids[i] = new Beardifier.Rigid[]{rigids[i]};
        this.singleJunctions = new JigsawJunction[jc][];
        for (int i=0;i<jc;i++) singleJunctions[i] = new JigsawJunction[]{junctions[i]};
        this.singleIndices = new int[rc][];
        this.allRigidIndices = new int[rc];
        for (int i=0;i<rc;i++) { singleIndices[i] = new int[]{i}; allRigidIndices[i] = i; }
        this.singleJunctionIndices = new int[jc][];
        this.allJunctionIndices = new int[jc];
        for (int i=0;i<jc;i++) { singleJunctionIndices[i] = new int[]{i}; allJunctionIndices[i] = i; }
        this.rigidView = new RigidView();
        this.junctionView = new JunctionView();
        TerrainOpt.INSTANCES.increment(); TerrainOpt.RIGIDS.add(rc); TerrainOpt.JUNCTIONS.add(jc);
    }

    /** The List to hand the Beardifier (narrowed at consume time). */
    public List<Beardifier.Rigid> rigidView() { return rigidView; }
    public List<JigsawJunction> junctionView() { return junctionView; }

    /** The full (un-narrowed) candidate arrays. */
    public Beardifier.Rigid[] fullRigidArray() { return rigids; }
    public JigsawJunction[] fullJunctionArray() { return junctions; }

    /** The current thread's narrowed arrays. */
    public Beardifier.Rigid[] currentRigidArray() { return sel().curRigidArr; }
    public JigsawJunction[] currentJunctionArray() { return sel().curJuncArr; }

    /**
     * Builds the column cache and narrows by y, marking both views narrowed. Returns
     * whether the selection changed since the previous call (always true when the fast
     * path is off or the column is empty).
     */
    public boolean prepare(int x, int y, int z) {
        Sel s = sel();
        // The key packs x into the high 32 bits and z into the low 32; z is masked first because a
        // negative int would sign-extend and overwrite x's bits. For x=1, z=-1 the key is
        // 0x00000001_FFFFFFFF, while without the mask it would be -1 for every x.
        int slot = slot(x,z); long key = ((long)x<<32) ^ (z & 0xFFFFFFFFL);
        // A new or evicted column invalidates that slot's sticky y window, which was computed from
        // the old candidates.
        if (!s.colValid[slot] || s.colKey[slot] != key) { buildColumn(s, slot, key, x, z); s.selValid[slot]=false; }
        int[] cr=s.colR[slot], cj=s.colJ[slot];
        // An empty column reports a change every time and clears lastR/lastJ. The next non-empty
        // selection is then always seen as new.
        if (cr.length==0 && cj.length==0) {
            s.curR=EMPTY; s.curJ=EMPTY; s.curRigidArr=EMPTY_RIGIDS; s.curJuncArr=EMPTY_JUNCTIONS; // a narrowed empty window
            s.narrowedR=true; s.narrowedJ=true; s.lastR=EMPTY; s.lastJ=EMPTY; return true;
        }
        // The cached selection is reused only while y stays inside [lo,hi]. With the fast path
        // off, every sample re-narrows.
        if (!FAST || !s.selValid[slot] || y<s.lo[slot] || y>s.hi[slot]) narrow(s, slot, y);
        int[] r=s.selR[slot], j=s.selJ[slot];
        s.curR=r; s.curJ=j; s.curRigidArr=s.selRigid[slot]; s.curJuncArr=s.selJunc[slot];
        s.narrowedR=true; s.narrowedJ=true;
        // Change detection compares array identity only. This works because every selection comes
        // from a prebuilt singleton, the column array, a mask-cached subset, or a reused array
        // with equal contents, so an unchanged selection keeps the same reference.
        boolean changed = !FAST || r!=s.lastR || j!=s.lastJ; s.lastR=r; s.lastJ=j; return changed; // new array identity (or fast path off)
    }

    /**
     * Narrows the column's candidates to those whose {@code [yLo..yHi]} contains y,
     * and records in {@code lo..hi} the contiguous y range over which that selection holds.
     */
    private void narrow(Sel s, int slot, int y) {
        int[] cr=s.colR[slot], cj=s.colJ[slot];
        // An empty column holds for every y, so its window is the full int range.
        if (cr.length==0 && cj.length==0) { s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.lo[slot]=Integer.MIN_VALUE; s.hi[slot]=Integer.MAX_VALUE; s.selValid[slot]=true; return; }
        // Single rigid: its singleton inside its window; EMPTY above ([yHi+1..MAX]) or below ([MIN..yLo-1]).
        if (cr.length==1 && cj.length==0) {
            int r=cr[0], a=yLo[r], b=yHi[r];
            // Inside its window, the single rigid's selection holds for exactly [yLo,yHi].
            if (y>=a && y<=b) { s.selR[slot]=singleIndices[r]; s.selRigid[slot]=singleRigids[r]; s.lo[slot]=a; s.hi[slot]=b; }
            else if (b<y) { s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; s.lo[slot]=b+1; s.hi[slot]=Integer.MAX_VALUE; }
            else { s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; s.lo[slot]=Integer.MIN_VALUE; s.hi[slot]=a-1; }
            s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.selValid[slot]=true; return;
        }
        // Two rigids, unrolled.
        if (cr.length==2 && cj.length==0) {
            int r0=cr[0], a0=yLo[r0], b0=yHi[r0], r1=cr[1], a1=yLo[r1], b1=yHi[r1];
            boolean in0=(y>=a0&&y<=b0), in1=(y>=a1&&y<=b1);
            int lo=Integer.MIN_VALUE, hi=Integer.MAX_VALUE;
            // The sticky window starts as the first rigid's range when y is inside it. Otherwise
            // it is the open side away from that rigid: above its yHi, or below its yLo. Each
            // later rigid only shrinks it, so every y in [lo,hi] gives the same selection.
            if(in0){lo=a0;hi=b0;} else if(b0<y) lo=b0+1; else hi=a0-1;
            if(in1){if(a1>lo)lo=a1; if(b1<hi)hi=b1;} else if(b1<y) lo=Math.max(lo,b1+1); else hi=Math.min(hi,a1-1);
            // Both in: the column arrays are reused, keeping their identity stable.
            if(in0&&in1){s.selR[slot]=cr; s.selRigid[slot]=s.colRigid[slot];}
            else if(in0){s.selR[slot]=singleIndices[r0]; s.selRigid[slot]=singleRigids[r0];}
            else if(in1){s.selR[slot]=singleIndices[r1]; s.selRigid[slot]=singleRigids[r1];}
            else { s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; }
            s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.lo[slot]=lo; s.hi[slot]=hi; s.selValid[slot]=true; return;
        }
        // Three rigids, unrolled; a two-rigid subset goes through the mask cache.
        if (cr.length==3 && cj.length==0) {
            int r0=cr[0], a0=yLo[r0],b0=yHi[r0], r1=cr[1], a1=yLo[r1],b1=yHi[r1], r2=cr[2], a2=yLo[r2],b2=yHi[r2];
            boolean in0=(y>=a0&&y<=b0), in1=(y>=a1&&y<=b1), in2=(y>=a2&&y<=b2);
            int lo=Integer.MIN_VALUE, hi=Integer.MAX_VALUE;
            if(in0){lo=a0;hi=b0;} else if(b0<y) lo=b0+1; else hi=a0-1;
            if(in1){if(a1>lo)lo=a1; if(b1<hi)hi=b1;} else if(b1<y) lo=Math.max(lo,b1+1); else hi=Math.min(hi,a1-1);
            if(in2){if(a2>lo)lo=a2; if(b2<hi)hi=b2;} else if(b2<y) lo=Math.max(lo,b2+1); else hi=Math.min(hi,a2-1);
            int np=(in0?1:0)+(in1?1:0)+(in2?1:0);
            if (np==0){ s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; }
            else if (np==3){ s.selR[slot]=cr; s.selRigid[slot]=s.colRigid[slot]; }
            else if (np==1){ int rr=in0?r0:(in1?r1:r2); s.selR[slot]=singleIndices[rr]; s.selRigid[slot]=singleRigids[rr]; }
            else {
                // Mask bits are global rigid indices, not positions in the column. The mask cache
                // only exists when there are at most 12 rigids, so 1<<r stays below the array
                // length. For r0=0 and r2=5 selected, mask = 0b100001 = 33.
                int mask=(in0?1<<r0:0)|(in1?1<<r1:0)|(in2?1<<r2:0);
                Beardifier.Rigid[] pr=s.maskRigids!=null?s.maskRigids[mask]:null; int[] pi=s.maskRigidIndices!=null?s.maskRigidIndices[mask]:null;
                // Exactly two of the three are in. If in0 holds, the partner is r2 when in2, else
                // r1. If not, both r1 and r2 are in. Index order stays ascending, matching the
                // column order.
                if(pr==null){ pi=new int[]{in0?r0:r1, in2?r2:r1}; pr=new Beardifier.Rigid[]{rigids[pi[0]],rigids[pi[1]]};
                    if(s.maskRigids!=null){s.maskRigids[mask]=pr;s.maskRigidIndices[mask]=pi;} }
                s.selR[slot]=pi; s.selRigid[slot]=pr;
            }
            s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.lo[slot]=lo; s.hi[slot]=hi; s.selValid[slot]=true; return;
        }
        // No rigids, one junction.
        if (cr.length==0 && cj.length==1) {
            int q=cj[0], a=jyLo[q], b=jyHi[q];
            if (y>=a && y<=b) { s.selJ[slot]=singleJunctionIndices[q]; s.selJunc[slot]=singleJunctions[q]; s.lo[slot]=a; s.hi[slot]=b; }
            else if (b<y) { s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.lo[slot]=b+1; s.hi[slot]=Integer.MAX_VALUE; }
            else { s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; s.lo[slot]=Integer.MIN_VALUE; s.hi[slot]=a-1; }
            s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; s.selValid[slot]=true; return;
        }
        // General case: the window starts at [MIN..MAX] and each candidate shrinks it.
        int lo=Integer.MIN_VALUE, hi=Integer.MAX_VALUE; int n=0;
        for(int c=0;c<cr.length;c++){ int r=cr[c], a=yLo[r], b=yHi[r];
            if(y>=a && y<=b){ s.tmpR[n++]=r; lo=Math.max(lo,a); hi=Math.min(hi,b); }
            else if(b<y) lo=Math.max(lo,b+1);   // window entirely below the sample
            else hi=Math.min(hi,a-1);           // window entirely above the sample
        }
        if(n==0){ s.selR[slot]=EMPTY; s.selRigid[slot]=EMPTY_RIGIDS; }
        else if(n==1){ // a single contributor: its prebuilt 1-arrays
            int r0=s.tmpR[0]; s.selR[slot]=singleIndices[r0]; s.selRigid[slot]=singleRigids[r0];
        } else if(n==cr.length){ s.selR[slot]=cr; s.selRigid[slot]=s.colRigid[slot]; } // all selected: reuse the column arrays
        else if (s.maskRigids != null) { // cached subset by mask
            // Bits are global indices, which fit because the cache exists only for at most 12
            // rigids.
            int mask=0; for(int i=0;i<n;i++) mask |= 1<<s.tmpR[i];
            Beardifier.Rigid[] pr=s.maskRigids[mask]; int[] pi=s.maskRigidIndices[mask];
            if(pr==null){ pi=Arrays.copyOf(s.tmpR,n); pr=new Beardifier.Rigid[n]; for(int i=0;i<n;i++) pr[i]=rigids[s.tmpR[i]];
                s.maskRigidIndices[mask]=pi; s.maskRigids[mask]=pr; }
            s.selR[slot]=pi; s.selRigid[slot]=pr;
        } else {
            // Without a mask cache, the previous array is kept when its contents match. A fresh
            // copy would change the identity and make prepare and updateForSample report a change
            // that did not happen.
            int[] prev=s.selR[slot]; boolean same=prev!=null&&prev.length==n; if(same) for(int i=0;i<n&&same;i++) if(prev[i]!=s.tmpR[i]) same=false;
            if(!same){ s.selR[slot]=Arrays.copyOf(s.tmpR,n); Beardifier.Rigid[] pr=new Beardifier.Rigid[n]; for(int i=0;i<n;i++) pr[i]=rigids[s.tmpR[i]]; s.selRigid[slot]=pr; }
        }
        int m=0;
        for(int c=0;c<cj.length;c++){ int q=cj[c], a=jyLo[q], b=jyHi[q];
            if(y>=a && y<=b){ s.tmpJ[m++]=q; lo=Math.max(lo,a); hi=Math.min(hi,b); }
            else if(b<y) lo=Math.max(lo,b+1);
            else hi=Math.min(hi,a-1);
        }
        if(m==0){ s.selJ[slot]=EMPTY; s.selJunc[slot]=EMPTY_JUNCTIONS; }
        else if(m==1){ int q0=s.tmpJ[0]; s.selJ[slot]=singleJunctionIndices[q0]; s.selJunc[slot]=singleJunctions[q0]; }
        else if(m==cj.length){ s.selJ[slot]=cj; s.selJunc[slot]=s.colJunc[slot]; } // all selected: reuse the column arrays
        else if (s.maskJunctions != null) { // cached subset by mask
            int mask=0; for(int i=0;i<m;i++) mask |= 1<<s.tmpJ[i];
            JigsawJunction[] pj=s.maskJunctions[mask]; int[] pi=s.maskJunctionIndices[mask];
            if(pj==null){ pi=Arrays.copyOf(s.tmpJ,m); pj=new JigsawJunction[m]; for(int i=0;i<m;i++) pj[i]=junctions[s.tmpJ[i]];
                s.maskJunctionIndices[mask]=pi; s.maskJunctions[mask]=pj; }
            s.selJ[slot]=pi; s.selJunc[slot]=pj;
        } else {
            int[] prev=s.selJ[slot]; boolean same=prev!=null&&prev.length==m; if(same) for(int i=0;i<m&&same;i++) if(prev[i]!=s.tmpJ[i]) same=false;
            if(!same){ s.selJ[slot]=Arrays.copyOf(s.tmpJ,m); JigsawJunction[] pj=new JigsawJunction[m]; for(int i=0;i<m;i++) pj[i]=junctions[s.tmpJ[i]]; s.selJunc[slot]=pj; }
        }
        s.lo[slot]=lo; s.hi[slot]=hi; s.selValid[slot]=true;
    }

    /**
     * Like prepare, and also keeps C2ME's piece arrays on {@code self} in sync with the
     * selection. Returns whether the selection is empty.
     */
    public boolean updateForSample(Beardifier self, int x, int y, int z, boolean checkAll, boolean verify) {
        Sel s = sel();
        int slot=slot(x,z); long key=((long)x<<32) ^ (z & 0xFFFFFFFFL);
        if(!s.colValid[slot] || s.colKey[slot]!=key){ buildColumn(s,slot,key,x,z); s.selValid[slot]=false; }
        int[] cr=s.colR[slot], cj=s.colJ[slot];
        if(cr.length==0 && cj.length==0){
            s.curR=EMPTY; s.curJ=EMPTY; s.curRigidArr=EMPTY_RIGIDS; s.curJuncArr=EMPTY_JUNCTIONS;
            s.narrowedR=true; s.narrowedJ=true; s.lastR=EMPTY; s.lastJ=EMPTY;
            // Leaving an empty column marks the C2ME arrays stale. The next non-empty sample then
            // writes them even if its selection identity matches an earlier one.
            if (C2meHook.PRESENT && s.c2meValid) { C2meHook.setArrays(self, EMPTY_RIGIDS, EMPTY_JUNCTIONS); s.c2meValid=false; }
            return true;
        }
        if(!FAST || !s.selValid[slot] || y<s.lo[slot] || y>s.hi[slot]) narrow(s,slot,y);
        int[] r=s.selR[slot], j=s.selJ[slot];
        s.curR=r; s.curJ=j;
        Beardifier.Rigid[] curRigidArr = s.selRigid[slot];
        JigsawJunction[] curJuncArr = s.selJunc[slot];
        s.curRigidArr=curRigidArr; s.curJuncArr=curJuncArr;
        s.narrowedR=true; s.narrowedJ=true;
        boolean changed = !FAST || r!=s.lastR || j!=s.lastJ; s.lastR=r; s.lastJ=j;
        // This method returns emptiness, not change. Change only decides whether the C2ME arrays
        // are rewritten.
        boolean isEmpty = curRigidArr.length==0 && curJuncArr.length==0;
        if (C2meHook.PRESENT) {
            if (changed || !s.c2meValid) { // write the arrays whenever the selection changed
                C2meHook.setArrays(self, curRigidArr, curJuncArr); s.c2meValid=true;
            } else if (!isEmpty && ((++s.skips) & 0x3FF)==0) {
                // Every 1024th unchanged non-empty sample: count, and optionally check
                // that C2ME still holds the current selection.
                TerrainOpt.D1_SKIPS.add(1024L);
                if (checkAll || verify) {
                    TerrainOpt.D1_CHECKS.increment();
                    boolean ok = matchesNarrowing(s, C2meHook.pieces(self), C2meHook.junctions(self));
                    if (!ok) {
                        TerrainOpt.D1_MISMATCHES.increment();
                        EvteTecOptimization.LOGGER.error("TerrainOpt: C2ME piece arrays do not hold narrowed pieces; reset filter");
                        // On a mismatch, C2ME's arrays are reset, marked stale, and both views
                        // drop to the full lists for this thread. The next call then rewrites
                        // them.
                        C2meHook.reset(self); s.c2meValid=false; clear();
                    }
                }
            }
        }
        return isEmpty;
    }

    /** Whether the given arrays hold exactly the current selection; a null array is not checked. */
    private boolean matchesNarrowing(Sel s, Beardifier.Rigid[] pieces, JigsawJunction[] junctions) {
        if (pieces != null) {
            int[] idx = s.curR; if (pieces.length != idx.length) return false;
            // Reference comparison, in order. A permuted or copied-but-equal array of different
            // objects does not match.
            for (int i=0;i<idx.length;i++) if (pieces[i] != rigids[idx[i]]) return false;
        }
        if (junctions != null) {
            int[] idx = s.curJ; if (junctions.length != idx.length) return false;
            for (int i=0;i<idx.length;i++) if (junctions[i] != CandidateViews.this.junctions[idx[i]]) return false;
        }
        return true;
    }

    /** Whether the given arrays hold exactly the current thread's selection; a null array is not checked. */
    public boolean matchesNarrowing(Beardifier.Rigid[] pieces, JigsawJunction[] junctions) {
        Sel s = sel();
        if (pieces != null) {
            int[] idx = s.curR; if (pieces.length != idx.length) return false;
            for (int i=0;i<idx.length;i++) if (pieces[i] != rigids[idx[i]]) return false;
        }
        if (junctions != null) {
            int[] idx = s.curJ; if (junctions.length != idx.length) return false;
            for (int i=0;i<idx.length;i++) if (junctions[i] != CandidateViews.this.junctions[idx[i]]) return false;
        }
        return true;
    }

    public boolean c2meArraysValid() { return sel().c2meValid; }
    public void setC2meArraysValid(boolean v) { sel().c2meValid = v; }
    /** Counts a skipped rebuild; true on every 1024th. */
    public boolean noteSkippedRebuild() {
        // Shares the skip counter with updateForSample, so both count toward the same 1024 cycle.
        Sel s = sel(); if (((++s.skips) & 0x3FF)==0) { TerrainOpt.D1_SKIPS.add(1024L); return true; } return false;
    }
    /** Marks both views as not narrowed. */
    public void clear() { Sel s = sel(); s.narrowedR = false; s.narrowedJ = false; }

    /** Builds the column's candidate superset: rigids within hReach of (x,z) on both axes with a
     * non-empty y window, and junctions within REACH. */
    private void buildColumn(Sel s, int slot, long key, int x, int z) {
        int n=0;
        for (int i=0;i<rigids.length;i++) {
            int dx=Math.max(0,Math.max(minX[i]-x, x-maxX[i]));
            int dz=Math.max(0,Math.max(minZ[i]-z, z-maxZ[i]));
            // The horizontal test is strict: a rigid whose nearest edge is exactly hReach away is
            // dropped. For a box with maxX=100 and hReach=12, x=111 is kept and x=112 is not.
            if (!NARROW_RIGIDS || (dx<hReach[i] && dz<hReach[i] && yLo[i]<=yHi[i])) s.tmpR[n++]=i;
        }
        // Empty, single and full columns reuse the prebuilt arrays.
        if(n==0){ s.colR[slot]=EMPTY; s.colRigid[slot]=EMPTY_RIGIDS; }
        else if(n==1){ int r0=s.tmpR[0]; s.colR[slot]=singleIndices[r0]; s.colRigid[slot]=singleRigids[r0]; }
        else if(n==rigids.length){ s.colR[slot]=allRigidIndices; s.colRigid[slot]=rigids; }
        else { s.colR[slot]=Arrays.copyOf(s.tmpR,n); Beardifier.Rigid[] pr=new Beardifier.Rigid[n]; for(int i=0;i<n;i++) pr[i]=rigids[s.tmpR[i]]; s.colRigid[slot]=pr; }
        int m=0; for(int i=0;i<junctions.length;i++) {
            // A junction column is the half-open square [-12,12) around the source. The sample at
            // source+12 on either axis is excluded.
            int rx=x-jx[i], rz=z-jz[i]; if(!NARROW_JUNCTIONS || (rx>=-REACH && rx<REACH && rz>=-REACH && rz<REACH)) s.tmpJ[m++]=i; }
        if(m==0){ s.colJ[slot]=EMPTY; s.colJunc[slot]=EMPTY_JUNCTIONS; }
        else if(m==1){ int j0=s.tmpJ[0]; s.colJ[slot]=singleJunctionIndices[j0]; s.colJunc[slot]=singleJunctions[j0]; }
        else if(m==junctions.length){ s.colJ[slot]=allJunctionIndices; s.colJunc[slot]=junctions; }
        else { s.colJ[slot]=Arrays.copyOf(s.tmpJ,m); JigsawJunction[] pj=new JigsawJunction[m]; for(int i=0;i<m;i++) pj[i]=junctions[s.tmpJ[i]]; s.colJunc[slot]=pj; }
        s.colKey[slot]=key; s.colValid[slot]=true;
        TerrainOpt.COLUMN_BUILDS.increment(); TerrainOpt.COLUMN_RIGIDS_SEEN.add(rigids.length); TerrainOpt.COLUMN_RIGIDS_KEPT.add(n);
    }

    private final class RigidView extends AbstractList<Beardifier.Rigid> {
        /**
         * get and size always report the full list, even while narrowed. Only iterator() and
         * toArray(IntFunction) return the narrowed selection.
         */
        @Override public Beardifier.Rigid get(int i) { return rigids[i]; }
        @Override public int size() { return rigids.length; }
        @Override public Iterator<Beardifier.Rigid> iterator() {
            Sel s = sel();
            if (!s.narrowedR) return Arrays.asList(rigids).iterator();
            if (READERS) noteReader("rigid iterator");
            // The narrowed selection is consumed once. The first iterator or toArray after prepare
            // sees it, and any later walk sees the full list until the next prepare or
            // updateForSample.
            s.narrowedR = false;
            int[] idx=s.curR; int n=idx.length;
            // If the Sel's iterator is still mid-walk (nested or interleaved iteration on this
            // thread), a fresh one is handed out. That way the outer walk's index and position are
            // not reset.
            return s.rigidItr.inUse ? new RigidItr().reset(idx,n) : s.rigidItr.reset(idx,n);
        }
        @Override public <T> T[] toArray(IntFunction<T[]> g) {
            Sel s = sel();
            // This returns the internal array itself, not a copy, and ignores the generator.
            // Callers must not write into it, because it is shared with the column and mask
            // caches.
            if (s.narrowedR) { if (READERS) { noteReader("rigid toArray"); } s.narrowedR = false; return cast(currentRigidArray()); }
            return cast(fullRigidArray());
        }
        // The copying forms always expose the full array.
        @Override public Object[] toArray() {
            Beardifier.Rigid[] a = fullRigidArray(); return Arrays.copyOf(a, a.length, Object[].class);
        }
        @Override @SuppressWarnings("unchecked") public <T> T[] toArray(T[] a) {
            Beardifier.Rigid[] src = fullRigidArray();
            // The copying toArray forms always give the full list, whatever the narrowing state.
            // As with List.toArray, a larger array is terminated with a null.
            if (a.length < src.length) return (T[]) Arrays.copyOf(src, src.length, a.getClass());
            System.arraycopy(src, 0, a, 0, src.length);
            if (a.length > src.length) a[src.length] = null;
            return a;
        }
    }

    private final class JunctionView extends AbstractList<JigsawJunction> {
        @Override public JigsawJunction get(int i) { return junctions[i]; }
        @Override public int size() { return junctions.length; }
        @Override public Iterator<JigsawJunction> iterator() {
            Sel s = sel();
            if (!s.narrowedJ) return Arrays.asList(junctions).iterator();
            // Like the rigid view, the narrowed junction selection is consumed by the first walk
            // only. This view does no reader logging.
            s.narrowedJ=false; int[] idx=s.curJ; int n=idx.length;
            return s.junctionItr.inUse ? new JunctionItr().reset(idx,n) : s.junctionItr.reset(idx,n);
        }
        @Override public <T> T[] toArray(IntFunction<T[]> g) {
            Sel s = sel();
            // Returns the shared internal array, not a copy, and ignores the generator.
            if (s.narrowedJ) { s.narrowedJ=false; return cast(currentJunctionArray()); }
            return cast(fullJunctionArray());
        }
        @Override public Object[] toArray() {
            JigsawJunction[] a = fullJunctionArray(); return Arrays.copyOf(a, a.length, Object[].class);
        }
        @Override @SuppressWarnings("unchecked") public <T> T[] toArray(T[] a) {
            JigsawJunction[] src = fullJunctionArray();
            if (a.length < src.length) return (T[]) Arrays.copyOf(src, src.length, a.getClass());
            System.arraycopy(src, 0, a, 0, src.length);
            if (a.length > src.length) a[src.length] = null;
            return a;
        }
    }
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }
}
