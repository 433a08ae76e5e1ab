package com.evtetec.cache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtetec.EvteTecOptimization;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.nbt.CompoundTag;

/** Finds every structure template shipped in the mod jars (under data/&lt;ns&gt;/structure/, possibly under an
 *  overlay directory, and inside nested jars), walks the template-pool JSONs to see which templates the pools
 *  reference, and hands the bytes out lazily. The first-seen location owns an id; a later namesake is kept as a
 *  `#source` variant instead of overriding it. */
public final class TemplateDiscovery {

    private TemplateDiscovery() {}

    /** Template-pool element types that reference one .nbt. */
    static final Set<String> SINGLE_LIKE = Set.of(
            "minecraft:single_pool_element",
            "minecraft:legacy_single_pool_element",
            "moogs_structures:versioned_single_pool_element",
            "wover:single_end_pool_element",
            "formations:single_pool_element",
            "repurposed_structures:legacy_ocean_bottom_single_pool_element");

    /** Separates a template id from the source of a duplicate copy in a variant id. Never part of a plain id. */
    static final char VARIANT_MARK = '#';

    /** At least this many minecraft: structure files must be in the jar before it is treated as the game jar. */
    public static final int MIN_VANILLA_TEMPLATES_IN_GAME_JAR = 50;

    /** One sweep. Owns the jar ZipFiles the EntryRefs point into: close() them when the bake finishes. */
    public static final class Session implements Closeable, BytesSource {
        /** Jar ZipFiles kept open for read-through bytes; registered concurrently by the parallel scan. */
        private final Queue<ZipFile> open = new ConcurrentLinkedQueue<>();
        /** Set once closed: a late registration must not leak a ZipFile the close already drained. */
        private volatile boolean closed;
        /**
         * Empty until finishOrder installs the merged map, and empty again after close().
         */
        private Map<String, EntryRef> byId = Map.of();
        /** Every retained template id: referenced ids first, then the unreferenced rest in discovery order. */
        private final List<String> orderedIds = new ArrayList<>();
        /**
         * Insertion-ordered so that orderedIds follows the order in which pools reference
         * templates.
         */
        private final Set<String> referencedIds = new LinkedHashSet<>();
        private int poolFiles;
        private int jarFiles;
        /** The vanilla game jar was included in this sweep. */
        private boolean sawGameJar;

        /** Take ownership of a jar ZipFile, to be closed by close(). A null ZipFile is ignored. */
        public void registerZip(ZipFile zf) {
            if (zf == null) return;
            // After close() the caller still hands ownership over, so the zip is closed here
            // instead of being kept.
            if (closed) {
                try { zf.close(); } catch (IOException ignored) {}
                return;
            }
            open.add(zf);
            // The flag is checked again after add, because close() may have set it and drained the
            // queue between the first check and add. In the worst case the same zip is closed
            // twice, which ZipFile tolerates.
            if (closed) {
                // Raced with close(): the queue may already have been drained.
                try { zf.close(); } catch (IOException ignored) {}
            }
        }

        public boolean sawGameJar() { return sawGameJar; }

        public List<String> orderedIds() { return orderedIds; }

        public Set<String> referencedIds() { return referencedIds; }

        public int poolFiles() { return poolFiles; }

        public int jarFiles() { return jarFiles; }

        /** Templates the pools reference but no scanned jar ships. */
        public Set<String> missingReferenced() {
            Set<String> missing = new LinkedHashSet<>(referencedIds);
            missing.removeAll(byId.keySet());
            return missing;
        }

        @Override
        public byte[] read(String id) throws IOException {
            EntryRef ref = byId.get(id);
            if (ref == null) return null;
            // Templates from nested jars carry their bytes already, and zip is null for them.
            if (ref.entryBytes != null) return ref.entryBytes;
            // Serializes reads on the same zip.
            synchronized (ref.zip) {
                ZipEntry e = ref.zip.getEntry(ref.entry);
                // The entry may be missing, for example when the jar changed on disk; this returns
                // null, as an unknown id does.
                if (e == null) return null;
                try (InputStream in = ref.zip.getInputStream(e)) {
                    return in.readAllBytes();
                }
            }
        }

