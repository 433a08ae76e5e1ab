/*
 * Lets a caller mark the implementing object as eligible or not for type-tag handling.
 */
package com.evtetec.compat.selector;

public interface TypeTagCarrier {
    void evteTec$setTypeTagEligible(boolean eligible);
}
