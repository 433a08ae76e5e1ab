package com.evtetec.terrain;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Beardifier;

/**
 * Direct access to the Beardifier's own contribution functions, plus a precomputed table of the
 * beard contribution for the case where the distance to the ground equals dy.
 */
public final class BeardifierMath {

    private BeardifierMath() {}

    static final boolean OK;
    private static final MethodHandle BEARD;
    private static final MethodHandle BURY;
    public static final double[] THIN_TABLE;
    public static final boolean THIN_OK;

    static {
        // The game's private static contribution functions, reached through method handles.
        MethodHandle beard = null;
        MethodHandle bury = null;
        try {
            // A private lookup is needed because both functions are private static in Beardifier.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Beardifier.class, MethodHandles.lookup());
            beard = lookup.findStatic(Beardifier.class, "getBeardContribution",
                    MethodType.methodType(double.class, int.class, int.class, int.class, int.class));
            bury = lookup.findStatic(Beardifier.class, "getBuryContribution",
                    MethodType.methodType(double.class, double.class, double.class, double.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            beard = null;
            bury = null;
        }
        BEARD = beard;
        BURY = bury;
        // OK is false if either handle is missing; beard and bury must then not be called, as
        // invoking a null handle throws.
        OK = beard != null && bury != null;

        // Beard contribution over the 24x24x24 kernel, with the distance to the ground equal to dy.
        double[] t = null;
        try {
            Field kf = Beardifier.class.getDeclaredField("BEARD_KERNEL");
            kf.setAccessible(true);
            float[] k = (float[]) kf.get(null);
            // Only a kernel of exactly 24*24*24 entries is tabulated; any other layout leaves the
            // table off.
            if (k != null && k.length == 24 * 24 * 24) {
                t = new double[24 * 24 * 24];
                for (int o = 0; o < 24; o++) {
                    int ry = o - 12;
                    for (int m = 0; m < 24; m++) {
                        int rx = m - 12;
                        for (int n = 0; n < 24; n++) {
                            int rz = n - 12;
                            // The index is o-major, then m, then n, matching the kernel's own
                            // layout, with ry from o, rx from m and rz from n.
                            int i = o * 24 * 24 + m * 24 + n;
                            double j = rz + 0.5D;
                            double e = (double) rx * rx + j * j + (double) ry * ry;
                            // The ground distance ry stands in for the offset j, so the table only
                            // fits when yToGround equals dy.
                            double g = -j * Mth.fastInvSqrt(e / 2.0D) / 2.0D;
                            t[i] = g * (double) k[i];
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            t = null;
        }
        THIN_TABLE = t;
        THIN_OK = t != null;
    }

    /** Beard contribution at the offset with the distance to the ground equal to dy; zero outside the kernel. */
    static double thin(int dx, int dy, int dz) {
        // Without the table the game's function is called directly, with dy as the distance to the
        // ground.
        if (!THIN_OK) { return beard(dx, dy, dz, dy); }
        int m = dx + 12;
        int n = dy + 12;
        int o = dz + 12;
        // Any index below 0 or above 23 makes the OR negative, so one test covers all six bounds.
        if ((m | n | o | (23 - m) | (23 - n) | (23 - o)) < 0) { return 0.0D; }
        // dz selects o and dx selects m, so offset (dx, dy, dz) maps to kernel index o*576 + m*24
        // + n.
        return THIN_TABLE[((o * 24) + m) * 24 + n];
    }

    static double beard(int dx, int dy, int dz, int yToGround) {
        try {
            return (double) BEARD.invokeExact(dx, dy, dz, yToGround);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    static double bury(double dx, double dy, double dz) {
        try {
            return (double) BURY.invokeExact(dx, dy, dz);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
