package com.evtetec.opt;

/**
 * Gives access to the current simulation epoch counter.
 */
public interface SimulationEpoch {

    /**
     * Current value of the simulation epoch counter.
     */
    int evteTec$epoch();
}
