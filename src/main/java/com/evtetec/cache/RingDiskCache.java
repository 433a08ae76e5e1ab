package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.platform.GameVersion;
import com.evtetec.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

/**
 * Disk cache for the positions of concentric-ring structure placements.
 *
 * Each entry is keyed by a SHA-256 fingerprint of the install (Java version, mods folder, config
 * folders), the world's seeds, the biome source and the terrain-router graph, plus the placement's
 * parameters. Anything the fingerprint cannot account for yields no key, and so no cache.
 *
 * An entry is a single file: magic, version, count, the positions, and a SHA-256 of all of that.
 * It is written to a temporary file and moved into place. Every tenth load of an entry asks the
 * caller to recompute and compare; a mismatch replaces the stored entry.
 */
public final class RingDiskCache {
    private RingDiskCache() {}

    /** The key scheme, part of every key. Changing it retires the old records; pruning ages them out. */
    private static final String FORMAT = "omg-rings-2";
    /** A config file larger than this contributes its size and date instead of its bytes. */
    private static final long CONFIG_CONTENT_LIMIT = 4L * 1024 * 1024;
    /**
     * Big-endian marker at the start of every record; a file that begins with anything else is
     * ignored by tryLoad.
     */
    private static final int MAGIC = 0x4F4D4752; // 'OMGR'
    private static final Path DIR = Paths.get("structure_omg_cache", "rings");
    /**
     * Pruning keeps this many newest .rings files; each store that pushes the count past it
     * deletes the oldest by modification date.
     */
    private static final int KEEP_FILES = 24;

    /** Every N-th load of an entry re-verifies it against the game instead of believing the disk.
     *  With the system property set, every load does. */
    private static final int VERIFY_EVERY = 10;
    private static final boolean VERIFY_ALWAYS = Boolean.getBoolean("structure_omg_optimization.rings_cache_verify");

    /**
     * Process-wide counters, only ever incremented; statsLine reads them.
     */
    public static final AtomicLong LOADED = new AtomicLong();
    public static final AtomicLong STORED = new AtomicLong();
    /** Loaded entries that were recomputed and compared against the game's own search. */
    public static final AtomicLong VERIFIED = new AtomicLong();
    public static final AtomicLong MISMATCHES = new AtomicLong();

    public static boolean enabled() {
        return OmgOpt.ringsDiskCache;
    }

    private static volatile String modsFingerprint;

    /** The install fingerprint of this process, computed once from the mods, config and
     *  defaultconfigs folders. */
    private static String modsFingerprint() {
        // Two threads may both compute the fingerprint at once; they read the same folders, so
        // either result may be kept.
        String f = modsFingerprint;
        if (f == null) {
            f = installFingerprint(System.getProperty("java.version", "?"),
                Paths.get("mods"), Paths.get("config"), Paths.get("defaultconfigs"));
            modsFingerprint = f;
        }
        return f;
    }

