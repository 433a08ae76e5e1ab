package com.evtetec.terrain;

/**
 * 26.2 reflection accessors to {@code PalettedContainer}'s private {@code data} holder
 * ({@code storage} + {@code palette}) and {@code LinearPalette}'s private {@code values[]}/{@code size},
 * so callers can read the container's raw bit storage and palette directly.
 *
 * <p>All handles are resolved once when the class loads; if any field isn't found, {@link #OK} is
 * false and the accessors return null (or 0), so callers fall back to the vanilla per-cell path.
 */
public final class PalettedContainerFast {
    private static final java.lang.invoke.MethodHandle GET_DATA;
    private static final java.lang.invoke.MethodHandle GET_STORAGE;
    private static final java.lang.invoke.MethodHandle GET_PALETTE;
    private static final java.lang.invoke.MethodHandle GET_LINEAR_VALUES;
    private static final java.lang.invoke.MethodHandle GET_LINEAR_SIZE;
    public static final boolean OK;

    static {
        java.lang.invoke.MethodHandle mhData = null, mhStorage = null, mhPalette = null, mhValues = null,
                mhSize = null;
        boolean ok = false;
        // setAccessible or a missing field can throw. Any throw leaves every handle null and OK
        // false.
        try {
            // Private fields by their mojmap names, opened with setAccessible.
            java.lang.invoke.MethodHandles.Lookup lk = java.lang.invoke.MethodHandles.lookup();
            java.lang.reflect.Field fData = net.minecraft.world.level.chunk.PalettedContainer.class
                    .getDeclaredField("data");
            fData.setAccessible(true);
            // asType erases the holder type to Object, so invokeExact call sites must use exactly
            // these signatures.
            mhData = lk.unreflectGetter(fData)
                    .asType(java.lang.invoke.MethodType.methodType(Object.class,
                            net.minecraft.world.level.chunk.PalettedContainer.class));
            // The holder class is reached only through the field's type, since it is private.
            Class<?> dataCls = fData.getType();
            java.lang.reflect.Field fStorage = dataCls.getDeclaredField("storage");
            fStorage.setAccessible(true);
            mhStorage = lk.unreflectGetter(fStorage)
                    .asType(java.lang.invoke.MethodType.methodType(net.minecraft.util.BitStorage.class, Object.class));
            java.lang.reflect.Field fPalette = dataCls.getDeclaredField("palette");
            fPalette.setAccessible(true);
            mhPalette = lk.unreflectGetter(fPalette)
                    .asType(java.lang.invoke.MethodType.methodType(net.minecraft.world.level.chunk.Palette.class,
                            Object.class));
            java.lang.reflect.Field fValues = net.minecraft.world.level.chunk.LinearPalette.class
                    .getDeclaredField("values");
            fValues.setAccessible(true);
            mhValues = lk.unreflectGetter(fValues)
                    .asType(java.lang.invoke.MethodType.methodType(Object[].class,
                            net.minecraft.world.level.chunk.LinearPalette.class));
            java.lang.reflect.Field fSize = net.minecraft.world.level.chunk.LinearPalette.class
                    .getDeclaredField("size");
            fSize.setAccessible(true);
            mhSize = lk.unreflectGetter(fSize)
                    .asType(java.lang.invoke.MethodType.methodType(int.class,
                            net.minecraft.world.level.chunk.LinearPalette.class));
            ok = true;
        } catch (Throwable ignored) {
            // The handles are reset together, so a partial lookup never leaves some accessors
            // usable.
            mhData = mhStorage = mhPalette = mhValues = mhSize = null;
            ok = false;
        }
        GET_DATA = mhData;
        GET_STORAGE = mhStorage;
        GET_PALETTE = mhPalette;
        GET_LINEAR_VALUES = mhValues;
        GET_LINEAR_SIZE = mhSize;
        OK = ok;
    }

    private PalettedContainerFast() {
    }

    /** Live container's data holder; null if the handles didn't resolve. */
    public static Object dataOf(net.minecraft.world.level.chunk.PalettedContainer<?> c) {
        try {
            // If GET_DATA is null or the call fails, the throw is caught and null is returned.
            return GET_DATA.invokeExact(c);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The holder's bit storage; null → fall back to vanilla. */
    public static net.minecraft.util.BitStorage storageOf(Object data) {
        try {
            return (net.minecraft.util.BitStorage) GET_STORAGE.invokeExact(data);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The holder's palette; null → fall back to vanilla. */
    public static net.minecraft.world.level.chunk.Palette<?> paletteOf(Object data) {
        try {
            return (net.minecraft.world.level.chunk.Palette<?>) GET_PALETTE.invokeExact(data);
        } catch (Throwable t) {
            return null;
        }
    }

    /** A LinearPalette's raw id→value array; null if the field didn't resolve → fall back. */
    public static Object[] linearValues(net.minecraft.world.level.chunk.LinearPalette<?> lp) {
        try {
            return (Object[]) GET_LINEAR_VALUES.invokeExact(lp);
        } catch (Throwable t) {
            return null;
        }
    }

    /** A LinearPalette's raw member count; 0 if the field didn't resolve → fall back to vanilla. */
    public static int linearSize(net.minecraft.world.level.chunk.LinearPalette<?> lp) {
        try {
            return (int) GET_LINEAR_SIZE.invokeExact(lp);
        } catch (Throwable t) {
            // 0 here also means "fall back", so a truly empty palette can't be told apart from a
            // failure.
            return 0;
        }
    }
}
