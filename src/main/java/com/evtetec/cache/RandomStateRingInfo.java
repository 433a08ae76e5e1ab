package com.evtetec.cache;

/**
 * View of a random state for the structure-ring code: its raw router, its
 * seed, and whether it uses legacy random.
 */
public interface RandomStateRingInfo {
    /**
     * Returned as Object, so callers must cast to the router type they expect.
     */
    Object evteTec$rawRouter();

    long evteTec$randomStateSeed();

    boolean evteTec$legacyRandom();
}
