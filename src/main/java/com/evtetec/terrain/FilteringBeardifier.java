package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.mixin.BeardifierAccessor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * The beardifier density function with a per-column candidate filter.
 *
 * For each (x, z) column only the rigid pieces and jigsaw junctions that can
 * reach that column are kept, and each sampled height only evaluates the
 * candidates whose height range contains it. Survivors are summed in the
 * original list order starting from 0.0. Sampled positions are compared
 * bit for bit against the wrapped beardifier; a difference switches the
 * filter off for the rest of the run.
 */
public final class FilteringBeardifier implements DensityFunctions.BeardifierOrMarker {

	// Direct-mapped column cache: columns that hash to the same slot evict
	// each other, the only cost is a rebuild.
	private static final int REACH = 12;
	/**
	 * Power of two so MASK can stand in for a modulo; slot() relies on it.
	 */
	private static final int COLS = 1024;
	private static final int MASK = COLS - 1;
	private static int slot(int x, int z) {
		// Multiplies mix both coordinates so neighbouring columns spread over slots; overflow
		// wraps and is harmless since only the low bits are used.
		int h = x * 0x1656_67B1 + z * 0x27D4_EB2F;
		// Folding the high bits down keeps the masked index from depending on the low bits of the
		// products alone.
		return (h ^ (h >>> 13)) & MASK;
	}

	private static final int[] EMPTY = new int[0];

	/**
	 * Shared by all instances: the first 500 filtered samples in the run are compared with the
	 * wrapped beardifier, then checks stop unless terrainVerify is set.
	 */
	private static final java.util.concurrent.atomic.AtomicLong SELFCHECK = new java.util.concurrent.atomic.AtomicLong(500L);
	/**
	 * Static, so one mismatch in any instance switches every instance back to the wrapped
	 * beardifier.
	 */
	private static volatile boolean off;

	// Kind codes per TerrainAdjustment: NONE contributes nothing, BURY and
	// BEARD_* act in a window around groundY, ENCAPSULATE around the box.
	private static final byte NONE = 0, BURY = 1, THIN = 2, BOX = 3, ENCAPSULATE = 4;

	private final Beardifier inner;
	private final BoundingBox affectedBox;

	private final int rigidCount;
	private final int junctionCount;

	private final byte[] kind;
	private final int[] minX, maxX, minY, maxY, minZ, maxZ;
	private final int[] groundY, yLo, yHi, hReach;

	private final int[] jx, jz, jGround, jyLo, jyHi;

	private final int[][] singleIndices;
	private final int[] allRigidIndices;
	private final int[][] singleJunctionIndices;
	private final int[] allJunctionIndices;

	// Per-slot column cache: key, validity and the candidate index lists.
	private final long[] colKey = new long[COLS];
	private final boolean[] colValid = new boolean[COLS];
	private final int[][] colR = new int[COLS][];
	private final int[][] colJ = new int[COLS][];
	// Scratch buffers reused by buildColumn.
	private final int[] scratchR, scratchJ;

	// Per-instance counters, flushed to the TerrainOpt adders in batches.
	private boolean failed;
	private int computes;
	private int builds;
	private long seen, kept;

