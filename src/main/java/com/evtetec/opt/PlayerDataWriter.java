package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.Util;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Writes players' data files on a worker thread instead of inside PlayerDataStorage.save.
 * When save is not the vanilla code, or another mod has merged its own handlers into
 * PlayerDataStorage, player data is saved the vanilla way.
 */
public final class PlayerDataWriter {

    /** One compressed .dat write, or a whole task, taken off the saving thread. */
    private record Job(CompoundTag tag, Path tmp, Path real, Path old, String name, Runnable task) {
        Job(CompoundTag tag, Path tmp, Path real, Path old, String name) {
            this(tag, tmp, real, old, name, null);
        }
    }

    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Object LOCK = new Object();
    /** Only one thread writes at a time: the worker, a flush or finish. */
    private static final Object WRITE_LOCK = new Object();
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    private static boolean scheduled; // a drain for this queue is queued on the executor
    private static boolean hookInstalled;
    /** Created the first time a job is queued. */
    private static volatile ExecutorService executor;

    private PlayerDataWriter() {}

    // ---- counters ----
    public static final AtomicLong SYNC_SAVES = new AtomicLong(); // by the game thread, the vanilla way
    public static final AtomicLong SYNC_NANOS = new AtomicLong(); // time the game thread spent saving
    public static final AtomicLong SAVES = new AtomicLong();      // capture completed on the game thread
    public static final AtomicLong QUEUED = new AtomicLong();     // handed to the writer
    public static final AtomicLong WRITTEN = new AtomicLong();    // written and swapped into place
    public static final AtomicLong FAILED = new AtomicLong();
    public static final AtomicLong FLUSHES = new AtomicLong();    // calls to flush()
    public static final AtomicLong FLUSH_WAITED = new AtomicLong(); // flushes that found queued jobs
    public static final AtomicLong INLINE = new AtomicLong();     // written by the saving thread after all
    public static final AtomicLong HANDOVER_NANOS = new AtomicLong(); // game thread, per save handed over
    public static final AtomicLong WRITE_NANOS = new AtomicLong();    // time spent in write()
    public static final AtomicLong MAX_QUEUE = new AtomicLong();

    /**
     * The calls made by PlayerDataStorage.save in the vanilla game, as read from its bytecode.
     */
    public static final Set<String> VANILLA_SAVE_CALLS = Set.of(
            "net/minecraft/util/ProblemReporter$ScopedCollector.<init>(Lnet/minecraft/util/ProblemReporter$PathElement;Lorg/slf4j/Logger;)V",
            "net/minecraft/world/entity/player/Player.problemPath()Lnet/minecraft/util/ProblemReporter$PathElement;",
            "net/minecraft/world/entity/player/Player.registryAccess()Lnet/minecraft/core/RegistryAccess;",
            "net/minecraft/world/level/storage/TagValueOutput.createWithContext(Lnet/minecraft/util/ProblemReporter;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/world/level/storage/TagValueOutput;",
            "net/minecraft/world/entity/player/Player.saveWithoutId(Lnet/minecraft/world/level/storage/ValueOutput;)V",
            "java/io/File.toPath()Ljava/nio/file/Path;",
            "net/minecraft/world/entity/player/Player.getStringUUID()Ljava/lang/String;",
            "java/nio/file/Files.createTempFile(Ljava/nio/file/Path;Ljava/lang/String;Ljava/lang/String;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;",
            "net/minecraft/world/level/storage/TagValueOutput.buildResult()Lnet/minecraft/nbt/CompoundTag;",
            "net/minecraft/nbt/NbtIo.writeCompressed(Lnet/minecraft/nbt/CompoundTag;Ljava/nio/file/Path;)V",
            "java/nio/file/Path.resolve(Ljava/lang/String;)Ljava/nio/file/Path;",
            "net/minecraft/util/Util.safeReplaceFile(Ljava/nio/file/Path;Ljava/nio/file/Path;Ljava/nio/file/Path;)V",
            "net/minecraft/util/ProblemReporter$ScopedCollector.close()V",
            "java/lang/Throwable.addSuppressed(Ljava/lang/Throwable;)V",
            "net/minecraft/world/entity/player/Player.getPlainTextName()Ljava/lang/String;",
            "org/slf4j/Logger.warn(Ljava/lang/String;Ljava/lang/Object;)V");

