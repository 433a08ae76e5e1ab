package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.mixin.DirectoryTemplateSourceAccessor;
import com.evtetec.mixin.ResourceManagerTemplateSourceAccessor;
import com.evtetec.mixin.StructureTemplateManagerAccessor;
import com.evtetec.mixin.StructureTemplateSizeAccessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.DirectoryTemplateSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.ResourceManagerTemplateSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.TemplateSource;

/**
 * Remembers the size of structure templates, keyed by a hash of their bytes,
 * so the bounding box of a structure start can be computed without loading
 * the template. The sizes are persisted in an append-only file.
 *
 * <p>Answers are cross-checked against the game's own box for the first
 * {@value #VERIFY_FIRST} hits of a run and every 64th hit after that; a
 * single mismatch switches the index off for the rest of the run.
 *
 * <p>Off by default. Enable:
 * {@code -Dstructure_omg_optimization.structure.start_size_index=true}.
 */
public final class StartSizeIndex
{
    /**
     * Every switch of this class is a system property under this prefix, so a renamed prefix
     * silently turns all of them off.
     */
    private static final String P = "structure_omg_optimization.structure.";

    /**
     * Read once at class load; changing the property later in the run has no effect.
     */
    public static final boolean ON = Boolean.getBoolean(P + "start_size_index");

