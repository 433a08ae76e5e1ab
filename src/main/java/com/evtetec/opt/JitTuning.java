package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Raises a handful of HotSpot Tier4 thresholds and lowers the trap limits while
 * the server boots, then puts them back once the first player is online.
 *
 * Implemented without a native agent and without HotSpot-internal imports --
 * only symbols exported by the JVM library, read through the java.lang.foreign
 * API, which is looked up reflectively.
 *
 * The flag storage is located through the live HotSpot metadata exported by the
 * VM itself:
 *   - gHotSpotVMStructs gives the JVMFlag table, its length and the offsets of
 *     each flag's name and value address;
 *   - gHotSpotVMTypes gives the size of one JVMFlag entry.
 * If the table is missing or the wrong shape, nothing is written. A flag whose
 * current value differs from the expected stock default is left alone.
 * Every original value is recorded so the first player who connects gets all
 * written flags put back exactly as the JVM had them.
 */
public final class JitTuning {

    /**
     * flag -> { width: 8 = 8-byte value, otherwise a single byte, stock default, tuned value }.
     * The stock default lets apply() skip any flag whose value it did not expect.
     */
    private static final Map<String, long[]> FLAGS = new LinkedHashMap<>();
    static {
        // The factor is clamped to 1..256. A property of 0 becomes 1, and 1000 becomes 256. With
        // the default of 4, Tier4InvocationThreshold goes from 5000 to 20000.
        long factor = Math.max(1, Math.min(256,
                Integer.getInteger("structure_omg_optimization.jit_tier4_factor", 4)));
        FLAGS.put("Tier4InvocationThreshold",    new long[]{8L, 5000L, 5000L * factor});
        FLAGS.put("Tier4MinInvocationThreshold", new long[]{8L, 600L,  600L  * factor});
        FLAGS.put("Tier4CompileThreshold",       new long[]{8L, 15000L, 15000L * factor});
        FLAGS.put("Tier4BackEdgeThreshold",      new long[]{8L, 40000L, 40000L * factor});
        // The trap limits use fixed tuned values instead of the factor. For example,
        // PerMethodTrapLimit drops from 100 to 20.
        FLAGS.put("PerMethodTrapLimit",          new long[]{8L, 100L, 20L});
        FLAGS.put("PerBytecodeTrapLimit",        new long[]{8L, 4L, 2L});
    }

    private JitTuning() {}

    private static volatile boolean done;
    /** {addr, width, original} for every flag actually written; guarded by WRITTEN. */
    private static final List<long[]> WRITTEN = new ArrayList<>();
    private static volatile boolean restored;
    private static Foreign foreign;