    /** Set once the vanilla shape has been checked against the loaded class this session. */
    private static volatile int shape; // 0 unknown, 1 vanilla shape, -1 anything else

    /**
     * The calls made by PlayerDataStorage.save, read from its bytecode with ASM, or null if the
     * method is not there. No game class is loaded to do this.
     */
    public static Set<String> saveCalls(byte[] classBytes) {
        ClassNode cn = new ClassNode();
        // Frames and debug info are skipped; only the call instructions are used.
        new ClassReader(classBytes).accept(cn, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        for (MethodNode m : cn.methods) {
            // The method is matched by name and exact descriptor, so an overload with other
            // parameters is ignored.
            if (m.name.equals("save") && m.desc.equals("(Lnet/minecraft/world/entity/player/Player;)V")) {
                // A TreeSet drops repeated calls and keeps the log diff sorted; only which calls
                // appear matters, not their count or order.
                Set<String> calls = new TreeSet<>();
                for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
                    if (n instanceof MethodInsnNode mi) {
                        calls.add(mi.owner + "." + mi.name + mi.desc);
                    }
                }
                return calls;
            }
        }
        return null;
    }

    public static boolean isVanillaShape(Set<String> calls) {
        // An exact match is needed: any extra or missing call counts as not vanilla, and null
        // (method absent) is false.
        return calls != null && calls.equals(VANILLA_SAVE_CALLS);
    }