	private FilteringBeardifier(Beardifier inner, List<Beardifier.Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
		this.inner = inner;
		this.affectedBox = affectedBox;

		rigidCount = pieces.size();
		kind = new byte[rigidCount];
		minX = new int[rigidCount]; maxX = new int[rigidCount];
		minY = new int[rigidCount]; maxY = new int[rigidCount];
		minZ = new int[rigidCount]; maxZ = new int[rigidCount];
		groundY = new int[rigidCount]; yLo = new int[rigidCount]; yHi = new int[rigidCount];
		hReach = new int[rigidCount];
		for (int n = 0; n < rigidCount; n++) {
			Beardifier.Rigid r = pieces.get(n);
			BoundingBox b = r.box();
			minX[n] = b.minX(); maxX[n] = b.maxX();
			minY[n] = b.minY(); maxY[n] = b.maxY();
			minZ[n] = b.minZ(); maxZ[n] = b.maxZ();
			int base = b.minY() + r.groundLevelDelta();
			// BURY pieces reach 6 blocks horizontally, every other kind the full 12.
			hReach[n] = "BURY".equals(r.terrainAdjustment().name()) ? 6 : REACH;
			groundY[n] = base;
			switch (r.terrainAdjustment()) {
				case NONE -> {
					// A NONE piece contributes 0.0 at every position; its empty
					// height range keeps it out of every column.
					kind[n] = NONE; yLo[n] = Integer.MAX_VALUE; yHi[n] = Integer.MIN_VALUE;
				}
				case BURY -> {
					kind[n] = BURY; yLo[n] = base - REACH; yHi[n] = base + REACH;
				}
				case BEARD_THIN -> {
					// Upper bound is one lower than BURY's, so a sample at exactly base + REACH is
					// skipped for THIN pieces.
					kind[n] = THIN; yLo[n] = base - REACH; yHi[n] = base + REACH - 1;
				}
				case BEARD_BOX -> {
					// Spans from the ground window up past the box top, because the box distance
					// below measures from groundY to maxY.
					kind[n] = BOX; yLo[n] = base - (REACH - 1); yHi[n] = b.maxY() + (REACH - 1);
				}
				case ENCAPSULATE -> {
					kind[n] = ENCAPSULATE; yLo[n] = b.minY() - REACH; yHi[n] = b.maxY() + REACH;
				}
				// Any enum value added later fails construction, and wrap then returns the
				// original beardifier.
				default -> throw new IllegalStateException("unknown TerrainAdjustment " + String.valueOf(r.terrainAdjustment()));
			}
		}

		junctionCount = junctions.size();
		jx = new int[junctionCount]; jz = new int[junctionCount];
		jGround = new int[junctionCount]; jyLo = new int[junctionCount]; jyHi = new int[junctionCount];
		for (int n = 0; n < junctionCount; n++) {
			JigsawJunction j = junctions.get(n);
			jx[n] = j.getSourceX(); jz[n] = j.getSourceZ(); jGround[n] = j.getSourceGroundY();
			// Junctions act within REACH blocks of their source ground height.
			jyLo[n] = j.getSourceGroundY() - REACH; jyHi[n] = j.getSourceGroundY() + REACH - 1;
		}

		singleIndices = new int[rigidCount][];
		allRigidIndices = new int[rigidCount];
		// Shared single-element and full index arrays let buildColumn avoid an allocation in the
		// common cases; they must never be written to.
		for (int i = 0; i < rigidCount; i++) { singleIndices[i] = new int[] { i }; allRigidIndices[i] = i; }
		singleJunctionIndices = new int[junctionCount][];
		allJunctionIndices = new int[junctionCount];
		for (int i = 0; i < junctionCount; i++) { singleJunctionIndices[i] = new int[] { i }; allJunctionIndices[i] = i; }

		scratchR = new int[rigidCount];
		scratchJ = new int[junctionCount];

		TerrainOpt.INSTANCES.increment();
		TerrainOpt.RIGIDS.add(rigidCount);
		TerrainOpt.JUNCTIONS.add(junctionCount);
	}

	/** The swap entry point: returns {@code beardifier} unchanged unless it is
	 *  exactly a Beardifier with at least two pieces and junctions, the filter
	 *  has not been switched off, and the math and member checks pass. When
	 *  those checks fail, hook-compatible views may be installed instead. */
	public static DensityFunctions.BeardifierOrMarker wrap(DensityFunctions.BeardifierOrMarker beardifier) {
		try {
			// An exact class check, so subclasses and already wrapped functions are passed
			// through.
			if (!OmgOpt.terrainBeardifier || off || beardifier == null || beardifier.getClass() != Beardifier.class) return beardifier;
			BeardifierAccessor acc = (BeardifierAccessor) beardifier;
			BoundingBox box = acc.evteTec$affectedBox();
			List<Beardifier.Rigid> pieces = acc.evteTec$pieces();
			List<JigsawJunction> juncs = acc.evteTec$junctions();
			if (box == null || pieces == null || juncs == null) return beardifier;
			int total = pieces.size() + juncs.size();
			if (total < 2) return beardifier; // a column prefilter cannot beat the list walk below two terms
			// With foreign Beardifier members the fast path is only safe when
			// the only foreign one is Moog's and its enhanced lists are empty
			// (prune clears them).
			boolean fastSafe = !BeardifierMembers.foreign()
				|| (BeardifierMembers.onlyMoogsStrict() && MoogsBeardifierPruner.prune((Beardifier) beardifier));
			if (!BeardifierMath.OK || !fastSafe) {
				installViews((Beardifier) beardifier, acc, pieces, juncs);
				return beardifier;
			}
			FilteringBeardifier f = new FilteringBeardifier((Beardifier) beardifier, pieces, juncs, box);
			TerrainOpt.announce("Beardifier column filter");
			return f;
		} catch (RuntimeException | LinkageError e) {
			TerrainOpt.failOpen("Beardifier wrap", e);
			return beardifier;
		}
	}