    /**
     * Locates the flags in the live JVM and writes the tuning values. Returns a short
     * status for the caller to log as a checklist line, or null when already run or
     * when the tuning failed.
     */
    public static synchronized String apply() {
        // done is set before any work, so a failure anywhere below is never retried. Later calls
        // return null.
        if (done) return null;
        done = true;
        try {
            foreign = new Foreign();

            // 1) Walk gHotSpotVMStructs; find the flag-storage entries.
            long structs = foreign.readPointerVar("gHotSpotVMStructs");
            long tName = foreign.readLongVar("gHotSpotVMStructEntryTypeNameOffset");
            long tField = foreign.readLongVar("gHotSpotVMStructEntryFieldNameOffset");
            long tStatic = foreign.readLongVar("gHotSpotVMStructEntryIsStaticOffset");
            long tOffset = foreign.readLongVar("gHotSpotVMStructEntryOffsetOffset");
            long tAddr = foreign.readLongVar("gHotSpotVMStructEntryAddressOffset");
            long tStride = foreign.readLongVar("gHotSpotVMStructEntryArrayStride");
            long tableAddr = 0, countAddr = 0;
            long idName = -1, idAddr = -1;
            long jvmFlagSize = 0;

            // The VMStructs array has no length field. It ends at the first entry whose type-name
            // pointer is 0, so each entry is reached by stepping tStride bytes.
            for (long e = structs; ; e += tStride) {
                long tn = foreign.getLong(e + tName);
                if (tn == 0) break;
                String typ = foreign.cString(tn);
                if ("JVMFlag".equals(typ)) {
                    String fld = foreign.cString(foreign.getLong(e + tField));
                    boolean isStatic = foreign.getInt(e + tStatic) != 0;
                    // "flags" and "numFlags" are static, so their entry holds an absolute address.
                    // "_name" and "_addr" are instance fields, so their entry holds an offset
                    // inside one JVMFlag record.
                    if (isStatic && "flags".equals(fld)) tableAddr = foreign.getLong(e + tAddr);
                    else if (isStatic && "numFlags".equals(fld)) countAddr = foreign.getLong(e + tAddr);
                    else if (!isStatic && "_name".equals(fld)) idName = foreign.getLong(e + tOffset);
                    else if (!isStatic && "_addr".equals(fld)) idAddr = foreign.getLong(e + tOffset);
                }
            }

            // 2) Walk gHotSpotVMTypes for the JVMFlag type size.
            long types = foreign.readPointerVar("gHotSpotVMTypes");
            long jName = foreign.readLongVar("gHotSpotVMTypeEntryTypeNameOffset");
            long jSize = foreign.readLongVar("gHotSpotVMTypeEntrySizeOffset");
            long jStride = foreign.readLongVar("gHotSpotVMTypeEntryArrayStride");
            for (long e = types; ; e += jStride) {
                long tn = foreign.getLong(e + jName);
                if (tn == 0) break;
                if ("JVMFlag".equals(foreign.cString(tn))) {
                    jvmFlagSize = foreign.getLong(e + jSize);
                    break;
                }
            }

            // Any one missing piece means the layout cannot be trusted, so no memory is written at
            // all.
            if (tableAddr == 0 || countAddr == 0 || idName < 0 || idAddr < 0 || jvmFlagSize <= 0) {
                return "JIT tuning: this JVM does not publish the flag table in the expected form; nothing changed";
            }

            // tableAddr is the address of the static pointer, not the table itself. It must be
            // dereferenced once. The same applies to countAddr and the flag count.
            long table = foreign.getLong(tableAddr);
            long count = foreign.getLong(countAddr);
            // 5000 is only a sanity bound against reading garbage as a count. A zero or negative
            // count also means nothing is scanned.
            if (table == 0 || count <= 0 || count > 5000) {
                return "JIT tuning: flag table not usable; nothing changed";
            }

            // 3) Tune by name, but only when the current value matches the stock
            //    default we expect -- otherwise leave that flag alone.
            StringBuilder out = new StringBuilder("JIT tuning:");
            int changed = 0;
            for (long i = 0; i < count; i++) {
                // Records are packed jvmFlagSize bytes apart. For example, with a 24-byte JVMFlag,
                // entry 3 starts at table + 72.
                long flag = table + i * jvmFlagSize;
                long nameAddr = foreign.getLong(flag + idName);
                if (nameAddr == 0) continue;
                String name = foreign.cString(nameAddr);
                long[] spec = FLAGS.get(name);
                if (spec == null) continue;

                long valAddr = foreign.getLong(flag + idAddr);
                // Single-byte flags are masked to 0..255, so a stored byte 0xC8 reads as 200
                // rather than -56 and can be compared with the positive stock default in spec[1].
                long current = spec[0] == 8 ? foreign.getLong(valAddr) : (foreign.getByte(valAddr) & 0xFF);
                if (current != spec[1]) {
                    out.append(' ').append(name).append(" left alone (").append(current).append(')');
                    continue;
                }

                // The original is recorded before the write. If the write throws partway, tick()
                // still puts this address back to its original value.
                synchronized (WRITTEN) { WRITTEN.add(new long[]{valAddr, spec[0], current}); }
                if (spec[0] == 8) foreign.putLong(valAddr, spec[2]);
                else foreign.putByte(valAddr, (byte) spec[2]);

                // Reading the value back after the write catches the case where the name matched
                // but the address or width does not hold the flag. Scanning stops at the first
                // mismatch. Flags already in WRITTEN stay there and are still restored later.
                long back = spec[0] == 8 ? foreign.getLong(valAddr) : (foreign.getByte(valAddr) & 0xFF);
                if (back != spec[2]) return "JIT tuning: read-back of " + name + " differs; stopped";
                changed++;
                out.append(' ').append(name).append('=').append(spec[2]);
            }
            return changed == 0 ? out.append(" nothing to change").toString() : out.toString();
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.warn("[Structure OMG] JIT tuning not applied: {}", t.toString());
            return null;
        }
    }

