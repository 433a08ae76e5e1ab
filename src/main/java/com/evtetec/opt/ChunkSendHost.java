package com.evtetec.opt;

/**
 * Implemented by an object that holds a queue of chunk sends and can drain it on request.
 */
public interface ChunkSendHost {
    /**
     * Called to send out everything queued so far; a host with an empty queue has nothing to send.
     */
    void evteTec$drainChunkQueue();
}