        @Override
        public void close() {
            closed = true;
            ZipFile zf;
            while ((zf = open.poll()) != null) {
                try { zf.close(); } catch (IOException ignored) {}
            }
            // byId is replaced rather than cleared, because after finishOrder it is the sweep's
            // own map.
            byId = Map.of();
            orderedIds.clear();
            referencedIds.clear();
        }
    }

    /** A located .nbt: either an entry of a Session-owned ZipFile, read lazily, or bytes already read (templates
     *  from nested jars, whose temp file is gone after the scan). */
    private static final class EntryRef {
        ZipFile zip;
        String entry;
        byte[] entryBytes;
        String source;
    }

    /**
     * For example, id foo:a with source x.jar!data/foo/structure/a.nbt gives
     * "foo:a#x.jar!data/foo/structure/a.nbt". Plain ids never hold '#', so this never equals a
     * plain id.
     */
    static String variantId(String id, String source) {
        return id + VARIANT_MARK + source;
    }

    /** Add one template in scan order: the first-seen location owns the id; a later namesake is kept as its
     *  `#source` variant instead of overriding. */
    static void addFound(Map<String, EntryRef> found, String id, EntryRef ref) {
        // The variant itself goes in with putIfAbsent, so a third copy from the same source string
        // never replaces the second.
        if (!found.containsKey(id)) found.put(id, ref);
        else found.putIfAbsent(variantId(id, ref.source), ref);
    }

    /** Merge one already-scanned jar's entry into the accumulator: the first key wins; a later duplicate of a plain
     *  id is kept as its `#source` variant, a duplicate variant key is dropped. */
    static void mergeFound(Map<String, EntryRef> found, String key, EntryRef ref) {
        // A non-null return means the key was already taken. Only a plain id may spawn a variant;
        // a variant key has a '#' and would otherwise get a second suffix.
        if (found.putIfAbsent(key, ref) != null && key.indexOf(VARIANT_MARK) < 0) {
            found.putIfAbsent(variantId(key, ref.source), ref);
        }
    }

