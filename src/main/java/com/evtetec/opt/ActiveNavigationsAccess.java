package com.evtetec.opt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Reads the size of Lithium's "active navigations" set through plain reflection, resolved
 * by name at the first call. If Lithium or the expected members are missing, nothing is
 * read and every call answers {@code -1}.
 */
public final class ActiveNavigationsAccess {

    private static final String LITHIUM_DATA =
            "net.caffeinemc.mods.lithium.common.world.LithiumData";
    private static final String LITHIUM_SERVER_MIXIN =
            "net.caffeinemc.mods.lithium.mixin.entity.inactive_navigations.ServerLevelMixin";

    private static Method getDataMethod;
    private static Field activeNavigationsField;
    private static boolean resolved;
    private static boolean available;

    private ActiveNavigationsAccess() {}

    /**
     * Number of entries in Lithium's active navigations set of the given level, or
     * {@code -1} if it can't be read.
     */
    public static int sizeOf(Object server) {
        // Resolution runs at most once; after a failed attempt every later call returns -1 without
        // retrying the class lookups.
        if (!available && !resolved) {
            resolve();
        }
        if (!available) {
            return -1;
        }
        try {
            // The server level is expected to implement Lithium's mixin interface; any other
            // object makes invoke throw, which is answered with -1.
            Object data = getDataMethod.invoke(server);
            if (data == null) {
                return -1;
            }
            Object set = activeNavigationsField.get(data);
            return set instanceof Set<?> s ? s.size() : -1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    private static void resolve() {
        // Set before the lookups so a failure partway through still counts as resolved and isn't
        // repeated on every call.
        resolved = true;
        try {
            // Loaded without initialising, so only presence is checked and no Lithium static code
            // runs from here.
            Class<?> serverMixin = Class.forName(
                    LITHIUM_SERVER_MIXIN, false, ActiveNavigationsAccess.class.getClassLoader());
            Class.forName(LITHIUM_DATA, false, ActiveNavigationsAccess.class.getClassLoader());
            getDataMethod = serverMixin.getMethod("lithium$getData");
            Class<?> dataRecord = Class.forName(LITHIUM_DATA + "$Data", false,
                    ActiveNavigationsAccess.class.getClassLoader());
            activeNavigationsField = dataRecord.getDeclaredField("activeNavigations");
            // The field may be private in the record; without this, get() throws and every read
            // answers -1.
            activeNavigationsField.setAccessible(true);
            available = true;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                 | RuntimeException e) {
            available = false;
        }
    }
}