	private static void installViews(Beardifier beardifier, BeardifierAccessor acc, List<Beardifier.Rigid> pieces, List<JigsawJunction> juncs) {
		// Views are installed at most once per beardifier and only when the C2ME hook loaded.
		if (!(beardifier instanceof BeardifierViewsHolder holder) || holder.evteTec$views() != null || !C2meHook.OK) {
			return;
		}
		// With the C2ME hook present, replace the lists with filtered views
		// instead of wrapping the beardifier.
		CandidateViews views = new CandidateViews(pieces, juncs, acc.evteTec$affectedBox());
		acc.evteTec$setPieces(views.rigidView());
		acc.evteTec$setJunctions(views.junctionView());
		holder.evteTec$setViews(views);
		TerrainOpt.announce("Beardifier column filter (hook-compatible views)");
	}

	public Beardifier innerBeardifier() {
		return inner;
	}

	@Override
	public double compute(DensityFunction.FunctionContext context) {
		// Once off or failed, every call goes straight to the wrapped beardifier and pays nothing
		// for the filter.
		if (failed || off) return inner.compute(context);
		try {
			final int x = context.blockX(), y = context.blockY(), z = context.blockZ();
			// Counts per instance and adds 1024 at each wrap, so up to 1023 calls per instance
			// never reach the shared counter.
			if ((++computes & (COLS - 1)) == 0) TerrainOpt.COMPUTES.add(COLS); // counted in batches of 1024
			double value = filtered(x, y, z);
			boolean verify = OmgOpt.terrainVerify;
			// The get() check before getAndDecrement keeps the counter from sinking far below zero
			// once checks run out.
			if (verify || (!off && SELFCHECK.get() > 0 && SELFCHECK.getAndDecrement() > 0)) {
				double reference = inner.compute(context);
				TerrainOpt.VERIFY_CALLS.increment();
				// Raw bit comparison, so -0.0 against 0.0 or a NaN payload difference also counts
				// as a mismatch.
				if (Double.doubleToRawLongBits(reference) != Double.doubleToRawLongBits(value)) {
					if (TerrainOpt.VERIFY_MISMATCHES.sum() < 5) {
						EvteTecOptimization.LOGGER.error(
							"TerrainOpt: Beardifier filter DIFFERS from vanilla at {},{},{} ({} against {}); the filter is switched OFF for this run",
							x, y, z, value, reference);
					}
					TerrainOpt.VERIFY_MISMATCHES.increment();
					off = true;
					// The reference value is returned for this sample so the mismatching result
					// never reaches terrain.
					return reference;
				}
			}
			return value;
		} catch (RuntimeException | LinkageError e) {
			// One failure switches the filter off for this instance.
			TerrainOpt.failOpen("Beardifier filter", e);
			failed = true;
			return inner.compute(context);
		}
	}

