package com.evtetec.terrain;

/** Holder of a {@link CornerTable}. */
public interface CornerTableHolder {
    /**
     * The table for this holder, possibly absent until it has been set.
     */
    CornerTable evteTec$cornerTable();
    void evteTec$setCornerTable(CornerTable table);
}