    /**
     * Undoes every flag tuning, exactly once, when the first player is online,
     * unless the jit_tuning_keep property is set.
     */
    public static void tick(MinecraftServer server) {
        // restored is checked first so that, after the restore, each tick costs only this one
        // volatile read. WRITTEN being empty means apply() found nothing it could change.
        if (restored || !done || WRITTEN.isEmpty() || foreign == null) return;
        try {
            if (server.getPlayerList().getPlayerCount() <= 0) return;
            // With this property set, the tuned values stay for the whole JVM lifetime. The check
            // repeats on every tick while a player is online.
            if (Boolean.getBoolean("structure_omg_optimization.jit_tuning_keep")) return; // opt-out
            // The flag is set before any write, so a server that throws during the restore does
            // not try again on the next tick.
            restored = true;
            int puts = 0;
            synchronized (WRITTEN) {
                for (long[] w : WRITTEN) {
                    if (w[1] == 8) foreign.putLong(w[0], w[2]);
                    else foreign.putByte(w[0], (byte) w[2]);
                    puts++;
                }
            }
            EvteTecOptimization.LOGGER.info("[Structure OMG Optimization] JIT tuning: first player online - {} flags back to the JVM's own values", puts);
        } catch (Throwable t) {
            restored = true; // do not retry every tick
            EvteTecOptimization.LOGGER.warn("[Structure OMG] JIT tuning not restored: {}", t.toString());
        }
    }

    // -----------------------------------------------------------------------
    //  Minimal java.lang.foreign wrapper via reflection and MethodHandles.
    // -----------------------------------------------------------------------
    private static final class Foreign {
        /**
         * The lookup and all handles are held as Object or MethodHandle, so this class loads even
         * where java.lang.foreign types cannot be named at compile time.
         */
        private final Object lookup;            // SymbolLookup of jvm
        private final MethodHandle find, ofAddress, reinterpret, address;
        private final MethodHandle getLongH, getIntH, getByteH, setLongH, setByteH;
        private final Object javaLong, javaInt, javaByte;

