package com.evtetec.opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Table of the armed pathfinders that may care about a block change.
 *
 * Each entry keeps a sphere read from the {@link Probe}: a centre and a squared limit. A change is only offered to the
 * entries whose sphere contains it; an entry without a sphere gets an infinite limit and is always asked.
 *
 * With enough entries, asks go through a near list built around an anchor position. When the anchor has to be rebuilt
 * too soon the radius grows, and when that keeps happening at the largest radius the near list is switched off until
 * the next reset.
 *
 * Generic over the concrete pathfinder: everything it needs goes through the {@link Probe}.
 *
 * The list returned by {@link #ask} is reused and must be handed to {@link #settle} before the next ask.
 */
public final class NavArmed<N> {

	/** Relative slack added to a squared limit against rounding error. */
	private static double slack = 1.0e-6;

	public static final int REVALIDATE_EVERY = 128;

	/** Squared limit from a radius, with the slack and a small absolute margin. */
	public static double limitFor(double r) {
		// For example, r = 10 gives 100·(1+1e-6)+1e-6 ≈ 100.0001, so a point at exactly distance r
		// still passes the strict < test.
		return r * r * (1.0 + slack) + 1.0e-6;
	}

	/** Midpoint of two coordinates. */
	public static double midpoint(double endCoord, double mobCoord) {
		return (endCoord + mobCoord) / 2.0;
	}

	// Test hooks.
	public static void setSlackForTest(double s) { slack = s; }

	/** Starting radius of the near list around the anchor, in blocks. */
	public static final double CULL_RADIUS_MIN = 16.0;
	/** Largest radius of the near list around the anchor, in blocks. */
	public static final double CULL_RADIUS_MAX = 96.0;
	/** Below this many entries every entry is asked, without the near list. */
	private static final int CULL_MIN_ITEMS = 8;
	/** Quick rebuilds at the largest radius before the near list is switched off. */
	private static final int CULL_THRASH_BLOCKS = 8;
	/** An anchor rebuilt after fewer asks than this counts as rebuilt too soon. */
	private static final int CULL_THRASH_LIMIT = 8;
	// Extra margin added to the radius when the near list is built.
	private static double cullPad = 1.0;
	public static void setCullPadForTest(double pad) { cullPad = pad; }
	/** false makes every ask go over all entries: the near list must only change the cost, not who is asked. */
	private static boolean cullEnabled = true;
	public static void setCullEnabledForTest(boolean on) { cullEnabled = on; }

	public interface Probe<N> {
		/** Whether the pathfinder currently holds a walk. */
		boolean armed(N nav);
		/**
		 * Sphere of the walk: {cx, cy, cz, squared limit}. Returns false if there is none; the entry is then
		 * asked for every change until its sphere is read again.
		 */
		boolean sphere(N nav, double[] into);
		/** Does this path need to know of a change at packedPos? Only asked for the ones that passed the distance filter. */
		boolean wants(N nav, long packedPos);
		/** Was the pathfinder collected? */
		boolean gone(N nav);
	}

	private final ArrayList<N> items = new ArrayList<>();
	private final ArrayList<N> hits = new ArrayList<>();
	/** Index, in the table, of each positive of the last ask: what `settle` reads without re-asking anything. */
	private int[] hitIdx = new int[16];
	// Sphere of each entry: centre and squared limit. A negative limit marks a dead entry.
	private double[] cx = new double[64];
	private double[] cy = new double[64];
	private double[] cz = new double[64];
	private double[] lim = new double[64];
	// Scratch handed to Probe.sphere.
	private final double[] tmp = new double[4];
	private int asked;
	private int tested;

	// Near list: indices of the entries that may reach a position within `radius` of the anchor.
	private int[] near = new int[64];
	private int nearCount;
	private boolean anchored;
	// Set once the near list keeps being rebuilt at the largest radius; cleared by reset.
	private boolean cullOff;
	private double radius = CULL_RADIUS_MIN;
	private double ax, ay, az;
	// Asks since the anchor was built.
	private int sinceAnchor;
	private int thrash;
	// Entries marked dead in place instead of being removed.
	private int dead;

	/** Rebuilds the table from the pathfinders that are armed right now. */
	public void reset(Iterable<N> navs, Probe<N> probe) {
		items.clear();
		hits.clear();
		forgetAnchor();
		cullOff = false;
		radius = CULL_RADIUS_MIN;
		thrash = 0;
		dead = 0;
		for (N n : navs) {
			if (!probe.armed(n)) continue;
			int i = items.size();
			items.add(n);
			ensure(i + 1);
			readSphere(i, n, probe);
		}
	}

	/** Forgets every entry. */
	public void clear() {
		items.clear();
		hits.clear();
		forgetAnchor();
		dead = 0;
	}

	/**
	 * Rebuilds the table and returns how many entries were added or dropped compared with the live entries before.
	 */
	public int reconcile(Iterable<N> navs, Probe<N> probe) {
		Set<N> before = Collections.newSetFromMap(new IdentityHashMap<>());
		// Dead entries are excluded, so a pathfinder already marked dead that comes back armed
		// counts as added.
		for (int i = 0; i < items.size(); i++) if (lim[i] >= 0) before.add(items.get(i));
		reset(navs, probe);
		int diff = 0;
		// The result is the symmetric difference: entries that are new plus entries from before
		// that are absent now.
		for (N n : items) if (!before.remove(n)) diff++;
		return diff + before.size();
	}

	/** Number of live entries. */
	public int size() { return items.size() - dead; }

	/** Pathfinders asked through {@link Probe#wants} since the last call; resets the count. */
	public int takeAsked() { int a = asked; asked = 0; return a; }
	/** Distance tests made since the last call; resets the count. */
	public int takeTested() { int t = tested; tested = 0; return t; }

	/**
	 * Returns the pathfinders that want to know about a change at (x, y, z); `packedPos` is the same position packed.
	 * The returned list is reused by the next ask and must be handed to {@link #settle} before that.
	 */
	public List<N> ask(long packedPos, int x, int y, int z, Probe<N> probe) {
		hits.clear();
		double px = x + 0.5;
		double py = y + 0.5;
		double pz = z + 0.5;
		// With enough entries only the near list is asked; it is rebuilt once the position leaves the anchor's radius.
		if (cullEnabled && !cullOff && items.size() >= CULL_MIN_ITEMS) {
			double ex = px - ax, ey = py - ay, ez = pz - az;
			// Comparing squared distances avoids a sqrt per ask; once the anchor is forgotten,
			// anchored is false and the list is always rebuilt.
			if (!anchored || ex * ex + ey * ey + ez * ez > radius * radius) {
				if (anchored) {
					// For example, at radius 16 a rebuild after 3 asks doubles it to 32, then to
					// 64, then to 96 (capped); further quick rebuilds at 96 count toward switching
					// the near list off.
					if (sinceAnchor < CULL_THRASH_LIMIT) {
						// Rebuilt too soon: grow the radius; at the largest radius, give up on the near list after repeated rebuilds.
						if (radius < CULL_RADIUS_MAX) radius = Math.min(radius * 2, CULL_RADIUS_MAX);
						else if (++thrash >= CULL_THRASH_BLOCKS) { cullOff = true; forgetAnchor(); return askAll(packedPos, px, py, pz, probe); }
					} else thrash = 0;
				}
				if (!cullOff) buildNear(px, py, pz);
			}
			if (!cullOff) return askNear(packedPos, px, py, pz, probe);
		}
		return askAll(packedPos, px, py, pz, probe);
	}

	/** Asks only the entries of the near list; gone ones are marked dead in place, so the list stays valid. */
	private List<N> askNear(long packedPos, double px, double py, double pz, Probe<N> probe) {
		int n = 0;
		final int count = nearCount;
		tested += count;
		sinceAnchor++;
		for (int k = 0; k < count; k++) {
			final int i = near[k];
			double dx = px - cx[i], dy = py - cy[i], dz = pz - cz[i];
			// The condition is written negated so that a NaN distance or a negative (dead) limit
			// fails the test and is skipped.
			if (!(dx * dx + dy * dy + dz * dz < lim[i])) continue;
			final N nav = items.get(i);
			// A swap-remove is not possible here, because it would shift the indices the near list
			// holds.
			if (probe.gone(nav)) { lim[i] = -1; dead++; continue; }
			asked++;
			if (probe.wants(nav, packedPos)) {
				hits.add(nav);
				if (n == hitIdx.length) hitIdx = Arrays.copyOf(hitIdx, n * 2);
				hitIdx[n++] = i;
			}
		}
		return hits;
	}

	/** Builds the near list anchored at (px, py, pz). */
	private void buildNear(double px, double py, double pz) {
		final int size = items.size();
		// The list is grown to at least the entry count, because in the worst case every entry is
		// kept.
		if (near.length < size) near = new int[Math.max(size, near.length * 2)];
		// cullPad widens the reach so that entries at the edge are not lost to rounding; any
		// position within radius of the anchor is then covered.
		final double pad = radius + cullPad;
		int c = 0;
		for (int i = 0; i < size; i++) {
			// Dead entries never, entries without a sphere always, the rest when their sphere reaches the anchor's radius.
			final boolean keep = lim[i] < 0 ? false : lim[i] == Double.POSITIVE_INFINITY
					|| reaches(i, px, py, pz, pad);
			if (keep) near[c++] = i;
		}
		nearCount = c;
		anchored = true; ax = px; ay = py; az = pz;
		sinceAnchor = 0;
		tested += size;
	}

	/** Whether (px, py, pz) lies within the entry's radius plus pad of its centre. */
	private boolean reaches(int i, double px, double py, double pz, double pad) {
		double dx = px - cx[i], dy = py - cy[i], dz = pz - cz[i];
		double reach = Math.sqrt(lim[i]) + pad;
		// For example, sqrt(25)=5 plus pad 17 gives a reach of 22; the entry is kept when the
		// anchor lies within 22 blocks of its centre.
		return reach >= 0 && dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	private void forgetAnchor() { anchored = false; nearCount = 0; sinceAnchor = 0; }

	private List<N> askAll(long packedPos, double px, double py, double pz, Probe<N> probe) {
		int n = 0;
		int size = items.size();
		tested += size;
		for (int i = 0; i < size; ) {   // a gone entry is swap-removed, so the same index is tested again
			double dx = px - cx[i], dy = py - cy[i], dz = pz - cz[i];
			if (!(dx * dx + dy * dy + dz * dz < lim[i])) { i++; continue; }
			final N nav = items.get(i);
			// size and i are kept in step with the shrunk list: the swapped-in last entry now sits
			// at i, and it is past the scan only if it was already checked.
			if (probe.gone(nav)) { swapRemove(i); size--; continue; }
			asked++;
			if (probe.wants(nav, packedPos)) {
				hits.add(nav);
				if (n == hitIdx.length) hitIdx = Arrays.copyOf(hitIdx, n * 2);
				hitIdx[n++] = i;
			}
			i++;
		}
		return hits;
	}

	/**
	 * Re-reads the spheres of the last ask's hits, and drops the ones no longer armed: marked dead in place while
	 * anchored, so the near list stays valid, removed otherwise.
	 */
	public void settle(Probe<N> probe) {
		if (hits.isEmpty()) return;
		// This is captured once: any swapRemove below forgets the anchor, and later hits are still
		// dead-marked or removed under the mode fixed at entry.
		boolean stable = anchored;
		// From the end, so a swap-remove never moves a hit that is still to be visited.
		for (int k = hits.size() - 1; k >= 0; k--) {
			final int i = hitIdx[k];
			final N nav = items.get(i);
			if (!probe.armed(nav)) {
				if (stable) { lim[i] = -1; dead++; }
				else swapRemove(i);
			} else readSphere(i, nav, probe);
		}
		hits.clear();
	}

	/**
	 * Re-reads the sphere of every live entry and removes the ones no longer armed. Returns how many were removed
	 * or changed.
	 */
	public int revalidate(Probe<N> probe) {
		int changed = 0;
		// The anchor is forgotten because spheres may move and entries may be swapped; the next
		// ask then rebuilds the near list.
		forgetAnchor();
		int n = items.size();
		for (int i = 0; i < n; ) {
			final N nav = items.get(i);
			if (lim[i] < 0) { i++; continue; }   // dead: left as is
			if (!probe.armed(nav)) { swapRemove(i); changed++; n--; continue; }
			double open = cx[i], oy = cy[i], oz = cz[i];
			double ol = lim[i];
			readSphere(i, nav, probe);
			// The old values are compared exactly, so any change in centre or limit counts,
			// including a switch to or from the infinite limit.
			if (open != cx[i] || oy != cy[i] || oz != cz[i] || ol != lim[i]) changed++;
			i++;
		}
		return changed;
	}

	// -- internals -----------------------------------------------------------

	private void readSphere(int i, N nav, Probe<N> probe) {
		if (probe.sphere(nav, tmp)) {
			cx[i] = tmp[0]; cy[i] = tmp[1]; cz[i] = tmp[2]; lim[i] = tmp[3];
		} else {
			// No sphere: asked for every change.
			cx[i] = cy[i] = cz[i] = 0; lim[i] = Double.POSITIVE_INFINITY;
		}
	}

	private void ensure(int n) {
		if (n > cx.length) {
			int cap = Math.max(n, cx.length * 2);
			cx = Arrays.copyOf(cx, cap);
			cy = Arrays.copyOf(cy, cap);
			cz = Arrays.copyOf(cz, cap);
			lim = Arrays.copyOf(lim, cap);
		}
	}

	private void swapRemove(int i) {
		// Removal moves an entry to a new index, so a near list built before would point at wrong
		// entries.
		forgetAnchor();
		final int last = items.size() - 1;
		if (i != last) {
			items.set(i, items.get(last));
			cx[i] = cx[last]; cy[i] = cy[last]; cz[i] = cz[last]; lim[i] = lim[last];
		}
		items.remove(last);
	}
}