    /**
     * Whether PlayerDataStorage on this loader still does what the vanilla build does. The result
     * is computed once and cached.
     */
    public static boolean shapeIsVanilla() {
        // A racing first call may compute the shape twice; both get the same result, so the repeat
        // is harmless.
        int s = shape;
        if (s != 0) return s > 0;
        boolean ok = false;
        try {
            // The context loader is tried first; the resource is read as bytes so the check itself
            // does not load the game class.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = PlayerDataWriter.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream("net/minecraft/world/level/storage/PlayerDataStorage.class")) {
                if (in != null) {
                    Set<String> calls = saveCalls(in.readAllBytes());
                    ok = isVanillaShape(calls);
                    // Methods merged in by other mods' mixins can change what save does without
                    // changing its call list; any such method makes the writer step aside.
                    if (ok) {
                        List<String> foreign = foreignHandlers(cl);
                        if (!foreign.isEmpty()) {
                            ok = false;
                            EvteTecOptimization.LOGGER.info("[Structure OMG async_player_save]"
                                    + " another mod has merged handlers into PlayerDataStorage ({});"
                                    + " player data is saved the vanilla way", foreign);
                        }
                    } else {
                        EvteTecOptimization.LOGGER.info("[Structure OMG async_player_save]"
                                + " PlayerDataStorage.save is not vanilla's code on this loader/game ({});"
                                + " player data is saved the vanilla way",
                                calls == null ? "method not found"
                                : "calls differ: extra " + diff(calls, VANILLA_SAVE_CALLS)
                                        + ", missing " + diff(VANILLA_SAVE_CALLS, calls));
                    }
                }
            }
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.info("[Structure OMG async_player_save] could not read"
                    + " PlayerDataStorage ({}); player data is saved the vanilla way", t.toString());
        }
        // A failed read caches -1 as well, so the check is never retried this session.
        shape = ok ? 1 : -1;
        return ok;
    }

    /** A PlayerDataStorage method that did not come from the game or from this mod. */
    static boolean foreignHandlerName(String n) {
        // Names without $ are taken to be the game's own methods.
        if (n.indexOf('$') < 0) return false; // mixin handler names contain $
        // synthetic lambdas, accessors and MixinExtras helpers are not handlers of their own
        if (n.startsWith("lambda$") || n.startsWith("access$")
                || n.startsWith("mixinextras$") || n.contains("$mixinextras$")) return false;
        // this mod's own handlers
        return !n.contains("evteTec$")
                && !n.contains("structure_omg_optimization");
    }

    /** Names of methods merged into PlayerDataStorage by other mixins (empty = only the game's and ours). */
    static List<String> foreignHandlers(ClassLoader cl) {
        List<String> out = new ArrayList<>();
        try {
            // initialize=false reads the declared methods without running the class's static
            // initializer.
            Class<?> k = Class.forName("net.minecraft.world.level.storage.PlayerDataStorage", false, cl);
            for (Method m : k.getDeclaredMethods()) {
                if (foreignHandlerName(m.getName())) out.add(m.getName());
            }
        } catch (Throwable t) {
            // a class that cannot be inspected counts as foreign, so the writer steps aside
            out.add("<the loaded class could not be inspected: " + t + ">");
        }
        return out;
    }

    private static Set<String> diff(Set<String> a, Set<String> b) {
        Set<String> d = new TreeSet<>(a);
        d.removeAll(b);
        return d;
    }

    /**
     * What one save is doing on the saving thread: {@link #begin} installs it, {@link #end}
     * restores the save it was nested in.
     */
    public static final class Ctx {
        final String name;        // the player's name, for log lines
        final Path dir;           // playerdata directory
        final String uuid;        // file-name base
        CompoundTag tag;          // the captured save data, set at capture
        Path tmp;                 // the temporary file the game chose for this save
        boolean queued;           // already handed to the writer, or written
        Ctx outer;                // the save this one is nested in on the same thread
        public Ctx(String name, Path dir, String uuid) {
            this.name = name; this.dir = dir; this.uuid = uuid;
        }
    }

    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();
    /** Captured saves, keyed by the temporary file the game would have written. */
    private static final ConcurrentHashMap<Path, Ctx> CAPTURED = new ConcurrentHashMap<>();

    public static void begin(Ctx ctx) {
        // Saves can nest on one thread; the outer context is kept so end restores it.
        ctx.outer = CTX.get();
        CTX.set(ctx);
    }

    public static void end(Ctx ctx) {
        // The thread-local is removed at the outermost end so no context lingers on a pooled
        // thread.
        if (ctx.outer == null) CTX.remove(); else CTX.set(ctx.outer);
    }

    /**
     * Called instead of compressing the tag to the temporary file. True if the tag was captured
     * for the current save and is written later; false to let the game write it itself.
     */
    public static boolean deferCompress(CompoundTag tag, Path tmp) {
        Ctx ctx = CTX.get();
        // Only the first compress in a save is captured; a second one, or one outside any
        // begin/end, is left to the game so no tag is lost.
        if (ctx == null || ctx.tag != null || tag == null || tmp == null) return false;
        Path name = tmp.getFileName();
        // The file must look like the game's own temp file for this player, "<uuid>-....dat"
        // directly in the playerdata directory, so other NBT writes on this thread are never
        // captured.
        if (name == null || !name.toString().startsWith(ctx.uuid + "-")
                || !name.toString().endsWith(".dat") || !ctx.dir.equals(tmp.getParent())) return false;
        ctx.tag = tag;
        ctx.tmp = tmp;
        CAPTURED.put(tmp, ctx);
        return true;
    }

    /**
     * Called instead of moving the temporary file into place. True if the captured save is
     * queued for the writer; false to let the game replace the file itself.
     */
    public static boolean deferReplace(Path real, Path tmp, Path old) {
        // Removing the entry makes each captured save queue at most once; a second replace for the
        // same tmp finds nothing and falls back to the game.
        Ctx ctx = tmp == null ? null : CAPTURED.remove(tmp);
        if (ctx == null || ctx.tag == null || ctx.queued) return false;
        ctx.queued = true;
        enqueue(ctx.tag, tmp, real, old, ctx.name);
        return true;
    }

    /**
     * Ends a save whose tag was captured but never queued: after everything still queued, the
     * tag is written on the calling thread.
     */
    public static void finish(Ctx ctx) {
        if (ctx == null || ctx.tag == null || ctx.queued) return;
        CAPTURED.remove(ctx.tmp);
        ctx.queued = true;
        INLINE.incrementAndGet();
        final Path real = ctx.dir.resolve(ctx.uuid + ".dat");
        final Path old = ctx.dir.resolve(ctx.uuid + ".dat_old");
        // older queued saves of this player must not land after this one
        flush();
        // The inline write is counted as pending too, because write() always decrements PENDING in
        // its finally block.
        PENDING.incrementAndGet();
        // The temporary file is gone and an empty file sits in place of the real one.
        boolean emptySwapped;
        try {
            // The check reads as: the game's own replace already ran (tmp gone) and left a
            // zero-length real file, so a normal job would replace it and push that empty file
            // into .dat_old.
            emptySwapped = Files.notExists(ctx.tmp) && Files.isRegularFile(real)
                    && Files.size(real) == 0L;
        } catch (IOException e) {
            emptySwapped = false;
        }
        Job job;
        if (emptySwapped) {
            // Write the tag over the empty file; the backup goes to a scratch file that is
            // deleted afterwards, so the existing .dat_old is kept.
            CompoundTag tag = ctx.tag;
            Path tmp = ctx.tmp;
            Path scratch = ctx.dir.resolve(ctx.uuid + ".dat_old.omg-scratch");
            // The scratch path takes the backup, so the empty file, not the existing .dat_old, is
            // what gets discarded.
            job = new Job(null, null, null, null, ctx.name, () -> {
                try {
                    NbtIo.writeCompressed(tag, tmp);
                    Util.safeReplaceFile(real, tmp, scratch);
                } catch (IOException e) {
                    try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
                    throw new UncheckedIOException(e);
                } finally {
                    try { Files.deleteIfExists(scratch); } catch (Exception ignored) {}
                }
            });
        } else {
            job = new Job(ctx.tag, ctx.tmp, real, old, ctx.name);
        }
        // WRITE_LOCK keeps this write from interleaving with the worker's current write on the
        // same files.
        synchronized (WRITE_LOCK) {
            write(job);
        }
    }

    /** Queue one compressed .dat to be written off the game thread. */
    public static void enqueue(CompoundTag tag, Path tmp, Path real, Path old, String name) {
        enqueueJob(new Job(tag, tmp, real, old, name));
    }

    /** Queue a whole operation to run, in order, off the calling thread. */
    public static void enqueueTask(String name, Runnable task) {
        enqueueJob(new Job(null, null, null, null, name, task));
    }

    /** Add one job to the disk queue and start the drain task on the pool. Order is preserved. */
    private static void enqueueJob(Job job) {
        QUEUED.incrementAndGet();
        // PENDING rises before the job is visible in the queue, so busy() is never false while a
        // handed-over job is unwritten.
        PENDING.incrementAndGet(); // counted from handover, see busy()
        boolean startWorker = false;
        synchronized (LOCK) {
            // The shutdown hook flushes whatever is still queued, since the worker is a daemon
            // thread and would be cut off at exit.
            if (!hookInstalled) {
                hookInstalled = true;
                try {
                    Runtime.getRuntime().addShutdownHook(
                            new Thread(PlayerDataWriter::flush, "EvteTec-PlayerDat-Flush"));
                } catch (Throwable ignored) {}
            }
            QUEUE.add(job);
            long q = QUEUE.size();
            // The max is read then set without a lock-free compare, but LOCK is held, so enqueuers
            // never race on it.
            if (q > MAX_QUEUE.get()) MAX_QUEUE.set(q);
            // Only one drain is scheduled at a time; jobs added while it runs are picked up by its
            // loop.
            if (!scheduled) {
                scheduled = true;
                startWorker = true;
            }
        }
        if (startWorker) {
            try {
                executor().execute(PlayerDataWriter::drain);
            } catch (Throwable t) {
                // the pool refused the task: write what is queued here instead
                synchronized (LOCK) { scheduled = false; }
                INLINE.incrementAndGet();
                flush();
            }
        }
    }

    private static ExecutorService executor() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (LOCK) {
                e = executor;
                if (e == null) {
                    // A single thread keeps writes in queue order; as a daemon it never holds the
                    // JVM open.
                    e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "EvteTec-PlayerDat-Writer");
                        t.setDaemon(true);
                        t.setPriority(Thread.NORM_PRIORITY - 1);
                        return t;
                    });
                    executor = e;
                }
            }
        }
        return e;
    }

    private static Job poll() {
        synchronized (LOCK) { return QUEUE.poll(); }
    }

    private static void drain() {
        // If the run ends with an exception, queued jobs stay queued and are written by the
        // next save or the next flush.
        try {
            while (true) {
                // WRITE_LOCK is taken before LOCK here, as in flush, so the two locks are always
                // taken in the same order.
                synchronized (WRITE_LOCK) {
                    Job job;
                    synchronized (LOCK) {
                        job = QUEUE.poll();
                        if (job == null) {
                            // The check and scheduled=false are one atomic step: a new job either
                            // is seen here or finds scheduled=false and starts the next drain.
                            scheduled = false;
                            return;
                        }
                    }
                    write(job);
                }
            }
        } catch (Throwable t) {
            // Resetting scheduled lets the next enqueue start a fresh drain for the jobs still
            // queued.
            synchronized (LOCK) { scheduled = false; }
            EvteTecOptimization.LOGGER.warn("[Structure OMG async_player_save] the writer run"
                    + " ended with {}; queued saves are written by the next save or the next flush", t.toString());
        }
    }

    /** Test hook: delays every write by this many milliseconds. */
    public static volatile long testSlowWriteMs = Long.getLong(
            "structure_omg_optimization.test_slow_write_ms", 0L);

    static void write(Job job) {
        long t0 = System.nanoTime();
        try {
            long slow = testSlowWriteMs;
            // The delay is applied inside the timed section, so it counts toward WRITE_NANOS.
            if (slow > 0) Thread.sleep(slow);
            // A task job carries its own writes; the tag and path fields are null for it.
            if (job.task() != null) {
                job.task().run();
                WRITTEN.incrementAndGet();
                return;
            }
            NbtIo.writeCompressed(job.tag(), job.tmp());
            Util.safeReplaceFile(job.real(), job.tmp(), job.old());
            WRITTEN.incrementAndGet();
        } catch (Exception | LinkageError | StackOverflowError e) {
            // a failed save must not end the writer thread
            FAILED.incrementAndGet();
            EvteTecOptimization.LOGGER.warn("Failed to save player data for {}", job.name());
            // The temporary file is removed, like on any failed write.
            if (job.tmp() != null) {
                try { Files.deleteIfExists(job.tmp()); } catch (Exception ignored) {}
            }
        } finally {
            WRITE_NANOS.addAndGet(System.nanoTime() - t0);
            // Decremented for every job, written or failed, so busy() cannot stay true after a
            // failure.
            PENDING.decrementAndGet();
        }
    }

    /**
     * Write whatever is still queued, in order, on the calling thread, waiting for a write the
     * worker has in progress.
     */
    public static void flush() {
        FLUSHES.incrementAndGet();
        boolean waited = false;
        while (true) {
            synchronized (WRITE_LOCK) {
                // Holding WRITE_LOCK while polling means a job the worker already took is finished
                // before flush returns, so on return every job queued before the call is on disk.
                Job job = poll();
                if (job == null) {
                    if (waited) FLUSH_WAITED.incrementAndGet();
                    return;
                }
                // waited marks that this flush found at least one queued job.
                waited = true;
                write(job);
            }
        }
    }

    /** True while anything handed over is not yet written and swapped into place. */
    public static boolean busy() {
        return PENDING.get() > 0;
    }

    /** True while the writer has anything left to do (queued jobs, or a drain scheduled). */
    public static boolean workerActive() {
        synchronized (LOCK) { return !QUEUE.isEmpty() || scheduled; }
    }

    public static String counters() {
        // Math.max(1, ...) avoids dividing by zero before any save; the averages then read 0.000.
        return "player data saves: " + SYNC_SAVES.get() + " by the game itself"
                + " (server thread " + String.format(Locale.ROOT, "%.3f",
                        SYNC_NANOS.get() / 1e6 / Math.max(1, SYNC_SAVES.get())) + " ms each)"
                + ", async: " + SAVES.get() + " saves"
                + ", " + QUEUED.get() + " handed to the worker"
                + " (server thread " + String.format(Locale.ROOT, "%.3f",
                        HANDOVER_NANOS.get() / 1e6 / Math.max(1, SAVES.get())) + " ms per save call)"
                + ", " + WRITTEN.get() + " written"
                + " (worker " + String.format(Locale.ROOT, "%.3f",
                        WRITE_NANOS.get() / 1e6 / Math.max(1, WRITTEN.get() + FAILED.get())) + " ms each)"
                + ", failed " + FAILED.get()
                + ", longest queue " + MAX_QUEUE.get()
                + ", flushes " + FLUSHES.get() + " (" + FLUSH_WAITED.get() + " had to wait)"
                + ", written by the caller " + INLINE.get();
    }

    /**
     * Each counter is reset on its own, so a reset during saving can leave them briefly
     * inconsistent with each other.
     */
    public static void resetCounters() {
        SYNC_SAVES.set(0); SYNC_NANOS.set(0);
        SAVES.set(0); QUEUED.set(0); WRITTEN.set(0); FAILED.set(0);
        FLUSHES.set(0); FLUSH_WAITED.set(0); INLINE.set(0);
        HANDOVER_NANOS.set(0); WRITE_NANOS.set(0); MAX_QUEUE.set(0);
    }
}
