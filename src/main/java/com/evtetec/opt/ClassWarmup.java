package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Loads and initialises classes ahead of their first use in the game. The lists
 * are plain text, one entry per line:
 *
 * - a line without `@` has the named class loaded and its declared methods
 *   resolved;
 * - a line ending with `.**` means the whole package: every `.class` entry under
 *   that package is taken from the jar or directory that carries it; names that
 *   look like mixin classes are skipped;
 * - `@init` after the name means that, besides the loading, the class is also
 *   initialised, meaning its static blocks run. This happens on the server
 *   thread, one class per server tick. A whole package cannot be marked `@init`.
 *
 * The lists come from the built-in resources, the extra option and the file
 * `config/structure_omg_optimization.warmup.txt` where present. With the auto
 * option, the namespaces of all non-vanilla entity types are also scanned for
 * entity and AI classes.
 *
 * `max_classes` puts a ceiling on the total of class names taken.
 *
 * The loading runs in a daemon thread of the lowest priority, `delay_seconds`
 * seconds after the first server tick, and stops when a stop is requested. It
 * runs only when `enabled` is set.
 */
public final class ClassWarmup {

    public enum Mode { LOAD, INIT }

    public record Entry(String name, boolean prefix, Mode mode, String source) {}

    public static final String[] BUILTIN = {
            "roguelike_dungeons", "friendsandfoes", "reccomplex"
    };

    public static volatile boolean enabled = false;
    public static volatile boolean builtin;
    public static volatile boolean allowInit;
    public static volatile int delaySeconds;
    public static volatile int maxClasses;
    public static volatile String extra = "";
    public static volatile boolean auto = false;
    public static volatile int autoMax;

    public static final AtomicLong LOADED = new AtomicLong();
    public static final AtomicLong INITED = new AtomicLong();
    public static final AtomicLong LINKED = new AtomicLong();
    public static final AtomicLong SKIPPED_MIXIN = new AtomicLong();
    public static final AtomicLong MISSING = new AtomicLong();
    public static final AtomicLong ERRORS = new AtomicLong();
    public static final AtomicLong PREFIXES = new AtomicLong();
    public static final AtomicLong PREFIXES_UNREAD = new AtomicLong();
    public static final AtomicLong LOAD_NANOS = new AtomicLong();
    public static final AtomicLong INIT_NANOS = new AtomicLong();
    public static final AtomicLong CAPPED = new AtomicLong();
    public static final AtomicLong AUTO_LISTED = new AtomicLong();
    public static final AtomicLong AUTO_UNREADABLE = new AtomicLong();

    private static final Object LOCK = new Object();
    private static Thread thread;
    private static volatile boolean stopRequested;
    private static volatile boolean started;
    private static volatile boolean loadDone;
    private static long firstTickNanos;
    private static volatile ArrayDeque<String> initQueue = new ArrayDeque<>();
    private static volatile ClassLoader loader;
    private static volatile String lastSummary = "not run yet";

    /** Test hook: overrides the path of the admin file. */
    public static volatile Path testAdminFile;

    private ClassWarmup() {}

    public static void reload() {
        enabled = OmgOpt.configMaster()
                && TickBudget.configBool("universal.class_warmup", true);
        builtin = TickBudget.configBool("universal.class_warmup.builtin", true);
        allowInit = TickBudget.configBool("universal.class_warmup.init", true);
        // Clamped to 0..600 seconds. max_classes is held to 0..50000 and auto_max to 0..20000.
        delaySeconds = Math.max(0, Math.min(600,
                TickBudget.configInt("universal.class_warmup.delay_seconds", 15)));
        maxClasses = Math.max(0, Math.min(50000,
                TickBudget.configInt("universal.class_warmup.max_classes", 3000)));
        auto = TickBudget.configBool("universal.class_warmup.auto", false);
        autoMax = Math.max(0, Math.min(20000,
                TickBudget.configInt("universal.class_warmup.auto_max", 1500)));
        String x = TickBudget.config("universal.class_warmup.extra");
        // A missing option is stored as empty so later isBlank checks never meet null.
        extra = x == null ? "" : x;
    }

