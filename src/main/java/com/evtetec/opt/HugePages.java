package com.evtetec.opt;

import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Asks the kernel, through {@code madvise(MADV_HUGEPAGE)} from inside the process, to back
 * the large anonymous ranges of the running process (Java heap, other big anonymous
 * ranges, code heap) with transparent huge pages. Only in THP {@code madvise} mode, only on
 * Linux, and only when {@link #PROP} is set to true. After the first pass a daemon thread
 * repeats the advice as the process maps new memory, optionally with
 * {@code MADV_COLLAPSE}.
 */
public final class HugePages {

    /**
     * Advice values passed straight to madvise(2); they must match the Linux constants, the kernel
     * checks nothing else here.
     */
    public static final int MADV_HUGEPAGE = 14;
    public static final int MADV_COLLAPSE = 25;

    /**
     * Sizes are in bytes, so 2 * MB is 2097152, the size of one x86-64 huge page.
     */
    private static final long MB = 1024 * 1024;
    /** Below one huge page there is nothing to give, the call would cost without gaining. */
    public static final long MIN_RANGE = 2 * MB;
    /** Smallest anonymous rw-p range that is taken as the seed of the Java heap chain. */
    public static final long MIN_HEAP_SEED = 64 * MB;
    /** Smallest anonymous rw-p range outside the heap chain that is advised as AUX. */
    public static final long MIN_AUX = 16 * MB;

    public static final String PROP = "structure_omg_optimization.universal.huge_pages";

    /**
     * OFF, NOT_LINUX, THP_NEVER, THP_ALWAYS and JVM_FLAG_ON mean nothing was asked of the kernel;
     * only ENGAGED starts the background thread.
     */
    public enum Status { OFF, NOT_LINUX, THP_NEVER, THP_ALWAYS, JVM_FLAG_ON, NO_NATIVE_CALL, NO_RANGES, ENGAGED, FAILED }
    public enum Kind { HEAP, AUX, CODE }

    public static final class Options {
        /**
         * Options are read once at start and shared with the background thread, so later changes
         * to the fields are seen there without any ordering guarantee.
         */
        public boolean heap = true;      // the anonymous rw-p chain around the largest range
        public boolean aux = true;       // other big anonymous rw-p ranges
        public boolean code = true;      // the executable anonymous ranges (rwxp)
        public boolean collapse = false; // also ask for MADV_COLLAPSE
        public static Options fromSystemProperties() {
            Options o = new Options();
            o.heap = bool("structure_omg_optimization.universal.huge_pages.heap", true);
            o.aux = bool("structure_omg_optimization.universal.huge_pages.aux", true);
            o.code = bool("structure_omg_optimization.universal.huge_pages.code", true);
            o.collapse = bool("structure_omg_optimization.universal.huge_pages.collapse", false);
            return o;
        }
        private static boolean bool(String key, boolean def) {
            String v = System.getProperty(key);
            return v == null ? def : Boolean.parseBoolean(v.trim());
        }
    }

    public static final class Mapping {
        public final long start, end;
        public final String perms;
        public final long inode;
        public final String name;
        public Mapping(long start, long end, String perms, long inode, String name) {
            this.start = start; this.end = end; this.perms = perms; this.inode = inode; this.name = name;
        }
        public long size() { return end - start; }
        /** Anonymous private: no inode, private, and not anchored to a file by the name of it. */
        public boolean anonymousPrivate() {
            // The fourth permission character is 'p' for private and 's' for shared; named
            // anonymous ranges show as [anon:...], while [heap], [stack] and file paths are
            // excluded.
            return inode == 0 && perms.length() == 4 && perms.charAt(3) == 'p'
                    && (name.isEmpty() || name.startsWith("[anon"));
        }
    }

    public static final class Target {
        public final Kind kind;
        public final long start, end;
        Target(Kind kind, long start, long end) { this.kind = kind; this.start = start; this.end = end; }
        public long size() { return end - start; }
    }

    public static final class Pass {
        /**
         * Indexed by Kind.ordinal(), so adding a Kind grows both arrays without other changes.
         */
        public final int[] ranges = new int[Kind.values().length];
        public final long[] bytes = new long[Kind.values().length];
        public int failed;
        public int collapsed;
        public long totalBytes() { long s = 0; for (long b : bytes) s += b; return s; }
    }

    private HugePages() {}

    /**
     * Parses lines of /proc/self/maps into address ranges with their permissions, inode and
     * name. Lines that do not parse are skipped.
     */
    public static List<Mapping> parseMaps(List<String> lines) {
        List<Mapping> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            // A limit of 6 keeps a path with spaces whole in the last field; lines with no name
            // yield only 5 fields, and the name becomes empty.
            String[] f = line.trim().split("\\s+", 6);
            if (f.length < 5) continue;
            int dash = f[0].indexOf('-');
            if (dash <= 0) continue;
            try {
                // Addresses are unsigned hex; parseUnsignedLong accepts values above
                // Long.MAX_VALUE, such as kernel-half addresses.
                long s = Long.parseUnsignedLong(f[0].substring(0, dash), 16);
                long e = Long.parseUnsignedLong(f[0].substring(dash + 1), 16);
                long inode = Long.parseLong(f[4]);
                // Empty or reversed ranges are dropped, so every Mapping has a positive size.
                if (e > s) out.add(new Mapping(s, e, f[1], inode, f.length > 5 ? f[5].trim() : ""));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Which ranges get the advice and as what. The heap is the largest anonymous private
     * rw-p range, if it reaches {@link #MIN_HEAP_SEED}, together with the contiguous chain
     * of anonymous private rw-p or ---p ranges around it. Other anonymous rw-p ranges of at
     * least {@link #MIN_AUX} are AUX, anonymous rwxp ranges are CODE; nothing below
     * {@link #MIN_RANGE} is taken.
     */
    public static List<Target> plan(List<Mapping> maps, Options o) {
        List<Target> out = new ArrayList<>();
        final int n = maps.size();
        // First the heap: the largest anonymous rw-p range as seed, and, if big enough, the chain around it.
        int seed = -1;
        long best = 0;
        for (int i = 0; i < n; i++) {
            Mapping m = maps.get(i);
            // Strict greater-than keeps the first of several equally large ranges as the seed.
            if (m.anonymousPrivate() && m.perms.equals("rw-p") && m.size() > best) {
                best = m.size();
                seed = i;
            }
        }
        int lo = -1, hi = -1;
        // A seed under 64 MB leaves lo and hi at -1, so no range is HEAP and every rw-p range is
        // judged as AUX instead.
        if (seed >= 0 && best >= MIN_HEAP_SEED) {
            lo = seed; hi = seed;
            while (lo > 0 && chainMember(maps.get(lo - 1)) && maps.get(lo - 1).end == maps.get(lo).start) lo--;
            while (hi + 1 < n && chainMember(maps.get(hi + 1)) && maps.get(hi + 1).start == maps.get(hi).end) hi++;
        }
        for (int i = 0; i < n; i++) {
            Mapping m = maps.get(i);
            // Ranges under 2 MB are skipped even inside the heap chain, and ---p ranges in the
            // chain are never advised, only used to join it.
            if (!m.anonymousPrivate() || m.size() < MIN_RANGE) continue;
            if (m.perms.equals("rwxp")) {
                if (o.code) out.add(new Target(Kind.CODE, m.start, m.end));
            } else if (m.perms.equals("rw-p")) {
                // With heap off, chain members are neither HEAP nor AUX; they are not advised at
                // all.
                if (lo >= 0 && i >= lo && i <= hi) {
                    if (o.heap) out.add(new Target(Kind.HEAP, m.start, m.end));
                } else if (m.size() >= MIN_AUX && o.aux) out.add(new Target(Kind.AUX, m.start, m.end));
            }
        }
        return out;
    }

    /** A member of a chain: anonymous, private, and either rw-p or reserved (---p). */
    private static boolean chainMember(Mapping m) {
        return m.anonymousPrivate() && (m.perms.equals("rw-p") || m.perms.equals("---p"));
    }

    /**
     * The mode from the content of transparent_hugepage/enabled: the bracketed word
     * picks out, "always [madvise] never" yields madvise. No suitable word yields the
     * empty string, which is treated later like never.
     */
    public static String thpMode(String sysfsText) {
        if (sysfsText == null) return "";
        int a = sysfsText.indexOf('[');
        // Searching for ']' after '[' ignores a stray ']' before the bracket; "[never" with no
        // closing bracket yields "".
        int b = sysfsText.indexOf(']', a + 1);
        return (a >= 0 && b > a) ? sysfsText.substring(a + 1, b).trim() : "";
    }

    /** A field from meminfo or smaps_rollup, -1 if it does not exist. */
    public static long kbOf(List<String> lines, String name) {
        for (String line : lines) {
            // Matching on name plus ':' keeps "AnonHugePages" from matching a field that only
            // begins with that name.
            if (line.startsWith(name + ":")) {
                String[] f = line.substring(name.length() + 1).trim().split("\\s+");
                // Only the first number is taken, so a "1234 kB" field yields 1234.
                try { return Long.parseLong(f[0]); } catch (NumberFormatException e) { return -1; }
            }
        }
        return -1;
    }

    public static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /** The kB of huge-paged anonymous memory of the running process, from smaps_rollup; -1 if unreadable. */
    public static long anonHugeKb() {
        try {
            return kbOf(Files.readAllLines(Paths.get("/proc/self/smaps_rollup")), "AnonHugePages");
        } catch (Exception | Error e) {
            return -1;
        }
    }

    private static boolean jvmFlagOn() {
        try {
            Class<?> dm = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Object bean = Class.forName("java.lang.management.ManagementFactory")
                    .getMethod("getPlatformMXBean", Class.class)
                    .invoke(null, dm);
            Object opt = dm.getMethod("getVMOption", String.class).invoke(bean, "UseTransparentHugePages");
            // getValue returns the option as text, so a flag that exists but is off yields "false"
            // here; a JVM without the option throws and counts as off.
            return "true".equals(String.valueOf(opt.getClass().getMethod("getValue").invoke(opt)));
        } catch (Throwable t) {
            return false;
        }
    }

    /** The raw call madvise(2), bound reflectively through the foreign function API. */
    private static MethodHandle madviseHandle() throws Throwable {
        return nativeCall("madvise");
    }

    /**
     * Binds a C function of the form {@code int name(long, long, int)} from the default
     * lookup of the native linker, all through reflection so that the class loads on
     * runtimes without {@code java.lang.foreign}.
     */
    public static MethodHandle nativeCall(String name) throws Throwable {
        // Every foreign API type is looked up by name so this class also compiles and loads on
        // runtimes that lack java.lang.foreign; there the lookup throws and start reports
        // NO_NATIVE_CALL.
        Class<?> linkerC = Class.forName("java.lang.foreign.Linker");
        Class<?> layoutC = Class.forName("java.lang.foreign.MemoryLayout");
        Class<?> valueC = Class.forName("java.lang.foreign.ValueLayout");
        Class<?> descC = Class.forName("java.lang.foreign.FunctionDescriptor");
        Class<?> segmentC = Class.forName("java.lang.foreign.MemorySegment");
        Class<?> lookupC = Class.forName("java.lang.foreign.SymbolLookup");
        Class<?> optionC = Class.forName("java.lang.foreign.Linker$Option");

        Object javaInt = valueC.getField("JAVA_INT").get(null);
        Object javaLong = valueC.getField("JAVA_LONG").get(null);
        Object args = java.lang.reflect.Array.newInstance(layoutC, 3);
        java.lang.reflect.Array.set(args, 0, javaLong);
        java.lang.reflect.Array.set(args, 1, javaLong);
        java.lang.reflect.Array.set(args, 2, javaInt);
        // The descriptor is int(long, long, int): address and length as 64-bit values, the advice
        // as int, the C return value as int.
        Object desc = descC.getMethod("of", layoutC, args.getClass()).invoke(null, javaInt, args);

        Object linker = linkerC.getMethod("nativeLinker").invoke(null);
        Object lookup = linkerC.getMethod("defaultLookup").invoke(linker);
        @SuppressWarnings("unchecked")
        Optional<Object> symbol = (Optional<Object>) lookupC.getMethod("find", String.class).invoke(lookup, name);
        if (symbol.isEmpty()) {
            throw new UnsupportedOperationException("the C library has no " + name);
        }

        // An empty Linker.Option array is required because downcallHandle is variadic over
        // options.
        Object noOptions = java.lang.reflect.Array.newInstance(optionC, 0);
        return (MethodHandle) linkerC.getMethod("downcallHandle", segmentC, descC, noOptions.getClass())
                .invoke(linker, symbol.get(), desc, noOptions);
    }

    private static int madvise(MethodHandle handle, long address, long length, int advice) throws Throwable {
        // invokeWithArguments boxes and adapts the arguments, so plain long and int values fit the
        // (long, long, int) handle.
        return (int) handle.invokeWithArguments(address, length, advice);
    }

    /** In one pass over /proc/self/maps. */
    private static Pass applyOnce(Options o, MethodHandle handle, boolean collapseNow) throws Throwable {
        return applyTo(Files.readAllLines(Paths.get("/proc/self/maps")), o, handle, collapseNow);
    }

    /**
     * One pass over the given maps lines: advises every planned range and counts ranges and
     * bytes per kind; with {@code collapseNow} each advised range is also collapsed.
     */
    public static Pass applyTo(List<String> mapsLines, Options o, MethodHandle handle, boolean collapseNow)
            throws Throwable {
        List<Target> targets = plan(parseMaps(mapsLines), o);
        Pass p = new Pass();
        for (Target t : targets) {
            // A non-zero return counts the range as failed and skips it, so failed ranges add
            // nothing to ranges or bytes.
            if (madvise(handle, t.start, t.size(), MADV_HUGEPAGE) != 0) {
                p.failed++;
                continue;
            }
            p.ranges[t.kind.ordinal()]++;
            p.bytes[t.kind.ordinal()] += t.size();
            if (collapseNow) {
                // The MADV_COLLAPSE result is not checked; collapsed counts requests made, not
                // ranges actually collapsed.
                madvise(handle, t.start, t.size(), MADV_COLLAPSE);
                p.collapsed++;
            }
        }
        return p;
    }

    private static String describe(Pass p) {
        StringBuilder sb = new StringBuilder();
        for (Kind k : Kind.values()) {
            sb.append(k.name().toLowerCase(Locale.ROOT)).append(' ').append(p.ranges[k.ordinal()])
                    .append(" ranges ").append(p.bytes[k.ordinal()] / MB).append(" MB, ");
        }
        return sb.append("madvise failed ").append(p.failed).toString();
    }

    /** Starts only when {@link #PROP} is true; otherwise returns {@link Status#OFF}. */
    public static Status startFromSystemProperties(Consumer<String> log) {
        // Only the exact text "true", in any case and with spaces around it trimmed, turns this
        // on.
        if (!Boolean.parseBoolean(System.getProperty(PROP, "false").trim())) return Status.OFF;
        return start(Options.fromSystemProperties(), log);
    }

    private static volatile boolean started;

    public static synchronized Status start(Options o, Consumer<String> log) {
        final String tag = "[Structure OMG huge pages] ";
        try {
            // A second call after engaging returns ENGAGED without starting a second thread; calls
            // that returned early leave started false and may try again.
            if (started) return Status.ENGAGED;
            if (!isLinux()) {
                log.accept(tag + "not Linux: nothing to do");
                return Status.NOT_LINUX;
            }
            String mode = "";
            try {
                mode = thpMode(Files.readString(Path.of("/sys/kernel/mm/transparent_hugepage/enabled")));
            } catch (Exception ignored) {
            }
            // An unreadable sysfs file leaves mode empty and is treated the same as never.
            if (mode.isEmpty() || mode.equals("never")) {
                log.accept(tag + "transparent huge pages are off in this system (mode '" + mode + "'): nothing to do");
                return Status.THP_NEVER;
            }
            // In always mode the kernel already uses huge pages everywhere, so madvise would add
            // nothing.
            if (mode.equals("always")) {
                log.accept(tag + "the system already gives huge pages to every process (mode 'always'): nothing to do");
                return Status.THP_ALWAYS;
            }
            if (jvmFlagOn()) {
                log.accept(tag + "the JVM already runs with -XX:+UseTransparentHugePages: nothing to do");
                return Status.JVM_FLAG_ON;
            }
            MethodHandle handle;
            try {
                handle = madviseHandle();
            } catch (Throwable t) {
                log.accept(tag + "no native call available (" + t + "): nothing done");
                return Status.NO_NATIVE_CALL;
            }

            // The before value may be -1 when smaps_rollup cannot be read; the log then shows 0 MB
            // through integer division.
            long before = anonHugeKb();
            Pass first = applyOnce(o, handle, o.collapse);
            // Failed calls add no bytes, so a pass where every madvise failed also ends as
            // NO_RANGES.
            if (first.totalBytes() == 0) {
                log.accept(tag + "no range to advise found (" + describe(first) + "): nothing done");
                return Status.NO_RANGES;
            }
            log.accept(tag + "engaged (system THP mode '" + mode + "', collapse " + o.collapse + "): "
                    + describe(first) + "; committed Java heap " + Runtime.getRuntime().totalMemory() / MB
                    + " MB; AnonHugePages " + before / 1024 + " -> " + anonHugeKb() / 1024 + " MB");
            // started is set only after the first pass has advised something, so a failure above
            // leaves another call free to retry.
            started = true;
            Thread t = new Thread(() -> loop(o, handle, log, tag, first.totalBytes()), "EvteTec-HugePages");
            // Daemon, so the thread never keeps the JVM alive on shutdown.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return Status.ENGAGED;
        } catch (Throwable t) {
            log.accept(tag + "failed, switched off: " + t);
            return Status.FAILED;
        }
    }

    /**
     * Repeats the advice in the background, every second for the first thirty ticks, then
     * every five seconds, then every thirty, so that newly mapped ranges are covered too.
     * With collapse on, a collapsing pass follows once the advised bytes have grown by at
     * least 2 MB since the last collapse. Reports after 10, 60 and 300 seconds.
     */
    private static void loop(Options o, MethodHandle handle, Consumer<String> log, String tag,
                             long firstBytes) {
        long collapsedAt = firstBytes;
        long t0 = System.nanoTime();
        int nextReport = 0;
        final int[] reportAt = {10, 60, 300};
        try {
            for (int tick = 1; ; tick++) {
                // Ticks 1 to 30 sleep 1 s, ticks 31 to 60 sleep 5 s, later ticks 30 s; about 30 s
                // then 180 s pass before the slow phase.
                Thread.sleep(tick <= 30 ? 1_000 : tick <= 60 ? 5_000 : 30_000);
                Pass dry = applyOnce(o, handle, false);
                // The dry pass advises again without collapsing; a second, collapsing pass runs
                // only after at least 2 MB of new advised bytes, e.g. 512 MB at the last collapse
                // needs 514 MB now.
                if (o.collapse && dry.totalBytes() - collapsedAt >= 2 * MB) {
                    applyOnce(o, handle, true);
                    // When advised bytes shrink, collapsedAt is not lowered, so regrowth must pass
                    // the old total plus 2 MB.
                    collapsedAt = dry.totalBytes();
                }
                long seconds = (System.nanoTime() - t0) / 1_000_000_000L;
                // At most one report per tick, so a late first tick reports one threshold and the
                // next report waits for a later tick.
                if (nextReport < reportAt.length && seconds >= reportAt[nextReport]) {
                    nextReport++;
                    log.accept(tag + "after " + seconds + " s: " + describe(dry)
                            + "; AnonHugePages " + anonHugeKb() / 1024 + " MB");
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that sleep cleared; the loop ends either way.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            log.accept(tag + "failed, switched off: " + t);
        }
    }
}
