package com.evtetec.cache;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Reads gzipped NBT with its own parser over the whole decompressed buffer.
 *
 * <p>Any parse or IO failure on this path is not answered but handed to
 * vanilla's {@link NbtIo#readCompressed}, which then produces the answer of the
 * unmodified game. Several opt-in features (presized builders, ASCII strings,
 * string sharing, exact gunzip) are switched on by system properties; the
 * presized builders and string sharing check their first results against a
 * plain parse and switch themselves off on any difference.</p>
 */
public final class FastNbt {

    /** Vanilla's nesting limit. NBT is recursive, so one hostile file can ask for this much stack. */
    private static final int MAX_DEPTH = 512;

    /**
     * The root compound is depth 0, and each list or compound adds one, with list elements one
     * more again, so recursion is cut at depth 512.
     */
    private static void checkDepth(int depth) {
        if (depth >= MAX_DEPTH) {
            throw new IllegalArgumentException("nesting depth " + depth + " reaches vanilla's limit of " + MAX_DEPTH);
        }
    }

    private static final AtomicLong FAST_PARSES = new AtomicLong();
    private static final AtomicLong FALLBACKS = new AtomicLong();

    public static long fastParseCount() {
        return FAST_PARSES.get();
    }

    public static long fallbackCount() {
        return FALLBACKS.get();
    }

    /** Human-readable ratio: how many reads this parser handled and how many went via the game. */
    public static String describe() {
        long fast = FAST_PARSES.get();
        long slow = FALLBACKS.get();
        long total = fast + slow;
        // For example, 3 fast reads and 1 fallback give "NBT decode: FastNbt 3 (75.0 %), vanilla
        // fallback 1".
        if (total == 0) return "NBT decode: no reads yet";
        return String.format(Locale.ROOT,
                "NBT decode: FastNbt %d (%.1f %%), vanilla fallback %d",
                fast, 100.0 * fast / total, slow);
    }

    /** Failures of the fast path that are retried by vanilla; anything else is rethrown. */
    static boolean isFastPathFailure(Throwable t) {
        // A read past the end of the buffer throws ArrayIndexOutOfBoundsException, which is a
        // RuntimeException, so truncated input always falls back to vanilla. StackOverflowError is
        // retried as well; other Errors such as OutOfMemoryError are not.
        return t instanceof RuntimeException || t instanceof IOException || t instanceof StackOverflowError;
    }

    private FastNbt() {
    }

    public static CompoundTag readCompressed(Path path) throws IOException {
        return readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter acc) throws IOException {
        try {
            byte[] gz = Files.readAllBytes(path);
            byte[] raw = gunzip(gz);
            // With presizing on, the referee may return the game's parse in place of this one.
            CompoundTag t = referee(parseExact(raw), gz);
            FAST_PARSES.incrementAndGet();
            return t;
        } catch (Throwable fastFailed) {
            // Other errors (e.g. OutOfMemoryError) are rethrown; the rest is read again by vanilla.
            if (!isFastPathFailure(fastFailed)) {
                throw fastFailed;
            }
            FALLBACKS.incrementAndGet();
            return NbtIo.readCompressed(path, acc);
        }
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        // This read is outside the try, so an IOException while draining the stream reaches the
        // caller and is not retried.
        byte[] gz = drain(in);
        try {
            CompoundTag t = referee(parseExact(gunzip(gz)), gz);
            FAST_PARSES.incrementAndGet();
            return t;
        } catch (Throwable fastFailed) {
            // A stream has been consumed and cannot be rewound: the vanilla reader
            // gets a fresh stream over the bytes already read.
            if (!isFastPathFailure(fastFailed)) {
                throw fastFailed;
            }
            try (ByteArrayInputStream again = new ByteArrayInputStream(gz)) {
                FALLBACKS.incrementAndGet();
                return NbtIo.readCompressed(again, NbtAccounter.unlimitedHeap());
            }
        }
    }

