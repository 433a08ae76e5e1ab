package com.evtetec.opt;

/**
 * Holds a pair of portal-hold values for an entity.
 */
public interface PortalHoldHolder {

    long evteTec$holdFirst();

    /**
     * Paired with holdFirst; both are written together by holdSet.
     */
    long evteTec$holdLast();

    /** Stores both portal-hold values. */
    void evteTec$holdSet(long first, long last);
}