    /** Compare every hit with the game's own answer, with no limit. */
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "start_size_index.check_all");

    /** Self-test knob: once per run, hand out a box shifted by one block to trigger a mismatch. */
    private static final boolean PLANT = Boolean.getBoolean(P + "start_size_index.plant");

    /** How many hits per run (then every 64th) are compared for real. */
    private static final long VERIFY_FIRST = 200;

    /**
     * A relative path resolves against the working directory of the process, not the game
     * directory.
     */
    private static final Path FILE = Paths.get(
            System.getProperty(P + "start_size_index.file",
                    "structure_omg_cache/template_sizes.f1.bin"));

    /** {@code OMGSZ1\n\0} - fixed size, so a foreign file is recognizable by its first 8 bytes. */
    private static final byte[] MAGIC = {'O', 'M', 'G', 'S', 'Z', '1', 0x0A, 0};

    /** Set after the first mismatch and takes the whole index out of action for the run. */
    private static volatile boolean off;

    // ---- index: key (sha256 + length) -> size -------------------------------

    /**
     * A template size plus a stub template carrying only that size, used to
     * compute bounding boxes through {@link StructureTemplate#getBoundingBox}.
     */
    public static final class Entry
    {
        /**
         * Stored exactly as read from the template or the file, with no range check; a negative
         * value is kept as is.
         */
        final int x;
        final int y;
        final int z;
        /** Built lazily on the first hit. */
        private volatile StructureTemplate stub;

        Entry(int x, int y, int z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Two threads may both build a stub on the first hit; the loser's stub is just dropped,
         * since both carry the same size.
         */
        StructureTemplate stub()
        {
            StructureTemplate s = this.stub;

            if (s == null)
            {
                s = new StructureTemplate();
                ((StructureTemplateSizeAccessor) s).omg$setSize(new Vec3i(this.x, this.y, this.z));
                this.stub = s;
            }

            return s;
        }
    }

    /**
     * Key format comes from keyOf: 32 hex characters, a dash and the byte length, e.g.
     * "3fa9...c0-4812".
     */
    private static final ConcurrentHashMap<String, Entry> SIZES = new ConcurrentHashMap<>();

    /** Freshly learned sizes, waiting for the flusher thread to write them. */
    private static final ConcurrentLinkedQueue<byte[]> PENDING = new ConcurrentLinkedQueue<>();

    /** Running number of answers; decides which ones are verified and when to report. */
    private static final AtomicLong HIT_SEQ = new AtomicLong();

    /**
     * Counts every answer, fast or verified; VERIFIED is the verified part of it.
     */
    public static final LongAdder HITS = new LongAdder();

    public static final LongAdder LEARNED = new LongAdder();

    public static final LongAdder VERIFIED = new LongAdder();

    public static final LongAdder MISMATCH = new LongAdder();

    /** Probes left to the game because of the kind of template source. */
    public static final LongAdder BAIL_SOURCE = new LongAdder();

    /**
     * Also counts LinkageError, so a source whose accessor does not match the running game lands
     * here, not in BAIL_SOURCE.
     */
    public static final LongAdder BAIL_IO = new LongAdder();

    /**
     * The file is read only when the index is on, so an off index never touches the disk.
     */
    static
    {
        if (ON)
        {
            load();
        }
    }

    private StartSizeIndex() { }

    public static boolean active()
    {
        return ON && ! off;
    }

    // ---- hot path: one call per start -------------------------------------

    /**
     * Resolves the template to a key without loading it, by reading its raw
     * bytes from the first resource-manager source.
     *
     * <p>Returns {@code null} when a directory source holds the template or a
     * source is of an unknown kind (counted in {@link #BAIL_SOURCE}), when
     * reading fails (counted in {@link #BAIL_IO}), or when no source yields
     * any bytes.
     */
    public static Probe probe(StructureTemplateManager manager, Identifier id)
    {
        // Stays null when the loop ends without a resource-manager source, for example when there
        // are no sources or only directory sources lacking the template.
        byte[] bytes = null;

        try
        {
            for (TemplateSource src : ((StructureTemplateManagerAccessor) manager).omg$sources())
            {
                // A directory source that actually holds the file may serve edited bytes that
                // differ from the pack, so the whole probe is left to the game.
                if (src instanceof DirectoryTemplateSource)
                {
                    DirectoryTemplateSourceAccessor d = (DirectoryTemplateSourceAccessor) src;
                    Path dir = d.omg$sourceDir();

                    // A directory source without this template is passed over, and the loop goes
                    // on to the next source.
                    if (Files.isDirectory(dir) &&
                        PathPackResources.getResource(dir, d.omg$fileToId().idToFile(id)) != null)
                    {
                        BAIL_SOURCE.increment();

                        return null;
                    }
                }
                else if (src instanceof ResourceManagerTemplateSource)
                {
                    ResourceManagerTemplateSourceAccessor r = (ResourceManagerTemplateSourceAccessor) src;

                    try (InputStream in = r.omg$resourceManager().open(r.omg$fileToId().idToFile(id)))
                    {
                        bytes = in.readAllBytes();
                    }

                    // Only the first resource-manager source is read; any later source is never
                    // consulted.
                    break;
                }
                else
                {
                    BAIL_SOURCE.increment();

                    return null;
                }
            }
        }
        catch (Exception | LinkageError e)
        {
            BAIL_IO.increment();

            return null;
        }

        if (bytes == null)
        {
            return null;
        }

        // The entry may be null here; a Probe with no entry means the size still has to be
        // learned.
        String key = keyOf(bytes);

        return new Probe(key, SIZES.get(key));
    }

    /**
     * Records the size of the template the manager has loaded for {@code id}
     * under the probe's key, or checks it against the size already known.
     */
    public static void learn(StructureTemplateManager manager, Identifier id, Probe p)
    {
        // Looks in the manager's loaded templates only, so this learns nothing unless the game has
        // loaded the template before the call.
        Optional<StructureTemplate> loaded = ((StructureTemplateManagerAccessor) manager).omg$repository().get(id);

        if (loaded == null || loaded.isEmpty())
        {
            return;
        }

        Vec3i s = loaded.get().getSize();
        Entry known = SIZES.get(p.key());

        // A known key is never overwritten: a different size means the same bytes gave two
        // answers, and the index turns itself off instead.
        if (known != null)
        {
            // Same bytes must give the same size.
            if (known.x != s.getX() || known.y != s.getY() || known.z != s.getZ())
            {
                MISMATCH.increment();
                off = true;

                EvteTecOptimization.LOGGER.error("[Structure OMG start size] the index holds {}x{}x{} " +
                        "for a template of key {} that the game now loads as {}; " +
                        "the index is switched off for this run", known.x, known.y, known.z, p.key(), s);
            }

            return;
        }

        store(p.key(), s.getX(), s.getY(), s.getZ());
    }

    /**
     * Records a size from template bytes that were parsed elsewhere, taking
     * the {@code size} list of the template's tag.
     */
    public static void learnFromTag(byte[] raw, CompoundTag tag)
    {
        // After a mismatch nothing new is learned, so a suspect index does not grow.
        if (! ON || off)
        {
            return;
        }

        try
        {
            ListTag l = tag.getListOrEmpty("size");
            // A size list that is not exactly three long is skipped; a missing list is empty and
            // so is skipped as well.
            if (l.size() != 3)
            {
                return;
            }

            String key = keyOf(raw);

            if (! SIZES.containsKey(key))
            {
                // An element that cannot be read as an int becomes 0 and is stored as 0.
                store(key, l.getIntOr(0, 0), l.getIntOr(1, 0), l.getIntOr(2, 0));
            }
        }
        catch (RuntimeException | LinkageError e)
        {
            // A malformed tag is simply not learned.
        }
    }

    private static void store(String key, int x, int y, int z)
    {
        // putIfAbsent makes sure only one of several racing callers queues a record, so the file
        // gets no duplicates from this run.
        if (SIZES.putIfAbsent(key, new Entry(x, y, z)) != null)
        {
            return;
        }

        // Checked before the increment, so a report comes with the 1st, 101st, 201st... new size.
        // Two racing callers may both see the same sum or skip a report.
        if (LEARNED.sum() % 100 == 0)
        {
            report();
        }

        LEARNED.increment();

        // The file is written later by the flusher thread, not on the caller's thread.
        try
        {
            var bos = new ByteArrayOutputStream();
            var out = new DataOutputStream(bos);
            // The key is pure ASCII and well under 255 bytes, which is what the single length byte
            // of a record can hold.
            byte[] k = key.getBytes(StandardCharsets.US_ASCII);

            // Record layout: one unsigned length byte, the key, then x, y, z as big-endian ints.
            // load() reads exactly this layout.
            out.writeByte(k.length);
            out.write(k);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);

            PENDING.add(bos.toByteArray());
        }
        catch (Exception ignored) { }

        startFlusher();
    }

    /**
     * The box of a template of the entry's size placed at {@code pos} with the given rotation.
     */
    public static BoundingBox boxFor(Entry e, BlockPos pos, Rotation rotation)
    {
        return e.stub().getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    /**
     * Answers a start box from the index. For the first {@value #VERIFY_FIRST}
     * hits in a run - and after that for every 64th - the box is also computed
     * the game's way and compared; those calls return the game's box. A
     * mismatch switches the index off.
     */
    public static BoundingBox answer(Probe p, BlockPos pos, Rotation rotation, Supplier<BoundingBox> gameWay)
    {
        // The box is computed before the sequence number is drawn, so even the verified calls pay
        // for it.
        BoundingBox fast = boxFor(p.entry(), pos, rotation);

        long n = HIT_SEQ.incrementAndGet();

        // n & 63 is n % 64: after the first 200 hits, only hits 256, 320, 384... are verified, and
        // the rest return the index's box straight away.
        if (! CHECK_ALL && n > VERIFY_FIRST && (n & 63) != 0)
        {
            HITS.increment();

            if (n % 500 == 0)
            {
                report();
            }

            return fast;
        }

        // Fires at most once per run and only on hit 7, which is always a verified one because it
        // falls within the first VERIFY_FIRST.
        if (PLANT && ! planted && n == 7)
        {
            planted = true;
            // A deliberately wrong answer: one block smaller than the structure really is.
            fast = new BoundingBox(fast.minX() + 1, fast.minY(), fast.minZ(),
                    fast.maxX(), fast.maxY(), fast.maxZ());
        }

        BoundingBox real = gameWay.get();
        VERIFIED.increment();

        // Even after a mismatch this call returns the game's box, so no wrong box is ever handed
        // out from a verified call.
        if (! real.equals(fast))
        {
            MISMATCH.increment();
            off = true;

            EvteTecOptimization.LOGGER.error("[Structure OMG start size] the size index gave the box {} " +
                    "where the game gives {} (answer {}); the index is switched off for this run",
                    fast, real, n);
            report();
        }

        HITS.increment();

        if (n == 1 || n == 100 || n % 500 == 0)
        {
            report();
        }

        // A verified call returns the game's own box.
        return real;
    }

    /**
     * This flag is read and set without a lock, so two racing calls could in principle both plant
     * a shift.
     */
    private static volatile boolean planted;

    /**
     * entry is null when the key is not yet in the index.
     */
    public record Probe(String key, Entry entry) { }

    // ---- identity ---------------------------------------------------------

    /**
     * The first 16 bytes of a SHA-256 of the template bytes as 32 hex
     * characters, followed by the byte length.
     */
    static String keyOf(byte[] raw)
    {
        try
        {
            // Hashing all the bytes lets a change anywhere in the template produce a new key. The
            // length is appended so that even a hash prefix collision needs equal lengths.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(raw);
            var sb = new StringBuilder(40);

            // Only 16 of the 32 digest bytes are used, giving 32 hex characters.
            for (int i = 0; i < 16; i ++)
            {
                sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16))
                  .append(Character.forDigit(d[i] & 0xf, 16));
            }

            return sb.append('-').append(raw.length).toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    // ---- persistence ------------------------------------------------------

    private static void load()
    {
        try
        {
            if (! Files.isRegularFile(FILE))
            {
                return;
            }

            byte[] all = Files.readAllBytes(FILE);

            // A file shorter than the header, or one with another header, is ignored but left on
            // disk. flush() later appends records to it without a header, so that file stays
            // unreadable.
            if (all.length < MAGIC.length ||
                    ! Arrays.equals(Arrays.copyOf(all, MAGIC.length), MAGIC))
            {
                EvteTecOptimization.LOGGER.warn("[Structure OMG start size] {} has an unknown header; " +
                        "the index starts empty", FILE);

                return;
            }

            // The reader skips the 8-byte header, so record offsets start right after it.
            var in = new DataInputStream(new ByteArrayInputStream(all, MAGIC.length, all.length - MAGIC.length));
            int n = 0;
            int good = MAGIC.length;

            while (in.available() > 0)
            {
                int kl = in.readUnsignedByte();

                // Checks that the key plus three 4-byte ints (12 bytes) are still there; a shorter
                // tail is taken as a record cut off mid-write.
                if (in.available() < kl + 12)
                {
                    // Torn last record: everything up to here is sound.
                    break;
                }

                byte[] k = new byte[kl];
                in.readFully(k);
                // put, not putIfAbsent: a key stored twice takes its last record.
                SIZES.put(new String(k, StandardCharsets.US_ASCII),
                        new Entry(in.readInt(), in.readInt(), in.readInt()));
                n ++;
                // Offset just past the last complete record, counted from the start of the whole
                // file including the header.
                good = all.length - in.available();
            }

            if (good < all.length)
            {
                // Truncates the torn tail before any append, because a new record written after
                // half a record would be misread on the next load.
                Files.write(FILE, Arrays.copyOf(all, good));
                EvteTecOptimization.LOGGER.warn("[Structure OMG start size] {} had a torn last record " +
                        "({} bytes); cut back to the last complete one", FILE, all.length - good);
            }

            EvteTecOptimization.LOGGER.info("[Structure OMG start size] {} template sizes read from {}", n, FILE);
        }
        catch (Exception e)
        {
            EvteTecOptimization.LOGGER.warn("[Structure OMG start size] could not read {}: {}; the index starts empty",
                    FILE, e.toString());
        }
    }

    private static volatile boolean flusherStarted;

    /**
     * Synchronized so that only one flusher thread and one shutdown hook are ever made.
     */
    private static synchronized void startFlusher()
    {
        if (flusherStarted)
        {
            return;
        }

        flusherStarted = true;

        var t = new Thread(() -> {
            while (true)
            {
                try
                {
                    // Writes at most every 5 seconds. Records learned in between stay in memory
                    // until then or until the shutdown hook.
                    Thread.sleep(5_000);
                }
                catch (InterruptedException e)
                {
                    return;
                }

                flush();
            }
        }, "omg-start-size-flush");
        // Daemon, so this thread never keeps the JVM alive; the shutdown hook writes whatever is
        // left.
        t.setDaemon(true);
        t.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            flush();
            report();
        }, "omg-start-size-shutdown"));
    }

    /**
     * Synchronized so the flusher thread and the shutdown hook never append at the same time.
     */
    private static synchronized void flush()
    {
        if (PENDING.isEmpty())
        {
            return;
        }

        try
        {
            Files.createDirectories(FILE.getParent());

            var bos = new ByteArrayOutputStream();
            // Brand new file: header first. After that only records ever get appended.
            if (! Files.exists(FILE))
            {
                bos.write(MAGIC);
            }

            byte[] r;
            // Drains everything queued so far into one write, which keeps records whole and in
            // order within a single append.
            while ((r = PENDING.poll()) != null)
            {
                bos.write(r);
            }

            Files.write(FILE, bos.toByteArray(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        }
        catch (Exception e)
        {
            EvteTecOptimization.LOGGER.warn("[Structure OMG start size] could not write {}: {}", FILE, e.toString());
        }
    }

    private static void report()
    {
        EvteTecOptimization.LOGGER.info("[Structure OMG start size] {} templates in the index, " +
                "{} start boxes answered without loading the template, {} compared with the game's " +
                "({} differences), {} learned this run, left to the game: source {} / io {}",
                SIZES.size(), HITS.sum(), VERIFIED.sum(), MISMATCH.sum(), LEARNED.sum(),
                BAIL_SOURCE.sum(), BAIL_IO.sum());
    }
}
