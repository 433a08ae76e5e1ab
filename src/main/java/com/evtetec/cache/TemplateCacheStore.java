package com.evtetec.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes entries of the compiled template cache.
 *
 * The format is ordinary gzipped NBT, so an entry can be read back
 * with a plain gzip reader.
 *
 * No file descriptor is held between calls: open, use, close, every time.
 */
public final class TemplateCacheStore {

    private TemplateCacheStore() {}

    /**
     * A fixed gzip member header. The NBT body is compressed by a raw
     * {@link Deflater} and framed by hand: ten header bytes, a raw
     * deflate stream, a CRC-32 and an ISIZE. XFL, flags and mtime are
     * left zero.
     */
    private static final byte[] GZIP_HEADER =
        {31, (byte) 0x8B, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, 0};

    public static void writeEntry(final Path entry, final CompoundTag tag) throws IOException {
        writeEntry(entry, fastGzipBytes(tag));
    }

    /**
     * Stores one entry by one publish. The temp is made in the ENTRY's
     * directory so the rename can be atomic; when the atomic form fails
     * outright, the replace is retried without it.
     */
    public static void writeEntry(final Path entry, final byte[] gzipMember) throws IOException {
        final Path parent = entry.getParent();
        if (parent != null) Files.createDirectories(parent);
        // When entry has no parent, parent is null and the temp file goes to the default temp
        // directory, so the rename may not stay on one filesystem.
        final Path tmp = Files.createTempFile(parent, "tmp-", ".nbt");
        try {
            Files.write(tmp, gzipMember);
            moveOnto(tmp, entry, gzipMember.length);
        } finally {
            // After a successful move the temp no longer exists, so this only cleans up after a
            // failure.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Publishes a finished temp file onto {@code entry}.
     *
     * If the filesystem refuses because the destination exists or is
     * locked by another writer, an entry already there with the wanted
     * size counts as published. Otherwise the move is retried a couple
     * of times after a short wait before the error surfaces.
     */
    private static void moveOnto(final Path tmp, final Path entry, final int wantedBytes)
        throws IOException {
        int attempt = 1;
        while (true) {
            try {
                try {
                    Files.move(tmp, entry, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (final FileAlreadyExistsException alreadyThere) {
                    // On this path the retry loop is skipped: the exception is rethrown, and the
                    // outer catch then checks again and waits.
                    if (entryIsThere(entry, wantedBytes)) return;
                    throw alreadyThere;
                } catch (final IOException notAtomic) {
                    // A filesystem that cannot rename atomically
                    // (network mounts, some FUSE layers) refuses the
                    // ATOMIC_MOVE form outright.
                    Files.move(tmp, entry, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (final FileAlreadyExistsException | AccessDeniedException someoneElseIsWriting) {
                if (entryIsThere(entry, wantedBytes)) return;
                if (attempt >= 3) throw someoneElseIsWriting;
                try {
                    // The waits are 2 ms after the first attempt and 4 ms after the second. The
                    // third failure is thrown.
                    Thread.sleep(2L * attempt++);
                } catch (final InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    throw someoneElseIsWriting;
                }
            }
        }
    }

    /**
     * Whether a regular file of the wanted size is already at
     * {@code entry}. The key names the bytes, so a length match is
     * taken as a content match.
     */
    private static boolean entryIsThere(final Path entry, final int wantedBytes) {
        try {
            // Size is compared with the whole gzip member, header and trailer included.
            return Files.isRegularFile(entry) && Files.size(entry) == wantedBytes;
        } catch (final IOException unreadable) {
            // Cannot even be looked at: treat it as not there
            return false;
        }
    }

    /**
     * The whole gzip member for {@code tag}, from the raw NBT to the
     * last trailer byte, as one array. Compressed at level 1.
     */
    public static byte[] fastGzipBytes(final CompoundTag tag) throws IOException {
        final byte[] raw;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 * 1024)) {
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                NbtIo.write(tag, out);
            }
            raw = bytes.toByteArray();
        }
        final CRC32 crc = new CRC32();
        crc.update(raw);
        final byte[] deflated;
        try (ByteArrayOutputStream sink = new ByteArrayOutputStream(raw.length / 2 + 64)) {
            // The true flag turns off zlib framing, so the output is a raw deflate stream and the
            // gzip header and trailer are added by hand.
            final Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
            try (DeflaterOutputStream deflating = new DeflaterOutputStream(
                sink, deflater, 4096)) {
                deflating.write(raw);
            } finally {
                deflater.end(); // native zlib memory - every entry
            }
            deflated = sink.toByteArray();
        }
        // The member is laid out as 10 header bytes, the deflate stream, then 4 bytes of CRC-32
        // and 4 bytes of ISIZE.
        final byte[] member = new byte[GZIP_HEADER.length + deflated.length + 8];
        System.arraycopy(GZIP_HEADER, 0, member, 0, GZIP_HEADER.length);
        System.arraycopy(deflated, 0, member, GZIP_HEADER.length, deflated.length);
        int at = GZIP_HEADER.length + deflated.length;
        putIntLE(member, at, (int) crc.getValue());
        // ISIZE is the uncompressed length. gzip defines it modulo 2^32, which is exactly what the
        // int cast gives here.
        putIntLE(member, at + 4, raw.length);
        return member;
    }

    private static void putIntLE(final byte[] out, final int at, final int v) {
        out[at] = (byte) v;
        out[at + 1] = (byte) (v >>> 8);
        out[at + 2] = (byte) (v >>> 16);
        out[at + 3] = (byte) (v >>> 24);
    }
}