        Foreign() throws Throwable {
            Class<?> arena  = Class.forName("java.lang.foreign.Arena");
            Class<?> symC   = Class.forName("java.lang.foreign.SymbolLookup");
            Class<?> segC   = Class.forName("java.lang.foreign.MemorySegment");
            Class<?> vlC    = Class.forName("java.lang.foreign.ValueLayout");
            Class<?> ofLong = Class.forName("java.lang.foreign.ValueLayout$OfLong");
            Class<?> ofInt  = Class.forName("java.lang.foreign.ValueLayout$OfInt");
            Class<?> ofByte = Class.forName("java.lang.foreign.ValueLayout$OfByte");

            MethodHandles.Lookup L = MethodHandles.lookup();
            Object globalArena = arena.getMethod("global").invoke(null);

            // locate the JVM library (jvm.dll / libjvm.so / libjvm.dylib)
            String home = System.getProperty("java.home");

            // The paths are probed in order: Windows, then Linux, then macOS. If none exists, the
            // last path is still passed to libraryLookup, which fails and ends up in apply()'s
            // catch block.
            java.nio.file.Path dll = java.nio.file.Path.of(home, "bin", "server", "jvm.dll");
            if (!java.nio.file.Files.isRegularFile(dll)) dll = java.nio.file.Path.of(home, "lib", "server", "libjvm.so");
            if (!java.nio.file.Files.isRegularFile(dll)) dll = java.nio.file.Path.of(home, "lib", "server", "libjvm.dylib");
            // The global arena keeps the library lookup valid for the life of the JVM, and the
            // lookup is reused for every symbol.
            this.lookup = symC.getMethod("libraryLookup", java.nio.file.Path.class, arena).invoke(null, dll, globalArena);

            this.find = L.findVirtual(symC, "find", MethodType.methodType(Optional.class, String.class));
            this.ofAddress = L.findStatic(segC, "ofAddress", MethodType.methodType(segC, long.class));
            this.reinterpret = L.findVirtual(segC, "reinterpret", MethodType.methodType(segC, long.class));
            this.address = L.findVirtual(segC, "address", MethodType.methodType(long.class));
            this.javaLong = vlC.getField("JAVA_LONG").get(null);
            this.javaInt = vlC.getField("JAVA_INT").get(null);
            this.javaByte = vlC.getField("JAVA_BYTE").get(null);
            this.getLongH = L.findVirtual(segC, "get", MethodType.methodType(long.class, ofLong, long.class));
            this.getIntH = L.findVirtual(segC, "get", MethodType.methodType(int.class, ofInt, long.class));
            this.getByteH = L.findVirtual(segC, "get", MethodType.methodType(byte.class, ofByte, long.class));
            this.setLongH = L.findVirtual(segC, "set", MethodType.methodType(void.class, ofLong, long.class, long.class));
            this.setByteH = L.findVirtual(segC, "set", MethodType.methodType(void.class, ofByte, long.class, byte.class));
        }

        private long symbolAddress(String name) throws Throwable {
            @SuppressWarnings("unchecked")
            Optional<Object> sym = (Optional<Object>) find.invoke(lookup, name);
            // A missing export throws here, and apply() turns that into a warning plus a null
            // status.
            if (sym.isEmpty()) throw new IllegalStateException("symbol " + name + " not found");
            return (long) address.invoke(sym.get());
        }

        /** A global data symbol's address holds the pointer / value itself. */
        long readLongVar(String name) throws Throwable {
            long cell = symbolAddress(name);
            return getLong(cell);
        }

        /**
         * This is identical to readLongVar. On a 64-bit JVM a pointer variable is read as one
         * 8-byte value.
         */
        long readPointerVar(String name) throws Throwable {
            long cell = symbolAddress(name);
            return getLong(cell);
        }

        /**
         * MemorySegment.ofAddress gives a zero-length segment. reinterpret widens it to exactly
         * the bytes being accessed, so that get and set are in bounds.
         */
        private Object seg(long addr, long size) throws Throwable {
            return reinterpret.invoke(ofAddress.invoke(addr), size);
        }

        long getLong(long addr) throws Throwable { return (long) getLongH.invoke(seg(addr, 8), javaLong, 0L); }
        int getInt(long addr) throws Throwable { return (int) getIntH.invoke(seg(addr, 4), javaInt, 0L); }
        byte getByte(long addr) throws Throwable { return (byte) getByteH.invoke(seg(addr, 1), javaByte, 0L); }
        void putLong(long addr, long v) throws Throwable { setLongH.invoke(seg(addr, 8), javaLong, 0L, v); }
        void putByte(long addr, byte v) throws Throwable { setByteH.invoke(seg(addr, 1), javaByte, 0L, v); }

        String cString(long addr) throws Throwable {
            // At most 96 bytes are read. A longer name is cut at 96, so it can never match a FLAGS
            // key and is skipped.
            byte[] buf = new byte[96];
            int n = 0;
            while (n < buf.length) {
                byte b = getByte(addr + n);
                if (b == 0) break;
                buf[n++] = b;
            }
            return new String(buf, 0, n, java.nio.charset.StandardCharsets.US_ASCII);
        }
    }
}
