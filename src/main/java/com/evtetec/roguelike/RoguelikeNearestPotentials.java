/*
 * Chooses where to join separate branches of a cell grid. compute walks the POTENTIAL cells and,
 * for each, collects open OBSTRUCTED neighbours in the four cardinal directions and directly
 * below. It returns a single cell at once if its neighbours touch two or more branches. Otherwise
 * it keeps the closest pair of potentials attached to different branches, measured by
 * floor-position distance, and returns an empty list when no such pair exists. A per-index cache
 * avoids recomputing branch membership for the inner loop.
 */
package com.evtetec.roguelike;

import com.greymerk.roguelike.dungeon.cell.Cell;
import com.greymerk.roguelike.dungeon.cell.CellManager;
import com.greymerk.roguelike.dungeon.cell.CellState;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;

import java.util.List;

/**
 * Finds, among the potential cells of a {@link CellManager}, either a single cell that joins two branches
 * or the nearest pair of cells attached to different branches.
 */
public final class RoguelikeNearestPotentials {

    /**
     * The two direction arrays are index-aligned: entry d of REVERSE_CARDINALS is the opposite of
     * CARDINALS[d].
     */
    private static final Cardinal[] CARDINALS = {Cardinal.NORTH, Cardinal.EAST, Cardinal.SOUTH, Cardinal.WEST};
    private static final Cardinal[] REVERSE_CARDINALS = {Cardinal.SOUTH, Cardinal.WEST, Cardinal.NORTH, Cardinal.EAST};

    /**
     * Offsets match CARDINALS by index; NORTH is -Z and EAST is +X.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    private RoguelikeNearestPotentials() {
    }

    @SuppressWarnings("unchecked")
    public static List<Cell> compute(CellManager cm) {
        List<Cell> potentials = cm.getCells(CellState.POTENTIAL);
        List<List<Cell>> branches = cm.getBranches();

        int n = potentials.size();
        // Cache codes are 0 for not yet checked, 1 for attached to no branch, and 2 for attached,
        // with branchOf holding that branch.
        byte[] looked = new byte[n];
        List<Cell>[] branchOf = new List[n];
        // Sized for up to five neighbours: four cardinal plus one below.
        Cell[] neighborBufA = new Cell[6];
        Cell[] neighborBufB = new Cell[6];

        List<Cell> nearest = List.of();
        double nearestDistance = 0.0;

        for (int i = 0; i < n; i++) {
            Cell a = potentials.get(i);

            int countA = getConnectedNeighbors(cm, a, neighborBufA);
            // A cell bridging two branches on its own beats any pair, so the scan stops here.
            if (connectsTwoBranches(branches, neighborBufA, countA)) {
                return List.of(a);
            }

            for (int j = 0; j < n; j++) {
                Cell b = potentials.get(j);

                if (a == b) {
                    continue;
                }

                // Reuses neighborBufA, which still holds a's neighbours from above, so no second
                // neighbour scan is needed for a.
                if (looked[i] == 0) {
                    lookup(branches, neighborBufA, countA, i, looked, branchOf);
                }
                if (looked[i] == 1) {
                    break;
                }
                // a is not attached to any branch, so it cannot pair with any other cell

                if (looked[j] == 0) {
                    // b's neighbours are computed only the first time index j is seen; later
                    // visits read the cache.
                    int countB = getConnectedNeighbors(cm, b, neighborBufB);
                    lookup(branches, neighborBufB, countB, j, looked, branchOf);
                }

                if (looked[j] == 1) {
                    continue;
                }

                List<Cell> branchA = branchOf[i];
                List<Cell> branchB = branchOf[j];

                // Pairs on the same branch are skipped whether the lists are the same object or
                // only equal.
                if (branchA == branchB || branchA.equals(branchB)) {
                    continue;
                }

                if (nearest.isEmpty()) {
                    nearest = List.of(a, b);
                    nearestDistance = a.getFloorPos().distance(b.getFloorPos());
                } else {
                    double d = a.getFloorPos().distance(b.getFloorPos());
                    // The strict comparison keeps the earlier pair on ties.
                    if (d < nearestDistance) {
                        nearest = List.of(a, b);
                        nearestDistance = d;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * A neighbour counts only if neither side has a wall between them and it is OBSTRUCTED; for
     * example, a cell without a north wall counts the cell at z-1 if that cell is OBSTRUCTED and
     * has no south wall.
     */
    private static int getConnectedNeighbors(CellManager cm, Cell cell, Cell[] out) {
        if (cell == null || cell.getFloorPos() == null) {
            return 0;
        }
        Coord pos = cell.getFloorPos();
        int px = pos.getX();
        int py = pos.getY();
        int pz = pos.getZ();
        int count = 0;
        for (int d = 0; d < 4; d++) {
            Cardinal dir = CARDINALS[d];
            if (cell.hasWall(dir)) {
                continue;
            }
            int nx = px + DX[d];
            int nz = pz + DZ[d];
            Cell neighbor = getCellAt(cm, nx, py, nz);
            if (neighbor == null) {
                continue;
            }
            if (neighbor.getState() != CellState.OBSTRUCTED) {
                continue;
            }
            if (neighbor.hasWall(REVERSE_CARDINALS[d])) {
                continue;
            }
            out[count++] = neighbor;
        }
        if (!cell.hasWall(Cardinal.DOWN)) {
            Cell neighborBelow = getCellAt(cm, px, py - 1, pz);
            if (neighborBelow != null
                    && neighborBelow.getState() == CellState.OBSTRUCTED
                    && !neighborBelow.hasWall(Cardinal.UP)) {
                out[count++] = neighborBelow;
            }
        }
        return count;
    }

    /**
     * The first branch, in branch order, containing any of the neighbours wins; with no match the
     * index is cached as unattached.
     */
    private static void lookup(List<List<Cell>> branches, Cell[] neighbors, int neighborCount, int index,
                               byte[] looked, List<Cell>[] branchOf) {
        if (neighborCount == 0) {
            looked[index] = 1;
            return;
        }
        for (int b = 0; b < branches.size(); b++) {
            List<Cell> branch = branches.get(b);
            for (int k = 0; k < neighborCount; k++) {
                if (branch.contains(neighbors[k])) {
                    branchOf[index] = branch;
                    looked[index] = 2;
                    return;
                }
            }
        }
        looked[index] = 1;
    }

    /**
     * The break counts each branch at most once; for example, neighbours in branches 0 and 2 raise
     * attached to 1 and then 2, which returns true.
     */
    private static boolean connectsTwoBranches(List<List<Cell>> branches, Cell[] neighbors, int neighborCount) {
        if (neighborCount == 0) {
            return false;
        }
        int attached = 0;
        for (int b = 0; b < branches.size(); b++) {
            List<Cell> branch = branches.get(b);
            for (int k = 0; k < neighborCount; k++) {
                if (branch.contains(neighbors[k])) {
                    if (++attached > 1) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Uses the duck fast path when present; otherwise EMPTY cells are treated as absent and return
     * null.
     */
    public static Cell getCellAt(CellManager cm, int x, int y, int z) {
        if (cm instanceof RoguelikeCellManagerDuck duck) {
            return duck.evteTec$getCellAt(x, y, z);
        }
        Coord coord = Coord.of(x, y, z);
        Cell cell = cm.get(coord);
        return (cell != null && cell.getState() != CellState.EMPTY) ? cell : null;
    }
}
