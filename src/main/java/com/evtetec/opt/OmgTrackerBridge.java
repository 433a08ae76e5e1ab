package com.evtetec.opt;

/** The part of ChunkTracker the origin tracker needs, nothing more. */
public interface OmgTrackerBridge {
    /**
     * Accessors added to the chunk tracker; an implementing class supplies them.
     */
    int evteTec$maxDistance();
    int evteTec$queueSize();
    /** Removes this chunk's pending entry from the update queue. */
    void evteTec$removeFromQueue(long chunk);
    /** Sets the stored level of one chunk. */
    void evteTec$setLevel(long chunk, int level);
    /** Number of chunks the tracker currently knows a level for. */
    int evteTec$chunkCount();
    /** Current stored level of one chunk, or the default. */
    int evteTec$levelOrDefault(long chunk);
}
