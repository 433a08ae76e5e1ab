package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.nbt.CompoundTag;

/**
 * One pack directory on disk.
 *
 * Damage is local. A bad footer or a bad index makes THAT segment
 * unavailable; every other segment keeps working. A cache miss is
 * a slower structure and never a worse one.
 *
 * Many templates go into one segment file, so the store writes few
 * files. Everything is re-derivable: deleting this directory costs a
 * re-bake and nothing else.
 */
public final class StructurePackStore implements AutoCloseable {

    /** A hard bound on a segment's accepted size, because the footer is untrusted. */
    public static final long MAX_SEGMENT_BYTES = 512L * 1024 * 1024L;

    /** A hard bound on segments opened from one directory, because they are files. */
    public static final int MAX_SEGMENTS = 4096;

    /** A hard bound on entries accepted from one segment and in the whole index. */
    public static final int MAX_ENTRIES = 200_000;

    /** How many segment names have been tried while reserving one. */
    private static final LongAdder SEGMENT_PROBES = new LongAdder();

    /** How many refusal reasons are kept for display. */
    public static final int MAX_REFUSALS = 16;

    /**
     * Read by diagnostics across all stores; the counter is static, so it spans every instance
     * rather than one directory.
     */
    public static long segmentProbes() {
        return SEGMENT_PROBES.sum();
    }

    /**
     * Clears the shared probe count for every store at once, not just this one.
     */
    public static void resetSegmentProbes() {
        SEGMENT_PROBES.reset();
    }

    private static final byte[] MAGIC = {'O', 'M', 'G', '1'};
    private static final int FOOTER_BYTES = 16;
    static final String SEGMENT_GLOB = "pack-f3-*.bin";
    private static final int RECORD_HEADER_BYTES = 14;

    /**
     * The largest key the index's two-byte length prefix can hold.
     * Structure keys are namespace-and-path strings, far below this.
     */
    private static final int MAX_KEY_BYTES = 0xFFFF;

    private final Path dir;
    private final int segmentLimit;

    /**
     * With FORMAT_VERSION 3 and number 7 this gives "pack-f3-0007.bin", which is the shape
     * SEGMENT_GLOB matches. The four-digit padding keeps name order equal to number order up to
     * 9999.
     */
    private static String segmentName(final int number) {
        return String.format("pack-f%d-%04d.bin", TemplateCacheKeys.FORMAT_VERSION, number);
    }

    /** The N in {@code pack-f<version>-<N>.bin}, or -1 for anything else. */
    private static int segmentNumber(final String name) {
        // Nine characters is the least that holds four digits plus ".bin". The parse takes the
        // four characters just before ".bin", so "pack-f3-0012.bin" yields 12. A number of five
        // digits or more is read only by its last four.
        if (name.length() < 9 || !name.endsWith(".bin")) return -1;
        try {
            return Integer.parseInt(name.substring(name.length() - 8, name.length() - 4));
        } catch (final RuntimeException notOurs) {
            return -1;
        }
    }

    /** Where one entry's compressed payload lives on disk. */
    public record Entry(String segment, long offset, int length) {}

    /** One payload to store. */
    public record Payload(String key, byte[] bytes) {
        /**
         * The key is encoded once here and again when the index is written. The check has to match
         * that later encoding, or the short cast would cut the length prefix short.
         */
        public Payload {
            // A missing key, or one that cannot fit the index's two-byte
            // length prefix, cannot name an entry; refuse it before it
            // becomes part of a segment.
            if (key == null || key.getBytes(StandardCharsets.UTF_8).length > MAX_KEY_BYTES) {
                throw new IllegalArgumentException("unusable cache key");
            }
        }
    }

    /**
     * Key to location. It is filled only by a whole segment at a time, and entries leave it only
     * through readTag on corrupt bytes or through close.
     */
    private final ConcurrentHashMap<String, Entry> index = new ConcurrentHashMap<>();
    /**
     * One read channel per segment name, shared by every reader of that segment.
     */
    private final ConcurrentHashMap<String, FileChannel> handles = new ConcurrentHashMap<>();
    /** Why each refused segment was refused, so an operator can see the rule behaving. */
    private final List<String> refused = new CopyOnWriteArrayList<>();
    /** Every segment held, in the order it was indexed or written. */
    private final List<String> segmentNames = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a reader on another thread sees close() and reports a miss instead of touching
     * cleared maps.
     */
    private volatile boolean closed;

    /**
     * Atomic because {@code writeSegment} checks-and-commits this from
     * any thread, and the bound is only a bound if two racing writers
     * cannot both pass it.
     */
    private final AtomicInteger segments = new AtomicInteger();