	private double filtered(int blockX, int blockY, int blockZ) {
		// Outside the affected box nothing contributes.
		if (!affectedBox.isInside(blockX, blockY, blockZ)) return 0.0;
		int slot = slot(blockX, blockZ);
		// Full column coordinates as the key, so a slot collision is detected.
		long key = ((long) blockX << 32) ^ (blockZ & 0xFFFF_FFFFL);
		if (!colValid[slot] || colKey[slot] != key) buildColumn(slot, key, blockX, blockZ);

		// Rigids first, then junctions, each in original list order on a 0.0 start.
		double noiseValue = 0.0;
		int[] columnRigids = colR[slot];
		for (int c = 0; c < columnRigids.length; c++) {
			int rigid = columnRigids[c];
			// The height gate: outside this interval the piece contributes nothing.
			if (blockY < yLo[rigid] || blockY > yHi[rigid]) continue;
			int dx = Math.max(0, Math.max(minX[rigid] - blockX, blockX - maxX[rigid]));
			int dz = Math.max(0, Math.max(minZ[rigid] - blockZ, blockZ - maxZ[rigid]));
			int groundY = this.groundY[rigid];
			int dyToGround = blockY - groundY;
			switch (kind[rigid]) {
				// Vertical distance is halved for BURY; for example, 10 blocks above ground is
				// passed as 5.0.
				case BURY -> noiseValue += BeardifierMath.bury(dx, dyToGround / 2.0, dz);
				case THIN -> noiseValue += BeardifierMath.thin(dx, dyToGround, dz) * 0.8;
				case BOX -> {
					// Zero anywhere between groundY and maxY, otherwise the gap to the nearer
					// bound.
					int dy = Math.max(0, Math.max(groundY - blockY, blockY - maxY[rigid]));
					noiseValue += BeardifierMath.beard(dx, dy, dz, dyToGround) * 0.8;
				}
				case ENCAPSULATE -> {
					int dy = Math.max(0, Math.max(minY[rigid] - blockY, blockY - maxY[rigid]));
					// All three distances are halved, so ENCAPSULATE falls off twice as slowly as
					// BURY.
					noiseValue += BeardifierMath.bury(dx / 2.0, dy / 2.0, dz / 2.0) * 0.8;
				}
				default -> { } // NONE contributes nothing
			}
		}
		int[] columnJunctions = colJ[slot];
		for (int c = 0; c < columnJunctions.length; c++) {
			int junction = columnJunctions[c];
			if (blockY < jyLo[junction] || blockY > jyHi[junction]) continue;
			int dx = blockX - jx[junction];
			int dy = blockY - jGround[junction];
			int dz = blockZ - jz[junction];
			noiseValue += BeardifierMath.thin(dx, dy, dz) * 0.4;
		}
		return noiseValue;
	}

	private void buildColumn(int slot, long key, int x, int z) {
		// Candidate pieces: the horizontal box distance must be below the
		// per-piece reach and the y interval must be non-empty.
		int keptNow = 0;
		for (int n = 0; n < rigidCount; n++) {
			int dx = Math.max(0, Math.max(minX[n] - x, x - maxX[n]));
			int dz = Math.max(0, Math.max(minZ[n] - z, z - maxZ[n]));
			// Strict less-than: a BURY piece is kept only when both axis gaps are 0 through 5,
			// other kinds 0 through 11.
			if (dx < hReach[n] && dz < hReach[n] && yLo[n] <= yHi[n]) scratchR[keptNow++] = n;
		}
		colR[slot] = keptNow == 0 ? EMPTY
			: keptNow == 1 ? singleIndices[scratchR[0]]
			: keptNow == rigidCount ? allRigidIndices : Arrays.copyOf(scratchR, keptNow);

		int keptNow2 = 0;
		for (int n = 0; n < junctionCount; n++) {
			// Signed range checks on the differences rather than Math.abs.
			int rx = x - jx[n], rz = z - jz[n];
			// Matches the half-open y window: offsets -12 through 11 are kept on each axis.
			if (rx >= -REACH && rx < REACH && rz >= -REACH && rz < REACH) scratchJ[keptNow2++] = n;
		}
		colJ[slot] = keptNow2 == 0 ? EMPTY
			: keptNow2 == 1 ? singleJunctionIndices[scratchJ[0]]
			: keptNow2 == junctionCount ? allJunctionIndices : Arrays.copyOf(scratchJ, keptNow2);

		colKey[slot] = key;
		// Key and validity are written last, after both index lists are stored.
		colValid[slot] = true;
		// Flushed to the shared counters every 64 builds.
		seen += rigidCount;
		kept += keptNow;
		if ((++builds & 63) == 0) {
			// COLUMN_BUILDS is added as 64 at a time, matching the mask of 63; any remainder below
			// 64 is never flushed.
			TerrainOpt.COLUMN_BUILDS.add(64);
			TerrainOpt.COLUMN_RIGIDS_SEEN.add(seen);
			TerrainOpt.COLUMN_RIGIDS_KEPT.add(kept);
			seen = 0;
			kept = 0;
		}
	}

	// Unbounded, so the filter never becomes the thing that bounds or clamps the blend.
	@Override
	public double minValue() {
		// Reports unbounded range, so callers cannot tighten bounds from this function.
		return Double.NEGATIVE_INFINITY;
	}

	@Override
	public double maxValue() {
		return Double.POSITIVE_INFINITY;
	}
}
