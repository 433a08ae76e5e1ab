package com.evtetec.opt;

/**
 * A simple rate gate in wall-clock milliseconds: lets a check through at most once per
 * interval. Not thread-safe; meant for a single caller thread.
 */
public final class AutoSavePollGate {

    /** Time of the last allowed call; 0 before the first one. */
    private long last;

    /** {@code true} if at least {@code intervalMs} passed since the last allowed call (and
     * records {@code nowMs} as that call); {@code false} otherwise. */
    public boolean allow(long nowMs, long intervalMs) {
        // With last at 0 the first call passes for any nowMs at least intervalMs; a clock moving
        // backwards gives a negative difference and blocks until it catches up.
        if (nowMs - last < intervalMs) {
            return false;
        }
        last = nowMs;
        return true;
    }
}
