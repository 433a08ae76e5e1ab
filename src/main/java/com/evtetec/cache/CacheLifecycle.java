package com.evtetec.cache;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evtetec.EvteTecOptimization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Everything that decides whether a bake will do work, and tends the cache between runs: the
 *  manifest/index shapes, the cheap status check, the legacy migration, old-version and old-format
 *  cleanup, and trim. */
public final class CacheLifecycle {

    private CacheLifecycle() {}

    static final Path CACHE_ROOT = Paths.get("structure_omg_cache");
    static final Path MANIFEST = CACHE_ROOT.resolve("prebake-manifest.json");
    static final Path INDEX = CACHE_ROOT.resolve("index.json");

    /** Discovery coverage stamped into the manifest: full when the game jar was found, one lower
     *  without it. {@code currentCoverage()} gives the level in effect now. */
    public static final int DISCOVERY_COVERAGE_NO_GAME_JAR = 3;
    public static final int DISCOVERY_COVERAGE = 4;
    /** Segment limit the pack store is opened with for the peek. */
    public static final int PACK_MAX_SEGMENTS = 512;

    static final double DEFAULT_MS_PER_TEMPLATE = 25.0;

    public static int coverageFor(boolean sawGameJar) {
        return sawGameJar ? DISCOVERY_COVERAGE : DISCOVERY_COVERAGE_NO_GAME_JAR;
    }

    public static int currentCoverage() {
        return coverageFor(TemplateDiscovery.findGameJar() != null);
    }

    /** Loose entries not seen for this long may be evicted by trim. */
    static final long UNSEEN_MS = 30L * 24 * 60 * 60 * 1000;

    /** Pre-versioning flat cache file name: {@code <key>.dv<N>.f<F>.nbt}. */
    public static final Pattern LEGACY_NAME = Pattern.compile("^(.+)\\.dv(\\d+)\\.f(\\d+)\\.nbt$");
    private static final Gson GSON = new Gson();

    /** A jar's identity for manifest-invalidation purposes (cheap stat, no read). */
    public record JarRec(String name, long size, long mtime) {}

    /** {@code keys}: id => cache key. {@code referenced}: the referenced template ids. {@code unbakeable}:
     *  ids that are never counted as missing. {@code badKeys}: cache keys skipped without re-reading. */
    public record Manifest(int dataVersion, List<JarRec> jars, double msPerTemplate, long bakedAt,
                           Map<String, String> keys, List<String> referenced,
                           Set<String> unbakeable, Set<String> badKeys, int coverage) {
        /** Coverage defaults to {@link #DISCOVERY_COVERAGE}. */
        public Manifest(int dataVersion, List<JarRec> jars, double msPerTemplate, long bakedAt,
                        Map<String, String> keys, List<String> referenced,
                        Set<String> unbakeable, Set<String> badKeys) {
            this(dataVersion, jars, msPerTemplate, bakedAt, keys, referenced, unbakeable, badKeys,
                    DISCOVERY_COVERAGE);
        }
    }

    /** Cheap status: how much work is left and roughly how long it would take. */
    public record Status(int missing, long estimateMs, boolean fullRescan, List<String> changedJars) {}

    public record MigrateResult(int moved, int deleted) {}
    public record TrimResult(long deleted, long freedBytes, long totalBytes, long twinsPruned) {}

