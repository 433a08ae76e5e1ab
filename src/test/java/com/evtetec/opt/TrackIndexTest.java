package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The tracked-entity index hands a player only the trackers that may concern it, in the game's order. */
class TrackIndexTest {

    @AfterEach
    void session() {
        TrackIndex.sessionEnd();
    }

    @Test
    void onlyNearOrSeenTrackersAreCandidatesAndMovesAreFollowed() {
        Int2ObjectOpenHashMap<Object> map = new Int2ObjectOpenHashMap<>();
        List<Tracker> all = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            Tracker t = new Tracker(new Tracked(i, i % 4 == 0 ? 2000 : 10 * i), i == 7 || i == 8, 80);
            map.put(i, t);
            all.add(t);
        }
        TrackIndex index = new TrackIndex(Thread.currentThread());
        int[] table = TrackIndex.tableOf(map);
        assertTrue(index.rebuild(map.values().iterator(), map.size(), table));
        assertTrue(index.check());

        ServerPlayer player = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "p"), null);
        assertEquals(expected(map, player.getX(), 80), walk(index.candidates(player, 1000, false, table, null)));

        Tracked far = all.get(3).entity; // id 4, at x 2000
        far.setPosRaw(50, 64, 0);
        assertTrue(index.check());
        List<Object> near = walk(index.candidates(player, 1000, false, table, null));
        assertTrue(near.contains(all.get(3)));
        assertEquals(expected(map, player.getX(), 80), near);
    }

    /** The game's order, filtered: trackers within range or already seen. */
    private static List<Object> expected(Int2ObjectOpenHashMap<Object> map, double px, int range) {
        List<Object> out = new ArrayList<>();
        for (Object o : map.values()) {
            Tracker t = (Tracker) o;
            if (t.seen || Math.abs(t.entity.getX() - px) <= range) out.add(t);
        }
        return out;
    }

    private static List<Object> walk(Iterator<Object> it) {
        List<Object> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    /** An entity as the mod's entity mixins leave it: attached to a slot, its moves reported. */
    private static final class Tracked extends Entity implements TrackIndex.Slot {
        private TrackIndex index;
        private int slot = -1;

        Tracked(int id, double x) {
            this.id = id;
            setPosRaw(x, 64, 0);
        }

        @Override
        public void setPosRaw(double x, double y, double z) {
            super.setPosRaw(x, y, z);
            if (index != null) index.onMove(slot, x, z);
        }

        @Override public TrackIndex evteTec$trackIndex() { return index; }

        @Override public int evteTec$trackSlot() { return slot; }

        @Override
        public void evteTec$trackAttach(TrackIndex index, int slot) {
            this.index = index;
            this.slot = slot;
        }
    }

    /** A tracker as the mod's tracker mixin leaves it. */
    private record Tracker(Tracked entity, boolean seen, int range) implements TrackIndex.Handle {
        @Override public Entity evteTec$trackedEntity() { return entity; }

        @Override public boolean evteTec$seenByAny() { return seen; }

        @Override public boolean evteTec$seenBy(ServerPlayer player) { return seen; }

        @Override public int evteTec$trackRange() { return range; }

        @Override public int evteTec$scaled(int r) { return r; }

        @Override public int evteTec$effectiveRange() { return range; }
    }
}
