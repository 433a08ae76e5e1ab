package com.evtetec.roguelike;

import com.evtetec.tickbudget.TickBudget;

/**
 * Interface for rooms and pieces that support <b>stepped/incremental generation</b>: instead of
 * generating a big piece in one go, {@link #stepGeneration} does a part of the work per call.
 */
public interface ISteppedRoom {

    /**
     * Perform one slice of generation within the given per-tick gate.
     *
     * @param roller the generator object handed over by the caller, passed as {@code Object}
     * @param budget the per-tick gate
     * @return the outcome of this step
     */
    boolean stepGeneration(Object roller, TickBudget.Gate budget);

    /** Whether generation of this room has finished. */
    boolean isComplete();

    /**
     * Whether this room's stepped adapter is <b>experimental</b>. Defaults to {@code false}.
     */
    default boolean experimental() {
        // Adapters are non-experimental unless they override this.
        return false;
    }
}