    /**
     * Reads entry lines. `#` comments, empty lines, the `@load` and `@init`
     * markers, and `package.**` for a whole package. A line with an unknown
     * marker, a whole package under `@init`, or anything else that is not a
     * plausible class name is dropped.
     */
    public static List<Entry> parse(Iterable<String> lines, String source) {
        List<Entry> out = new ArrayList<>();
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw;
            // Drops a leading byte-order mark so the first name of a saved file still parses.
            if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1);
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            Mode mode = Mode.LOAD;
            int at = line.indexOf('@');
            if (at >= 0) {
                // Only the text after the first @ is the marker. An empty marker, as in "a.B@",
                // means load; any other unknown marker drops the line.
                String flag = line.substring(at + 1).trim().toLowerCase(Locale.ROOT);
                line = line.substring(0, at).trim();
                if (flag.equals("init")) mode = Mode.INIT;
                else if (!flag.isEmpty() && !flag.equals("load")) continue;
            }
            boolean prefix = false;
            if (line.endsWith(".**")) {
                prefix = true;
                line = line.substring(0, line.length() - 3);
            }
            if (!plausible(line)) continue;
            // A whole package cannot be initialised, so such a line is dropped rather than loaded.
            if (prefix && mode == Mode.INIT) continue;
            out.add(new Entry(line, prefix, mode, source));
        }
        return out;
    }

    /** Names that look like mixin classes; the warm-up never loads these. */
    static boolean isMixinName(String n) {
        return n.contains(".mixin.") || n.contains(".mixins.")
                || n.endsWith("Mixin") || n.contains("Mixin$");
    }

    static boolean plausible(String s) {
        // An empty name, a leading or trailing dot, or an empty segment is rejected.
        if (s.isEmpty() || s.startsWith(".") || s.endsWith(".") || s.contains("..")) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') continue;
            // Dots are allowed between parts. Any other character must be a Java identifier part
            // that is not ignorable, so spaces and slashes reject the name.
            if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) return false;
        }
        return true;
    }

    /**
     * Every class under a package prefix, read from each jar or directory that
     * carries it, up to `limit` names. `null` when the prefix was found but none
     * of its locations could be read, or on an error; the caller counts that
     * prefix as unreadable.
     */
    static List<String> expandPrefix(ClassLoader cl, String prefix, int limit) {
        String path = prefix.replace('.', '/') + "/";
        List<String> out = new ArrayList<>();
        boolean readAny;
        try {
            Enumeration<URL> urls = cl.getResources(path);
            Set<String> seen = new LinkedHashSet<>();
            // When the loader knows no location for the prefix, readAny starts true, so an unknown
            // package gives an empty list rather than null and is not counted as unreadable.
            readAny = !urls.hasMoreElements();
            while (urls.hasMoreElements() && out.size() < limit) {
                URL u = urls.nextElement();
                if ("jar".equals(u.getProtocol())) {
                    URLConnection conn = u.openConnection();
                    // A jar URL that does not give a JarURLConnection is skipped without setting
                    // readAny.
                    if (!(conn instanceof JarURLConnection jc)) continue;
                    jc.setUseCaches(true);
                    JarFile jf = jc.getJarFile();
                    readAny = true;
                    Enumeration<JarEntry> en = jf.entries();
                    while (en.hasMoreElements() && out.size() < limit) {
                        String n = en.nextElement().getName();
                        if (!n.startsWith(path)
                                || !n.endsWith(".class")
                                || n.endsWith("module-info.class")
                                || n.endsWith("package-info.class")) continue;
                        // Dropping 6 characters removes ".class", and slashes become the dots of
                        // the class name.
                        String cn = n.substring(0, n.length() - 6).replace('/', '.');
                        if (seen.add(cn)) out.add(cn);
                    }
                } else if ("file".equals(u.getProtocol())) {
                    Path root = Paths.get(u.toURI());
                    Path base = root;
                    // Walks up one parent per path segment to reach the class root. For prefix a.b
                    // the path "a/b/" splits into 2 parts, so .../a/b goes up twice and
                    // a/b/C.class becomes a.b.C.
                    for (int i = 0; i < path.split("/").length; i++) base = base.getParent();
                    readAny = true;
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) walk::iterator) {
                            // Backslashes become slashes so Windows paths map to the same class
                            // names.
                            String rel = base.relativize(p).toString().replace('\\', '/');
                            // The limit only skips further files; the walk still visits the rest
                            // of the tree.
                            if (!rel.endsWith(".class")
                                    || rel.endsWith("module-info.class")
                                    || rel.endsWith("package-info.class")
                                    || out.size() >= limit) continue;
                            String cn = rel.substring(0, rel.length() - 6).replace('/', '.');
                            if (seen.add(cn)) out.add(cn);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            return null;
        }
        return readAny ? out : null;
    }

    private static List<Entry> readBuiltin() {
        List<Entry> all = new ArrayList<>();
        for (String name : BUILTIN) {
            // A built-in list absent from the resources is skipped silently. A read failure counts
            // an error and the other lists still load.
            try (InputStream in = ClassWarmup.class.getResourceAsStream("/omg_warmup/" + name + ".txt")) {
                if (in == null) continue;
                List<String> lines = new BufferedReader(new InputStreamReader(
                        in, StandardCharsets.UTF_8)).lines().toList();
                all.addAll(parse(lines, "builtin:" + name));
            } catch (Throwable t) {
                ERRORS.incrementAndGet();
            }
        }
        return all;
    }

    static Path adminFile() {
        Path t = testAdminFile;
        if (t != null) return t;
        return Paths.get("config", "structure_omg_optimization.warmup.txt");
    }

    private static List<Entry> readAdminFile() {
        Path p = adminFile();
        try {
            if (Files.isRegularFile(p)) {
                String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                // The UTF-8 decoder puts U+FFFD in place of invalid bytes. Such a character fails
                // plausible, so only the affected name is lost.
                if (text.indexOf('\uFFFD') >= 0) {
                    EvteTecOptimization.LOGGER.info("[Structure OMG class_warmup] {} is not valid UTF-8; the bad bytes are replaced; a class name that contains them is dropped (comments are fine) - save the file as UTF-8", p);
                }
                // A missing file yields an empty list with no error counted.
                return parse(text.lines().toList(), "file:" + p.getFileName());
            }
        } catch (Throwable t) { // an unreadable file does not stop the other lists
            ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.info("[Structure OMG class_warmup] {} could not be read ({}); the other lists are used", p, t.toString());
        }
        return List.of();
    }

    static List<Entry> collect() {
        List<Entry> all = new ArrayList<>();
        if (builtin) all.addAll(readBuiltin());
        if (extra != null && !extra.isBlank()) {
            // The option holds several entries separated by commas or semicolons, each parsed like
            // a file line.
            all.addAll(parse(List.of(extra.split("[,;]")), "option"));
        }
        all.addAll(readAdminFile());
        return all;
    }

    /**
     * Directory words that mark entity and AI classes for the automatic scan; the
     * unwanted words drop client, rendering, data generation and mixin classes
     * that live beside them.
     */
    private static final String[] AUTO_WANTED = {"/entity/", "/entities/", "/mob/", "/mobs/",
            "/ai/", "/goal/", "/goals/", "/brain/", "/behavior/", "/behaviors/", "/behaviour/",
            "/sensor/", "/monster/", "/monsters/", "/animal/", "/boss/", "/projectile/", "/creature/"};
    private static final String[] AUTO_UNWANTED = {"/client/", "/mixin/", "/mixins/", "/datagen/", "/render",
            "/gui/", "/screen", "/jei/", "/emi/", "/rei/", "/model/", "/models/"};

    static boolean autoWanted(String classFilePath) {
        if (classFilePath.startsWith("META-INF/")) return false;
        // The leading slash lets a top-level folder such as entity/ match "/entity/". Lowercasing
        // makes the matching case-insensitive.
        String p = "/" + classFilePath.toLowerCase(Locale.ROOT);
        if (!p.endsWith(".class") || p.endsWith("/module-info.class")
                || p.endsWith("/package-info.class")) return false;
        // Unwanted words win over wanted ones. A path under /client/.../entity/ is dropped.
        for (String bad : AUTO_UNWANTED) {
            if (p.contains(bad)) return false;
        }
        for (String good : AUTO_WANTED) {
            if (p.contains(good)) return true;
        }
        return false;
    }

    /** Namespaces of every registered entity type outside `minecraft`. */
    static List<String> autoNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        try {
            for (Object id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                String s = String.valueOf(id);
                int colon = s.indexOf(':');
                // Only ids with a namespace before the colon count, and minecraft ids are left
                // out. The TreeSet keeps names unique and sorted.
                if (colon > 0 && !s.startsWith("minecraft:")) {
                    namespaces.add(s.substring(0, colon));
                }
            }
        } catch (Throwable t) {
            ERRORS.incrementAndGet();
        }
        return new ArrayList<>(namespaces);
    }

    /**
     * The automatic list: for each namespace, the jar that carries its
     * {@code data/<namespace>/} or {@code assets/<namespace>/} folder is read and
     * its class files that pass {@link #autoWanted} and are not mixins become
     * load entries. Each namespace gets an equal share of `auto_max`, at least
     * 100. Folders that are not inside a jar are only counted.
     */
    static List<Entry> autoEntriesFor(Collection<String> namespaces, ClassLoader cl) {
        List<Entry> out = new ArrayList<>();
        try {
            // jars already walked: a jar carries both its data/ and its assets/ folder,
            // and one mod may own several namespaces
            Set<String> jarsDone = new HashSet<>();
            // Each namespace gets an equal share, but never less than 100. For example, auto_max
            // 1500 over 30 namespaces gives 50, which is raised to 100, so the total can exceed
            // auto_max.
            int perMod = Math.max(100, autoMax / Math.max(1, namespaces.size()));
            for (String ns : namespaces) {
                int budget = perMod;
                for (String dir : new String[]{"data/" + ns + "/", "assets/" + ns + "/"}) {
                    if (budget <= 0) break;
                    Enumeration<URL> urls = cl.getResources(dir);
                    boolean found = false;
                    while (urls.hasMoreElements() && budget > 0) {
                        URL u = urls.nextElement();
                        // Directory and other non-jar locations are counted but never walked.
                        if (!"jar".equals(u.getProtocol())) {
                            AUTO_UNREADABLE.incrementAndGet();
                            continue;
                        }
                        URLConnection conn = u.openConnection();
                        if (!(conn instanceof JarURLConnection jc)) continue;
                        jc.setUseCaches(true);
                        JarFile jf = jc.getJarFile();
                        found = true;
                        // A jar that was already walked still sets found, so the assets folder of
                        // this namespace is not searched again.
                        if (!jarsDone.add(jf.getName())) continue;
                        Enumeration<JarEntry> en = jf.entries();
                        while (en.hasMoreElements() && budget > 0) {
                            String n = en.nextElement().getName();
                            if (!autoWanted(n)) continue;
                            // Dropping 6 characters removes ".class".
                            String cn = n.substring(0, n.length() - 6).replace('/', '.');
                            if (isMixinName(cn)) continue;
                            out.add(new Entry(cn, false, Mode.LOAD, "auto:" + ns));
                            budget--;
                        }
                    }
                    // Once a jar is found under data/, assets/ is not looked at for this
                    // namespace.
                    if (found) break;
                }
            }
        } catch (Throwable t) {
            ERRORS.incrementAndGet();
        }
        return out;
    }

    public static void onServerTick() {
        if (!started) {
            if (!enabled) return;
            long now = System.nanoTime();
            // Zero marks "not recorded yet". The first enabled tick only stores the time, and the
            // delay is measured from it.
            if (firstTickNanos == 0L) {
                firstTickNanos = now;
                return;
            }
            // The long cast keeps the product from overflowing int. For example, the limit of 600
            // s is 600_000_000_000 ns. With the default of 15 s, start happens on the first tick
            // at least 15 s after the recorded one.
            if (now - firstTickNanos < (long) delaySeconds * 1_000_000_000L) return;
            start();
            return;
        }
        if (loadDone) initStep();
    }

    public static boolean start() {
        synchronized (LOCK) {
            // Only one warm-up thread at a time. A second call while it runs changes nothing and
            // returns false.
            if (thread != null && thread.isAlive()) return false;
            started = true;
            loadDone = false;
            stopRequested = false;
            // The loader is taken from the calling thread. initStep reuses it, so init resolves
            // names through the same loader as the load did.
            loader = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader()
                    : ClassWarmup.class.getClassLoader();
            try {
                // The lists, including the admin file, are read on the calling thread. Later edits
                // take effect only on the next start.
                List<Entry> entries = collect(); // read here, once
                // The registry is read on the calling thread. The jars are walked later on the
                // warm-up thread.
                List<String> autoNs = auto && autoMax > 0 ? autoNamespaces() : List.of();
                ClassLoader cl = loader;
                thread = new Thread(() -> run(entries, cl, autoNs), "omg-class-warmup");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                return true;
            } catch (Throwable t) {
                // Marks loading as done so later ticks go to initStep with an empty queue and
                // start is not retried each tick.
                loadDone = true;
                lastSummary = "could not start the warm-up thread (" + t + ")";
                ERRORS.incrementAndGet();
                EvteTecOptimization.LOGGER.info("[Structure OMG class_warmup] {}", lastSummary);
                return false;
            }
        }
    }

    /** The thread checks this flag between classes; the init queue is dropped. */
    public static void stop() {
        stopRequested = true;
        // A fresh empty deque replaces the queue rather than clearing it, so initStep sees nothing
        // left to run.
        initQueue = new ArrayDeque<>();
    }

    public static void shutdown() {
        stop();
        // Resetting these lets the next server start wait for the delay again and start a new
        // thread.
        started = false;
        loadDone = false;
        firstTickNanos = 0L;
    }

    private static void run(List<Entry> entriesIn, ClassLoader cl, List<String> autoNamespaces) {
        long t0 = System.nanoTime();
        // the automatic list is read on the warm-up thread and never stored
        List<Entry> entries = entriesIn;
        // The automatic entries come after all listed ones, so listed names reach the ceiling
        // first.
        if (!autoNamespaces.isEmpty()) {
            entries = new ArrayList<>(entriesIn);
            List<Entry> auto = autoEntriesFor(autoNamespaces, cl);
            entries.addAll(auto);
            AUTO_LISTED.addAndGet(auto.size());
        }
        long loaded = 0L, missing = 0L, errors = 0L;
        ArrayDeque<String> inits = new ArrayDeque<>();
        Set<String> done = new LinkedHashSet<>();
        Set<String> okLoaded = new HashSet<>();
        int budget = maxClasses;
        try {
            for (Entry e : entries) {
                if (stopRequested) break;
                List<String> names;
                if (e.prefix()) {
                    PREFIXES.incrementAndGet();
                    // The limit is the full max_classes and does not shrink as classes load. The
                    // ceiling check below is what bounds the total across entries.
                    names = expandPrefix(cl, e.name(), Math.max(0, budget));
                    if (names == null) {
                        PREFIXES_UNREAD.incrementAndGet();
                        continue;
                    }
                } else {
                    names = List.of(e.name());
                }
                for (String n : names) {
                    if (stopRequested) break;
                    if (!done.add(n)) {
                        // seen earlier in the list; still queue it for init if it loaded
                        if (e.mode() == Mode.INIT && allowInit && okLoaded.contains(n)
                                && !inits.contains(n)) inits.add(n);
                        continue;
                    }
                    if (isMixinName(n)) {
                        SKIPPED_MIXIN.incrementAndGet();
                        continue;
                    }
                    // done also holds mixin names, which were added just above, so skipped mixins
                    // count toward the ceiling. With max_classes 3000, the 3001st distinct name
                    // ends the whole run, not just this entry.
                    if (done.size() > maxClasses) {
                        CAPPED.incrementAndGet();
                        break;
                    }
                    long c0 = System.nanoTime();
                    try {
                        // Passing false loads without initialising, so no static block runs on
                        // this thread. Static blocks run only in initStep on the server thread.
                        Class<?> k = Class.forName(n, false, cl);
                        loaded++;
                        okLoaded.add(n);
                        LOADED.incrementAndGet();
                        try {
                            k.getDeclaredMethods();
                            LINKED.incrementAndGet();
                        } catch (Throwable resolveFailed) {
                            // a linkage error surfaces on a real use anyway; it must not stop the
                            // warm-up of the rest of the list
                        }
                        // allowInit false turns every @init into a plain load.
                        if (e.mode() == Mode.INIT && allowInit) inits.add(n);
                    } catch (ClassNotFoundException | NoClassDefFoundError absent) {
                        missing++;
                        MISSING.incrementAndGet();
                    } catch (Throwable bad) {
                        errors++;
                        ERRORS.incrementAndGet();
                        // Only the first three load errors of a run are logged; later ones are
                        // only counted.
                        if (errors <= 3)
                            EvteTecOptimization.LOGGER.info("[Structure OMG class_warmup] {} could not be loaded ({}); the game meets the same on its own first use", n, bad.toString());
                    }
                    LOAD_NANOS.addAndGet(System.nanoTime() - c0);
                    // Sleeps 2 ms after every 25 attempts so this thread yields CPU. An interrupt
                    // returns at once, and the finally block still publishes what was queued.
                    if ((loaded + missing + errors) % 25 == 0) {
                        try { Thread.sleep(2); } catch (InterruptedException ie) { return; }
                    }
                }
            }
        } finally {
            // Runs on every exit, including a stop, an interrupt or an error, so loadDone always
            // becomes true. After a stop, initStep still does nothing because it checks
            // stopRequested.
            initQueue = inits;
            loadDone = true;
            lastSummary = loaded + " classes loaded, " + missing + " not found, " + errors
                    + " errors in " + (System.nanoTime() - t0) / 1_000_000L + " ms ("
                    + inits.size() + " to initialise on the server thread)";
            EvteTecOptimization.LOGGER.info("[Structure OMG class_warmup] {}", lastSummary);
        }
    }

    private static void initStep() {
        ArrayDeque<String> q = initQueue;
        // One class per call, so at most one static initialiser runs per server tick.
        if (q == null || q.isEmpty() || stopRequested) return;
        String n = q.poll();
        long t0 = System.nanoTime();
        try {
            Class.forName(n, true, loader);
            INITED.incrementAndGet();
        } catch (Throwable bad) {
            ERRORS.incrementAndGet();
            EvteTecOptimization.LOGGER.warn("[Structure OMG class_warmup] initialising {} failed ({}); the game will meet the same failure on its own first use, nothing else is affected", n, bad.toString());
        }
        INIT_NANOS.addAndGet(System.nanoTime() - t0);
    }

    public static String status() {
        return "class warm-up: " + (enabled ? "on" : "off") + ", "
                + (started ? (loadDone ? "done" : "running") : "waiting")
                + " | " + lastSummary
                + " | totals: loaded " + LOADED.get()
                + ", mixin classes skipped " + SKIPPED_MIXIN.get()
                + ", linked " + LINKED.get()
                + ", initialised " + INITED.get()
                + ", not found " + MISSING.get()
                + ", errors " + ERRORS.get()
                + ", prefixes " + PREFIXES.get()
                + " (" + PREFIXES_UNREAD.get() + " unreadable)"
                + ", capped " + CAPPED.get()
                + ", listed by the automatic scan of mods with entity types " + AUTO_LISTED.get()
                + " (" + AUTO_UNREADABLE.get() + " resource folders on a protocol it cannot read)"
                + ", load " + LOAD_NANOS.get() / 1_000_000L + " ms on the warm-up thread"
                + ", init " + INIT_NANOS.get() / 1_000_000L + " ms on the server thread";
    }

    /** Where the list comes from and what it contains. */
    public static String describeSources() {
        // Reads all lists again on each call, the admin file included. The automatic scan is not
        // part of it.
        List<Entry> all = collect();
        int classes = 0, prefixes = 0, inits = 0;
        for (Entry e : all) {
            if (e.prefix()) prefixes++; else classes++;
            if (e.mode() == Mode.INIT) inits++;
        }
        return "warm-up list: " + all.size() + " lines (" + classes + " classes, "
                + prefixes + " package prefixes, " + inits + " @init); builtin "
                + (builtin ? "on" : "off") + ", extra option "
                + (extra.isBlank() ? "empty" : "set") + ", admin file " + adminFile()
                + (Files.isRegularFile(adminFile()) ? " (found)" : " (absent)")
                + ", max_classes " + maxClasses
                + ", delay " + delaySeconds + " s";
    }

    /**
     * Only the totals are reset. lastSummary and the run state stay as they are.
     */
    public static void resetCounters() {
        LOADED.set(0);
        INITED.set(0);
        LINKED.set(0);
        SKIPPED_MIXIN.set(0);
        MISSING.set(0);
        ERRORS.set(0);
        PREFIXES.set(0);
        PREFIXES_UNREAD.set(0);
        LOAD_NANOS.set(0);
        INIT_NANOS.set(0);
        CAPPED.set(0);
        AUTO_LISTED.set(0);
        AUTO_UNREADABLE.set(0);
    }
}
