package com.evtetec.opt;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Keeps CPUs free for the generation threads by lowering the priority of
 * background JVM threads and/or confining them to the other allowed CPUs,
 * through the C library's {@code setpriority(2)} and
 * {@code sched_setaffinity(2)} reached via the foreign function interface.
 * The thread list is read again every couple of seconds so new threads are
 * handled too. Optionally a census is logged of how long each generation
 * thread was on a CPU, waited for a CPU and was not runnable.
 *
 * <p>Linux only. Off unless {@link #PROP} or {@link #PROP_CENSUS} is set.
 * <ul>
 *   <li>{@code structure_omg_optimization.universal.core_guard.mode}:
 *       {@code affinity} (default), {@code nice} or {@code both}.</li>
 *   <li>{@code structure_omg_optimization.universal.core_guard.reserve}:
 *       how many of the highest allowed CPUs are kept free (default 1).</li>
 *   <li>{@code structure_omg_optimization.universal.core_guard.nice}:
 *       the nice value of the background threads, 1 to 19 (default 10).</li>
 *   <li>{@code structure_omg_optimization.universal.core_guard.pin_workers}:
 *       also pin the generation workers to the kept CPUs (off by default).</li>
 *   <li>{@code structure_omg_optimization.universal.core_guard.jit=false}
 *       leaves the JIT threads alone, {@code .server=true} demotes the server
 *       thread, {@code .workers} overrides the comma separated default
 *       {@code c2me-worker, Worker-Main} and {@code .background} adds
 *       background name prefixes.</li>
 *   <li>{@code structure_omg_optimization.universal.core_census.seconds}
 *       (default 15, at least 2) is the minimum pause between census prints.</li>
 * </ul>
 * Everything logged is prefixed {@code [Structure OMG core guard]}.
 */
public final class CoreGuard {

    /** The property that switches the guard on, and how it behaves. */
    public static final String PROP = "structure_omg_optimization.universal.core_guard";

    /** The property that switches the census on without confining anything. */
    public static final String PROP_CENSUS = "structure_omg_optimization.universal.core_census";

    /** Prefix on everything printed, so every line is attributable. */
    public static final String TAG = "[Structure OMG core guard] ";

    /** The kernel truncates thread names to this many characters; longer prefixes are cut to this length before matching. */
    public static final int COMM = 15;

    /** A census window counts only if the thread was on or waiting for a CPU for at least this share of it. */
    public static final double BUSY_SHARE = 0.5;

    private static final long TICK_MS = 2_000L;

    /** What was done at the end of starting. */
    public enum Status { OFF, NOT_LINUX, ONE_CPU, NO_NATIVE_CALL, CENSUS_ONLY, ENGAGED, FAILED }

    /** The role a thread is given by its name. */
    public enum Role { GENERATION, JIT, BACKGROUND, SERVER, STW_GC, OTHER }

    /** How a thread is demoted. */
    public enum Kind { NICE, CONFINE, PIN }

    /** Settings, normally read from the system properties. */
    public static final class Options {
        /** Count each generation thread's on-CPU, waited and not-runnable time. */
        public boolean census = true;
        /** Lower every demoted thread to {@link #niceValue}. */
        public boolean nice;
        public int niceValue = 10;
        /** Confine the demoted threads to the allowed CPUs that are not kept free. */
        public boolean affinity;
        /** How many of the highest-numbered allowed CPUs are kept free for generation. */
        public int reserve = 1;
        /** Also pin the generation workers to the kept CPUs. */
        public boolean pinWorkers;
        /** Demote JIT threads. */
        public boolean jit = true;
        /** Demote the server thread. */
        public boolean server;
        public List<String> workers = List.of("c2me-worker", "Worker-Main");
        public List<String> extraBackground = List.of();
        /** Minimum time in seconds between census prints. */
        public int censusSeconds = 15;

        /** Whether any native call is needed: priority or affinity changes. */
        public boolean shield() { return nice || affinity; }

        public static Options fromSystemProperties() {
            Options o = new Options();
            boolean g = Boolean.getBoolean(PROP);
            // The census runs whenever the guard itself is on, even without the census property.
            o.census = g || Boolean.getBoolean(PROP_CENSUS);
            if (g) {
                String mode = System.getProperty(PROP + ".mode", "affinity")
                    .trim().toLowerCase(Locale.ROOT);
                o.nice = mode.equals("nice") || mode.equals("both");
                o.affinity = mode.equals("affinity") || mode.equals("both");
            }
            // The nice value is clamped to 1..19, so an out-of-range property lowers priority but
            // never raises it; 0 becomes 1 and 40 becomes 19.
            o.niceValue = Math.max(1, Math.min(19, Integer.getInteger(PROP + ".nice", 10)));
            // Reserve is at least 1; whether the allowed CPUs can spare that many is checked later
            // against the real CPU list.
            o.reserve = Math.max(1, Integer.getInteger(PROP + ".reserve", 1));
            o.pinWorkers = Boolean.getBoolean(PROP + ".pin_workers");
            // Only the literal false, in any case, turns JIT demotion off; any other value leaves
            // it on.
            o.jit = !"false".equalsIgnoreCase(System.getProperty(PROP + ".jit", "true").trim());
            o.server = Boolean.getBoolean(PROP + ".server");
            List<String> w = csv(System.getProperty(PROP + ".workers"));
            // An empty or blank list keeps the default worker prefixes, so generation threads can
            // never end up unrecognized through an empty setting.
            if (!w.isEmpty()) o.workers = w;
            o.extraBackground = csv(System.getProperty(PROP + ".background"));
            o.censusSeconds = Math.max(2, Integer.getInteger(PROP_CENSUS + ".seconds", 15));
            return o;
        }
    }

    /** One thread and what to do with it. */
    public record Action(int tid, String comm, Role role, Kind kind, int nice, long[] mask) {}

    /** The native calls, as one interface, so another implementation can be supplied. */
    public interface Native {
        /** {@code setpriority(0, tid, nice)}; {@code 0} on success. */
        int setNice(int tid, int nice) throws Throwable;
        /** {@code sched_setaffinity(tid, mask)}; {@code 0} on success. */
        int setAffinity(int tid, long[] mask) throws Throwable;
    }

    private CoreGuard() {}

    // --- the policy: pure, no privileges, no OS calls ----------------------

    /** Split a comma separated value, dropping blanks. */
    public static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /**
     * An empty prefix would match every name, so it matches nothing instead; a prefix over 15
     * characters is cut, because the kernel name it is compared with never holds more.
     */
    private static boolean starts(String comm, String prefix) {
        return !prefix.isEmpty()
            && comm.startsWith(prefix.length() > COMM ? prefix.substring(0, COMM) : prefix);
    }

    /** The role a thread name asks for; the groups are checked in order of precedence. */
    public static Role roleOf(String comm, Options o) {
        if (comm == null || comm.isEmpty()) return Role.OTHER;
        for (String w : o.workers) if (starts(comm, w)) return Role.GENERATION;
        // Stop-the-world GC threads get their own role, which is never demoted, so a pause is not
        // slowed by being squeezed onto fewer CPUs or a lower priority.
        for (String s : STW_NAMES) if (starts(comm, s)) return Role.STW_GC;
        if (starts(comm, "Server thread")) return Role.SERVER;
        for (String s : JIT_NAMES) if (starts(comm, s)) return Role.JIT;
        for (String s : BACKGROUND_NAMES) if (starts(comm, s)) return Role.BACKGROUND;
        for (String s : o.extraBackground) if (starts(comm, s)) return Role.BACKGROUND;
        return Role.OTHER;
    }

    /** Should this thread be handed to the background group at all? */
    public static boolean demoted(Role role, Options o) {
        return role == Role.BACKGROUND
            || (role == Role.JIT && o.jit)
            || (role == Role.SERVER && o.server);
    }

    // --- reading the kernel's words (also what the census parses) ----------

    /** Parse a kernel CPU list such as {@code 0-2,4,6-7} into sorted, de-duplicated indices. */
    public static List<Integer> parseCpuList(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        try {
            for (String part : s.trim().split(",")) {
                String p = part.trim();
                if (p.isEmpty()) continue;
                int dash = p.indexOf('-'), a = Integer.parseInt(dash < 0 ? p : p.substring(0, dash).trim());
                int b = dash < 0 ? a : Integer.parseInt(p.substring(dash + 1).trim());
                // Any bad range, such as 5-3, a negative start or a CPU above 4095, rejects the
                // whole list, so a partial set is never used.
                if (a < 0 || b < a || b > 4095) return new ArrayList<>();
                // The contains check makes duplicate and overlapping ranges count each CPU once;
                // it is linear per CPU, which stays small with at most 4096 entries.
                for (int c = a; c <= b; c++) if (!out.contains(c)) out.add(c);
            }
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
        out.sort(null);
        return out;
    }

    /** The allowed-CPU line out of {@code /proc/self/status}, or null. */
    public static String cpusAllowedOf(List<String> statusLines) {
        for (String l : statusLines)
            if (l.startsWith("Cpus_allowed_list:"))
                return l.substring("Cpus_allowed_list:".length()).trim();
        return null;
    }

    /**
     * The CPUs kept free for generation: the last {@code reserve} of the allowed ones. Empty
     * unless that leaves at least one CPU for the rest, so a 1 core process
     * sees nothing kept free.
     */
    public static List<Integer> reservedCpus(List<Integer> allowed, int reserve) {
        // One CPU always stays for the rest. With allowed 0-7 and reserve 2 the kept CPUs are 6
        // and 7; with a single allowed CPU r is 0 and nothing is kept.
        int r = Math.min(reserve, allowed.size() - 1);
        if (r < 1) return new ArrayList<>();
        return new ArrayList<>(allowed.subList(allowed.size() - r, allowed.size()));
    }

    /** A CPU set as the {@code unsigned long} array {@code sched_setaffinity} wants. */
    public static long[] maskOf(List<Integer> cpus) {
        int max = 0;
        for (int c : cpus) max = Math.max(max, c);
        // One 64-bit word per 64 CPUs, sized by the highest index: CPUs 0-3 and 70 give two words,
        // bits 0-3 in the first and bit 6 in the second.
        long[] words = new long[max / 64 + 1];
        for (int c : cpus) words[c / 64] |= 1L << (c % 64);
        return words;
    }

    /**
     * The pure core: every thread to demote or pin that is not yet done. Nothing is
     * changed here.
     */
    public static List<Action> plan(Map<Integer, String> tasks, List<Integer> allowed, Options o, Set<Integer> done) {
        List<Action> out = new ArrayList<>();
        List<Integer> kept = o.affinity ? reservedCpus(allowed, o.reserve) : new ArrayList<>();
        long[] backgroundMask = null, keptMask = null;
        if (!kept.isEmpty()) {
            List<Integer> back = new ArrayList<>(allowed);
            back.removeAll(kept);
            backgroundMask = maskOf(back);
            keptMask = maskOf(kept);
        }

        for (Map.Entry<Integer, String> e : tasks.entrySet()) {
            int tid = e.getKey();
            // A thread already handled is skipped, so each pass only acts on threads that appeared
            // since the last one.
            if (done.contains(tid)) continue;
            Role role = roleOf(e.getValue(), o);
            boolean demote = demoted(role, o);
            if (demote) {
                if (o.nice)
                    out.add(new Action(tid, e.getValue(), role, Kind.NICE, o.niceValue, null));
                // The background mask exists only when affinity is on and at least one CPU is kept
                // free, so CONFINE is never planned with an empty mask.
                if (backgroundMask != null)
                    out.add(new Action(tid, e.getValue(), role, Kind.CONFINE, 0, backgroundMask));
            } else if (role == Role.GENERATION && o.pinWorkers && keptMask != null) {
                out.add(new Action(tid, e.getValue(), role, Kind.PIN, 0, keptMask));
            }
        }
        return out;
    }

    /** What a pass accomplished, for the log. */
    public static final class Pass {
        public int niced, confined, pinned, failed;
        public int total() { return niced + confined + pinned; }
    }

    /**
     * Run the plan through the native calls. A call that throws counts as refused.
     * Every thread touched is remembered in {@code done}, whether its calls
     * succeeded or not, so it is never retried.
     */
    public static Pass apply(List<Action> actions, Native n, Set<Integer> done) {
        Pass p = new Pass();
        for (Action a : actions) {
            int rc;
            try {
                rc = a.kind() == Kind.NICE ? n.setNice(a.tid(), a.nice()) : n.setAffinity(a.tid(), a.mask());
            } catch (Throwable t) {
                rc = -1;
            }
            if (rc != 0) p.failed++;
            else if (a.kind() == Kind.NICE) p.niced++;
            else if (a.kind() == Kind.CONFINE) p.confined++;
            else p.pinned++;
            // Marking failures as done too keeps a thread that refuses the call from being
            // retried, and logged as refused, on every tick.
            done.add(a.tid()); // once per thread, whatever the outcome
        }
        return p;
    }

    // --- the census --------------------------------------------------------

    /**
     * A parsed {@code schedstat} line of one thread: the time on a CPU and the time
     * spent waiting on the runqueue, in nanoseconds, or {@code null} for a line
     * that has fewer than three numbers, a number that does not parse or a
     * negative time.
     */
    public static long[] parseSchedstat(String line) {
        if (line == null) return null;
        String[] p = line.trim().split("\\s+");
        if (p.length < 3) return null;
        try {
            long run = Long.parseLong(p[0]), wait = Long.parseLong(p[1]);
            // The line must carry three numeric fields to be accepted, even though only the first
            // two are returned.
            Long.parseLong(p[2]); // the third has to parse, it is never used
            return run < 0 || wait < 0 ? null : new long[]{run, wait};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The two context-switch counters out of a thread's {@code status}, {@code -1} where missing. */
    public static long[] parseSwitches(List<String> statusLines) {
        long[] out = {-1, -1};
        for (String l : statusLines) {
            int which = l.startsWith("voluntary_ctxt_switches:") ? 0
                : l.startsWith("nonvoluntary_ctxt_switches:") ? 1 : -1;
            if (which < 0) continue;
            try {
                out[which] = Long.parseLong(l.substring(l.indexOf(':') + 1).trim());
            } catch (NumberFormatException e) {
                out[which] = -1;
            }
        }
        return out;
    }

    /** A point-in-time sample of one thread. Counters that failed to parse are {@code -1}. */
    public static final class Sample {
        public final long wallNs, cpuNs, waitNs, voluntary, forced;
        public Sample(long wallNs, long cpuNs, long waitNs, long voluntary, long forced) {
            this.wallNs = wallNs;
            this.cpuNs = cpuNs;
            this.waitNs = waitNs;
            this.voluntary = voluntary;
            this.forced = forced;
        }
    }

    /** The accumulated state of one thread across the counted windows. */
    public static final class Busy {
        public long wallNs, cpuNs, waitNs, voluntary, forced;
        /** The time the thread was neither on a CPU nor waiting for one. */
        public long idleNs() { return Math.max(0, wallNs - cpuNs - waitNs); }
    }

    /**
     * Add the window between two samples. A window with no elapsed time, a counter
     * that went backwards, or less than {@link #BUSY_SHARE} of it spent on or waiting
     * for a CPU contributes nothing and returns false.
     */
    public static boolean add(Busy total, Sample a, Sample b) {
        long wall = b.wallNs - a.wallNs, cpu = b.cpuNs - a.cpuNs, wait = b.waitNs - a.waitNs;
        // A window counts only if on-CPU plus waiting time is at least half the wall time. Over 2
        // s, 0.6 s on a CPU plus 0.5 s waiting counts; 0.3 s plus 0.2 s does not, so mostly idle
        // windows do not dilute the shares.
        if (wall <= 0 || cpu < 0 || wait < 0 || cpu + wait < BUSY_SHARE * wall) return false;
        total.wallNs += wall;
        total.cpuNs += cpu;
        total.waitNs += wait;
        // A switch counter that was missing (-1) or went backwards adds nothing, while the
        // window's times still count.
        if (a.voluntary >= 0 && b.voluntary >= a.voluntary) total.voluntary += b.voluntary - a.voluntary;
        if (a.forced >= 0 && b.forced >= a.forced) total.forced += b.forced - a.forced;
        return true;
    }

    /** One census line, in seconds and shares. */
    public static String censusLine(String name, Busy t) {
        // The wall time is at least 1 ns, so the percentages never divide by zero; callers skip
        // totals with no wall time anyway.
        double wall = Math.max(1, t.wallNs) / 1e9;
        return String.format(Locale.ROOT,
            "census: %s busy for %.1f s: on a CPU %.2f s, waited for a CPU %.2f s"
                + " (%.1f %%), not runnable %.2f s (%.1f %%); switches %d voluntary,"
                + " %d forced",
            name, wall,
            t.cpuNs / 1e9, t.waitNs / 1e9, 100.0 * (t.waitNs / 1e9) / wall,
            t.idleNs() / 1e9, 100.0 * (t.idleNs() / 1e9) / wall,
            t.voluntary, t.forced);
    }

    // --- the real calls, behind the interface ------------------------------

    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /** The CPUs this process may run on right now, fresh from the kernel. */
    public static List<Integer> allowedCpus() {
        try {
            return parseCpuList(cpusAllowedOf(Files.readAllLines(Paths.get("/proc/self/status"))));
        } catch (Exception | Error e) {
            return new ArrayList<>();
        }
    }

    /** All threads of this process, tid to comm. */
    public static Map<Integer, String> tasks() {
        Map<Integer, String> out = new TreeMap<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get("/proc/self/task"))) {
            for (Path p : dir) {
                try {
                    int tid = Integer.parseInt(p.getFileName().toString());
                    List<String> comm = Files.readAllLines(p.resolve("comm"));
                    // An empty comm file gives an empty name, which roleOf treats as OTHER.
                    out.put(tid, comm.isEmpty() ? "" : comm.get(0).trim());
                } catch (Exception e) {
                    // A thread that exits between listing and reading is skipped
                }
            }
        } catch (Exception | Error e) {
            // No procfs or an unreadable directory: whatever was read is returned
        }
        return out;
    }

    /** Sample one thread, or {@code null} if it is gone or its files cannot be read. */
    public static Sample read(int tid) {
        try {
            Path dir = Paths.get("/proc/self/task/" + tid);
            List<String> st = Files.readAllLines(dir.resolve("schedstat"));
            long[] rw = parseSchedstat(st.isEmpty() ? null : st.get(0));
            if (rw == null) return null;
            long[] sw = parseSwitches(Files.readAllLines(dir.resolve("status")));
            // The wall time is taken after both files are read, so it slightly trails the kernel
            // counters.
            return new Sample(System.nanoTime(), rw[0], rw[1], sw[0], sw[1]);
        } catch (Exception | Error e) {
            return null;
        }
    }

    // --- the native calls, through the foreign function interface ----------
    //
    // Everything here is reached reflectively rather than through imports, so
    // this class still loads on runtimes without java.lang.foreign; there the
    // calls just fail and the guard stays off.

    /** The value layout for one signature code: {@code J} is a long, anything else an int. */
    private static Object layout(Class<?> valueC, char c) throws Exception {
        return valueC.getField(c == 'J' ? "JAVA_LONG" : "JAVA_INT").get(null);
    }

    /** Bind one C library function by a tiny signature string ({@code I(IJJ)} shape). */
    public static MethodHandle nativeCall(String name, String sig) throws Throwable {
        Class<?> linkerC = Class.forName("java.lang.foreign.Linker");
        Class<?> layoutC = Class.forName("java.lang.foreign.MemoryLayout");
        Class<?> valueC = Class.forName("java.lang.foreign.ValueLayout");
        Class<?> descC = Class.forName("java.lang.foreign.FunctionDescriptor");

        // The codes between the parentheses are the argument types; I(IJJ) gives an int return and
        // arguments int, long, long.
        String argCodes = sig.substring(sig.indexOf('(') + 1, sig.indexOf(')'));
        Object args = Array.newInstance(layoutC, argCodes.length());
        for (int i = 0; i < argCodes.length(); i++)
            Array.set(args, i, layout(valueC, argCodes.charAt(i)));

        // The first character is the return type.
        Object desc = descC.getMethod("of", layoutC, args.getClass())
            .invoke(null, layout(valueC, sig.charAt(0)), args);

        Object linker = linkerC.getMethod("nativeLinker").invoke(null);
        Object lookup = linkerC.getMethod("defaultLookup").invoke(linker);
        Optional<?> symbol = (Optional<?>) Class.forName("java.lang.foreign.SymbolLookup")
            .getMethod("find", String.class).invoke(lookup, name);
        if (symbol.isEmpty())
            throw new UnsupportedOperationException("the C library has no " + name);

        // A plain downcall, without linker options.
        Object noOptions = Array.newInstance(Class.forName("java.lang.foreign.Linker$Option"), 0);
        return (MethodHandle) linkerC.getMethod("downcallHandle",
                Class.forName("java.lang.foreign.MemorySegment"), descC, noOptions.getClass())
            .invoke(linker, symbol.get(), desc, noOptions);
    }

    /** A global segment filled with the given {@code long} values (the CPU-set mask). */
    public static Object allocLongs(long[] words) throws Throwable {
        Class<?> arenaC = Class.forName("java.lang.foreign.Arena");
        Class<?> segmentC = Class.forName("java.lang.foreign.MemorySegment");
        Class<?> ofLongC = Class.forName("java.lang.foreign.ValueLayout$OfLong");
        Object javaLong = Class.forName("java.lang.foreign.ValueLayout").getField("JAVA_LONG").get(null);

        Object arena = arenaC.getMethod("global").invoke(null);
        // Eight bytes per word, aligned to 8, matching the unsigned long array the kernel reads.
        Object segment = arenaC.getMethod("allocate", long.class, long.class)
            .invoke(arena, (long) words.length * 8, 8L);
        Method set = segmentC.getMethod("setAtIndex", ofLongC, long.class, long.class);
        for (int i = 0; i < words.length; i++) set.invoke(segment, javaLong, (long) i, words[i]);
        return segment;
    }

    /** The raw address a downcall wants for an {@code unsigned long *}. */
    public static long addressOf(Object segment) throws Throwable {
        return (long) Class.forName("java.lang.foreign.MemorySegment").getMethod("address").invoke(segment);
    }

    /** {@code long} {@code segment}{@code [index]} of a segment. */
    public static long peekLong(Object segment, int index) throws Throwable {
        Class<?> ofLongC = Class.forName("java.lang.foreign.ValueLayout$OfLong");
        Object javaLong = Class.forName("java.lang.foreign.ValueLayout").getField("JAVA_LONG").get(null);
        return (long) Class.forName("java.lang.foreign.MemorySegment").getMethod("getAtIndex", ofLongC, long.class)
            .invoke(segment, javaLong, (long) index);
    }

    /** The foreign function interface implementation of {@link Native}: two C calls, nothing more. */
    static final class Ffm implements Native {
        private final MethodHandle setpriority, setaffinity;
        private final Map<String, Object> masks = new HashMap<>(); // one segment per distinct CPU set

        Ffm() throws Throwable {
            this.setpriority = nativeCall("setpriority", "I(III)");
            this.setaffinity = nativeCall("sched_setaffinity", "I(IJJ)");
        }

        @Override public int setNice(int tid, int nice) throws Throwable {
            // setpriority(PRIO_PROCESS, tid, nice): PRIO_PROCESS is 0 on Linux.
            return (int) setpriority.invokeWithArguments(0, tid, nice);
        }

        @Override public int setAffinity(int tid, long[] mask) throws Throwable {
            // Masks are keyed by content, so each distinct CPU set is allocated once in the global
            // arena, which is never freed, rather than once per thread.
            String key = Arrays.toString(mask);
            Object segment = masks.get(key);
            if (segment == null) masks.put(key, segment = allocLongs(mask));
            // The size argument is the mask length in bytes, 8 per word, matching the allocated
            // segment.
            return (int) setaffinity.invokeWithArguments(tid, (long) mask.length * 8, addressOf(segment));
        }
    }

    public static Native systemNative() throws Throwable {
        return new Ffm();
    }

    // --- the daemon --------------------------------------------------------

    /** What the first {@link #start} accomplished. */
    private static Status status = Status.OFF;

    /**
     * Start from the system properties. Does nothing and says nothing unless
     * {@link #PROP} or {@link #PROP_CENSUS} is set. Every failure is caught and
     * logged; it never reaches the caller.
     */
    public static Status startFromSystemProperties(Consumer<String> log) {
        try {
            if (!Boolean.getBoolean(PROP) && !Boolean.getBoolean(PROP_CENSUS)) return Status.OFF;
            return start(Options.fromSystemProperties(), log);
        } catch (Throwable t) {
            say(log, "failed to start (" + t + "); nothing was changed");
            return Status.FAILED;
        }
    }

    /** Start at most once per JVM; later calls return the first result. */
    public static synchronized Status start(Options o, Consumer<String> log) {
        // The flag is set before start0 runs, so a start that throws is not retried; later calls
        // get FAILED.
        if (started) return status;
        started = true;
        try {
            status = start0(o, log);
        } catch (Throwable t) {
            say(log, "failed to start (" + t + "); nothing was changed");
            status = Status.FAILED;
        }
        return status;
    }
    private static boolean started;

    private static void say(Consumer<String> log, String s) {
        try {
            log.accept(TAG + s);
        } catch (Throwable t) {
            // a logging consumer that throws aborts nothing
        }
    }

    private static Status start0(Options o, Consumer<String> log) {
        if (!isLinux()) {
            say(log, "off: not Linux");
            return Status.NOT_LINUX;
        }
        List<Integer> allowed = allowedCpus();
        Status why = null;
        Native n = null;
        // If no CPU can be kept free, affinity is switched off here and nice mode, if chosen,
        // still goes ahead.
        if (o.affinity && reservedCpus(allowed, o.reserve).isEmpty()) {
            say(log, "the process may use the CPUs '" + allowed + "': no CPU can be kept free"
                + ", affinity is off");
            o.affinity = false;
            why = Status.ONE_CPU;
        }
        if (o.shield()) try {
            n = systemNative();
        } catch (Throwable t) {
            say(log, "no native call on this Java runtime (" + t + "): the guard is off");
            why = Status.NO_NATIVE_CALL;
        }
        // Nothing to change and no census means no daemon thread is started at all.
        if (n == null && !o.census) return why == null ? Status.OFF : why;

        Set<Integer> done = new HashSet<>();
        if (n != null) {
            Pass p = apply(plan(tasks(), allowed, o, done), n, done);
            say(log, "engaged (" + describe(o, allowed) + "): " + count(p));
        } else {
            say(log, "census only, nothing is changed (CPUs allowed " + allowed + ")");
        }

        Native fn = n;
        // The name starts with a background prefix, so this thread demotes itself on its first
        // pass.
        Thread t = new Thread(() -> loop(o, fn, allowed, done, log), "EvteTec-CoreGuard");
        // A daemon thread, so the guard never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return n != null ? Status.ENGAGED : why != null ? why : Status.CENSUS_ONLY;
    }

    private static String describe(Options o, List<Integer> allowed) {
        StringBuilder s = new StringBuilder("CPUs allowed ").append(allowed);
        if (o.affinity) {
            s.append(", kept free for generation ").append(reservedCpus(allowed, o.reserve));
            if (o.pinWorkers) s.append(" (generation threads pinned there)");
        }
        if (o.nice) s.append(", background threads at nice ").append(o.niceValue);
        s.append(", JIT threads ").append(o.jit ? "counted as background" : "left alone");
        s.append(", server thread ").append(o.server ? "counted as background" : "left alone");
        return s.toString();
    }

    private static String count(Pass p) {
        return p.confined + " threads moved off the kept CPUs, " + p.niced + " lowered in priority, "
            + p.pinned + " generation threads pinned, " + p.failed + " calls refused";
    }

    private static void loop(Options o, Native n, List<Integer> allowed, Set<Integer> done, Consumer<String> log) {
        // Samples are kept per thread id between ticks; the first sample of a thread only sets a
        // baseline and counts nothing.
        Map<Integer, Sample> prev = new HashMap<>();
        Map<Integer, Busy> totals = new LinkedHashMap<>();
        Map<Integer, String> names = new HashMap<>();
        long lastPrint = System.nanoTime();
        boolean dirty = false;

        while (true) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return; // interrupted: stop
            }
            try {
                Map<Integer, String> tasks = tasks();
                if (n != null) {
                    Pass p = apply(plan(tasks, allowed, o, done), n, done);
                    if (p.total() > 0) say(log, "new threads: " + count(p));
                    // Thread ids are reused by the kernel, so an exited id is forgotten; a new
                    // thread that gets the same id is then planned again rather than skipped.
                    done.retainAll(tasks.keySet()); // forget threads that have exited
                }
                if (o.census) {
                    for (Map.Entry<Integer, String> e : tasks.entrySet()) {
                        if (roleOf(e.getValue(), o) != Role.GENERATION) continue;
                        Sample now = read(e.getKey());
                        if (now == null) continue;
                        // The new sample replaces the old one at once, so each window runs from
                        // one tick to the next.
                        Sample before = prev.put(e.getKey(), now);
                        if (before == null) continue;
                        if (add(totals.computeIfAbsent(e.getKey(), z -> new Busy()), before, now)) {
                            names.put(e.getKey(), e.getValue());
                            dirty = true;
                        }
                    }
                    // Samples of exited threads are dropped, while their totals stay and are still
                    // printed.
                    prev.keySet().retainAll(tasks.keySet());

                    long t = System.nanoTime();
                    // Printing waits until a window has counted since the last print and at least
                    // censusSeconds have passed, so an idle server stays silent.
                    if (dirty && (t - lastPrint) >= (long) o.censusSeconds * 1_000_000_000L) {
                        for (Map.Entry<Integer, Busy> e : totals.entrySet()) {
                            if (e.getValue().wallNs <= 0) continue;
                            say(log, censusLine(names.get(e.getKey()) + " (thread " + e.getKey() + ")", e.getValue()));
                        }
                        dirty = false;
                        lastPrint = t;
                    }
                }
            } catch (Throwable t) {
                say(log, "stopped (" + t + "); what was set stays, nothing else is changed");
                return;
            }
        }
    }

    // --- what the daemon checks against ------------------------------------

    /** Name prefixes of the HotSpot JIT compiler threads. */
    private static final String[] JIT_NAMES = {"C2 Compiler", "C1 Compiler"};
    private static final String[] BACKGROUND_NAMES = {
        "G1 Conc", "G1 Refine", "G1 Service", "G1 Main Marker", "VM Periodic",
        "JFR ", "Common-Cleaner", "Service Thread", "Monitor Deflat",
        "Signal Dispatch", "Notification Th", "EvteTec-"
    };
    private static final String[] STW_NAMES = {"GC Thread#", "VM Thread"};
}
