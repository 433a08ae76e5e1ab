package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Cleans up mobs that were left behind in chunks that no longer entity-tick.
 *
 * <p>A mob becomes a candidate when its chunk has not been entity-ticking for at least the grace period, its category
 * is not persistent and its type's namespace is on the {@code mods} allow list. A candidate is removed only when
 * {@link #decide(Probe)} finds no keep reason: not persistent, not named, not leashed, not riding or carrying
 * passengers, no scoreboard tags, not owned, not hurt, not engaged, no protected gear, no player within its despawn
 * distance, not kept by {@link Mob#removeWhenFarAway(double)}, not near a remembered death or respawn location, not
 * near a spawner (when {@code keep_spawner_areas} is on) and not in or near a {@link Structure}.</p>
 *
 * <p>Removal always goes through {@link Mob#checkDespawn()}; a mob that survives it is remembered as refused and
 * skipped until the next flush. In dry-run mode nothing is removed, would-be removals are only counted.</p>
 *
 * <p>Config (under universal.*): far_mob_cleanup (on/off); far_mob_cleanup.dry_run; far_mob_cleanup.grace_minutes
 * (default 1, range 0..1440), overridden by far_mob_cleanup.grace_seconds (range 0..86400) when present;
 * far_mob_cleanup.keep_radius (default 96, range 16..512), the radius around death and respawn locations inside which
 * mobs are kept; far_mob_cleanup.max_per_scan (default 256, range 1..5000) removals per level per scan;
 * far_mob_cleanup.keep_spawner_areas (default true); far_mob_cleanup.mods (default minecraft,friendsandfoes), the
 * entity namespaces that may be removed, {@code *} allows every namespace.</p>
 */
public final class FarMobJanitor {

    /** Outcome of one probe. Everything but {@link #REMOVE} is a keep reason; the first match is recorded. */
    public enum Verdict {
        REMOVE,
        /** Persistence-required / custom-persistence mob, or a boss. */
        KEEP_PERSISTENT,
        /** Named mob. */
        KEEP_NAMED,
        KEEP_LEASHED,
        KEEP_LINKED,
        KEEP_TAGGED,
        KEEP_OWNED,
        KEEP_WOUNDED,
        KEEP_ENGAGED,
        /** Wears or holds protected gear (see {@link #gearProtected}). */
        KEEP_GEAR,
        KEEP_NEAR_PLAYER,
        /** Vanilla's own distance rules protect it ({@link Mob#removeWhenFarAway(double)} says keep). */
        KEEP_VANILLA,
        KEEP_ZONE,
        KEEP_SPAWNER,
        KEEP_STRUCTURE,
        /** Chunk not entity-ticking, but not yet for the full grace period. */
        KEEP_GRACE
    }

    /**
     * Everything one decision needs about one mob. The live probe fills this from the entity and its surroundings,
     * so every protection is a plain boolean.
     */
    public interface Probe {
        boolean persistent();

        boolean named();

        boolean leashed();

        /** Riding something or carrying passengers. */
        boolean linked();

        /** Carries at least one scoreboard tag (quest markers, mod plumbing, ...), unknown semantics, leave it. */
        boolean tagged();

        /** Tamed / owned ({@link OwnableEntity#getOwnerReference()} present). */
        boolean owned();

        /** Damaged (health below max). */
        boolean wounded();

        /** Currently targeting something or has a recorded attacker. */
        boolean engaged();

        /** Worn or held items that are preserved or always drop. */
        boolean gear();

        /** No player found, or the nearest player is within this mob's despawn distance. */
        boolean nearPlayer();

        /** {@code !removeWhenFarAway(d)} for the distance to the nearest player: a protected vanilla class. */
        boolean vanillaKeeps();

        /** Inside the keep radius around a remembered death or respawn location. */
        boolean inKeepZone();

        /** In a chunk with a spawner or trial spawner, or next to one, when enabled. */
        boolean inSpawnerArea();

        /** Inside a structure bounding box plus a margin. */
        boolean inStructure();
    }

    /** The safety contract as a pure decision. Order matters only for the diagnostics; any keep reason spares the mob. */
    public static Verdict decide(Probe p) {
        if (p.persistent()) return Verdict.KEEP_PERSISTENT;
        if (p.named()) return Verdict.KEEP_NAMED;
        if (p.leashed()) return Verdict.KEEP_LEASHED;
        if (p.linked()) return Verdict.KEEP_LINKED;
        if (p.tagged()) return Verdict.KEEP_TAGGED;
        if (p.owned()) return Verdict.KEEP_OWNED;
        if (p.wounded()) return Verdict.KEEP_WOUNDED;
        if (p.engaged()) return Verdict.KEEP_ENGAGED;
        if (p.gear()) return Verdict.KEEP_GEAR;
        if (p.nearPlayer()) return Verdict.KEEP_NEAR_PLAYER;
        if (p.vanillaKeeps()) return Verdict.KEEP_VANILLA;
        if (p.inKeepZone()) return Verdict.KEEP_ZONE;
        if (p.inSpawnerArea()) return Verdict.KEEP_SPAWNER;
        if (p.inStructure()) return Verdict.KEEP_STRUCTURE;
        return Verdict.REMOVE;
    }

    // --- config, loaded from universal.* by reload() ---------------------------------------------------------

    /** far_mob_cleanup. Master switch. */
    public static volatile boolean enabled;
    /** far_mob_cleanup.dry_run. Judge and count, remove nothing. */
    public static volatile boolean dryRun;
    private static volatile int graceTicks = 1200;
    private static volatile int keepRadius = 96;
    private static volatile int maxPerScan = 256;
    private static volatile Set<String> namespaces = Set.of("minecraft", "friendsandfoes");
    private static volatile boolean allNamespaces;
    /** far_mob_cleanup.keep_spawner_areas. Keep chunks with spawners plus the one-chunk ring. */
    private static volatile boolean keepSpawnerAreas = true;

    /** Scan cadence in server ticks (5 s). */
    static final int SCAN_INTERVAL = 100;

    /** How long a chunk's spawner-presence answer is reused, in game ticks. */
    private static final long SPAWNER_RECHECK = 12_000;
    /** Size at which the per-level spawner cache is flushed. */
    private static final int CACHE_MAX = 40_000;
    /** Margin around structure boxes, in blocks. */
    private static final int STRUCTURE_MARGIN = 16;
    /** Death and respawn zones expire after this many ticks (7 game days). */
    private static final long ZONE_LIFETIME = 168_000;
    /** Hard cap on remembered zones; the oldest go first. */
    private static final int ZONES_MAX = 512;
    /** Size at which a level's remembered refusal and dry-run ids are flushed. */
    private static final int REFUSED_MAX = 20_000;

    /** Slot array once, slot classes are fixed by the vanilla enum. */
    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();

    // --- counters and the decision profile --------------------------------------------------------------------
    private static final AtomicLong SCANS = new AtomicLong();
    /** Non-persistent mobs of an allowed namespace looked at since startup. */
    private static final AtomicLong SEEN = new AtomicLong();
    private static final AtomicLong REMOVED = new AtomicLong();
    /** Dry-run equivalent of REMOVED, deduplicated across scans. */
    private static final AtomicLong WOULD_REMOVE = new AtomicLong();
    /** checkDespawn left the mob alive; retried after the next refusal flush. */
    private static final AtomicLong REFUSED = new AtomicLong();
    private static final AtomicLong ERRORS = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();
    private static final AtomicLong MAX_SCAN_NANOS = new AtomicLong();
    private static final AtomicLongArray VERDICTS = new AtomicLongArray(Verdict.values().length);
    private static final Map<String, AtomicLong> BY_TYPE = new ConcurrentHashMap<>();

    public static void resetCounters() {
        SCANS.set(0);
        SEEN.set(0);
        REMOVED.set(0);
        WOULD_REMOVE.set(0);
        REFUSED.set(0);
        ERRORS.set(0);
        NANOS.set(0);
        MAX_SCAN_NANOS.set(0);
        for (int i = 0; i < VERDICTS.length(); i++) VERDICTS.set(i, 0);
        BY_TYPE.clear();
    }

    /** Reloads the config values from universal.*. */
    public static void reload() {
        enabled = OmgOpt.configMaster()
                && TickBudget.configBool("universal.far_mob_cleanup", false);
        dryRun = TickBudget.configBool("universal.far_mob_cleanup.dry_run", false);
        // A default of -1 means grace_seconds is absent; any value of zero or more wins over
        // grace_minutes, and zero makes a chunk eligible on the second round that sees it frozen.
        int graceSec = TickBudget.configInt("universal.far_mob_cleanup.grace_seconds", -1);
        if (graceSec >= 0) {
            // Seconds become ticks at 20 per second and are clamped to 0..86400 first, so 90
            // seconds gives 1800 ticks and the product never overflows an int (86400 * 20 =
            // 1,728,000).
            graceTicks = Math.max(0, Math.min(86_400, graceSec)) * 20;
        } else {
            int graceMin = TickBudget.configInt("universal.far_mob_cleanup.grace_minutes", 1);
            // Minutes become ticks at 1200 per minute after clamping to 0..1440, so the default 1
            // gives 1200 ticks and the largest value gives 1,728,000.
            graceTicks = Math.max(0, Math.min(1440, graceMin)) * 1200;
        }
        keepRadius = Math.max(16, Math.min(512,
                TickBudget.configInt("universal.far_mob_cleanup.keep_radius", 96)));
        maxPerScan = Math.max(1, Math.min(5_000,
                TickBudget.configInt("universal.far_mob_cleanup.max_per_scan", 256)));
        keepSpawnerAreas = TickBudget.configBool("universal.far_mob_cleanup.keep_spawner_areas", true);
        String mods = TickBudget.config("universal.far_mob_cleanup.mods");
        Set<String> ns = new HashSet<>();
        boolean all = false;
        // Commas, semicolons and spaces all separate entries; a null or blank setting falls back
        // to the default list.
        for (String s : (mods == null || mods.isBlank() ? "minecraft,friendsandfoes" : mods).split("[,; ]+")) {
            String t = s.trim().toLowerCase(Locale.ROOT);
            if (t.equals("*")) all = true;
            else if (!t.isEmpty()) ns.add(t);
        }
        // An entry list of only "*" leaves the set empty, so the default list is stored, but
        // allNamespaces makes the set irrelevant.
        namespaces = ns.isEmpty() ? Set.of("minecraft", "friendsandfoes") : ns;
        allNamespaces = all;
        // The memoized per-type answers depend on the namespace set just replaced, so they must be
        // dropped here.
        NAMESPACE_OK.clear();
    }

    /** off / dry-run / on, as shown in the status report. */
    public static String stateWord() {
        return !enabled ? "off" : (dryRun ? "dry-run" : "on");
    }

    // --- runtime state ------------------------------------------------------------------------------------------

    /** Per-level tracking across scan rounds. Touched only on the server thread. */
    private static final class LevelState {
        /** ChunkPos.pack to the game time the chunk was first seen not entity-ticking. */
        final Long2LongOpenHashMap frozenSince = new Long2LongOpenHashMap();
        /** Scratch for the per-round purge of frozenSince after the entity walk. */
        final LongOpenHashSet seen = new LongOpenHashSet();
        /** ChunkPos.pack to spawner present, with a bounded TTL recheck. */
        final Long2BooleanOpenHashMap spawnerChunk = new Long2BooleanOpenHashMap();
        final Long2LongOpenHashMap spawnerChecked = new Long2LongOpenHashMap();
        /** idKey of mobs whose checkDespawn refused since the last flush. */
        final LongOpenHashSet refused = new LongOpenHashSet();
        /** idKeys already counted as would-remove in dry run. */
        final LongOpenHashSet dryCounted = new LongOpenHashSet();
        boolean failed;
    }

    /** A remembered death or respawn spot with the game time it was noted. */
    private record Zone(GlobalPos pos, long gameTime) {}

    private static final Map<ServerLevel, LevelState> STATES = new WeakHashMap<>();
    private static final Map<EntityType<?>, Boolean> NAMESPACE_OK = new IdentityHashMap<>();

    /**
     * Last seen death location and respawn location per online player, so each new one is added as a zone once
     * (see {@link #noteZones}).
     */
    private static final Map<UUID, GlobalPos[]> LAST_SEEN = new HashMap<>();

    private static final List<Zone> ZONES = new ArrayList<>();
    /** Set once the config has been read on the first tick. */
    private static boolean initialized;

    /** Drops all runtime state; the next tick reads the config again. */
    public static void shutdown() {
        STATES.clear();
        NAMESPACE_OK.clear();
        LAST_SEEN.clear();
        ZONES.clear();
        initialized = false;
    }

    /** A player left the server: their zones stay, only the per-player bookkeeping goes. */
    public static void onPlayerLeave(UUID uuid) {
        if (uuid != null) LAST_SEEN.remove(uuid);
    }

    /** Namespace gate, memoized per entity type. */
    private static boolean namespaceAllowed(EntityType<?> type) {
        if (allNamespaces) return true;
        Boolean ok = NAMESPACE_OK.get(type);
        if (ok == null) {
            ok = namespaces.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace());
            NAMESPACE_OK.put(type, ok);
        }
        return ok;
    }

    /** Compact key from the entity's UUID. */
    private static long idKey(Entity e) {
        UUID u = e.getUUID();
        // Mixes both UUID halves into one long for the primitive sets; two different mobs could
        // collide on the same key, which only makes a mob skipped or counted once too few.
        return u.getMostSignificantBits() * 31L + u.getLeastSignificantBits();
    }

    // --- hooks ---------------------------------------------------------------------------------------------

    /** Called every server tick; scans every {@link #SCAN_INTERVAL} ticks while players are online. */
    public static void tick(MinecraftServer server) {
        try {
            if (!initialized) {
                initialized = true;
                reload();
            }
            if (!enabled) {
                // Turning the feature off drops the per-level stamps and zones, so re-enabling
                // starts every chunk's grace period again rather than reusing old stamps.
                if (!STATES.isEmpty() || !ZONES.isEmpty()) {
                    STATES.clear();
                    ZONES.clear();
                    LAST_SEEN.clear();
                }
                return;
            }
            // Runs only on tick counts divisible by 100, so a scan happens at most every 5
            // seconds.
            if (server.getTickCount() % SCAN_INTERVAL != 0) return;
            // With nobody online no zones can be refreshed and nothing is scanned; stamps kept in
            // STATES stay as they are until a level scan clears them.
            if (server.getPlayerList().getPlayerCount() == 0) return;
            boolean zonesOk = noteZones(server);
            for (ServerLevel level : server.getAllLevels()) {
                LevelState st = STATES.computeIfAbsent(level, l -> new LevelState());
                // A level that threw once stays skipped until shutdown() drops STATES; the flag is
                // never reset otherwise.
                if (st.failed) continue;
                long s0 = System.nanoTime();
                try {
                    scan(level, st, zonesOk);
                } catch (Throwable t) {
                    st.failed = true;
                    ERRORS.incrementAndGet();
                    EvteTecOptimization.LOGGER.warn(
                            "[Structure OMG] far mob janitor switched off for {} after an error",
                            level.dimension(), t);
                }
                long dt = System.nanoTime() - s0;
                NANOS.addAndGet(dt);
                // Time is recorded even for a scan that threw, so the mean and longest figures
                // include failed rounds.
                MAX_SCAN_NANOS.accumulateAndGet(dt, Math::max);
            }
        } catch (Throwable t) {
            ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG] far mob janitor: error in the tick hook, skipping this tick", t);
        }
    }

    /**
     * Refreshes the live death/respawn zones. Returns false when the reads fail, in which case the round removes
     * nothing: a half-blind keep-zone check is exactly what the safety contract forbids.
     */
    private static boolean noteZones(MinecraftServer server) {
        try {
            long now = server.overworld().getGameTime();
            Set<UUID> onlineUuids = new HashSet<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                onlineUuids.add(p.getUUID());
                GlobalPos[] last = LAST_SEEN.computeIfAbsent(p.getUUID(), u -> new GlobalPos[2]);
                GlobalPos death = p.getLastDeathLocation().orElse(null);
                // A zone is added only when the location differs from the last one seen for that
                // player, so an unchanged death spot does not fill ZONES on every round.
                if (death != null && !death.equals(last[0])) {
                    last[0] = death;
                    ZONES.add(new Zone(death, now));
                }
                ServerPlayer.RespawnConfig rc = p.getRespawnConfig();
                GlobalPos spawn = rc == null ? null : rc.respawnData().globalPos();
                if (spawn != null && !spawn.equals(last[1])) {
                    last[1] = spawn;
                    ZONES.add(new Zone(spawn, now));
                }
            }
            // Zones of disconnected players stay until ZONE_LIFETIME runs out; only their bookkeeping goes.
            LAST_SEEN.keySet().removeIf(u -> !onlineUuids.contains(u));
            // Zones older than ZONE_LIFETIME are dropped by overworld game time, which is also the
            // time every zone was stamped with.
            ZONES.removeIf(z -> now - z.gameTime() > ZONE_LIFETIME);
            while (ZONES.size() > ZONES_MAX) ZONES.remove(0);
            return true;
        } catch (Throwable t) {
            ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG] far mob janitor: could not read the players' death/respawn locations,"
                            + " no removal this scan", t);
            return false;
        }
    }

    // --- the scan, main thread ------------------------------------------------------------------------

    /** One level, one round. Level state is only read here; removal goes through the mob's own checkDespawn. */
    private static void scan(ServerLevel level, LevelState st, boolean zonesOk) {
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            // Level empty: stamps lose their meaning, the next arrival must not instantly qualify old frozen chunks.
            st.frozenSince.clear();
            return;
        }
        SCANS.incrementAndGet();
        long now = level.getGameTime();
        final int grace = graceTicks;
        final long r = keepRadius;
        // keepRadius is at most 512, so the square stays small; it is held in a long to match the
        // long distance sums in inKeepZone.
        final long rSq = r * r;
        // Only this level's zones matter for the radius test.
        List<BlockPos> zones = new ArrayList<>();
        // Zones are filtered to this dimension before the walk, so the per-mob test only compares
        // block positions.
        for (Zone z : ZONES) if (z.pos().dimension().equals(level.dimension())) zones.add(z.pos().pos());
        // Flushes of the remembered refusals: every 1200 game ticks (a mob may have become unprotected meanwhile),
        // or as a memory cap.
        if (now % 1200 < SCAN_INTERVAL || st.refused.size() > REFUSED_MAX) st.refused.clear();
        // The dry-run dedup is reset outside dry run and at the size cap.
        if (st.dryCounted.size() > REFUSED_MAX || !dryRun) st.dryCounted.clear();
        st.seen.clear();
        // One entity-ticking check per chunk per round.
        Long2BooleanOpenHashMap ticking = new Long2BooleanOpenHashMap();
        List<Mob> victims = new ArrayList<>();
        long seenMobs = 0;
        for (Entity e : level.getAllEntities()) {
            if (!(e instanceof Mob mob) || e.isRemoved()) continue;
            MobCategory cat = e.getType().getCategory();
            if (cat.isPersistent()) continue;
            if (!namespaceAllowed(e.getType())) continue;
            seenMobs++;
            long key = mob.chunkPosition().pack();
            boolean isTicking;
            // Many mobs share a chunk; the cached answer makes one isPositionEntityTicking call
            // per chunk per round.
            if (ticking.containsKey(key)) {
                isTicking = ticking.get(key);
            } else {
                isTicking = level.isPositionEntityTicking(mob.blockPosition());
                ticking.put(key, isTicking);
            }
            // Every chunk holding a candidate is marked, ticking or not, so the purge after the
            // walk keeps only stamps of chunks still holding candidates.
            st.seen.add(key);
            if (isTicking) {
                // Ticking again: the frozen episode (if any) is over.
                st.frozenSince.remove(key);
                continue;
            }
            long since = st.frozenSince.getOrDefault(key, Long.MIN_VALUE);
            if (since == Long.MIN_VALUE) {
                // The first frozen sighting only stamps the chunk; a mob is never judged on the
                // round its chunk is first seen frozen.
                st.frozenSince.put(key, now);
                count(Verdict.KEEP_GRACE);
                continue;
            }
            if (now - since < grace) {
                count(Verdict.KEEP_GRACE);
                continue;
            }
            // A mob that refused checkDespawn is skipped without being judged, so it adds no
            // verdict to the profile until the refusal set is flushed.
            if (st.refused.contains(idKey(mob))) continue;
            Verdict v = decide(new MobProbe(level, st, mob, cat, zones, rSq, now));
            count(v);
            // Verdicts are still counted past the cap; only the victim list stops growing at
            // maxPerScan.
            if (v == Verdict.REMOVE && victims.size() < maxPerScan) victims.add(mob);
        }
        SEEN.addAndGet(seenMobs);
        // Purge stamps of vanished chunks after the whole walk (not during it: a second mob in a chunk visited
        // first must still see the stamp of the first one).
        LongIterator frozenIt = st.frozenSince.keySet().iterator();
        while (frozenIt.hasNext()) if (!st.seen.contains(frozenIt.nextLong())) frozenIt.remove();

        // Failed zone reads mean the keep-zone test had no fresh data, so nothing is removed or
        // counted as would-remove this round.
        if (victims.isEmpty() || !zonesOk) return;
        if (dryRun) {
            // Only the first round that picks a mob counts it, so a mob that stays a victim across
            // scans adds one to WOULD_REMOVE.
            for (Mob mob : victims) if (st.dryCounted.add(idKey(mob))) WOULD_REMOVE.incrementAndGet();
            return;
        }
        Map<String, Integer> byType = new TreeMap<>();
        int removed = 0;
        for (Mob mob : victims) {
            // A victim may have been removed between the walk and this loop.
            if (mob.isRemoved()) continue;
            // The type id is read before checkDespawn, since the mob may be gone afterwards.
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
            // The mob's own despawn check has the last word; the janitor never discards a mob
            // directly.
            mob.checkDespawn();
            if (mob.isRemoved()) {
                removed++;
                byType.merge(id, 1, Integer::sum);
                BY_TYPE.computeIfAbsent(id, k -> new AtomicLong()).incrementAndGet();
            } else {
                REFUSED.incrementAndGet();
                st.refused.add(idKey(mob));
            }
        }
        REMOVED.addAndGet(removed);
        if (removed > 0) {
            EvteTecOptimization.LOGGER.info(
                    "[Structure OMG] far mob janitor: removed {} mobs left behind in {} ({})",
                    removed, level.dimension(), byType);
        }
    }

    private static void count(Verdict v) {
        VERDICTS.incrementAndGet(v.ordinal());
    }

    /**
     * The live probe. Computes the expensive questions lazily and at most once per mob (nearest player first: its
     * distance answers both the near-player and the vanilla questions).
     */
    private static final class MobProbe implements Probe {
        private final ServerLevel level;
        private final LevelState st;
        private final long now;
        private final Mob mob;
        private final MobCategory cat;
        private final List<BlockPos> zones;
        private final long rSq;

        /** Squared distance to the nearest player in the dimension, -1 = no player found. */
        private double distSq = -1;
        private boolean distKnown;

        MobProbe(ServerLevel level, LevelState st, Mob mob, MobCategory cat, List<BlockPos> zones, long rSq,
                 long now) {
            this.level = level;
            this.st = st;
            this.now = now;
            this.mob = mob;
            this.cat = cat;
            this.zones = zones;
            this.rSq = rSq;
        }

        @Override
        public boolean persistent() {
            return mob.isPersistenceRequired() || mob.requiresCustomPersistence()
                    // Bosses are kept explicitly.
                    || mob instanceof EnderDragon
                    || mob instanceof WitherBoss;
        }

        @Override
        public boolean named() {
            return mob.hasCustomName();
        }

        @Override
        public boolean leashed() {
            return mob.isLeashed();
        }

        @Override
        public boolean linked() {
            return mob.isPassenger() || mob.isVehicle();
        }

        @Override
        public boolean tagged() {
            return !mob.entityTags().isEmpty();
        }

        @Override
        public boolean owned() {
            return mob instanceof OwnableEntity o && o.getOwnerReference() != null;
        }

        @Override
        public boolean wounded() {
            return mob.getHealth() < mob.getMaxHealth();
        }

        @Override
        public boolean engaged() {
            return mob.getTarget() != null || mob.getLastHurtByMob() != null;
        }

        @Override
        public boolean gear() {
            for (EquipmentSlot slot : SLOTS) {
                if (!mob.getItemBySlot(slot).isEmpty()) {
                    if (gearProtected(mob.getDropChances().byEquipment(slot), mob.getDropChances().isPreserved(slot)))
                        return true;
                }
            }
            return false;
        }

        private void measure() {
            if (!distKnown) {
                distKnown = true;
                // A negative range asks for the nearest player at any distance.
                Player nearest = level.getNearestPlayer(mob, -1.0);
                // -1 marks "no player"; squared distances are never negative, so the sign tells
                // the two cases apart.
                distSq = nearest == null ? -1.0 : mob.distanceToSqr(nearest);
            }
        }

        @Override
        public boolean nearPlayer() {
            measure();
            int i = cat.getDespawnDistance();
            // No player counts as near, so a level without a measurable player keeps all its mobs.
            return distSq < 0 || distSq <= (double) i * i;
        }

        @Override
        public boolean vanillaKeeps() {
            measure();
            // Exactly the vanilla mechanism: removeWhenFarAway(d) says "keep me", the free roll never happens.
            return !mob.removeWhenFarAway(distSq);
        }

        @Override
        public boolean inKeepZone() {
            if (zones.isEmpty()) return false;
            BlockPos p = mob.blockPosition();
            for (BlockPos z : zones) {
                long dx = p.getX() - z.getX();
                long dy = p.getY() - z.getY();
                long dz = p.getZ() - z.getZ();
                if (dx * dx + dy * dy + dz * dz <= rSq) return true;
            }
            return false;
        }

        @Override
        public boolean inSpawnerArea() {
            if (!keepSpawnerAreas) return false;
            return spawnerNear(mob.chunkPosition().x(), mob.chunkPosition().z(), this::chunkSpawnerState);
        }

        /** Cached presence of a spawner block entity in the chunk; -1 when the chunk is not loaded or unreadable. */
        private int chunkSpawnerState(int cx, int cz) {
            long key = ChunkPos.pack(cx, cz);
            // Long.MIN_VALUE marks "never checked", since real game times are never that value.
            long at = st.spawnerChecked.getOrDefault(key, Long.MIN_VALUE);
            if (at != Long.MIN_VALUE && now - at < SPAWNER_RECHECK) {
                return st.spawnerChunk.get(key) ? 1 : 0;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            // An unloaded chunk answers -1, which spawnerNear treats as a spawner, so uncertainty
            // keeps the mob.
            if (chunk == null) return -1;
            boolean has = false;
            try {
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof SpawnerBlockEntity || be instanceof TrialSpawnerBlockEntity) {
                        has = true;
                        break;
                    }
                }
            } catch (ConcurrentModificationException cme) {
                // A block-entity map changed during the walk gives an unknown answer instead of a
                // possibly wrong "no spawner".
                return -1;
            }
            // Both maps are cleared together at the cap so a timestamp never exists without its
            // presence flag.
            if (st.spawnerChecked.size() >= CACHE_MAX) {
                st.spawnerChecked.clear();
                st.spawnerChunk.clear();
            }
            st.spawnerChecked.put(key, now);
            st.spawnerChunk.put(key, has);
            return has ? 1 : 0;
        }

        @Override
        public boolean inStructure() {
            return structureNear(mob.blockPosition(), this::chunkStructureBoxes);
        }

        /**
         * The bounding boxes of the structures this chunk references, read from already loaded chunks only. A chunk
         * or start chunk that is not loaded answers null (unknown means "in a structure", fail closed).
         */
        private List<BoundingBox> chunkStructureBoxes(int cx, int cz) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) return null;
            Map<Structure, LongSet> refs = chunk.getAllReferences();
            // A chunk with no structure references is a known "none", distinct from the null that
            // means unknown.
            if (refs.isEmpty()) return List.of();
            List<BoundingBox> boxes = new ArrayList<>();
            for (Map.Entry<Structure, LongSet> e : refs.entrySet()) {
                for (LongIterator it = e.getValue().iterator(); it.hasNext(); ) {
                    ChunkPos sp = ChunkPos.unpack(it.nextLong());
                    LevelChunk startChunk = level.getChunkSource().getChunkNow(sp.x(), sp.z());
                    // A single unloaded start chunk makes the whole answer unknown, so the mob is
                    // kept.
                    if (startChunk == null) return null;
                    StructureStart start = startChunk.getStartForStructure(e.getKey());
                    if (start != null && start.isValid()) boxes.add(start.getBoundingBox());
                }
            }
            return boxes;
        }
    }

    // --- pure cores ---------------------------------------------------------------------------------------

    /** Box source for the structure core: the structure boxes referenced by a chunk, null = unknown. */
    public interface BoxSource {
        List<BoundingBox> boxes(int cx, int cz);
    }

    /** Spawner source for the spawner core: -1 unknown, 0 none, 1 spawner present. */
    public interface SpawnerSource {
        int state(int cx, int cz);
    }

    /**
     * Structure protection over the 3x3 chunks around the position: true when any referenced box, inflated by
     * {@link #STRUCTURE_MARGIN} blocks, contains the position, or when any chunk's answer is unknown.
     */
    public static boolean structureNear(BlockPos p, BoxSource source) {
        int cx = p.getX() >> 4;
        int cz = p.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                List<BoundingBox> boxes = source.boxes(cx + dx, cz + dz);
                // Null from any of the nine chunks keeps the mob at once.
                if (boxes == null) return true;
                for (BoundingBox box : boxes) {
                    // The margin is 16 blocks in every direction, so a box spanning x 0..31
                    // protects a mob at x 47 but not at x 48.
                    if (box.inflatedBy(STRUCTURE_MARGIN).isInside(p)) return true;
                }
            }
        }
        return false;
    }

    /** Spawner protection over the chunk and its ring (3x3). Unknown counts as a spawner (fail closed). */
    public static boolean spawnerNear(int cx, int cz, SpawnerSource source) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Anything but 0, either a spawner or unknown, keeps the mob.
                if (source.state(cx + dx, cz + dz) != 0) return true;
            }
        }
        return false;
    }

    /** Whether an equipped item protects the whole mob: it is preserved or its drop chance is 1.0 or more. */
    public static boolean gearProtected(float dropChance, boolean preserved) {
        // A drop chance of 1.0 means the item always drops, which the mob's gear is treated as
        // worth keeping for.
        return preserved || dropChance >= 1.0f;
    }

    // --- diagnostics ----------------------------------------------------------------------------------------

    public static String counters() {
        return "scans " + SCANS.get()
                + ", mobs looked at " + SEEN.get()
                + ", removed " + REMOVED.get()
                + ", would remove (dry run) " + WOULD_REMOVE.get()
                + ", refused by the mob " + REFUSED.get()
                + ", errors " + ERRORS.get()
                + ", time per scan mean "
                + String.format(Locale.ROOT, "%.2f", NANOS.get() / 1e6 / Math.max(1, SCANS.get()))
                + " ms, longest " + MAX_SCAN_NANOS.get() / 1_000_000 + " ms";
    }

    public static String report() {
        // Grace is shown in whole minutes from 1200 ticks upward, so 1800 ticks shows as "1 min",
        // and in seconds below that.
        String graceStr = graceTicks >= 1200
                ? (graceTicks / 1200) + " min" : (graceTicks / 20) + " s";
        StringBuilder b = new StringBuilder("far mob janitor: ").append(stateWord())
                .append(" (grace ").append(graceStr)
                .append(", keep radius ").append(keepRadius)
                .append(", mods ").append(allNamespaces ? "*" : namespaces)
                .append(", zones ").append(ZONES.size()).append(") | ")
                .append(counters()).append(" | verdicts (mob checks, cumulative):");
        for (Verdict v : Verdict.values()) {
            long c = VERDICTS.get(v.ordinal());
            if (c > 0) b.append(' ').append(v.name().toLowerCase(Locale.ROOT)).append('=').append(c);
        }
        if (!BY_TYPE.isEmpty()) {
            b.append(" | removed by type:");
            // Copying into a TreeMap lists the types in sorted order.
            new TreeMap<>(BY_TYPE).forEach((k, c) -> b.append(' ').append(k).append('=').append(c.get()));
        }
        return b.toString();
    }
}
