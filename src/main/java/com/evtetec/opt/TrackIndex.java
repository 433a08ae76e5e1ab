package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Server-side index over the game's tracked-entity map ({@code Int2ObjectOpenHashMap}).
 *
 * <p>For a player, {@link #candidates} hands the game's loop only the entries that may concern
 * that player, in the iteration order of the game's map, and optionally the rest as well so that
 * leaving them out can be verified against the game's own {@code updatePlayer}. Any inconsistency
 * found calls {@link #markBroken}, after which the game's own loop is used for the rest of the
 * session (reset at {@link #sessionEnd}).
 *
 * <p>Threading: moves and passenger marks must come from the owner thread; calls from another
 * thread switch the feature off.
 */
public final class TrackIndex {

    /** Calls served / entries scanned / candidates handed out. */
    public static final AtomicLong SERVED = new AtomicLong();
    public static final AtomicLong SCANNED = new AtomicLong();
    public static final AtomicLong CANDIDATES = new AtomicLong();
    /** Index rebuilds / consistency checks run. */
    public static final AtomicLong REBUILDS = new AtomicLong();
    public static final AtomicLong CHECKS = new AtomicLong();
    /** Consistency checks that failed. */
    public static final AtomicLong CHECK_FAILS = new AtomicLong();
    /** Left-out entries whose {@code seenBy} state was verified after the game's loop. */
    public static final AtomicLong VERIFIED = new AtomicLong();
    /** Entries whose order was proven against the game's map. */
    public static final AtomicLong ORDER_CHECKED = new AtomicLong();
    /** Mismatches against the game's loop found by verification. */
    public static final AtomicLong MISMATCHES = new AtomicLong();
    /** Entries marked as vehicles after they were added. */
    public static final AtomicLong VEHICLE_MARKS = new AtomicLong();

    /** Session-wide: once set, the game's own loop is used. */
    public static volatile boolean broken;
    public static volatile String brokenWhy = "";

    /**
     * Test hook: the name of a fault to plant deliberately ({@code nohook}, {@code pos},
     * {@code seen}, {@code cand}, {@code range}, {@code order}, {@code novehicle}), read from a
     * system property; empty for none.
     */
    public static final String PLANT =
            System.getProperty("structure_omg_optimization.entity_track.plant", "");

    /**
     * Null when the fastutil field "key" cannot be read; tableOf then returns null for every map.
     */
    private static final Field KEY_FIELD;
    static {
        Field f = null;
        try {
            f = Int2ObjectOpenHashMap.class.getDeclaredField("key");
            f.setAccessible(true);
        } catch (final Throwable t) {
            f = null; // fastutil internals changed: tableOf returns null
        }
        KEY_FIELD = f;
    }

    /** The thread on which the index runs; mutations only happen there. */
    private final Thread owner;

    /**
     * Columnar state, one entry per slot in [0, size): entity id, last x/z, seen-by-any, tracker
     * handle, range bucket, vehicle flag. All arrays share one length and grow together.
     */
    private int[] ids = new int[256];
    private double[] xs = new double[256];
    private double[] zs = new double[256];
    private boolean[] seen = new boolean[256];
    private Handle[] te = new Handle[256];
    private byte[] bk = new byte[256];
    private boolean[] veh = new boolean[256];

    /**
     * Distinct track ranges seen so far; an entry whose range does not fit in the 64 buckets gets
     * bucket -1 and is bounded like a vehicle.
     */
    private final int[] distinct = new int[64];
    private int nDistinct;
    private int size;

    private long uses;
    private int rebuilds;
    /** Resyncs counted by {@link #noteResync}. */
    private int resyncs;

    /**
     * -2 means not computed yet, -1 means the registry walk failed; racing threads compute the
     * same value, so the volatile write needs no lock.
     */
    private static volatile int maxTypeBase = -2;

    public TrackIndex(final Thread owner) {
        this.owner = owner;
    }

    public int size() {
        return size;
    }

    public Thread owner() {
        return owner;
    }

    public static void resetCounters() {
        SERVED.set(0);
        SCANNED.set(0);
        CANDIDATES.set(0);
        REBUILDS.set(0);
        CHECKS.set(0);
        CHECK_FAILS.set(0);
        VERIFIED.set(0);
        ORDER_CHECKED.set(0);
        MISMATCHES.set(0);
        VEHICLE_MARKS.set(0);
    }

    /** Session end: clears the broken state; the counters are kept. */
    public static void sessionEnd() {
        broken = false;
        brokenWhy = "";
    }

    /** One-line summary of the counters; {@code MISMATCHES != 0} means verification fired. */
    public static String statsLine() {
        final long served = SERVED.get();
        return "entity track index: "
                + (broken ? "BROKEN (" + brokenWhy + "; the game's loop is used) " : "")
                + "served " + served
                + ", entries scanned " + SCANNED.get()
                + ", handed to the loop " + CANDIDATES.get()
                + (SCANNED.get() > 0 ? " (" + (CANDIDATES.get() * 1000 / SCANNED.get()) / 10.0 + " %)" : "")
                + ", rebuilds " + REBUILDS.get()
                + ", checks " + CHECKS.get() + " (failed " + CHECK_FAILS.get() + ")"
                + ", order proofs " + ORDER_CHECKED.get()
                + ", vehicle marks " + VEHICLE_MARKS.get()
                + ", verified " + VERIFIED.get()
                + ", MISMATCHES " + MISMATCHES.get();
    }

    /** Notes the brokenness of the feature; only the first cause counts, the rest is muted. */
    public static void markBroken(final String why) {
        if (!broken) {
            brokenWhy = why;
            broken = true;
            EvteTecOptimization.LOGGER.warn("[Structure OMG] entity_track_index: {} - the game's own tracking loop is used for the rest of this session", why);
        }
    }

    /** The key array of the map, or {@code null} for anything that is not the plain fastutil map. */
    public static int[] tableOf(final Object map) {
        // An exact class match, because a subclass may lay out or probe its table differently than
        // tablePos assumes.
        if (KEY_FIELD != null && map != null && map.getClass() == Int2ObjectOpenHashMap.class) {
            try {
                return (int[]) KEY_FIELD.get(map);
            } catch (final Throwable t) {
                return null;
            }
        }
        return null;
    }

    /** The table slot of the key, or {@code -1}. A mirror of fastutil's own open-addressing lookup. */
    private static int tablePos(final int[] key, final int id) {
        // The key array has one extra slot past the mask for the null key, so the mask is length -
        // 2; for a 1026-slot table, mask = 1024 - 1 = 1023 only if length - 2 is a power of two
        // minus one, which the mask arithmetic assumes.
        final int mask = key.length - 2;
        int pos = HashCommon.mix(id) & mask;
        int curr = key[pos];
        // Key 0 marks an empty slot, so an id of 0 can never be found; add rejects id 0 for this
        // reason.
        while (curr != 0) {
            if (curr == id) {
                return pos;
            }
            // Linear probing wraps through the mask, the same step fastutil uses; any difference
            // would break the order proof.
            pos = pos + 1 & mask;
            curr = key[pos];
        }
        return -1;
    }

    /** {@code 16 * max(clientTrackingRange)} over all entity types, in blocks; {@code -1} if it cannot be computed. */
    private static int maxTypeBase() {
        int m = maxTypeBase;
        if (m == -2) {
            try {
                int best = 0;
                for (final EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                    best = Math.max(best, type.clientTrackingRange());
                }
                // Ranges are in chunks, 16 blocks each; a largest range of 10 gives 160 blocks.
                m = best * 16;
            } catch (final Throwable t) {
                m = -1;
            }
            maxTypeBase = m;
        }
        return m;
    }

    /**
     * The bound used for vehicles and for entries without a range bucket: the largest type range,
     * scaled by the handle; unbounded if it cannot be computed. If an entity's effective range ever
     * exceeds its bound, {@link #check} marks the feature broken.
     */
    private static int scaledVehicleBound(final Handle h0) {
        final int m = maxTypeBase();
        return m < 0 ? Integer.MAX_VALUE : h0.evteTec$scaled(m);
    }

    /** {@code min(scaled, cap)} with a small safety margin. */
    private static double reach(final int scaled, final double cap) {
        // Example: scaled 160, cap 128 gives 128 * 1.000001 + 0.01, about 128.01, so an entity
        // exactly at the edge is never dropped by rounding.
        return Math.min(scaled, cap) * (1.0 + 1.0e-6) + 0.01;
    }

    private void grow() {
        final int n = xs.length * 2;
        ids = java.util.Arrays.copyOf(ids, n);
        xs = java.util.Arrays.copyOf(xs, n);
        zs = java.util.Arrays.copyOf(zs, n);
        seen = java.util.Arrays.copyOf(seen, n);
        te = java.util.Arrays.copyOf(te, n);
        bk = java.util.Arrays.copyOf(bk, n);
        veh = java.util.Arrays.copyOf(veh, n);
    }

    /** Adds an entity; {@code false} if it does not carry the hooks or has no id yet. */
    public boolean add(final Handle h) {
        final Entity e = h.evteTec$trackedEntity();
        if (!(e instanceof Slot s) || e.getId() == 0) {
            return false;
        }
        // Already attached here: adding again would create a second slot for the same entity.
        if (s.evteTec$trackIndex() == this) {
            return true;
        }
        if (size == xs.length) {
            grow();
        }
        final int slot = size++;
        ids[slot] = e.getId();
        xs[slot] = e.getX();
        zs[slot] = e.getZ();
        seen[slot] = h.evteTec$seenByAny();
        te[slot] = h;
        final int b = h.evteTec$trackRange();
        int k = -1;
        for (int j = 0; j < nDistinct; j++) {
            if (distinct[j] == b) {
                k = j;
                break;
            }
        }
        // With all 64 buckets taken, k stays -1 and the entry falls back to the vehicle bound.
        if (k < 0 && nDistinct < distinct.length) {
            distinct[nDistinct] = b;
            k = nDistinct++;
        }
        // Fits a byte because k is at most 63.
        bk[slot] = (byte) k;
        veh[slot] = e.isVehicle();
        // The backlink must be set last so the entity only points at a fully written slot.
        s.evteTec$trackAttach(this, slot);
        return true;
    }

    /** Marks an entry as a vehicle after it got a passenger; only allowed on the owner thread. */
    public void markVehicle(final int slot) {
        // The columns are unsynchronized, so a write from another thread would race with
        // candidates; the feature is switched off instead.
        if (Thread.currentThread() != owner) {
            markBroken("a tracked entity got a passenger on a thread other than the server thread");
        } else if (slot >= 0 && slot < size && !"novehicle".equals(PLANT)) {
            veh[slot] = true;
            VEHICLE_MARKS.incrementAndGet();
        }
    }

    /** Removes an entity (swap-with-last); the backlinks of the moved entity are restored. */
    public void remove(final Entity e) {
        if (!(e instanceof Slot s) || s.evteTec$trackIndex() != this) {
            return;
        }
        final int slot = s.evteTec$trackSlot();
        if (slot < 0 || slot >= size || te[slot] == null || te[slot].evteTec$trackedEntity() != e) {
            markBroken("an entity's slot does not match the index (" + slot + " of " + size + ")");
            return;
        }
        final int last = size - 1;
        // Swap-with-last keeps slots dense; the moved entity's backlink must be rewritten, or its
        // later moves would update the wrong slot.
        if (slot != last) {
            ids[slot] = ids[last];
            xs[slot] = xs[last];
            zs[slot] = zs[last];
            seen[slot] = seen[last];
            te[slot] = te[last];
            bk[slot] = bk[last];
            veh[slot] = veh[last];
            ((Slot) te[slot].evteTec$trackedEntity()).evteTec$trackAttach(this, slot);
        }
        // Cleared so the dropped handle is not kept reachable past size.
        te[last] = null;
        size = last;
        s.evteTec$trackAttach(null, -1);
    }

    /** Updates the stored horizontal position; only allowed on the owner thread. */
    public void onMove(final int slot, final double x, final double z) {
        if (Thread.currentThread() != owner) {
            markBroken("a tracked entity was moved by a thread other than the server thread");
        } else if (slot >= 0 && slot < size) {
            if ("nohook".equals(PLANT) || ("pos".equals(PLANT) && slot > 10 && slot % 7 == 3)) {
                return; // PLANT: lost moves
            }
            xs[slot] = x;
            zs[slot] = z;
        } else {
            markBroken("an entity carries a slot outside the index (" + slot + " of " + size + ")");
        }
    }

    /** Synchronizes the "seen by any player" state of an entry. */
    public void setSeen(final Entity e, final boolean value) {
        if (!(e instanceof Slot s) || s.evteTec$trackIndex() != this) {
            return;
        }
        final int slot = s.evteTec$trackSlot();
        if (slot >= 0 && slot < size && ("seen".equals(PLANT) && slot % 7 == 0)) {
            return; // PLANT: lost seen updates
        }
        if (slot >= 0 && slot < size) {
            seen[slot] = value;
        }
    }

    /** Detaches every index entry from its entity and empties the index. */
    public void detachAll() {
        // Only entities still attached to this index are detached, so an entity already moved to
        // another index keeps its link.
        for (int i = 0; i < size; i++) {
            final Handle h = te[i];
            if (h != null && h.evteTec$trackedEntity() instanceof Slot s && s.evteTec$trackIndex() == this) {
                s.evteTec$trackAttach(null, -1);
            }
            te[i] = null;
        }
        size = 0;
        nDistinct = 0;
    }

    /**
     * Rebuilds the columnar state from an iterator yielded by the game ({@code entityMap.values()}),
     * validating coverage and iteration order.
     */
    public boolean rebuild(final Iterator<?> values, final int expected, final int[] table) {
        detachAll();
        ++rebuilds;
        REBUILDS.incrementAndGet();
        // Repeated rebuilds mean the index keeps losing sync; past 8 the game's loop is used
        // instead.
        if (rebuilds > 8) {
            markBroken("the index had to be rebuilt more than 8 times");
            return false;
        }
        // The game's iterator must visit table slots in strictly descending order; candidates
        // relies on this to sort its output into the game's order.
        int prev = Integer.MAX_VALUE;
        while (values.hasNext()) {
            final Object o = values.next();
            if (!(o instanceof Handle h) || !add(h)) {
                markBroken("a tracker object or an entity does not carry the hooks of this mod");
                return false;
            }
            // ids[size - 1] is the entry add just appended.
            final int pos = tablePos(table, ids[size - 1]);
            if (pos < 0 || pos >= prev) {
                markBroken("the iteration order of the game's map is not the descending order of its table slots");
                return false;
            }
            prev = pos;
            ORDER_CHECKED.incrementAndGet();
        }
        // A smaller count means the iterator skipped entries the index would then never hand out.
        if (size != expected) {
            markBroken("the index has " + size + " entries, the game's map " + expected);
            return false;
        }
        return selfTestPosition();
    }

    /**
     * Re-sets the current position of one entity and checks that the move reached
     * {@link #onMove}; false means {@code Entity.setPosRaw} is not hooked.
     */
    private boolean selfTestPosition() {
        // Non-mob entities are probed first, mobs only if there is none.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < size; i++) {
                final Entity e = te[i].evteTec$trackedEntity();
                // Pass 0 skips mobs and pass 1 skips non-mobs; probing a mob first is avoided
                // where possible.
                if ((pass == 0) == (e instanceof Mob)) {
                    continue;
                }
                final double x = e.getX();
                final double y = e.getY();
                final double z = e.getZ();
                if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
                    continue; // NaN == NaN would fail the probe
                }
                // NaN cannot equal x, so only a hooked onMove can make the comparison pass; the
                // true values are restored either way.
                xs[i] = Double.NaN;
                zs[i] = Double.NaN;
                e.setPosRaw(x, y, z);
                final boolean ok = xs[i] == x && zs[i] == z;
                xs[i] = x;
                zs[i] = z;
                if (!ok) {
                    markBroken("Entity.setPosRaw is not hooked");
                    return false;
                }
                // One successful probe is enough; setPosRaw is hooked for all entities or none.
                return true;
            }
        }
        return true; // nothing to probe
    }

    /**
     * Equality that also treats two NaN values as equal, so an entity at a NaN position does not
     * fail the check.
     */
    private static boolean same(final double a, final double b) {
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    /** Compares the index with the entities' current state and checks the range bounds it relies on. */
    public boolean check() {
        CHECKS.incrementAndGet();
        // Bounds come from the first handle's scaling, assuming every handle scales alike.
        final int[] scaledOwn = new int[Math.max(1, nDistinct)];
        int scaledVeh = 0;
        if (size > 0) {
            final Handle h0 = te[0];
            for (int k = 0; k < nDistinct; k++) {
                scaledOwn[k] = h0.evteTec$scaled(distinct[k]);
            }
            scaledVeh = scaledVehicleBound(h0);
        }
        for (int i = 0; i < size; i++) {
            final Handle h = te[i];
            final Entity e = h == null ? null : h.evteTec$trackedEntity();
            // Any drift between a slot and its entity fails the check; a vehicle not flagged here
            // would be filtered by too small a reach.
            if (!(e instanceof Slot s)
                    || s.evteTec$trackIndex() != this || s.evteTec$trackSlot() != i
                    || ids[i] != e.getId() || seen[i] != h.evteTec$seenByAny()
                    || !same(xs[i], e.getX()) || !same(zs[i], e.getZ())
                    || (e.isVehicle() && !veh[i])) {
                CHECK_FAILS.incrementAndGet();
                return false;
            }
            // The same bucket choice as pick, so the bound checked is the one actually used for
            // filtering.
            final int bound = !veh[i] && bk[i] >= 0 ? scaledOwn[bk[i]] : scaledVeh;
            if (h.evteTec$effectiveRange() > bound) {
                // the range changed after the entry was added: the reach the index uses no longer holds
                CHECK_FAILS.incrementAndGet();
                markBroken("an entity's effective tracking range exceeds the bound the index relies on (another mod changes it?)");
                return false;
            }
        }
        return true;
    }

    /** Schedule gate: every call of the first 40, then every 64th. */
    public boolean checkDue() {
        final long n = uses++;
        // Example: calls 0 to 39 all check, then 64, 128, 192 and so on.
        return n < 40 || (n & 63) == 0;
    }

    /** Counts a resync and returns the total so far. */
    public int noteResync() {
        return ++resyncs;
    }

    /**
     * The entries that may concern the player, in the iteration order of the game's map, followed
     * (when verifying) by the rest; {@code null} if the index turned out to be broken.
     */
    public ObjectIterator<Object> candidates(
            final ServerPlayer player,
            final double cap,
            final boolean verify,
            final int[] table,
            final Iterator<?> gameOrder
    ) {
        final int n = size;
        final double px = player.getX();
        final double pz = player.getZ();
        final double[] reachOwn = new double[Math.max(1, nDistinct)];
        // Used as-is only when the index is empty; otherwise replaced by the scaled vehicle bound
        // below.
        double reachVeh = cap * (1.0 + 1.0e-6) + 0.01;
        if (n > 0) {
            final Handle h0 = te[0];
            // PLANT: halve the reach of the range buckets
            final double shrink = "range".equals(PLANT) ? 0.5 : 1.0;
            for (int k = 0; k < nDistinct; k++) {
                reachOwn[k] = reach(h0.evteTec$scaled(distinct[k]), cap) * shrink;
            }
            reachVeh = reach(scaledVehicleBound(h0), cap);
        }
        int self = -1;
        // The player's own entry is always picked so the game's loop still sees it.
        if (player instanceof Slot ps && ps.evteTec$trackIndex() == this) {
            self = ps.evteTec$trackSlot();
        }
        // Two passes over pick: the first only counts, so the key and rest arrays can be sized
        // exactly.
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (pick(i, px, pz, reachOwn, reachVeh, self)) {
                k++;
            }
        }
        final long[] keys = new long[k];
        final Object[] rest = verify ? new Object[n - k] : null;
        int c = 0;
        int r = 0;
        for (int i = 0; i < n; i++) {
            if (pick(i, px, pz, reachOwn, reachVeh, self)) {
                // sort key: descending table position in the high bits, the slot in the low bits
                final int pos = tablePos(table, ids[i]);
                if (pos < 0) {
                    markBroken("an indexed entity is not in the game's map");
                    return null;
                }
                // Integer.MAX_VALUE - pos turns an ascending sort into descending table slots,
                // matching the game's order; the low 32 bits carry the slot, which is never
                // negative.
                keys[c++] = ((long) (Integer.MAX_VALUE - pos) << 32) | i;
            } else if (rest != null) {
                rest[r++] = te[i];
            }
        }
        Arrays.sort(keys);
        final Object[] cand = new Object[k];
        for (int j = 0; j < k; j++) {
            cand[j] = te[(int) (keys[j] & 0xFFFFFFFFL)];
        }
        if ("order".equals(PLANT) && k > 1) {
            final Object t = cand[0];
            cand[0] = cand[1];
            cand[1] = t; // PLANT: a wrong candidate order
        }
        if (verify && !verifyOrder(cand, table, gameOrder)) {
            return null;
        }
        SERVED.incrementAndGet();
        SCANNED.addAndGet(n);
        CANDIDATES.addAndGet(k);
        return new CandidateIterator(cand, rest, player);
    }

    /** Checks that the candidates appear, in this order, in the game's own iteration. */
    private boolean verifyOrder(final Object[] cand, final int[] table, final Iterator<?> gameOrder) {
        int j = 0;
        int seenInOrder = 0;
        while (gameOrder.hasNext()) {
            final Object o = gameOrder.next();
            // A subsequence match: the game's iteration also yields the left-out entries, which
            // are skipped.
            if (j < cand.length && cand[j] == o) {
                j++;
                seenInOrder++;
            }
        }
        ORDER_CHECKED.addAndGet(seenInOrder);
        if (j != cand.length) {
            MISMATCHES.incrementAndGet();
            EvteTecOptimization.LOGGER.error("[Structure OMG] entity_track_index MISMATCH: the candidates are not in the order of the game's own loop ({} of {} found in order)", j, cand.length);
            markBroken("a mismatch against the game's loop order");
            return false;
        }
        return true;
    }

    private boolean pick(final int i, final double px, final double pz, final double[] reachOwn,
                         final double reachVeh, final int self) {
        // A seen entry may need removal from a player's view, so it cannot be filtered by
        // distance.
        if (seen[i]) {
            // entries seen by any player are always handed to the loop
            return !"cand".equals(PLANT) || i % 5 != 0;
        }
        if (i == self) {
            // the player's own entry
            return true;
        }
        final double r = !veh[i] && bk[i] >= 0 ? reachOwn[bk[i]] : reachVeh;
        // A square test on x and z only; the reach is never smaller than the circular range.
        return !(Math.abs(xs[i] - px) > r || Math.abs(zs[i] - pz) > r);
    }

    /** Hooks a tracker object carries. */
    public interface Handle {
        Entity evteTec$trackedEntity();

        boolean evteTec$seenByAny();

        boolean evteTec$seenBy(ServerPlayer player);

        int evteTec$trackRange();

        int evteTec$scaled(int range);

        int evteTec$effectiveRange();
    }

    /** Hooks an entity carries: the index and slot it is attached to. */
    public interface Slot {
        TrackIndex evteTec$trackIndex();

        int evteTec$trackSlot();

        void evteTec$trackAttach(TrackIndex index, int slot);
    }

    /**
     * Yields the candidates, then the rest; for each entry of the rest, checks after the game's
     * loop handled it that its {@code seenBy} state for the player did not change.
     */
    private static final class CandidateIterator implements ObjectIterator<Object> {
        private final Object[] cand;
        private final Object[] rest;
        private final ServerPlayer player;
        private int ci;
        private int ri;
        /**
         * The left-out entry just returned; its seenBy state is compared on the next hasNext or
         * next call, after the game's loop has processed it.
         */
        private Handle pending;
        private boolean pendingBefore;

        CandidateIterator(final Object[] cand, final Object[] rest, final ServerPlayer player) {
            this.cand = cand;
            this.rest = rest;
            this.player = player;
        }

        private void checkPending() {
            final Handle h = pending;
            if (h == null) {
                return;
            }
            pending = null;
            try {
                VERIFIED.incrementAndGet();
                if (h.evteTec$seenBy(player) != pendingBefore) {
                    MISMATCHES.incrementAndGet();
                    final Entity e = h.evteTec$trackedEntity();
                    EvteTecOptimization.LOGGER.error("[Structure OMG] entity_track_index MISMATCH: the game's updatePlayer changed the state of {} (player {}, seen before: {}) although the index had left it out",
                            e, player.getName().getString(), pendingBefore);
                    markBroken("a mismatch against the game's loop");
                }
            } catch (final Throwable t) {
                markBroken("the verification failed: " + t);
            }
        }

        @Override
        public boolean hasNext() {
            checkPending();
            // Entries already handed out are checked on this call, so a final hasNext also
            // verifies the last entry of the rest.
            return ci < cand.length || (rest != null && ri < rest.length);
        }

        @Override
        public Object next() {
            checkPending();
            if (ci < cand.length) {
                return cand[ci++];
            }
            if (rest != null && ri < rest.length) {
                final Handle h = (Handle) rest[ri++];
                pending = h;
                try {
                    pendingBefore = h.evteTec$seenBy(player);
                } catch (final Throwable t) {
                    // On failure nothing is pending, so checkPending does not compare against a
                    // stale pendingBefore.
                    pending = null;
                    markBroken("the verification failed: " + t);
                }
                return h;
            }
            throw new NoSuchElementException();
        }
    }

}
