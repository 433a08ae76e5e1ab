package com.evtetec.terrain.v263;

/**
 * A byte stone flag stored on the implementing instance.
 */
public interface StoneFlag {
    /**
     * Prefixed name to avoid a clash with members already on the implementing class.
     */
    byte evteTec$stone();

    void evteTec$setStone(byte value);
}
