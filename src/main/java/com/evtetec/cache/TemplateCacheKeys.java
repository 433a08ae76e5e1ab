package com.evtetec.cache;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where cached templates live on disk.
 *
 * {@link #FORMAT_VERSION} is folded into every entry name, so files of
 * another format are never read as this one; a wrong path costs only
 * a re-bake. A cache is allowed to be empty.
 */
public final class TemplateCacheKeys {

    private TemplateCacheKeys() {}

    /**
     * Bump this when the stored form changes. Old-format files are
     * not migrated - they simply sit under names no current run reads.
     */
    public static final int FORMAT_VERSION = 3;

    /** {@code structure_omg_cache/templates}, relative to the working directory. */
    public static final Path CACHE_DIR = Paths.get("structure_omg_cache", "templates");

    /**
     * A digest of {@code raw}: a polynomial hash and a 64-bit FNV-1a
     * hash in hex, followed by the byte length.
     */
    public static String keyForBytes(final byte[] raw) {
        // Both hashes wrap on overflow. Including the byte length in the key separates inputs
        // whose hashes collide but whose lengths differ.
        long poly = 0L;
        // This is the 64-bit FNV-1a offset basis, and 0x100000001B3 below is its prime.
        long fnv = 0xCBF29CE484222325L;
        for (int i = 0; i < raw.length; i++) {
            final int b = raw[i] & 0xFF;
            poly = poly * 31L + b;
            fnv = (fnv ^ b) * 0x100000001B3L;
        }
        // An empty input gives "0_cbf29ce484222325-0".
        return Long.toHexString(poly) + "_" + Long.toHexString(fnv) + "-" + raw.length;
    }

    /**
     * Where one entry lives: a directory per {@code DataVersion}, so a
     * new game version is a new directory. Never writes to the disk.
     */
    public static Path entryPath(final String keyHex, final int dataVersion) {
        // Key "ab" at dataVersion 3465 gives structure_omg_cache/templates/v3465/ab.f3.nbt.
        return CACHE_DIR.resolve("v" + dataVersion).resolve(keyHex + ".f" + FORMAT_VERSION + ".nbt");
    }
}