    public static CompoundTag parseExact(byte[] raw) {
        Parser p = new Parser(raw);
        // The readers advance pos without bounds checks of their own; an index past the buffer
        // aborts the parse, and the caller falls back.
        byte type = p.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("root tag must be a compound, was type " + type);
        }
        // The root name is skipped, not kept.
        p.skipString();
        CompoundTag root = p.readCompound(0);
        return root;
    }

    /** Reads the whole stream to its end and closes it. */
    private static byte[] drain(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /**
     * Decompresses the gzip buffer. With {@link #EXACT_GUNZIP} the output buffer
     * is sized from the trailer's ISIZE and used only when the stream fills it
     * exactly; otherwise the plain {@code readAllBytes} path runs.
     */
    private static byte[] gunzip(byte[] gz) throws IOException {
        // 18 bytes is the smallest gzip header plus the eight-byte trailer, so only a longer
        // buffer has any compressed body.
        if (EXACT_GUNZIP && gz.length > 18) {
            int o = gz.length;
            // ISIZE: the last four bytes of the gzip trailer, little-endian
            long isize = (gz[o - 4] & 0xFFL) | ((gz[o - 3] & 0xFFL) << 8) | ((gz[o - 2] & 0xFFL) << 16)
                    | ((gz[o - 1] & 0xFFL) << 24);
            // ISIZE is the size modulo 2^32, so it is used only between 1 byte and 64 MiB
            // (67,108,864 bytes).
            if (isize > 0 && isize <= 67_108_864L) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
                    byte[] out = new byte[(int) isize];
                    // Both checks are needed: a short read, or any byte after the expected end,
                    // means ISIZE did not describe the whole output, and the plain path below
                    // decompresses the buffer again.
                    if (in.readNBytes(out, 0, out.length) == out.length && in.read() == -1) {
                        return out;
                    }
                }
            }
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    /** Opt-in: build compounds and lists through their private map/list constructors, presized. */
    private static final boolean PRESIZE =
            "true".equalsIgnoreCase(System.getProperty("structure_omg_optimization.nbt_presize"));

    /**
     * Opt-in: strings whose bytes are all ASCII are decoded directly as
     * ISO-8859-1 instead of through the modified UTF-8 loop; both give the same
     * characters for bytes below 128.
     */
    private static final boolean ASCII =
            "true".equalsIgnoreCase(System.getProperty("structure_omg_optimization.nbt_ascii"));

    /**
     * Opt-in: all-ASCII strings up to 32 bytes are shared through a fixed table
     * of slots, so repeated names return the same instance. The first
     * {@link #INTERN_CHECK} hits are compared with a fresh decode of the same
     * bytes; any difference switches sharing off for the run.
     */
    private static final boolean INTERN_ON =
            Boolean.getBoolean("structure_omg_optimization.nbt.intern_strings");
    /**
     * 4096 slots, a power of two, so a mask picks the slot; a collision overwrites the older
     * string.
     */
    private static final String[] INTERN = new String[1 << 12];
    private static final long INTERN_CHECK = Long.getLong(
            "structure_omg_optimization.nbt.intern_strings.check_first",
            RefereeDiet.first(200_000L, 20_000L));
    private static final boolean INTERN_PLANT =
            Boolean.getBoolean("structure_omg_optimization.nbt.intern_strings.plant");
    /**
     * Volatile, so a switch-off made by one parsing thread is seen by the others.
     */
    private static volatile boolean internOff;
    private static long internChecked;

    /** Opt-in: gunzip into a buffer sized from the gzip trailer, see {@link #gunzip}. */
    private static final boolean EXACT_GUNZIP =
            "true".equalsIgnoreCase(System.getProperty("structure_omg_optimization.nbt_gunzip"));

    private static final MethodHandle NEW_COMPOUND;

    private static final MethodHandle NEW_LIST;

    /**
     * Set by the referee; once it is true, every later compound and list uses the plain
     * constructors.
     */
    private static volatile boolean presizeOff;

    private static final AtomicLong REFEREE_SEEN = new AtomicLong();
    private static final AtomicLong REFEREE_DIFFS = new AtomicLong();
    private static final long REFEREE_FIRST =
            Long.getLong("structure_omg_optimization.nbt_presize.check_first", 300);
    private static final boolean REFEREE_PLANT =
            Boolean.getBoolean("structure_omg_optimization.nbt_presize.plant");

    /**
     * Looks up the private Map and List constructors only when presizing is
     * asked for; if either lookup fails, presizing stays off.
     */
    static {
        MethodHandle c = null;
        MethodHandle l = null;
        if (PRESIZE) {
            try {
                // asType gives the handles the exact (Map)CompoundTag and (List)ListTag shapes
                // that the invokeExact calls in the parser are written against.
                c = MethodHandles.privateLookupIn(CompoundTag.class, MethodHandles.lookup())
                        .findConstructor(CompoundTag.class,
                                MethodType.methodType(void.class, Map.class))
                        .asType(MethodType.methodType(CompoundTag.class, Map.class));
                l = MethodHandles.privateLookupIn(ListTag.class, MethodHandles.lookup())
                        .findConstructor(ListTag.class,
                                MethodType.methodType(void.class, List.class))
                        .asType(MethodType.methodType(ListTag.class, List.class));
            } catch (Throwable t) {
                c = null;
                l = null; // incomplete constructor is no better than none
            }
        }
        NEW_COMPOUND = c;
        NEW_LIST = l;
    }

    /**
     * With presizing on, the first {@link #REFEREE_FIRST} files are also parsed
     * by the game's {@code NbtIo.readCompressed} and compared with our result.
     * On a difference the game's result is returned and presizing is switched
     * off for the run; a failure of the check also switches it off.
     */
    private static CompoundTag referee(CompoundTag fast, byte[] gz) {
        // Nothing is checked when presizing never came on or has already been switched off.
        if (NEW_COMPOUND == null || presizeOff) return fast;
        long n = REFEREE_SEEN.incrementAndGet();
        // The counter is shared across threads, so exactly the first REFEREE_FIRST calls are
        // checked, whichever threads make them.
        if (n > REFEREE_FIRST) return fast;
        try (ByteArrayInputStream again = new ByteArrayInputStream(gz)) {
            CompoundTag reference = NbtIo.readCompressed(again, NbtAccounter.unlimitedHeap());
            // Test hook: adds an extra entry to the 50th checked file to exercise the difference
            // path.
            if (REFEREE_PLANT && n == 50) {
                fast.putByte("omgplant", (byte) 1);
            }
            if (!fast.equals(reference)) {
                REFEREE_DIFFS.incrementAndGet();
                presizeOff = true;
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG nbt] the presized parse DIFFERS from the game's parse (file {} of the check); presized builders switched OFF for this run", n);
                return reference; // exactly what the game's parser serves us
            }
            // Only the call holding the last check number logs the summary.
            if (n == REFEREE_FIRST) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG nbt] presized parse: {} files compared with the game's parse, {} differences", n, REFEREE_DIFFS.get());
            }
        } catch (Throwable t) {
            // The fast result is still returned for this file; only later files lose presizing.
            presizeOff = true;
            EvteTecOptimization.LOGGER.warn(
                    "[Structure OMG nbt] presized parse referee failed, builders OFF: {}", t.toString());
        }
        return fast;
    }

    /**
     * Parser over the whole decompressed buffer. With presizing on, compound
     * entries are collected on a pair of shared stacks first and the map is then
     * built at its exact size.
     */
    private static final class Parser {
        private final byte[] buf;
        private int pos;
        /** Shared stack of names and tags for the compounds on the nesting route. */
        private String[] stNames = new String[32];
        /**
         * Grown together with stNames, so both arrays always have the same length; sp is the first
         * free slot in both.
         */
        private Tag[] stTags = new Tag[32];
        private int sp;

        Parser(byte[] buf) {
            this.buf = buf;
        }

        private byte readByte() {
            return buf[pos++];
        }

        private short readShort() {
            short s = (short) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
            pos += 2;
            return s;
        }

        private int readInt() {
            int i = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16)
                    | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            pos += 4;
            return i;
        }

        private long readLong() {
            long l = ((buf[pos] & 0xFFL) << 56) | ((buf[pos + 1] & 0xFFL) << 48) | ((buf[pos + 2] & 0xFFL) << 40)
                    | ((buf[pos + 3] & 0xFFL) << 32) | ((buf[pos + 4] & 0xFFL) << 24) | ((buf[pos + 5] & 0xFFL) << 16)
                    | ((buf[pos + 6] & 0xFFL) << 8) | (buf[pos + 7] & 0xFFL);
            pos += 8;
            return l;
        }

        /** Skips the name of the root tag. */
        private void skipString() {
            // Unsigned 16-bit length, so 0 to 65535 bytes.
            int len = readShort() & 0xFFFF;
            if (pos + len > buf.length) {
                throw new IllegalArgumentException("root tag name of " + len + " bytes runs past the end of the input");
            }
            pos += len;
        }

        /**
         * Reads a length-prefixed modified UTF-8 string, like
         * {@code DataInput.readUTF}. All-ASCII strings may take the ASCII or
         * string sharing path when those are switched on.
         */
        private String readUtf() {
            int len = readShort() & 0xFFFF;
            // For an empty string nothing follows the length prefix, and pos is already past it.
            if (len == 0) {
                return "";
            }
            if (ASCII || INTERN_ON) {
                int q = pos;
                int e = pos + len;
                // Bytes are signed, so buf[q] >= 0 means a value below 128. A length that runs
                // past the buffer throws here, and the read falls back.
                for (; q < e && buf[q] >= 0; q++) {
                }
                if (q == e) {
                    if (INTERN_ON && !internOff && len <= 32) {
                        int h = 0;
                        // For ASCII bytes this equals String.hashCode. For "id" it is 105*31 + 100
                        // = 3355, and 3355 ^ (3355 >>> 12), masked to 4095, gives slot 3355.
                        for (int i = pos; i < e; i++) h = h * 31 + buf[i];
                        int slot = (h ^ (h >>> 12)) & (INTERN.length - 1);
                        String c = INTERN[slot];
                        // Matching the length and every char ensures the slot holds this very
                        // string and not another one with the same slot.
                        if (c != null && c.length() == len) {
                            int i = 0;
                            while (i < len && c.charAt(i) == buf[pos + i]) i++;
                            if (i == len) {
                                // Only the first INTERN_CHECK hits are compared; later hits are
                                // returned unchecked.
                                if (internChecked < INTERN_CHECK) {
                                    internChecked++;
                                    String plain = new String(buf, pos, len,
                                            StandardCharsets.ISO_8859_1);
                                    // Test hook: corrupts the 50th checked string to exercise the switch-off path.
                                    String got = INTERN_PLANT && internChecked == 50 ? c + "!" : c;
                                    if (!got.equals(plain)) {
                                        internOff = true;
                                        EvteTecOptimization.LOGGER.error(
                                                "[Structure OMG nbt] the shared string '{}' differs from the plain string '{}'; string sharing is switched off for this run", got, plain);
                                        pos = e;
                                        return plain;
                                    }
                                }
                                pos = e;
                                return c; // identical strings are one and the same object
                            }
                        }
                        // Slot empty or taken by another string: the new one replaces it.
                        String fresh = new String(buf, pos, len, StandardCharsets.ISO_8859_1);
                        INTERN[slot] = fresh;
                        pos = e;
                        return fresh;
                    }
                    if (ASCII) {
                        String str = new String(buf, pos, len, StandardCharsets.ISO_8859_1);
                        pos = e;
                        return str;
                    }
                }
            }
            // For example, the bytes 0xC3 0xA9 decode to U+00E9: one char from two bytes.
            char[] out = new char[len]; // modified UTF-8 decodes to at most as many chars as there are bytes
            int n = 0;
            int p = pos;
            int end = pos + len;
            while (p < end) {
                int b0 = buf[p++] & 0xFF;
                if (b0 < 0x80) {
                    out[n++] = (char) b0;
                } else if ((b0 & 0xE0) == 0xC0) {
                    if (p >= end) throw new IllegalArgumentException("not valid modified UTF-8: 2-byte sequence starts on the last byte of the declared length");
                    int b1 = buf[p++] & 0xFF;
                    if (b1 < 0x80 || b1 > 0xBF) throw badContinuation(b1);
                    // Modified UTF-8 stores NUL as 0xC0 0x80, which this branch decodes to char 0.
                    out[n++] = (char) (((b0 & 0x1F) << 6) | (b1 & 0x3F));
                } else if ((b0 & 0xF0) == 0xE0) {
                    if (p + 1 >= end) throw new IllegalArgumentException("not valid modified UTF-8: 3-byte sequence runs past the declared length");
                    int b1 = buf[p++] & 0xFF;
                    int b2 = buf[p++] & 0xFF;
                    if (b1 < 0x80 || b1 > 0xBF || b2 < 0x80 || b2 > 0xBF) throw badContinuation(b1, b2);
                    out[n++] = (char) (((b0 & 0x0F) << 12) | ((b1 & 0x3F) << 6) | (b2 & 0x3F));
                } else {
                    // Modified UTF-8 has no four-byte form, so leading bytes from 0xF0 up and
                    // stray continuation bytes both end here.
                    throw new IllegalArgumentException("not valid modified UTF-8: leading byte 0x" + Integer.toHexString(b0));
                }
            }
            pos = end;
            return new String(out, 0, n);
        }

        private static IllegalArgumentException badContinuation(int b1) {
            return new IllegalArgumentException("not valid modified UTF-8: continuation byte 0x" + Integer.toHexString(b1));
        }

        private static IllegalArgumentException badContinuation(int b1, int b2) {
            return new IllegalArgumentException("not valid modified UTF-8: continuation bytes 0x" + Integer.toHexString(b1) + " 0x" + Integer.toHexString(b2));
        }

        /**
         * Reads a compound payload. With presizing on, the entries are collected
         * on the shared stacks and the map is built at its exact size.
         */
        private CompoundTag readCompound(int depth) {
            checkDepth(depth);
            // Plain path: a fresh compound is filled entry by entry.
            if (NEW_COMPOUND == null || presizeOff) {
                CompoundTag tag = new CompoundTag();
                while (true) {
                    byte type = readByte();
                    if (type == Tag.TAG_END) {
                        return tag;
                    }
                    String name = readUtf();
                    tag.put(name, readPayload(type, depth));
                }
            }
            // A nested compound pushes above this base and resets sp to its own base before it
            // returns, so this compound's entries stay contiguous from base to sp.
            int base = sp;
            while (true) {
                byte type = readByte();
                if (type == Tag.TAG_END) {
                    break;
                }
                String name = readUtf();
                Tag value = readPayload(type, depth);
                if (sp == stNames.length) {
                    // Both stacks double together (32, 64, 128, ...), which keeps every index
                    // valid in both.
                    stNames = Arrays.copyOf(stNames, sp * 2);
                    stTags = Arrays.copyOf(stTags, sp * 2);
                }
                stNames[sp] = name;
                stTags[sp++] = value;
            }
            int n = sp - base;
            // A repeated name keeps its last value, as tag.put does on the plain path.
            var map = new Object2ObjectOpenHashMap<String, Tag>(n);
            for (int i = base; i < sp; i++) {
                map.put(stNames[i], stTags[i]);
                stTags[i] = null; // the value now lives in the map
            }
            sp = base;
            try {
                // invokeExact needs the call-site type to match the handle exactly, hence the Map
                // cast on the argument and the CompoundTag cast on the result; without them it
                // throws WrongMethodTypeException.
                return (CompoundTag) NEW_COMPOUND.invokeExact((Map<String, Tag>) map);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                // Checked throwables are wrapped so that they count as fast-path failures and fall
                // back.
                throw new IllegalStateException(t);
            }
        }

        private Tag readPayload(byte type, int depth) {
            return switch (type) {
                case Tag.TAG_BYTE -> ByteTag.valueOf(readByte());
                case Tag.TAG_SHORT -> ShortTag.valueOf(readShort());
                case Tag.TAG_INT -> IntTag.valueOf(readInt());
                case Tag.TAG_LONG -> LongTag.valueOf(readLong());
                case Tag.TAG_FLOAT -> FloatTag.valueOf(Float.intBitsToFloat(readInt()));
                case Tag.TAG_DOUBLE -> DoubleTag.valueOf(Double.longBitsToDouble(readLong()));
                case Tag.TAG_BYTE_ARRAY -> {
                    int len = readInt();
                    // The sum is taken in long: pos + len near Integer.MAX_VALUE would wrap
                    // negative in int and pass the check.
                    if (len < 0 || (long) pos + len > buf.length) {
                        throw new IllegalArgumentException("byte array length " + len + " does not fit");
                    }
                    byte[] data = new byte[len];
                    System.arraycopy(buf, pos, data, 0, len);
                    pos += len;
                    yield new ByteArrayTag(data);
                }
                case Tag.TAG_STRING -> StringTag.valueOf(readUtf());
                case Tag.TAG_LIST -> readList(depth + 1);
                case Tag.TAG_COMPOUND -> readCompound(depth + 1);
                case Tag.TAG_INT_ARRAY -> {
                    int len = readInt();
                    // 4L and 8L keep the size in long; with int arithmetic, a len of 2^30 would
                    // make 4 * len wrap to 0.
                    if (len < 0 || pos + 4L * len > buf.length) {
                        throw new IllegalArgumentException("int array length " + len + " does not fit");
                    }
                    int[] data = new int[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = readInt();
                    }
                    yield new IntArrayTag(data);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    int len = readInt();
                    if (len < 0 || pos + 8L * len > buf.length) {
                        throw new IllegalArgumentException("long array length " + len + " does not fit");
                    }
                    long[] data = new long[len];
                    for (int i = 0; i < len; i++) {
                        data[i] = readLong();
                    }
                    yield new LongArrayTag(data);
                }
                default -> throw new IllegalArgumentException("Unknown tag type: " + type);
            };
        }

        private ListTag readList(int depth) {
            checkDepth(depth);
            byte elemType = readByte();
            int count = readInt();
            if (count < 0) {
                throw new IllegalArgumentException("negative list length " + count);
            }
            // An empty list may declare TAG_END, but a non-empty list with that element type gives
            // no way to read its elements.
            if (elemType == Tag.TAG_END && count > 0) {
                throw new IllegalArgumentException("list of " + count + " elements declares no element type");
            }
            ListTag list;
            if (NEW_LIST == null || presizeOff) {
                list = new ListTag();
            } else {
                try {
                    // Bounded reservation: the still unread count may ask for the full 2 GiB.
                    list = (ListTag) NEW_LIST.invokeExact((List<Tag>) new ObjectArrayList<Tag>(Math.min(count, 4096)));
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            }
            for (int i = 0; i < count; i++) {
                // Elements are one level deeper.
                Tag element = readPayload(elemType, depth + 1);
                // Appends at the end; a compound whose only entry has an empty name is replaced by
                // that entry's value.
                list.add(list.size(), element instanceof CompoundTag c ? tryUnwrap(c) : element);
            }
            return list;
        }

        private static Tag tryUnwrap(CompoundTag tag) {
            if (tag.size() == 1) {
                Tag value = tag.get("");
                if (value != null) {
                    return value;
                }
            }
            return tag;
        }
    }
}