    /** The identity of one install: the Java version, the name, size and date of every entry of the
     *  mods folder, and for each config folder the relative path of every file with its bytes (or its
     *  size and date when larger than {@link #CONFIG_CONTENT_LIMIT}). */
    public static String installFingerprint(String javaVersion, Path mods, Path... configDirs) {
        RingSignature sig = new RingSignature();
        sig.str(javaVersion);
        // listFiles returns null for a missing or unreadable mods folder, which then adds only the
        // Java version.
        java.io.File[] files = mods.toFile().listFiles();
        if (files != null) {
            // The directory listing order is platform-dependent, so names are sorted to keep the
            // key stable across runs.
            Arrays.sort(files, java.util.Comparator.comparing(java.io.File::getName));
            for (java.io.File x : files) {
                sig.str(x.getName());
                // A subfolder has no meaningful length, so -1 marks it apart from a zero-byte
                // file.
                sig.number(x.isFile() ? x.length() : -1);
                sig.number(x.lastModified());
            }
        }
        for (Path dir : configDirs) {
            // The folder name enters first so that identical contents under two config folders
            // still give different keys.
            sig.str("config-dir:" + dir.getFileName());
            if (!Files.isDirectory(dir)) {
                sig.tag('0'); // "no such folder" is part of the install too, not an error
                continue;
            }
            java.util.List<Path> all = new java.util.ArrayList<>();
            try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
                s.filter(Files::isRegularFile).forEach(all::add);
            } catch (IOException | RuntimeException e) {
                sig.str("unlistable:" + e.getClass().getName()); // the folder's failure still enters the key
                continue;
            }
            // Separators are normalized so that a Windows and a Unix install of the same files
            // sort and hash alike.
            all.sort(java.util.Comparator.comparing(q -> dir.relativize(q).toString().replace('\\', '/')));
            for (Path p : all) {
                sig.str(dir.relativize(p).toString().replace('\\', '/'));
                java.io.File x = p.toFile();
                // length() returns 0 for a file that vanished after the walk; reading it then
                // fails and falls to the size-and-date branch.
                long len = x.length();
                if (len <= CONFIG_CONTENT_LIMIT) {
                    try {
                        // The 'c' and 'm' tags keep a content entry from ever hashing like a
                        // size-and-date entry.
                        sig.tag('c');
                        sig.bytes(Files.readAllBytes(p));
                        continue;
                    } catch (IOException | RuntimeException e) {
                        // an unreadable file falls back to its size and date
                    }
                }
                sig.tag('m'); // too large or unreadable: a changed size or date still changes the key
                sig.number(len);
                sig.number(x.lastModified());
            }
        }
        return sig.hex();
    }

    /** The fingerprint of one world, or null — which means no cache for this world. */
    public static String worldFingerprint(Object biomeSource, long ringsSeed, RandomStateRingInfo info) {
        try {
            // A null source gives an empty class name, which matches neither supported class and
            // yields null.
            String sourceClass = biomeSource == null ? "" : biomeSource.getClass().getName();
            boolean multiNoise = sourceClass.equals("net.minecraft.world.level.biome.MultiNoiseBiomeSource");
            boolean theEnd = sourceClass.equals("net.minecraft.world.level.biome.TheEndBiomeSource");
            // Only the vanilla multi-noise and End sources are fingerprinted; a subclass or a
            // modded source has a different class name and gets no cache.
            if (info == null || (!multiNoise && !theEnd)) {
                return null;
            }

            RingSignature sig = new RingSignature();
            sig.str(FORMAT);
            sig.str(GameVersion.id());
            sig.str(modsFingerprint());
            // The rings seed, the random-state seed and the legacy flag each change ring
            // placement, so all three enter the key.
            sig.number(ringsSeed);
            sig.number(info.evteTec$randomStateSeed());
            sig.tag(info.evteTec$legacyRandom() ? 'L' : 'X');
            sig.str(sourceClass);

            // The set of possible biomes, sorted by registry key.
            java.util.List<String> possible = new java.util.ArrayList<>();
            for (Holder<Biome> h : ((BiomeSource) biomeSource).possibleBiomes()) {
                if (h.unwrapKey().isEmpty()) {
                    sig.fail("a possible biome has no registry key: " + h);
                    // After a failure the rest of the walk still runs, but the result is discarded
                    // at the failed() check.
                    break;
                }
                possible.add(h.unwrapKey().get().toString());
            }
            // possibleBiomes is a set with no fixed order; sorting by key makes the hash
            // repeatable.
            possible.sort(java.util.Comparator.naturalOrder());
            sig.str("possible-biomes");
            // The count goes in before the ids so that a shorter list can never hash like the
            // prefix of a longer one.
            sig.number(possible.size());
            for (String id : possible) sig.str(id);

            if (multiNoise) {
                // The multi-noise source is fingerprinted through its parameter list only; its fields
                // are not walked.
                Method parameters = biomeSource.getClass().getDeclaredMethod("parameters");
                parameters.setAccessible(true);
                sig.str("biomes");
                Object parameterList = parameters.invoke(biomeSource);
                // The parameter list is reached through its public values() and each pair through
                // getFirst/getSecond, looked up by name at run time.
                java.util.List<?> pairs = (java.util.List<?>) parameterList.getClass().getMethod("values").invoke(parameterList);
                sig.number(pairs.size());
                for (Object pair : pairs) {
                    sig.obj(pair.getClass().getMethod("getFirst").invoke(pair), 0);   // climate parameters
                    sig.obj(pair.getClass().getMethod("getSecond").invoke(pair), 0);  // biome holder
                }
            } else {
                // The End source: Holder-typed fields are walked by name, a few known fields are
                // accepted or checked, and any other instance field fails the fingerprint.
                for (Field f : biomeSource.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        if (Holder.class.isAssignableFrom(f.getType())) {
                            sig.str(f.getName());
                            sig.obj(f.get(biomeSource), 0);
                        } else if (f.getName().equals("overrides")
                                && java.util.function.Supplier.class.isAssignableFrom(f.getType())) {
                            // Only an empty list of custom End biomes is accepted.
                            Object overrides = ((java.util.function.Supplier<?>) f.get(biomeSource)).get();
                            // The overrides object is expected to expose a public customBiomes
                            // field; if it has none, the reflective failure turns off the cache
                            // for the world.
                            Object custom = overrides.getClass().getField("customBiomes").get(overrides);
                            // A null or non-collection value also counts as custom biomes and
                            // fails the fingerprint.
                            if (custom instanceof java.util.Collection<?> c && c.isEmpty()) {
                                sig.str("end-overrides:none");
                            } else {
                                sig.fail("mods registered biomes for the End");
                                break;
                            }
                        } else if (f.getType() == boolean.class
                                && (f.getName().equals("biomeSetModified") || f.getName().equals("hasCheckedForModifiedSet"))) {
                            // known flag fields, not part of the key
                        } else if (((f.getName().equals("cache") && f.getType() == ThreadLocal.class)
                                || (f.getName().equals("cacheCapacity") && f.getType() == int.class))
                                && Platform.isModLoaded("c2me")) {
                            // cache fields added when c2me is loaded, not part of the key
                        } else {
                            // The full field list goes into the failure message so that the log
                            // shows the source's whole shape.
                            StringBuilder all = new StringBuilder();
                            for (Field g : biomeSource.getClass().getDeclaredFields()) {
                                all.append(g.getName()).append(':').append(g.getType().getSimpleName()).append(' ');
                            }
                            sig.fail("the End biome source has a field this cache does not know: " + f.getName()
                                + " " + f.getType().getName() + " (fields: " + all + ")");
                            break;
                        }
                    }
                }
            }

            // The climate noises of the router; an unknown node fails the fingerprint.
            Object router = info.evteTec$rawRouter();
            // Only these six router noises enter the key; each is fetched through a public
            // no-argument method of that name.
            for (String name : new String[] {"temperature", "vegetation", "continents", "erosion", "depth", "ridges"}) {
                Method m = router.getClass().getMethod(name);
                m.setAccessible(true);
                sig.str(name);
                sig.obj(m.invoke(router), 0);
            }

            // Any failure recorded during the walk discards the whole world fingerprint, so
            // partial keys are never used.
            if (sig.failed()) {
                EvteTecOptimization.LOGGER.info("[Structure OMG] ring-position disk cache off for this world: {}",
                    sig.failure());
                return null;
            }
            return sig.hex();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            EvteTecOptimization.LOGGER.info("[Structure OMG] ring-position disk cache off for this world: {}",
                e.toString());
            return null;
        }
    }

    /** The lookup key of one placement, or null. If any preferred biome has no registry key, there is
     *  no cache for this placement. */
    public static String keyFor(String worldFingerprint, ConcentricRingsStructurePlacement placement) {
        // A world without a fingerprint has no per-placement keys either.
        if (worldFingerprint == null) return null;
        try {
            RingSignature sig = new RingSignature();
            sig.str(worldFingerprint);
            sig.number(placement.distance());
            sig.number(placement.count());
            sig.number(placement.spread());

            java.util.List<String> ids = new java.util.ArrayList<>();
            // The preferred-biome set is sorted, so the same biomes in a different order give the
            // same key.
            for (Holder<Biome> h : placement.preferredBiomes()) {
                if (h.unwrapKey().isEmpty()) {
                    EvteTecOptimization.LOGGER.info("[Structure OMG] ring-position disk cache: a preferred biome of a placement has no registry key ({}), no cache for it", h);
                    return null;
                }
                ids.add(h.unwrapKey().get().toString());
            }
            ids.sort(java.util.Comparator.naturalOrder());
            sig.number(ids.size());
            for (String id : ids) sig.str(id);
            return sig.hex();
        } catch (RuntimeException | LinkageError e) {
            EvteTecOptimization.LOGGER.info("[Structure OMG] ring-position disk cache: no key for a placement ({})", e.toString());
            return null;
        }
    }

    /**
     * The key is a 64-character hex string, so it is usable as a file name as it stands.
     */
    private static Path file(String key) { return DIR.resolve(key + ".rings"); }

    /** A cached entry. `verify` means the caller should compute this entry for real and compare. */
    public record Hit(java.util.List<ChunkPos> positions, boolean verify) {}

    /** The stored positions of one placement, or null. A file with a wrong magic, version, count,
     *  length or SHA-256 is ignored. */
    public static Hit tryLoad(String key, int expectedCount) {
        if (key == null) return null;
        Path p = file(key);
        try {
            if (!Files.isRegularFile(p)) return null;
            byte[] all = Files.readAllBytes(p);
            // Smallest valid file: 12 header bytes and a 32-byte hash, i.e. an entry with zero
            // positions.
            if (all.length < 12 + 32) return null; // magic + version + count, SHA-256
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(all, 0, all.length - 32);
            byte[] sum = md.digest();
            // The hash is checked before any field is parsed, so a torn or altered body is
            // rejected as a whole.
            if (!java.util.Arrays.equals(sum, java.util.Arrays.copyOfRange(all, all.length - 32, all.length))) {
                return null; // corrupt file — the stored list is never served
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all, 0, all.length - 32));
            if (in.readInt() != MAGIC) return null;
            if (in.readInt() != 1) return null;
            int n = in.readInt();
            // Each position is two ints; e.g. n = 128 needs exactly 12 + 1024 + 32 = 1068 bytes.
            if (n != expectedCount || all.length != 12 + 8 * n + 32) return null;
            java.util.List<ChunkPos> out = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(new ChunkPos(in.readInt(), in.readInt()));
            // The counter moves only on a load that passes every check; with VERIFY_EVERY = 10,
            // loads 10, 20, 30 ask for verification.
            int loads = bumpLoads(key);
            LOADED.incrementAndGet();
            // The returned list is unmodifiable, so callers cannot alter it before passing it back
            // to afterCompute.
            return new Hit(java.util.List.copyOf(out), VERIFY_ALWAYS || (loads % VERIFY_EVERY == 0));
        } catch (IOException | java.security.GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The per-entry load counter and the recency used for pruning — a second file next to the record,
     *  and the record's modification date. Both best-effort. */
    private static int bumpLoads(String key) {
        Path p = DIR.resolve(key + ".loads");
        int n = 1;
        try {
            // A malformed counter throws NumberFormatException, which leaves n at 1 and rewrites
            // the file.
            if (Files.isRegularFile(p)) n = Integer.parseInt(Files.readString(p).trim()) + 1;
            Files.writeString(p, Integer.toString(n));
        } catch (IOException | RuntimeException e) {
            // a lost count only shifts the next re-verification
        }
        try {
            // Touching the record on each load makes pruning drop the least recently used entries,
            // not the oldest written ones.
            Files.setLastModifiedTime(file(key), java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException | RuntimeException e) {
            // recency just is not refreshed
        }
        return n;
    }

    /**
     * Called with the game's computed positions of one placement. With a cached list to compare, an
     * equal result is only logged; otherwise — a mismatch, or no cached list — the computed list is
     * stored.
     */
    public static void afterCompute(String key, java.util.List<ChunkPos> computed, java.util.List<ChunkPos> cached) {
        // Without a key there is nowhere to store, and a null result has nothing to store.
        if (key == null || computed == null) return;
        if (cached != null) {
            VERIFIED.incrementAndGet();
            // Comparison is ordered, element by element; the same positions in a different order
            // count as a mismatch.
            if (cached.equals(computed)) {
                EvteTecOptimization.LOGGER.info("[Structure OMG] ring-position disk cache verified against the game's own search: {} positions equal",
                    computed.size());
                return;
            }
            MISMATCHES.incrementAndGet();
            EvteTecOptimization.LOGGER.error("[Structure OMG] ring-position disk cache DIFFERED from the game's own search ({} positions); the stored entry is replaced and this run uses the game's list",
                computed.size());
        }
        // Reached on a mismatch or with no cached list, so each new store also resets the load
        // counter.
        store(key, computed);
    }

    private static void store(String key, java.util.List<ChunkPos> positions) {
        try {
            Files.createDirectories(DIR);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(MAGIC);
            out.writeInt(1);
            // The layout must match tryLoad: magic, version 1, count, then x and z of each
            // position, all big-endian ints.
            out.writeInt(positions.size());
            for (ChunkPos c : positions) {
                out.writeInt(c.x());
                out.writeInt(c.z());
            }
            out.flush();
            byte[] body = bos.toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] sum = md.digest(body);
            byte[] all = java.util.Arrays.copyOf(body, body.length + 32);
            System.arraycopy(sum, 0, all, body.length, 32);

            // temp then rename: a crash mid-write leaves a torn .tmp, never a torn .rings — and a
            // torn file fails its hash anyway
            Path tmp = DIR.resolve(key + ".tmp");
            Files.write(tmp, all);
            // REPLACE_EXISTING lets a mismatch overwrite the old record in one move.
            Files.move(tmp, file(key), StandardCopyOption.REPLACE_EXISTING);
            // a fresh record starts with a fresh load count
            Files.deleteIfExists(DIR.resolve(key + ".loads"));
            STORED.incrementAndGet();
            EvteTecOptimization.LOGGER.info("[Structure OMG] ring positions stored for the next start ({} positions, key {})",
                positions.size(), key.substring(0, 12));
            prune();
        } catch (IOException | java.security.GeneralSecurityException | RuntimeException e) {
            EvteTecOptimization.LOGGER.info("[Structure OMG] ring positions not stored: {}", e.toString());
        }
    }

    private static void prune() {
        // Only .rings files count toward the limit; .loads and stray .tmp files are not.
        java.io.File[] files = DIR.toFile().listFiles((d, n) -> n.endsWith(".rings"));
        if (files == null || files.length <= KEEP_FILES) return;
        Arrays.sort(files, java.util.Comparator.comparingLong(java.io.File::lastModified));
        for (int i = 0; i < files.length - KEEP_FILES; i++) {
            String name = files[i].getName();
            // Delete results are ignored; a file that stays is simply counted again at the next
            // prune.
            files[i].delete();
            // The load counter beside a pruned record is removed with it, so a later record with
            // the same key starts counting at one.
            new java.io.File(DIR.toFile(), name.substring(0, name.length() - ".rings".length()) + ".loads").delete();
        }
    }

    public static String statsLine() {
        return "ring positions disk cache: loaded " + LOADED.get() + ", stored " + STORED.get()
            + ", verified against the game " + VERIFIED.get() + ", MISMATCHES " + MISMATCHES.get();
    }

}
