package com.evtetec.terrain;

/**
 * Candidate views stored on a Beardifier.
 */
public interface BeardifierViewsHolder {

    /** The stored views, or null when none were set. */
    CandidateViews evteTec$views();

    void evteTec$setViews(CandidateViews views);

    /**
     * Defaults to empty when an implementation does not track it.
     */
    default boolean evteTec$isMoogsEmpty() { return true; }

    default void evteTec$setMoogsEmpty(boolean empty) { }
}
