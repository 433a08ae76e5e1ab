package com.evtetec.opt;

/** Gives access to the per-entity portal trip state. */
public interface PortalTrackHolder {

    /**
     * Implemented on entities; returns the Track that afterProcess and the teleport context
     * mutate.
     */
    PortalPrefetch.Track evteTec$portalTrack();
}
