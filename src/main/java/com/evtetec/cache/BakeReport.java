package com.evtetec.cache;

/** Summary-line formatting for the pre-bake reporter. */
public final class BakeReport {

    private static final String PREFIX = "[Structure OMG] pre-bake (";

    private BakeReport() {}

    public static String failure(String reason, Throwable t) {
        // The ") failed: " text here is one of the markers that succeeded() looks for.
        return PREFIX + reason + ") failed: " + t;
    }

    /**
     * Did this pre-bake summary report success? A summary is a success line
     * when it starts with the pre-bake marker and contains none of the known
     * failure markers:
     *   - {@code ") failed: "}    -- {@link #failure}
     *   - {@code ") cancelled: "}
     *   - {@code "DIVERGED"}
     *
     * Substring match across the whole line on purpose: a failure may carry
     * trailing detail after the marker, so the marker is not anchored to
     * end-of-line.
     */
    public static boolean succeeded(String line) {
        // Null or text without the marker counts as failure.
        if (line == null || !line.startsWith(PREFIX)) {
            return false;
        }
        return !line.contains(") failed: ")
                && !line.contains(") cancelled: ")
                && !line.contains("DIVERGED");
    }
}