    // diagnostics - the numbers that turn "the cache is bounded" from
    // a sentence into something an operator can watch
    private int attempted;
    /**
     * attempted, refusedTotal and indexNanos are plain fields. They are written only while open()
     * runs on one thread, and refuse() is reached from there too.
     */
    private int refusedTotal;

    /** Entries that survived the footer but turned out to be unreadable. */
    private final AtomicInteger corruptEntries = new AtomicInteger();
    private long indexNanos;

    private StructurePackStore(final Path dir, final int segmentLimit) {
        this.dir = dir;
        this.segmentLimit = segmentLimit;
    }

    /**
     * Opens a pack directory, indexing every segment that survives its
     * own inspection. Bounded by the segment count and by bytes-per-
     * segment: a directory of unlimited files is not opened, and a
     * segment that claims more than the cap is not trusted.
     */
    public static StructurePackStore open(final Path dir, final int maxSegments) throws IOException {
        // A negative maxSegments clamps to 0, so nothing is indexed and no segment can be written.
        // Anything above MAX_SEGMENTS clamps to 4096.
        final StructurePackStore store = new StructurePackStore(
            dir, Math.max(0, Math.min(maxSegments, MAX_SEGMENTS)));

        Files.createDirectories(dir);

        // Segments are indexed in name order.
        final List<Path> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, SEGMENT_GLOB)) {
            for (final Path p : stream) found.add(p);
        }
        // The sort is needed because a directory stream has no defined order. With sorted input,
        // the same files always stop at the same place under the bound and merge in the same
        // order.
        found.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));

        int limit = store.segmentLimit;
        for (final Path segment : found) {
            // Files that are refused still count as attempts, so a directory full of bad files
            // cannot push the work past the bound.
            if (store.attempted >= limit) {
                store.refuse("stopped after " + limit + " segments (MAX_SEGMENTS bound), " + segment.getFileName() + " and the rest are not indexed");
                break;
            }
            store.attempted++;
            store.addSegment(segment);
        }
        return store;
    }

    /** Counts and explains one segment that could not be used. Never throws. */
    private void refuse(final String reason) {
        this.refusedTotal++;
        if (this.refused.size() < MAX_REFUSALS) this.refused.add(reason);
    }

    /** Indexes one segment, or explains why it cannot be trusted. Never throws. */
    private void addSegment(final Path segment) {
        final String name = segment.getFileName().toString();
        final long t0 = System.nanoTime();
        try {
            final long size = Files.size(segment);
            if (size < FOOTER_BYTES) {
                if (size == 0L) {
                    // An EMPTY segment is the name reservation of a bake
                    // that died between claiming the name and moving the
                    // finished file onto it; a real segment always has a
                    // footer. No entry was ever in it, so it is removed.
                    try {
                        Files.delete(segment);
                        EvteTecOptimization.LOGGER.info(
                            "[Structure OMG Pack] removed an empty segment placeholder {} (a bake killed between reserving a name and moving into it)",
                            name);
                        // Not an attempt, so it does not count against
                        // the bounds this directory is opened with.
                        this.attempted--;
                        return;
                    } catch (final IOException undeletable) {
                        // Cannot be removed - it becomes an ordinary
                        // refused segment.
                        this.refuse(name + ": empty placeholder that could not be removed");
                        return;
                    }
                }
                this.refuse(name + ": shorter than a footer");
                return;
            }
            final byte[] footer = new byte[FOOTER_BYTES];
            try (FileChannel channel = FileChannel.open(segment, StandardOpenOption.READ)) {
                readFully(channel, ByteBuffer.wrap(footer), size - FOOTER_BYTES);
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (footer[i] != MAGIC[i]) { this.refuse(name + ": no footer magic"); return; }
            }
            final ByteBuffer fb = ByteBuffer.wrap(footer);
            fb.position(MAGIC.length);
            final long indexOffset = fb.getLong();
            final int entries = fb.getInt();
            // The footer is untrusted. indexOffset may equal size - FOOTER_BYTES, which describes
            // an empty index; a larger offset would read into or past the footer.
            if (indexOffset < 0 || entries < 0 || indexOffset > size - FOOTER_BYTES) {
                this.refuse(name + ": the footer points outside the file");
                return;
            }
            if (entries > MAX_ENTRIES) {
                this.refuse(name + ": " + entries + " entries is past the bound");
                return;
            }
            final long indexLength = size - FOOTER_BYTES - indexOffset;
            // The cap also guarantees that the int cast in readRange below cannot overflow.
            if (indexLength > MAX_SEGMENT_BYTES || indexLength < 0) {
                this.refuse(name + ": implausible index region");
                return;
            }

            final byte[] indexBytes = readRange(segment, indexOffset, (int) indexLength);
            final Map<String, Entry> parsed = this.parseIndex(indexBytes, entries, indexOffset, name);
            if (parsed == null) return; // parseIndex recorded why

            // A segment is in the index completely, or not at all.
            if (this.index.size() + parsed.size() > MAX_ENTRIES) {
                this.refuse(name + ": indexing it would pass " + MAX_ENTRIES + " keys");
                return;
            }
            // A key that is already indexed from an earlier segment is overwritten here, so the
            // later segment in name order wins.
            this.index.putAll(parsed);
            this.segmentNames.add(name);
            this.segments.incrementAndGet();
        } catch (final IOException | RuntimeException bad) {
            this.refuse(name + ": " + bad.getClass().getSimpleName());
        } finally {
            this.indexNanos += System.nanoTime() - t0;
        }
    }

    /**
     * Walks the declared record stream position by position. Everything
     * the footer promised has to be there: the entries must end EXACTLY
     * where the index bytes end, or the segment is not the one the
     * footer described.
     */
    private Map<String, Entry> parseIndex(
        final byte[] raw, final int expect, final long indexOffset, final String name
    ) {
        // The map is sized from expect, which was already capped at MAX_ENTRIES. A hostile count
        // therefore cannot make a huge allocation.
        final Map<String, Entry> map = new LinkedHashMap<>(Math.max(16, expect * 2));
        int at = 0;
        for (int i = 0; i < expect; i++) {
            if (at + RECORD_HEADER_BYTES > raw.length) {
                this.refuse(name + ": the index does not parse");
                return null;
            }
            final ByteBuffer in = ByteBuffer.wrap(raw, at, raw.length - at);
            // Each record is laid out as a u16 key length, an i64 offset, an i32 length and then
            // the UTF-8 key. That makes a 14-byte header; a 5-byte key gives a 19-byte record.
            final int keyLen = in.getShort() & 0xFFFF;
            final long offset = in.getLong();
            final int length = in.getInt();
            final int record = RECORD_HEADER_BYTES + keyLen;
            if (keyLen <= 0 || at + record > raw.length) {
                this.refuse(name + ": the index does not parse");
                return null;
            }
            // This is written as offset > indexOffset - length rather than offset + length >
            // indexOffset so the sum cannot overflow. Every payload has to lie wholly before the
            // index region.
            if (offset < 0 || length < 0 || offset > indexOffset - length) {
                this.refuse(name + ": an index entry runs past the index");
                return null;
            }
            final String key = new String(raw, at + RECORD_HEADER_BYTES, keyLen, StandardCharsets.UTF_8);
            if (map.put(key, new Entry(name, offset, length)) != null) {
                this.refuse(name + ": the same key twice in one index");
                return null;
            }
            at += record;
        }
        // Every declared record parsed, but bytes are left over, so the footer's count and the
        // index length disagree.
        if (at != raw.length) {
            this.refuse(name + ": trailing bytes the footer and the index disagree about");
            return null;
        }
        return map;
    }

    public boolean has(final String key) {
        return !this.closed && this.index.containsKey(key);
    }

    /** The stored, still-compressed payload, or {@code null} if absent or unreadable. */
    public byte[] read(final String key) {
        if (this.closed) return null;
        final Entry entry = this.index.get(key);
        if (entry == null) return null;
        FileChannel channelFor = null;
        try {
            // The loop ends with n at most segmentLimit + 1. A directory already holding those
            // numbers refuses the write rather than probing forever.
            channelFor = this.handle(entry.segment());
            // length was checked only against the segment, not against memory. A single entry can
            // allocate up to the segment's size.
            final ByteBuffer buffer = ByteBuffer.wrap(new byte[entry.length()]);
            readFully(channelFor, buffer, entry.offset());
            return buffer.array();
        } catch (final ClosedChannelException shut) {
            // The handle was closed under this reader (close() ran). It is
            // the HANDLE that is gone, not the segment: drop the handle so
            // the next read opens a fresh one, keep the entry, and report
            // a miss.
            if (channelFor != null) this.handles.remove(entry.segment(), channelFor);
            return null;
        } catch (final Throwable gone) {
            return null;
        }
    }

    /** Stored bytes as a tag, or {@code null}; an unreadable payload drops the entry. */
    public CompoundTag readTag(final String key) {
        final byte[] bytes = this.read(key);
        if (bytes == null) return null;
        // Bad bytes in the middle of a segment: drop only THIS entry, so
        // it reads as a miss from now on and is never counted as a hit.
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            return FastNbt.readCompressed(in);
        } catch (final IOException | RuntimeException corrupt) {
            // Only readTag removes entries. Raw read() callers still see the entry even after its
            // bytes proved bad.
            this.index.remove(key);
            this.corruptEntries.incrementAndGet();
            return null;
        }
    }

    public int corruptEntries() {
        return this.corruptEntries.get();
    }

    /**
     * Writes {@code payloads} as one new segment and indexes it.
     *
     * The segment is built in a temp file INSIDE the pack directory
     * (a same-directory temp lets the rename be atomic) and moved onto
     * a name that was reserved by an atomic create before the temp
     * existed. When {@code force} is set the temp is forced to disk
     * before the move. Entries are indexed only after the move.
     *
     * Returns the written segment's name, or {@code null} when
     * refused: closed, nothing to write, at the segment bound, over
     * size, over the global entry bound, or no free name. A failed
     * write gives its slot back and removes its temp and reservation.
     */
    public String writeSegment(final List<Payload> payloads, final boolean force) throws IOException {
        if (this.closed || payloads == null || payloads.isEmpty()) return null;
        long bytes = 0;
        for (final Payload p : payloads) bytes += p.bytes.length;
        // This pre-check is not atomic with the putAll below, so racing writers can together pass
        // MAX_ENTRIES. The segment bound, unlike this one, is held by the CAS loop.
        if (bytes > MAX_SEGMENT_BYTES || payloads.size() + this.index.size() > MAX_ENTRIES) return null;

        // Commit the slot first. From here every path either finishes
        // its rename and keeps it, or refunds it.
        while (true) {
            // This is a compare-and-set loop: a writer takes the slot only if the count is still
            // below the limit at the moment of the swap.
            final int now = this.segments.get();
            if (now >= this.segmentLimit) return null;
            if (this.segments.compareAndSet(now, now + 1)) break;
        }
        boolean slotCommitted = false;
        boolean moved = false;
        Path temp = null;
        Path reserved = null;
        String name = null;
        try {
            // Two writers can compute the same next number. Creating the
            // name AS an empty file is atomic and fails for the second
            // claimant, which then tries the next number.
            int n = this.nextSegmentNumber();
            // The claim starts one past the highest number this store holds, so files from other
            // processes are found only by collision.
            while (n <= this.segmentLimit + 1) {
                final String candidate = segmentName(n);
                SEGMENT_PROBES.increment();
                try {
                    final Path claim = this.dir.resolve(candidate);
                    Files.createFile(claim); // empty for now - open() treats an empty segment as a leftover reservation
                    name = candidate;
                    reserved = claim;
                    break;
                } catch (final FileAlreadyExistsException taken) {
                    n++;
                }
            }
            if (name == null) return null;

            // Only a complete segment is ever moved onto the reservation.
            temp = Files.createTempFile(this.dir, "seg-tmp-", ".bin");
            final Map<String, Entry> written = new LinkedHashMap<>();
            long offset = 0;

            try (OutputStream out = Files.newOutputStream(
                temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
            )) {
                // Heap buffer, so array() is the backing array of the chunk
                final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                for (final Payload p : payloads) {
                    // Offsets are relative to the start of the file. Payloads are written back to
                    // back, so the first payload is at 0, and a 100-byte payload puts the next one
                    // at 100.
                    written.put(p.key, new Entry(name, offset, p.bytes.length));
                    byte[] data = p.bytes;
                    for (int at = 0; at < data.length; ) {
                        final int chunk = Math.min(buffer.capacity(), data.length - at);
                        buffer.clear();
                        buffer.put(data, at, chunk);
                        buffer.flip();
                        out.write(buffer.array(), 0, chunk);
                        at += chunk;
                    }
                    offset += data.length;
                }
                final long indexOffset = offset;
                for (final Map.Entry<String, Entry> e : written.entrySet()) {
                    final byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
                    final ByteBuffer record = ByteBuffer.allocate(RECORD_HEADER_BYTES + key.length);
                    // This cast is safe because Payload refused any key longer than 0xFFFF bytes.
                    record.putShort((short) key.length);
                    record.putLong(e.getValue().offset());
                    record.putInt(e.getValue().length());
                    record.put(key);
                    out.write(record.array());
                }
                final ByteBuffer footer = ByteBuffer.allocate(FOOTER_BYTES);
                // The footer is the 4 magic bytes, the 8-byte indexOffset and the 4-byte entry
                // count, which makes FOOTER_BYTES 16. addSegment reads it back in the same order.
                footer.put(MAGIC).putLong(indexOffset).putInt(written.size());
                out.write(footer.array());
                out.flush();
            }

            if (force) forceFile(temp);
            final Path target = this.dir.resolve(name);
            try {
                // REPLACE_EXISTING is required because the target is the empty reservation file
                // created above.
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException notAtomic) {
                // On a filesystem without atomic rename, a crash here can leave a partly moved
                // file. open() would then refuse that file through its footer checks.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            moved = true;

            // The commit point: the file is in place, now the index names it.
            slotCommitted = true;
            this.index.putAll(written);
            this.segmentNames.add(name);
            return name;
        } finally {
            // This refunds the slot taken by the CAS loop when the write returns null early or
            // throws.
            if (!slotCommitted) this.segments.decrementAndGet();
            // A segment that never got moved into place was never indexed;
            // its temp and its reservation are removed.
            if (!moved) {
                if (temp != null) {
                    try {
                        Files.deleteIfExists(temp);
                    } catch (final IOException e) {
                        EvteTecOptimization.LOGGER.warn(
                            "[Structure OMG Pack] could not remove the segment temp {}: {}",
                            temp, e.toString());
                    }
                }
                if (reserved != null) {
                    try {
                        Files.deleteIfExists(reserved);
                    } catch (final IOException e) {
                        // A zero-byte name left in the directory; say so.
                        EvteTecOptimization.LOGGER.warn(
                            "[Structure OMG Pack] could not release the reserved segment name {} ({}): {}",
                            reserved, name, e.toString());
                    }
                }
            }
        }
    }

    /** Opens (and keeps) a read handle for a segment - never one per entry. */
    private FileChannel handle(final String segment) throws IOException {
        // A handle closed by close() or by a racing reader is swapped out rather than reused.
        FileChannel open = this.handles.get(segment);
        if (open != null && !open.isOpen()) {
            this.handles.remove(segment, open);
            open = null;
        }
        if (open == null) {
            final FileChannel fresh = FileChannel.open(this.dir.resolve(segment), StandardOpenOption.READ);
            // putIntIfAbsent settles a race between two openers: the loser closes its own channel
            // and uses the winner's.
            final FileChannel raced = this.handles.putIfAbsent(segment, fresh);
            if (raced != null) {
                fresh.close();
                return raced;
            }
            open = fresh;
        }
        return open;
    }

    /** Fills {@code buffer} from {@code position}; a file that ends first is an IOException. */
    private static void readFully(final FileChannel channel, final ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            final int n = channel.read(buffer, position);
            // A negative read means end of file. It becomes an IOException so that a short segment
            // is refused or read as a miss, never returned as zero-filled bytes.
            if (n < 0) throw new IOException("segment ended " + buffer.remaining() + " bytes early at " + position);
            position += n;
        }
    }

    /** One past the highest segment number this store holds. */
    private int nextSegmentNumber() {
        int highest = 0;
        for (final String name : this.segmentNames) {
            final int n = segmentNumber(name);
            if (n > highest) highest = n;
        }
        return highest + 1;
    }

    private static void forceFile(final Path file) throws IOException {
        // The force happens after the stream is closed, so every written byte reaches the disk
        // before the rename publishes the file.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    private static byte[] readRange(final Path file, final long offset, final int length) throws IOException {
        final byte[] out = new byte[length];
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            readFully(channel, ByteBuffer.wrap(out), offset);
        }
        return out;
    }

    // ------------------------------------------------------------------
    //  Visibility
    // ------------------------------------------------------------------

    public int entryCount() {
        return this.index.size();
    }

    public int segmentCount() {
        return this.segments.get();
    }

    public List<String> segmentNames() {
        return Collections.unmodifiableList(this.segmentNames);
    }

    public List<String> refusedSegments() {
        return Collections.unmodifiableList(this.refused);
    }

    public int refusedTotal() {
        return this.refusedTotal;
    }

    public int attemptedSegments() {
        return this.attempted;
    }

    public int openHandleCount() {
        return this.handles.size();
    }

    public long indexNanos() {
        return this.indexNanos;
    }

    /** Closes the read handles and forgets the index. The segment files are never touched. */
    @Override
    public void close() {
        this.closed = true;
        // Readers that are mid-read get ClosedChannelException, and read() turns that into a miss.
        for (final FileChannel channel : this.handles.values()) {
            try {
                channel.close();
            } catch (final IOException ignored) {
                // A handle that will not close is dropped with the map
            }
        }
        this.handles.clear();
        this.index.clear();
        // The segments counter is not reset. A closed store still reports its old segment count,
        // and writeSegment already returns null once the store is closed.
        this.segmentNames.clear();
        this.refused.clear();
    }
}
