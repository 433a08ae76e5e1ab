package com.evtetec.cache;

/**
 * Pre-bake settings.
 *
 * @param mode           prompt mode, "ask" by default
 * @param minMissing     absolute threshold: worth showing when missing >= this
 * @param minMissingFrac fraction threshold: also worth showing when missing >= ceil(frac * referenced)
 * @param threads        dedicated pre-bake threads, 0 = availableProcessors - 1
 * @param maxBytes       byte budget, 512 MiB by default
 */
public record BakeConfig(String mode, int minMissing, double minMissingFrac,
        int threads, long maxBytes) {

    public static BakeConfig defaults() {
        // The 512 MiB budget works out to 536870912 bytes.
        return new BakeConfig("ask", 50, 0.05, 0, 512L * 1024 * 1024);
    }

    public int resolvedThreads() {
        // Keeps at least one thread, even on a single-core machine.
        return threads > 0 ? threads : Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    }

    /** Is this missing/referenced count worth a player-facing offer? */
    public boolean worthShowing(int missing, int referenced) {
        if (missing <= 0) return false;
        if (missing >= minMissing) return true;
        // With referenced=200 and frac 0.05 the threshold is 10; ceil rounds 0.05*30=1.5 up to 2.
        return referenced > 0 && missing >= Math.ceil(referenced * minMissingFrac);
    }
}
