package com.evtetec.terrain.v263;

/**
 * Accessor view onto the fields of a gradient noise instance.
 */
public interface GradientNoiseView {
    /** Returns the permutation table. */
    byte[] evteTec$perms();

    /** Returns the X offset. */
    double evteTec$ox();

    /** Returns the Y offset. */
    double evteTec$oy();

    /** Returns the Z offset. */
    double evteTec$oz();

    /** Whether the permutation table is usable. */
    boolean evteTec$tableOk();
}