    /** Overlay directories named in this jar's pack.mcmeta (empty if none): a jar may nest its data tree under one
     *  of these, so its entries are only visible once the directory is stripped. */
    static Set<String> overlayDirs(ZipFile zf) {
        try {
            ZipEntry e = zf.getEntry("pack.mcmeta");
            if (e == null) return Set.of();
            String json;
            try (InputStream in = zf.getInputStream(e)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Strip a UTF-8 byte-order mark.
            if (!json.isEmpty() && json.charAt(0) == '\ufeff') json = json.substring(1);
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseString(json);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("overlays")
                    || !root.getAsJsonObject().get("overlays").isJsonObject()) return Set.of();
            com.google.gson.JsonObject overlays = root.getAsJsonObject().getAsJsonObject("overlays");
            if (!overlays.has("entries") || !overlays.get("entries").isJsonArray()) return Set.of();
            Set<String> dirs = new LinkedHashSet<>();
            for (com.google.gson.JsonElement el : overlays.getAsJsonArray("entries")) {
                // Only a plain single-segment directory name participates: a path separator, "." or ".." would
                // build a prefix matching archive paths outside the real data tree.
                if (!el.isJsonObject() || !el.getAsJsonObject().has("directory")
                        || !el.getAsJsonObject().get("directory").isJsonPrimitive()) continue;
                String d = el.getAsJsonObject().get("directory").getAsString();
                // "data" is also excluded, because entries under data/ are already taken as
                // top-level by canonical.
                if (!d.isEmpty() && d.indexOf('/') < 0 && !d.equals("..") && !d.equals(".") && !d.equals("data")) {
                    dirs.add(d);
                }
            }
            return dirs;
        } catch (Exception | LinkageError ex) { // malformed pack.mcmeta
            EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] could not read the overlays of {}: {}",
                    zf.getName(), ex.toString());
            return Set.of();
        }
    }

    /** Canonical data/&lt;ns&gt;/... path of an archive entry: itself for a top-level `data/`, the overlay-stripped path
     *  for an entry under an overlay directory, else null. */
    static String canonical(String entry, Set<String> overlays) {
        // A top-level data/ entry is canonical even when the jar declares overlays.
        if (entry.startsWith("data/")) return entry;
        if (overlays.isEmpty()) return null;
        int i = entry.indexOf('/');
        // Only the first segment is tested against the overlays, and what follows it must be
        // exactly data/. For example, ov/data/foo/structure/x.nbt gives data/foo/structure/x.nbt
        // when "ov" is an overlay.
        if (i > 0 && overlays.contains(entry.substring(0, i)) && entry.startsWith("data/", i + 1)) {
            return entry.substring(i + 1);
        }
        return null;
    }

    /** Sweep the mods dir: the jars in file-name order, each with its nested jars. */
    public static Session scanModsDir(Path modsDir) throws IOException {
        return scanModsDir(modsDir, null);
    }

    /** {@link #scanModsDir(Path)} plus the vanilla game jar found by {@link #findGameJar}. */
    public static Session scanModsDirWithGameJar(Path modsDir) throws IOException {
        return scanModsDir(modsDir, findGameJar());
    }

    /** The underlying sweep: modsDir jars in file-name order, the optional gameJar scanned last (so it never
     *  overrides a mod), then the pool references and the ordering. Uses the threaded sweep when more than one
     *  thread is configured, falling back to the sequential one on an unexpected failure. */
    public static Session scanModsDir(Path modsDir, Path gameJar) throws IOException {
        int threads = scanThreads();
        // A single thread, whether by configuration or from the minimum, goes straight to the
        // sequential sweep.
        if (threads > 1) {
            try {
                return scanModsDirParallel(modsDir, gameJar, threads);
            } catch (IOException unreadableFolder) {
                // The mods folder could not be listed; the sequential sweep would fail the same way.
                throw unreadableFolder;
            } catch (Throwable t) {
                // Anything else is an unexpected fault in the threaded path: degrade to the sequential sweep.
                EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] parallel scan failed ({}), scanning one jar at a time", t.toString());
            }
        }
        return scanModsDirSequential(modsDir, gameJar);
    }

    /** Half the cores, clamped to 2..6; override with -Dstructure_omg_optimization.scan_threads (at least 1). */
    static int scanThreads() {
        int cores = Runtime.getRuntime().availableProcessors();
        // For example, 8 cores give 4, 2 cores give 2 and 32 cores give 6. A property value of 0
        // or below becomes 1.
        return Math.max(1, Integer.getInteger("structure_omg_optimization.scan_threads", Math.max(2, Math.min(6, cores / 2))));
    }

    /** One jar's findings, merged into the Session in jar-list order by the collector. */
    private static final class JarScan {
        ZipFile zip;
        final Map<String, EntryRef> found = new LinkedHashMap<>();
        final List<String> poolKeys = new ArrayList<>();
        final List<Set<String>> poolRefs = new ArrayList<>();
    }

    /** Scan one top-level jar (its entries and its nested jars). Never throws on an unopenable jar: it yields an
     *  empty scan. */
    private static JarScan scanOneJar(Path jar, Session s) {
        JarScan js = new JarScan();
        ZipFile zf;
        try { zf = new ZipFile(jar.toFile()); } catch (IOException e) { return js; }
        // s is null only when no session should own the zip. In that case zip is left open and the
        // caller must close js.zip.
        if (s != null) s.registerZip(zf); // the session closes it
        js.zip = zf;
        Set<String> overlays = overlayDirs(zf);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        List<String> nested = new ArrayList<>();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String n = e.getName();
            String cn = canonical(n, overlays);
            if (cn == null) {
                // Nested jars are only gathered here and scanned after the loop, so this jar's own
                // entries claim their ids first.
                if ((n.startsWith("META-INF/jars/") || n.startsWith("META-INF/jarjar/")) && n.endsWith(".jar") && !e.isDirectory()) nested.add(n);
            } else if (cn.contains("/structure/") && n.endsWith(".nbt") && !e.isDirectory()) {
                String id = idFor(cn);
                if (id != null) {
                    EntryRef ref = new EntryRef();
                    ref.zip = zf;
                    // The source string uses the real entry name, so overlay copies of the same id
                    // can be told apart in variant ids.
                    ref.entry = n; // the actual archive entry — the overlay-stripped path is not what getEntry needs
                    ref.source = jar.getFileName() + "!" + n;
                    addFound(js.found, id, ref);
                }
            } else if (cn.contains("/worldgen/template_pool/") && n.endsWith(".json") && !e.isDirectory()) {
                // Parse references on this worker thread: only the reference set crosses to the collector.
                try (InputStream in = zf.getInputStream(e)) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Set<String> refs = new LinkedHashSet<>();
                    collectPoolRefs(json, refs);
                    js.poolKeys.add(jar.getFileName() + "!" + n);
                    js.poolRefs.add(refs);
                } catch (IOException ignored) {}
            }
        }
        // Nested jars get s == null because they hold their bytes and register no ZipFile.
        // js.found keeps ids owned in the same order as the sequential sweep.
        for (String n : nested) scanNestedJar(null, js.found, zf, n);
        return js;
    }

    /** The threaded sweep. Workers each scan whole jars into their own result object and the collector merges them
     *  in jar-list order, so the result matches the sequential sweep. */
    private static Session scanModsDirParallel(Path modsDir, Path gameJar, int threads) throws IOException {
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) jars.add(jar);
        }
        // Sorting by file name makes ownership independent of the order the directory lists its
        // files in.
        jars.sort(Comparator.comparing(p -> p.getFileName().toString()));
        if (gameJar != null) jars.add(gameJar); // scanned last, never overriding a mod
        Session s = new Session();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(
                Math.min(threads, Math.max(1, jars.size())),
                new java.util.concurrent.ThreadFactory() {
                    private final java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
                    @Override public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "EvteTec-Scan-" + n.incrementAndGet());
                        t.setDaemon(true); // an abandoned scan must never keep the client alive
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    }
                });
        boolean ok = false;
        try {
            List<java.util.concurrent.Future<JarScan>> futures = new ArrayList<>();
            // Each worker registers its zip with s, so a failure anywhere still lets s.close()
            // release every zip that was opened.
            for (Path jar : jars) futures.add(pool.submit(() -> scanOneJar(jar, s)));
            Map<String, EntryRef> found = new LinkedHashMap<>();
            Set<String> poolKeysSeen = new HashSet<>();
            if (gameJar != null) s.sawGameJar = true;
            // Futures are collected in submission order, so merging follows jar-list order
            // whatever order the workers finish in.
            for (java.util.concurrent.Future<JarScan> f : futures) {
                JarScan js;
                try {
                    js = f.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("scan interrupted", ie);
                } catch (java.util.concurrent.ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    // A worker's RuntimeException or Error is rethrown unwrapped, which sends
                    // scanModsDir to its sequential fallback.
                    if (cause instanceof RuntimeException re) throw re;
                    if (cause instanceof Error er) throw er;
                    throw new IOException(cause);
                }
                // An unopenable jar leaves zip null and does not count, which matches scanOuterJar
                // returning before jarFiles++.
                if (js.zip != null) s.jarFiles++;
                for (java.util.Map.Entry<String, EntryRef> e : js.found.entrySet()) mergeFound(found, e.getKey(), e.getValue());
                // Count each pool file once per key, as the sequential sweep does.
                for (int i = 0; i < js.poolKeys.size(); i++) {
                    // Pool keys include the jar file name, so the same key can only come from a
                    // jar listed twice. In that case the first occurrence is kept, as
                    // poolJson.putIfAbsent does in the sequential sweep.
                    if (poolKeysSeen.add(js.poolKeys.get(i))) {
                        s.poolFiles++;
                        s.referencedIds.addAll(js.poolRefs.get(i));
                    }
                }
            }
            finishOrder(s, found);
            ok = true;
            return s;
        } finally {
            // shutdownNow interrupts workers that are still running when the collector has failed.
            // The threads are daemons, so any that keep running cannot hold the process open.
            pool.shutdownNow();
            if (!ok) s.close(); // a partial Session must not leak its zips
        }
    }

    /** The one-jar-at-a-time sweep: modsDir jars in file-name order, then the optional gameJar. */
    public static Session scanModsDirSequential(Path modsDir, Path gameJar) throws IOException {
        Session s = new Session();
        Map<String, EntryRef> found = new LinkedHashMap<>();
        Map<String, String> poolJson = new LinkedHashMap<>();
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) jars.add(jar);
        } catch (IOException e) {
            // Closing here is harmless because nothing is registered yet. It keeps the contract
            // that a failed sweep leaves no open session.
            s.close();
            throw e;
        }
        jars.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path jar : jars) scanOuterJar(s, found, jar, poolJson);
        if (gameJar != null) {
            // Scanned last: a mod template of the same id keeps ownership, the vanilla copy becomes its `#` variant.
            s.sawGameJar = true;
            scanOuterJar(s, found, gameJar, poolJson);
        }
        finish(s, found, poolJson);
        return s;
    }

    /** The jar the game classes came from (CompoundTag is the probe) if it holds the vanilla templates, else the
     *  jar serving them as a class-loader resource, else null. */
    static Path findGameJar() {
        try {
            CodeSource src = CompoundTag.class.getProtectionDomain().getCodeSource();
            if (src == null || src.getLocation() == null) return null;
            Path path = Path.of(src.getLocation().toURI());
            // The code source is only accepted after the same template-count check, so a probe
            // class loaded from some other jar is rejected.
            if (holdsVanillaTemplates(path)) return path;
            // The probe class's code source may not be the jar that serves the templates.
            Path byResource = findGameJarByResource();
            if (byResource != null) {
                EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] the code source of the game classes ({}) is not the game jar; the vanilla templates are served from {}", path, byResource);
                return byResource;
            }
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] the jar the game classes came from ({}) holds fewer than {} minecraft: structure templates, so it is not the game jar; vanilla templates will be baked on the fly instead", path, MIN_VANILLA_TEMPLATES_IN_GAME_JAR);
            return null;
        } catch (Exception | LinkageError notTheGameJar) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG PreBake] cannot tell which jar the game classes came from ({}); vanilla templates will be baked on the fly instead", notTheGameJar.toString());
            return null;
        }
    }

    /** Resolve the jar behind the resource URL of a vanilla template served by the game's class loader, stripping
     *  the URL scheme and a trailing `#<n>` index. The resolved path is verified by {@link #holdsVanillaTemplates}. */
    static Path findGameJarByResource() {
        try {
            ClassLoader cl = CompoundTag.class.getClassLoader();
            URL url = cl == null ? null : cl.getResource("data/minecraft/structure/igloo/top.nbt");
            if (url == null) {
                EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] the class loader does not serve data/minecraft/structure/igloo/top.nbt");
                return null;
            }
            String s = url.toString();
            int bang = s.indexOf("!/");
            // Some URL forms use a bare '!' without the following slash.
            if (bang < 0) bang = s.indexOf('!');
            if (bang < 0) {
                EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] the vanilla template URL has no jar part: {}", s);
                return null;
            }
            String left = s.substring(0, bang);
            for (String scheme : new String[]{"jar:", "union:", "file:"}) {
                if (left.startsWith(scheme)) left = left.substring(scheme.length());
            }
            // URLDecoder turns '+' into ' ', so protect a literal '+' in the path first.
            left = URLDecoder.decode(left.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("[" + VARIANT_MARK + "]\\d+$", "");
            while (left.startsWith("//")) left = left.substring(1);
            // On Windows, "/C:/x.jar" must lose its leading slash before Path.of can parse it.
            if (left.matches("^/[A-Za-z]:.*")) left = left.substring(1); // "/C:/..." → a drive path
            Path candidate = Path.of(left);
            if (holdsVanillaTemplates(candidate)) return candidate;
            EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] the vanilla template URL {} resolved to {}, which does not hold the vanilla templates", s, candidate);
            return null;
        } catch (Throwable t) { // a malformed resource URL must not abort startup
            EvteTecOptimization.LOGGER.info("[Structure OMG PreBake] could not resolve the jar of the vanilla templates: {}", t.toString());
            return null;
        }
    }

    /** True only for a real jar holding at least {@link #MIN_VANILLA_TEMPLATES_IN_GAME_JAR} vanilla structure
     *  files. */
    public static boolean holdsVanillaTemplates(Path path) {
        try {
            if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".jar")) return false;
            int vanilla = 0;
            try (ZipFile zip = new ZipFile(path.toFile())) {
                Enumeration<? extends ZipEntry> en = zip.entries();
                // Counting stops at the threshold, so a large jar is not enumerated in full.
                while (en.hasMoreElements() && vanilla < MIN_VANILLA_TEMPLATES_IN_GAME_JAR) {
                    String n = en.nextElement().getName();
                    if (n.startsWith("data/minecraft/structure/") && n.endsWith(".nbt")) vanilla++;
                }
            }
            return vanilla >= MIN_VANILLA_TEMPLATES_IN_GAME_JAR;
        } catch (Exception | LinkageError notTheGameJar) { // unreadable or not a jar: never the game's
            return false;
        }
    }

    /** Single-jar sweep: the jar's own entries and its nested jars. */
    public static Session scanJarFile(Path jar) throws IOException {
        Session s = new Session();
        Map<String, EntryRef> found = new LinkedHashMap<>();
        Map<String, String> poolJson = new LinkedHashMap<>();
        scanOuterJar(s, found, jar, poolJson);
        finish(s, found, poolJson);
        return s;
    }

    /** Read every template a jar ships into byte arrays keyed by id, then close the session. */
    public static Map<String, byte[]> readJarTemplates(Path jar) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (Session s = scanJarFile(jar)) {
            for (String id : s.orderedIds()) {
                byte[] raw = s.read(id);
                if (raw != null) out.put(id, raw);
            }
        }
        return out;
    }

    /** Scan one top-level jar: its templates (first-seen owns an id, later namesakes become `#source` variants), its
     *  pool JSONs, then its nested jars. */
    private static void scanOuterJar(Session s, Map<String, EntryRef> found, Path jar, Map<String, String> poolJson) {
        ZipFile zf;
        try {
            zf = new ZipFile(jar.toFile());
        } catch (IOException e) {
            return; // an unreadable/corrupt jar must not abort the whole bake
        }
        s.registerZip(zf);
        s.jarFiles++;
        Set<String> overlays = overlayDirs(zf);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        List<String> nested = new ArrayList<>();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String n = e.getName();
            String cn = canonical(n, overlays);
            if (cn == null) {
                if ((n.startsWith("META-INF/jars/") || n.startsWith("META-INF/jarjar/")) && n.endsWith(".jar") && !e.isDirectory()) nested.add(n);
            } else if (cn.contains("/structure/") && n.endsWith(".nbt") && !e.isDirectory()) {
                String id = idFor(cn);
                if (id != null) {
                    EntryRef ref = new EntryRef();
                    ref.zip = zf;
                    ref.entry = n;
                    ref.source = jar.getFileName() + "!" + n;
                    addFound(found, id, ref);
                }
            } else if (cn.contains("/worldgen/template_pool/") && n.endsWith(".json") && !e.isDirectory()) {
                try (InputStream in = zf.getInputStream(e)) {
                    poolJson.putIfAbsent(jar.getFileName() + "!" + n, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException ignored) {}
            }
        }
        // Nested jars are scanned after the outer entries, so the top-level copies own their ids.
        for (String n : nested) scanNestedJar(s, found, zf, n);
    }

    /** Register the templates of one nested jar (META-INF/jars/ or META-INF/jarjar/). The nested jar is copied to a
     *  temp file, its templates are read into memory, and the temp file is deleted. Failures are skipped quietly. */
    private static void scanNestedJar(Session s, Map<String, EntryRef> found, ZipFile outer, String nestedName) {
        ZipEntry nested = outer.getEntry(nestedName);
        if (nested == null) return;
        byte[] jarBytes;
        try (InputStream in = outer.getInputStream(nested)) {
            jarBytes = in.readAllBytes();
        } catch (IOException e) {
            return;
        }
        Path tmp = null;
        try {
            tmp = Files.createTempFile("omg-nested-", ".jar");
            // The bytes are written to a temp file because ZipFile can only open a file, not a
            // byte array.
            Files.write(tmp, jarBytes);
            try (ZipFile zf = new ZipFile(tmp.toFile())) {
                Set<String> overlays = overlayDirs(zf);
                String outerName = Path.of(outer.getName()).getFileName().toString();
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String n = e.getName();
                    String cn = canonical(n, overlays);
                    // Pool JSONs and further nested jars inside a nested jar are not scanned, only
                    // its templates.
                    if (cn != null && cn.contains("/structure/") && n.endsWith(".nbt") && !e.isDirectory()) {
                        String id = idFor(cn);
                        if (id != null) {
                            EntryRef ref = new EntryRef();
                            try (InputStream in = zf.getInputStream(e)) {
                                ref.entryBytes = in.readAllBytes(); // read before the temp file disappears
                            }
                            // The source is the outer jar name, the nested entry and the inner
                            // entry, so variants from different nested jars stay distinct.
                            ref.source = outerName + "!" + nestedName + "!" + n;
                            addFound(found, id, ref);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            // a corrupt nested jar must not abort the whole bake
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored2) {
                }
            }
        }
    }

    /** Collect the pool references of the gathered pool JSONs, then order the ids. */
    private static void finish(Session s, Map<String, EntryRef> found, Map<String, String> poolJson) {
        // poolFiles counts distinct jar!entry keys. A pool file whose JSON is malformed still
        // counts even though it adds no references.
        for (String json : poolJson.values()) { s.poolFiles++; collectPoolRefs(json, s.referencedIds); }
        finishOrder(s, found);
    }

    /** Seal the scan into the Session; shared by both sweeps. Ordering depends only on byId and referencedIds. */
    private static void finishOrder(Session s, Map<String, EntryRef> found) {
        // found becomes the Session's map itself, not a copy. Nothing may add to found after this
        // point.
        s.byId = found;
        // A variant of a referenced id counts as referenced too.
        List<String> promote = new ArrayList<>();
        // A variant is promoted only when the part before its first '#' is referenced. For a plain
        // id h is -1, so it is skipped.
        for (String id : found.keySet()) {
            int h = id.indexOf(VARIANT_MARK);
            if (h > 0 && s.referencedIds.contains(id.substring(0, h))) promote.add(id);
        }
        s.referencedIds.addAll(promote);
        // Referenced ids come first, in reference order, but only those some jar ships. The ones
        // no jar ships are reported by missingReferenced instead.
        for (String id : s.referencedIds) {
            if (s.byId.containsKey(id)) s.orderedIds.add(id);
        }
        // Then comes the unreferenced rest in found's insertion order, that is jar order then
        // entry order. Each id therefore appears exactly once.
        for (String id : s.byId.keySet()) {
            if (!s.referencedIds.contains(id)) s.orderedIds.add(id);
        }
    }

    /**
     * Maps data/<ns>/structure/<path>.nbt to "<ns>:<path>", e.g. data/foo/structure/a/b.nbt gives
     * foo:a/b. Null for fewer than four segments, a segment two other than "structure", a bare
     * ".nbt" name, or a '#' anywhere in the id.
     */
    static String idFor(String entry) {
        String[] parts = entry.split("/");
        if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals("structure")) return null;
        String rest = String.join("/", java.util.Arrays.copyOfRange(parts, 3, parts.length));
        if (!rest.endsWith(".nbt") || rest.length() <= 4) return null;
        if (rest.indexOf(VARIANT_MARK) >= 0 || parts[1].indexOf(VARIANT_MARK) >= 0) return null; // '#' in an id collides with variant ids
        return parts[1] + ":" + rest.substring(0, rest.length() - 4);
    }

    /** Walk one worldgen/template_pool JSON and add every single-template element's location to out. Malformed
     *  JSON contributes nothing. */
    static void collectPoolRefs(String json, Set<String> out) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (Exception e) {
            return;
        }
        if (!root.isJsonObject()) return;
        JsonElement elements = root.getAsJsonObject().get("elements");
        if (elements == null || !elements.isJsonArray()) return;
        for (JsonElement w : elements.getAsJsonArray()) {
            if (!w.isJsonObject()) continue;
            JsonObject wrapper = w.getAsJsonObject();
            // A wrapper without "element" is itself treated as the element.
            walkElement(wrapper.has("element") ? wrapper.get("element") : wrapper, out);
        }
    }

    private static void walkElement(JsonElement el, Set<String> out) {
        if (el == null || !el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        // A missing element_type becomes "", which matches neither branch, so the element is
        // skipped.
        JsonElement t = o.get("element_type");
        String type = t != null && t.isJsonPrimitive() ? t.getAsString() : "";
        if (SINGLE_LIKE.contains(type)) {
            // The location is added as written. Ids without a namespace are not normalised, so
            // they can be listed as missing even when the jar ships them.
            JsonElement loc = o.get("location");
            if (loc != null && loc.isJsonPrimitive()) out.add(loc.getAsString());
        } else if (type.equals("minecraft:list_pool_element")) {
            JsonElement subs = o.get("elements");
            // List elements recurse, so nested lists contribute their single elements too.
            if (subs != null && subs.isJsonArray()) for (JsonElement sub : subs.getAsJsonArray()) walkElement(sub, out);
        }
    }


}
