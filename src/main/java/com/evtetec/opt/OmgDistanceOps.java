package com.evtetec.opt;

/** The operations recorded by the distance-tracker hook: count, position and whether each is an add. */
public interface OmgDistanceOps {
    /**
     * Recorded operations, indexed 0 to opCount - 1 for opPos and opIsAdd.
     */
    int evteTec$opCount();
    long evteTec$opPos(int i);
    boolean evteTec$opIsAdd(int i);
    /** Writes other source positions for pos into buf; returns the count. */
    int evteTec$otherSources(long pos, long[] buf);
}
