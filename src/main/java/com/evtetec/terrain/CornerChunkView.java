/*
 * Declares only abstract accessors, so each implementer supplies every value: the corner table,
 * whether a cell is being filled, cell start coordinates and sizes, border and height limits, and
 * an index lookup taking an untyped function.
 */
package com.evtetec.terrain;

/**
 * Read access to the corner-column state of a {@code NoiseChunk}.
 */
public interface CornerChunkView {
    CornerTable evteTec$cornerTable();

    boolean evteTec$fillingCell();

    Object evteTec$sliceProvider();

    int evteTec$cellStartBlockX();

    int evteTec$cellStartBlockZ();

    int evteTec$cellNoiseMinY();

    int evteTec$cornerIndex(Object function);

    boolean evteTec$onBorder();

    int evteTec$skipAboveY();

    int evteTec$cellHeight();

    int evteTec$cellWidth();

    int evteTec$cellCountXZ();

    int evteTec$beardMaxY();
}