    /** The stored manifest, or null when it is missing or unreadable. */
    public static Manifest loadManifest() {
        try {
            String json = Files.readString(MANIFEST);
            JsonObject o = GSON.fromJson(json, JsonObject.class);
            Type jarList = new TypeToken<List<JarRec>>() {}.getType();
            List<JarRec> jars = GSON.fromJson(o.get("jars"), jarList);
            Type keyMap = new TypeToken<Map<String, String>>() {}.getType();
            // Keys and referenced stay null when absent so callers can tell an old keyless
            // manifest from an empty one; the sets default to empty instead.
            Map<String, String> keys = o.has("keys") ? GSON.fromJson(o.get("keys"), keyMap) : null;
            Type strList = new TypeToken<List<String>>() {}.getType();
            List<String> referenced = o.has("referenced") ? GSON.fromJson(o.get("referenced"), strList) : null;
            Type strSet = new TypeToken<Set<String>>() {}.getType();
            Set<String> unbakeable = o.has("unbakeable") ? GSON.fromJson(o.get("unbakeable"), strSet) : Set.of();
            Set<String> badKeys = o.has("badKeys") ? GSON.fromJson(o.get("badKeys"), strSet) : Set.of();
            return new Manifest(o.get("dataVersion").getAsInt(),
                    jars == null ? List.of() : jars,
                    o.has("msPerTemplate") ? o.get("msPerTemplate").getAsDouble() : DEFAULT_MS_PER_TEMPLATE,
                    o.has("bakedAt") ? o.get("bakedAt").getAsLong() : 0L,
                    keys, referenced, unbakeable, badKeys,
                    o.has("coverage") ? o.get("coverage").getAsInt() : 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void saveManifest(Manifest m) throws IOException {
        Files.createDirectories(CACHE_ROOT);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("dataVersion", m.dataVersion());
        o.put("jars", m.jars());
        o.put("msPerTemplate", m.msPerTemplate());
        o.put("bakedAt", m.bakedAt());
        // Sorted copies keep the written JSON stable for the same content.
        o.put("keys", m.keys() == null ? Map.of() : new TreeMap<>(m.keys()));
        o.put("referenced", m.referenced() == null ? List.of() : m.referenced());
        o.put("unbakeable", m.unbakeable() == null ? Set.of() : new TreeSet<>(m.unbakeable()));
        o.put("badKeys", m.badKeys() == null ? Set.of() : new TreeSet<>(m.badKeys()));
        o.put("coverage", m.coverage());
        // The temp file is made in CACHE_ROOT so the move stays on one file system, where an
        // atomic replace is possible.
        Path tmp = Files.createTempFile(CACHE_ROOT, "tmp-manifest-", ".json");
        try {
            Files.writeString(tmp, GSON.toJson(o));
            try {
                Files.move(tmp, MANIFEST, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException notAtomic) {   // atomic move refused — fall back to a plain replace
                Files.move(tmp, MANIFEST, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp no longer exists, so this only cleans up after a
            // failed write or move.
            Files.deleteIfExists(tmp);
        }
    }

    /** Stat every jar in mods/ (cheap — names, sizes, times; no content read). */
    public static List<JarRec> statJars(Path modsDir) {
        List<JarRec> out = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : jars) {
                try {
                    out.add(new JarRec(jar.getFileName().toString(), Files.size(jar),
                            Files.getLastModifiedTime(jar).toMillis()));
                } catch (IOException ignored) {
                    // unreadable jar — skip it
                }
            }
        } catch (IOException ignored) {
        }
        // Sorted by name so the list stored in the manifest is stable across directory listing
        // orders.
        out.sort(Comparator.comparing(JarRec::name));
        return out;
    }

    /** Names of jars that were added or changed since the manifest. */
    public static List<String> jarDiff(List<JarRec> now, Manifest m) {
        Map<String, JarRec> was = new HashMap<>();
        if (m != null) for (JarRec j : m.jars()) was.put(j.name(), j);
        List<String> changed = new ArrayList<>();
        for (JarRec j : now) {
            JarRec old = was.get(j.name());
            // Only additions and changes are reported; a jar removed since the manifest does not
            // appear.
            if (old == null || old.size() != j.size() || old.mtime() != j.mtime()) changed.add(j.name());
        }
        return changed;
    }

    /** Bytes of referenced ids with a {@code '#'} past the first character that the manifest has no key
     *  for. Empty when the manifest is missing, keyless or for another data version. */
    public static Map<String, byte[]> freshBytesForUnkeyedCopies(TemplateDiscovery.Session session,
                                                                 int dataVersion) {
        Map<String, byte[]> fresh = new LinkedHashMap<>();
        try {
            Manifest m = loadManifest();
            if (m == null || m.keys() == null || m.dataVersion() != dataVersion) return fresh;
            for (String id : session.referencedIds()) {
                // indexOf <= 0 skips ids without '#' and ids starting with it; only ids with a '#'
                // after the first character are read.
                if (id.indexOf('#') <= 0 || m.keys().containsKey(id)) continue;
                byte[] raw = session.read(id);
                if (raw != null) fresh.put(id, raw);
            }
        } catch (Throwable ignored) {
        }
        return fresh;
    }

    /** Templates of every jar {@link #jarDiff} reports since the manifest; the first jar to provide an id
     *  wins, and a jar that cannot be read contributes nothing. */
    public static Map<String, byte[]> freshBytesForChangedJars(Path modsDir) {
        Map<String, byte[]> fresh = new LinkedHashMap<>();
        try {
            Manifest m = loadManifest();
            for (String jar : jarDiff(statJars(modsDir), m)) {
                Path jarPath = modsDir.resolve(jar);
                if (!Files.isRegularFile(jarPath)) continue;
                try {
                    for (Map.Entry<String, byte[]> e : TemplateDiscovery.readJarTemplates(jarPath).entrySet())
                        fresh.putIfAbsent(e.getKey(), e.getValue());
                } catch (Exception ignored) {
                    // unreadable jar — skip it
                }
            }
        } catch (Throwable ignored) {
        }
        return fresh;
    }

    /** Cheap status: how many referenced ids are not cached and the estimated time to bake them. Fresh
     *  bytes, when given, override the manifest's key for their id. Without a usable manifest every
     *  bakeable referenced id counts as missing. */
    public static Status check(Path modsDir, List<String> referencedIds, int dataVersion,
                               BakeConfig config, Set<String> unbakeable, Map<String, byte[]> freshBytes) {
        Manifest m = loadManifest();
        List<JarRec> now = statJars(modsDir);
        List<String> changed = jarDiff(now, m);
        Map<String, byte[]> fresh = freshBytes != null ? freshBytes : Map.of();
        // A missing manifest or a data-version change means the whole cache is treated as needing
        // a rescan, whatever the jar diff says.
        boolean fullRescan = m == null || m.dataVersion() != dataVersion;

        int missing = 0;
        if (m != null && m.dataVersion() == dataVersion && m.keys() != null) {
            Set<String> bad = m.badKeys() == null ? Set.of() : m.badKeys();
            for (String id : referencedIds) {
                if (unbakeable.contains(id)) continue;   // known-permanent: never a candidate
                byte[] raw = fresh.get(id);
                // Fresh bytes win over the manifest, so an id whose content changed is checked
                // under its new key rather than the stale one.
                String key = raw != null ? TemplateCacheKeys.keyForBytes(raw) : m.keys().get(id);
                // A key recorded as bad is never re-counted, so a permanently invalid template
                // cannot keep the missing count above zero.
                if (key != null && bad.contains(key)) continue;   // exactly-invalid: terminal
                if (isCached(key, dataVersion)) continue;
                missing++;
            }
        } else {
            // No usable manifest — coarse count.
            missing = referencedIds.size();
            // The coarse count subtracts once per occurrence, so a duplicate unbakeable id in the
            // list is subtracted twice.
            for (String id : referencedIds) if (unbakeable.contains(id)) missing--;
        }

        double msPer = (m != null) ? m.msPerTemplate() : DEFAULT_MS_PER_TEMPLATE;
        // Threads are clamped to at least 1 so a zero or negative config cannot divide by zero;
        // e.g. 40 missing at 25 ms on 4 threads gives 250 ms.
        long estimateMs = Math.round(missing * msPer / Math.max(1, config.resolvedThreads()));
        return new Status(missing, estimateMs, fullRescan, changed);
    }

    /** Count of cache-missing referenced ids from the manifest alone. {@code -1} when that cannot be
     *  counted: no usable manifest, a changed mods/, or a coverage other than the current one. */
    public static int fastMissing(Path modsDir, int dataVersion) {
        Manifest m = loadManifest();
        // Any of these missing means the manifest cannot answer alone, and -1 tells the caller to
        // fall back to a full check.
        if (m == null || m.dataVersion() != dataVersion || m.keys() == null || m.referenced() == null) return -1;
        if (!jarDiff(statJars(modsDir), m).isEmpty()) return -1;
        // A manifest stamped without the game jar (3) is not trusted once the jar is found (4),
        // and the reverse; older manifests load with coverage 0 and always fail here.
        if (m.coverage() != currentCoverage()) return -1;
        Set<String> unbakeable = m.unbakeable() == null ? Set.of() : m.unbakeable();
        Set<String> bad = m.badKeys() == null ? Set.of() : m.badKeys();
        int missing = 0;
        for (String id : m.referenced()) {
            if (unbakeable.contains(id)) continue;
            String key = m.keys().get(id);
            if (key != null && bad.contains(key)) continue;
            if (isCached(key, dataVersion)) continue;
            missing++;
        }
        return missing;
    }

    /** Is this cache key already served — by its loose file, by the open pack session, or by the pack
     *  this thread peeked with {@link #peekPack}? */
    public static boolean isCached(String key, int dataVersion) {
        if (key == null) return false;
        if (Files.isRegularFile(TemplateCacheKeys.entryPath(key, dataVersion))) return true;
        if (PackSession.has(key)) return true;
        StructurePackStore peek = PACK_PEEK.get();
        return peek != null && peek.has(key);
    }

    /** Opens this data version's pack for the current thread so {@link #isCached} can see it. Returns
     *  {@link PackPeek#NONE} when a pack session is already open or the pack cannot be opened. Close the
     *  returned peek to release the store. */
    public static PackPeek peekPack(int dataVersion) {
        // While a session is open isCached already consults it, and a second store on the same
        // pack is not opened.
        if (PackSession.isOpen()) return PackPeek.NONE;
        try {
            StructurePackStore store = StructurePackStore.open(PackSession.packDir(dataVersion),
                    PACK_MAX_SEGMENTS);
            // The store is visible only to this thread; another thread's isCached calls do not see
            // it.
            PACK_PEEK.set(store);
            return new PackPeek(store);
        } catch (IOException | RuntimeException e) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] cannot read the pack "
                    + "for the window check: {}", e.toString());
            return PackPeek.NONE;
        }
    }

    private static final ThreadLocal<StructurePackStore> PACK_PEEK = new ThreadLocal<>();

    /** A peeked pack store; closing it clears the thread's peek and closes the store.
     *  {@link #NONE} holds nothing. */
    public static final class PackPeek implements AutoCloseable {
        /**
         * NONE holds no store, so closing it leaves any peek set by another PackPeek alone.
         */
        static final PackPeek NONE = new PackPeek(null);
        private final StructurePackStore store;
        private PackPeek(StructurePackStore store) { this.store = store; }
        @Override public void close() {
            if (store != null) {
                // The thread-local is cleared before closing so isCached never sees a closed
                // store.
                PACK_PEEK.remove();
                store.close();
            }
        }
    }

    /** Merge freshly-seen entries into the recency index ({@code name -> epoch ms}) so an untouched
     *  entry eventually expires. */
    public static void recordIndex(Map<String, Long> seenAt) throws IOException {
        Map<String, Long> index = readIndex();
        index.putAll(seenAt);
        writeIndex(index);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Long> readIndex() {
        try {
            String json = Files.readString(INDEX);
            Type type = new TypeToken<Map<String, Long>>() {}.getType();
            Map<String, Long> index = GSON.fromJson(json, type);
            // Copied into a HashMap so callers can modify it, and a JSON null yields an empty map.
            return index == null ? new HashMap<>() : new HashMap<>(index);
        } catch (IOException | RuntimeException e) {
            // A missing index is the normal first-run case; a present but unreadable file is logged.
            long size = -1;
            // A size lookup that succeeds means the file exists, separating a corrupt index
            // (logged) from a first run (silent).
            try { size = Files.size(INDEX); } catch (IOException ignored) {}
            if (size >= 0) EvteTecOptimization.LOGGER.warn("[Structure OMG] index.json is present"
                    + " ({} bytes) but unreadable ({}), so every template looks uncached and this run"
                    + " will re-bake; the index is rebuilt at the end of it", size, e.toString());
            return new HashMap<>();
        }
    }

    static void writeIndex(Map<String, Long> index) throws IOException {
        Files.createDirectories(CACHE_ROOT);
        Path tmp = Files.createTempFile(CACHE_ROOT, "tmp-index-", ".json");
        try {
            Files.writeString(tmp, GSON.toJson(new TreeMap<>(index)));
            try {
                Files.move(tmp, INDEX, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException notAtomic) {
                Files.move(tmp, INDEX, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** A stop between the stage and move of {@link #writeIndex}/{@link #saveManifest} leaves their temp
     *  .json behind; sweep them so CACHE_ROOT doesn't accumulate orphans. Best-effort — never fails a run. */
    static int deleteStaleTemps() {
        int gone = 0;
        for (String prefix : new String[] {"tmp-index-", "tmp-manifest-"}) {
            try (DirectoryStream<Path> stale = Files.newDirectoryStream(CACHE_ROOT, prefix + "*.json")) {
                for (Path p : stale) {
                    try {
                        if (Files.deleteIfExists(p)) gone++;
                    } catch (IOException undeletable) {
                        EvteTecOptimization.LOGGER.warn("[Structure OMG] could not remove the stale"
                                + " temp {}: {}", p, undeletable.toString());
                    }
                }
            } catch (IOException | RuntimeException noSuchDirectory) {
                // A listing failure stops the sweep, so the manifest prefix is skipped if the
                // index listing fails.
                return gone;   // the directory may simply not exist yet
            }
        }
        return gone;
    }

    /** Pre-versioning flat {@code <key>.dv<N>.f<F>.nbt} files in the cache dir are moved to their
     *  versioned entry path when N is the current data version and F the current entry format, and
     *  deleted otherwise. */
    public static MigrateResult migrateLegacyFlat(int currentDataVersion) throws IOException {
        int moved = 0;
        int deleted = 0;
        Path dir = TemplateCacheKeys.CACHE_DIR;
        if (!Files.isDirectory(dir)) return new MigrateResult(0, 0);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.nbt")) {
            for (Path f : files) {
                Matcher matcher = LEGACY_NAME.matcher(f.getFileName().toString());
                if (!matcher.matches()) continue;
                // The pattern allows only digits here, but a value beyond int range throws and
                // aborts the migration.
                int dv = Integer.parseInt(matcher.group(2));
                // Only the current entry format may take a current entry name.
                if (dv == currentDataVersion && String.valueOf(TemplateCacheKeys.FORMAT_VERSION).equals(matcher.group(3))) {
                    Path dest = TemplateCacheKeys.entryPath(matcher.group(1), currentDataVersion);
                    Files.createDirectories(dest.getParent());
                    // An existing versioned entry with the same key is overwritten by the legacy
                    // file.
                    Files.move(f, dest, StandardCopyOption.REPLACE_EXISTING);
                    moved++;
                } else {
                    Files.deleteIfExists(f);
                    deleted++;
                }
            }
        }
        return new MigrateResult(moved, deleted);
    }

    /** Delete whole per-data-version subtrees (cache {@code v<N>/} and pack {@code v<N>/}) for every
     *  {@code N != keepDataVersion}. Returns how many version dirs were deleted. */
    public static int deleteOldVersions(int keepDataVersion) throws IOException {
        int deleted = 0;
        Path dir = TemplateCacheKeys.CACHE_DIR;
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
                for (Path child : children) {
                    String name = child.getFileName().toString();
                    // Any directory starting with "v" other than the kept one is removed, even one
                    // not named for a version.
                    if (Files.isDirectory(child) && name.startsWith("v") && !name.equals("v" + keepDataVersion)) {
                        deleteTree(child);
                        deleted++;
                    }
                }
            }
        }
        return deleted + deleteOldPackVersions(keepDataVersion);
    }

    /** The same sweep over the pack root: every {@code v*} directory but the kept version's goes.
     *  Filtered by the version-dir prefix so other directories there are left alone. */
    static int deleteOldPackVersions(int keepDataVersion) throws IOException {
        // The pack root is found as the parent of the kept version's pack dir, so it must be laid
        // out as root/v<N>.
        Path packs = PackSession.packDir(keepDataVersion).getParent();
        if (packs == null || !Files.isDirectory(packs)) return 0;
        int deleted = 0;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(packs)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (Files.isDirectory(child) && name.startsWith("v") && !name.equals("v" + keepDataVersion)) {
                    deleteTree(child);
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /** Pack segment names, with an optional {@code f<N>} format tag; an untagged segment counts as an
     *  old format. */
    private static final Pattern PACK_FMT_NAME = Pattern.compile("^pack-(?:f(\\d+)-)?\\d{4}\\.bin$");

    /** Loose entry names with their format number. */
    private static final Pattern ENTRY_FMT_NAME = Pattern.compile("^.+\\.f(\\d+)\\.nbt$");

    /** Consecutive failed pack reads after which the trim's pre-pass stops. */
    private static final int MAX_DECODE_FAILURES_IN_A_ROW = 64;

    /** Reclaim storage written in a format other than the current one, for this data version. */
    public static int deleteOldFormats(int dataVersion) throws IOException {
        return deleteOldFormats(TemplateCacheKeys.CACHE_DIR.resolve("v" + dataVersion),
                PackSession.packDir(dataVersion));
    }

    /** Deletes pack segments and loose entries whose format is not the current one; a file that cannot
     *  be deleted is skipped. Returns how many files were deleted. */
    public static int deleteOldFormats(Path templatesVersionDir, Path packVersionDir) throws IOException {
        int deleted = 0;
        // Kept in step with the ".f3.nbt" suffix in keyOfEntryName.
        int curFmt = TemplateCacheKeys.FORMAT_VERSION;   // current entry format
        if (packVersionDir != null && Files.isDirectory(packVersionDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(packVersionDir, "pack-*.bin")) {
                for (Path f : files) {
                    Matcher m = PACK_FMT_NAME.matcher(f.getFileName().toString());
                    if (!m.matches()) continue;
                    String fmtGroup = m.group(1);
                    // An untagged segment has a null group and is deleted as an old format.
                    if (fmtGroup != null && Integer.parseInt(fmtGroup) == curFmt) continue;
                    try {
                        if (Files.deleteIfExists(f)) deleted++;
                    } catch (IOException locked) {
                        // in use — left for a later sweep
                    }
                }
            }
        }
        if (templatesVersionDir == null || !Files.isDirectory(templatesVersionDir)) return deleted;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(templatesVersionDir, "*.nbt")) {
            for (Path f : files) {
                Matcher m = ENTRY_FMT_NAME.matcher(f.getFileName().toString());
                // Files not matching the pattern are left alone rather than deleted.
                if (!m.matches() || Integer.parseInt(m.group(1)) == curFmt) continue;
                try {
                    if (Files.deleteIfExists(f)) deleted++;
                } catch (IOException e) {
                    // in use — left for a later sweep
                }
            }
        }
        return deleted;
    }

    /** Enforce {@code maxBytes} over this data version's cache (pack segments plus loose {@code .nbt}
     *  files, both counted). When over the cap, loose copies the open pack session for this version can
     *  still decode are deleted first, oldest first; then loose entries not seen for {@link #UNSEEN_MS},
     *  oldest first. The index is rewritten without the deleted entries. */
    public static TrimResult trim(int dataVersion, long maxBytes, long nowMs) throws IOException {
        Path versionDir = TemplateCacheKeys.CACHE_DIR.resolve("v" + dataVersion);
        Map<String, Long> index = readIndex();
        Map<String, Long> sizes = new LinkedHashMap<>();    // .nbt file name -> size
        long total = 0;
        Path packDir = PackSession.packDir(dataVersion);
        if (Files.isDirectory(packDir)) {
            try (DirectoryStream<Path> segments = Files.newDirectoryStream(packDir, "pack-*.bin")) {
                for (Path segment : segments) {
                    // Pack segments count toward the cap but are never deleted by trim; only loose
                    // files can be freed.
                    total += Files.size(segment);
                }
            } catch (IOException ignored) {
            }
        }
        if (Files.isDirectory(versionDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(versionDir, "*.nbt")) {
                for (Path f : files) {
                    long size = Files.size(f);
                    sizes.put(f.getFileName().toString(), size);
                    total += size;
                }
            }
        }
        // Under or at the cap nothing is touched, and the index is not rewritten.
        if (total <= maxBytes) return new TrimResult(0, 0, total, 0);
        // LRU by age; entries missing from the index fall back to the file's modification time.
        List<Map.Entry<String, Long>> byAge = new ArrayList<>(sizes.entrySet());
        Map<String, Long> seenAt = new HashMap<>();
        for (String name : sizes.keySet()) {
            // A missing index row and a stored 0 both fall back to the file's modification time;
            // if that also fails the entry sorts as oldest and counts as expired.
            long seen = index.getOrDefault(name, 0L);
            if (seen == 0) {
                try {
                    seen = Files.getLastModifiedTime(versionDir.resolve(name)).toMillis();
                } catch (IOException ignored) {
                }
            }
            seenAt.put(name, seen);
        }
        // Ascending seen time, so the least recently seen entries are evicted first.
        byAge.sort(Comparator.comparingLong(e -> seenAt.get(e.getKey())));
        long deleted = 0, freed = 0, twins = 0;
        int decodeFailuresInARow = 0;
        // Pre-pass, only while the open session is the version being trimmed: loose copies whose key the
        // pack also holds are deleted first. Every candidate looked at is kept out of the LRU pass below.
        Set<String> twinNames = new HashSet<>();
        if (PackSession.current() != null) {
            if (PackSession.currentDataVersion() == dataVersion) {
                List<Map.Entry<String, Long>> twinCandidates = new ArrayList<>();
                for (Map.Entry<String, Long> e : sizes.entrySet()) {
                    String key = keyOfEntryName(e.getKey());
                    if (key != null && PackSession.has(key)) twinCandidates.add(e);
                }
                twinCandidates.sort(Comparator.comparingLong(e -> seenAt.get(e.getKey())));
                for (Map.Entry<String, Long> e : twinCandidates) {
                    twinNames.add(e.getKey());
                    // The bound check sits after the add so every candidate reached is recorded in
                    // twinNames, even once the cap is met or failures stop the pre-pass; the LRU
                    // pass below then skips all of them.
                    if (total <= maxBytes || decodeFailuresInARow >= MAX_DECODE_FAILURES_IN_A_ROW) break;
                    // Full payload read, not `PackSession.has` alone: only a copy the pack can actually
                    // serve is deleted.
                    String key = keyOfEntryName(e.getKey());
                    // A key the session reports but cannot decode counts as a failure; after 64
                    // such misses in a row the pre-pass stops, so a damaged pack cannot make trim
                    // read every candidate.
                    if (key == null || PackSession.readTag(key) == null) {
                        decodeFailuresInARow++;
                        continue;
                    }
                    // Any successful decode resets the run, so only consecutive failures count
                    // toward the limit.
                    decodeFailuresInARow = 0;
                    try {
                        // A file already gone or locked frees nothing, so total, freed and the
                        // index are left untouched for it.
                        if (!Files.deleteIfExists(versionDir.resolve(e.getKey()))) {
                            continue;
                        }
                    } catch (IOException locked) {
                        continue;
                    }
                    index.remove(e.getKey());   // the file is gone; its index row goes with it
                    total -= e.getValue();
                    freed += e.getValue();
                    twins++;
                }
            } else {
                twinNames.clear();
            }
        }
        for (Map.Entry<String, Long> e : byAge) {
            if (total <= maxBytes) break;
            // A twin candidate the pre-pass kept (over the failure limit, undecodable or locked)
            // is never evicted by age here either.
            if (twinNames.contains(e.getKey())) continue;   // pre-pass already decided this copy's fate
            // Entries seen less than 30 days ago are kept even if the cap is still exceeded, so
            // the returned total may stay above maxBytes.
            boolean expired = nowMs - seenAt.get(e.getKey()) >= UNSEEN_MS;
            if (!expired) continue;
            Files.deleteIfExists(versionDir.resolve(e.getKey()));
            index.remove(e.getKey());
            total -= e.getValue();
            freed += e.getValue();
            deleted++;
        }
        // Written even when nothing was deleted, which also persists any change already in the
        // loaded index.
        writeIndex(index); // without the deleted entries
        return new TrimResult(deleted, freed, total, twins);
    }

    /** The cache key a current-format {@code .nbt} file name encodes, or null for a name that is not
     *  such a cache entry. */
    static String keyOfEntryName(String fileName) {
        // Only current-format names (format 3, matching curFmt in deleteOldFormats) map to a key;
        // older-format files are never treated as twins.
        String suffix = ".f3.nbt";
        if (fileName == null || !fileName.endsWith(suffix)) return null;
        String key = fileName.substring(0, fileName.length() - suffix.length());
        // A key holding a path separator would resolve outside the version dir, so such names are
        // rejected rather than used as keys.
        return (key.isEmpty() || key.contains("/") || key.contains("\\")) ? null : key;
    }

    static void deleteTree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts children before parents so each directory is empty when deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
