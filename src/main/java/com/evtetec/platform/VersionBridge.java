package com.evtetec.platform;

import com.evtetec.EvteTecOptimization;

import java.util.function.Supplier;

/**
 * Picks the implementation of a version-specific abstraction for the running release
 * (26.2.x or 26.3.x), as detected by {@link GameVersion}.
 */
public final class VersionBridge {

    private VersionBridge() {
    }

    /**
     * The implementation of {@code type} for the running release.
     *
     * @param type       the abstraction callers hold
     * @param v262       constructs the 26.2.x implementation; only called when not on 26.3
     * @param v263Class  class name of the 26.3.x implementation, created reflectively through its
     *                   no-argument constructor
     * @return the implementation, or {@code null} if it could not be created - callers must degrade
     */
    public static <T> T pick(Class<T> type, Supplier<? extends T> v262, String v263Class) {
        // On 26.2 the supplier runs with no try/catch, so its exceptions reach the caller. Only
        // the reflective 26.3 path is guarded.
        if (!GameVersion.is263()) {
            return v262.get();
        }
        try {
            // Reflection keeps the 26.3 implementation class from being linked on 26.2. type.cast
            // throws ClassCastException when the class does not implement type, and that is logged
            // as a failure like any other.
            return type.cast(Class.forName(v263Class).getDeclaredConstructor().newInstance());
        } catch (Throwable t) {
            EvteTecOptimization.LOGGER.error(
                    "[Structure OMG compat] the 26.3 implementation {} of {} could not be created ({}: {}); "
                            + "the optimisation that needs it stays off",
                    v263Class, type.getSimpleName(), t.getClass().getSimpleName(), t.getMessage());
            // A null return is the documented failure signal. Callers must check it and not assume
            // they got an instance.
            return null;
        }
    }
}
