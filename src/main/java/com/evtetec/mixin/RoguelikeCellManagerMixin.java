/*
 * Keeps a lazily built map from packed floor position to non-empty cell for a Roguelike cell
 * manager, and uses it to replace that manager's position lookups and scans. A cell enters the map
 * only when the map is first built from getCells() or when add(Cell) returns. get(Coord) and the
 * duck accessors always read the map. roomFits, getCells(state), buildBranch and
 * isCellAttachedToBranch change only while OmgOpt.roguelikeBranchOpt is set, and
 * getNearestPotentials only while roguelikeNearestOpt is set. Each replaced path calls or falls
 * through to Roguelike's code when its flag is off or its inputs are null or empty.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.cell.Cell;
import com.greymerk.roguelike.dungeon.cell.CellManager;
import com.greymerk.roguelike.dungeon.cell.CellState;
import com.greymerk.roguelike.editor.Coord;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.roguelike.RoguelikeCellManagerDuck;
import com.evtetec.roguelike.RoguelikeNearestPotentials;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo-mixin on Roguelike's CellManager. Most injections are gated by {@link OmgOpt} flags;
 * the position map used by {@code get} and {@code add} is always active.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/cell/CellManager", remap = false)
public abstract class RoguelikeCellManagerMixin implements RoguelikeCellManagerDuck {

    /**
     * Static, so it is shared by every manager: after the first failure of the fast
     * getNearestPotentials, later failures only raise the error counter.
     */
    @org.spongepowered.asm.mixin.Unique
    private static boolean evteTec$nearestErrorLogged;

    /** Position-keyed map of the non-empty cells, built lazily on first use. */
    @org.spongepowered.asm.mixin.Unique
    private Long2ObjectOpenHashMap<Cell> evteTec$cellMap;

    /**
     * Builds the map once from the full cell list and returns the same map on every later call.
     * Null cells, cells without a floor position and EMPTY cells are skipped. If two listed cells
     * share a position, the later put replaces the earlier one here.
     */
    @org.spongepowered.asm.mixin.Unique
    private Long2ObjectOpenHashMap<Cell> evteTec$ensureMap() {
        if (this.evteTec$cellMap == null) {
            List<Cell> list = ((CellManager) (Object) this).getCells();
            // Sizes for twice the list length, with 16 as the floor: 5 cells give 16, 40 cells
            // give 80.
            int cap = list != null ? Math.max(16, list.size() * 2) : 16;
            Long2ObjectOpenHashMap<Cell> map = new Long2ObjectOpenHashMap<>(cap);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Cell c = list.get(i);
                    if (c != null && c.getFloorPos() != null && c.getState() != CellState.EMPTY) {
                        // Every key in this class is packed with BlockPos.asLong, so a lookup only
                        // hits when it packs the same x, y, z the same way.
                        long key = BlockPos.asLong(c.getFloorPos().getX(), c.getFloorPos().getY(),
                                c.getFloorPos().getZ());
                        map.put(key, c);
                    }
                }
            }
            this.evteTec$cellMap = map;
        }
        return this.evteTec$cellMap;
    }

    @Override
    public Long2ObjectOpenHashMap<Cell> evteTec$getCellMap() {
        return evteTec$ensureMap();
    }

    /**
     * Returns null when no non-empty cell is stored at that position.
     */
    @Override
    public Cell evteTec$getCellAt(int x, int y, int z) {
        Long2ObjectOpenHashMap<Cell> map = evteTec$ensureMap();
        return map.get(BlockPos.asLong(x, y, z));
    }

    /**
     * getCells(state): single pass over the cell list that keeps the list order.
     */
    @WrapMethod(
            method = "getCells(Lcom/greymerk/roguelike/dungeon/cell/CellState;)Ljava/util/List;", require = 0)
    private List<Cell> evteTec$fastGetCells(CellState state, Operation<List<Cell>> original) {
        if (!OmgOpt.roguelikeBranchOpt) {
            // Flag off: Roguelike's own filter runs unchanged.
            return original.call(state);
        }
        List<Cell> list = ((CellManager) (Object) this).getCells();
        if (list == null || list.isEmpty()) {
            // A new mutable list is returned even for no cells, so a caller can add to it.
            return new ArrayList<>(0);
        }
        ArrayList<Cell> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Cell c = list.get(i);
            if (c != null && c.getState() == state) {
                result.add(c);
            }
        }
        return result;
    }

    /** roomFits: obstructed vs obstructed pair detection via map. */
    @WrapMethod(
            method = "roomFits(Lcom/greymerk/roguelike/dungeon/cell/Cell;Lcom/greymerk/roguelike/dungeon/cell/CellManager;)Z",
            require = 0)
    private boolean evteTec$fastRoomFits(Cell cell, CellManager other, Operation<Boolean> original) {
        // A null cell, manager or floor position goes to Roguelike's code, which decides how to
        // handle it.
        if (!OmgOpt.roguelikeBranchOpt || cell == null || other == null || cell.getFloorPos() == null) {
            return original.call(cell, other);
        }
        try {
            Coord cPos = cell.getFloorPos();
            int cx = cPos.getX();
            int cy = cPos.getY();
            int cz = cPos.getZ();
            List<Cell> otherCells = other.getCells();
            if (otherCells == null || otherCells.isEmpty()) {
                // The other manager has no cells to collide with, so the room fits.
                return true;
            }
            Long2ObjectOpenHashMap<Cell> map = evteTec$ensureMap();
            for (int i = 0; i < otherCells.size(); i++) {
                Cell o = otherCells.get(i);
                if (o == null || o.getState() != CellState.OBSTRUCTED) {
                    continue;
                }
                Coord oPos = o.getFloorPos();
                // Only offset cells that land on y=0 are compared
                if (oPos == null || oPos.getY() + cy != 0) {
                    continue;
                }
                // Offsets the other cell by this cell's floor position. For example, this cell at
                // (10, 0, 5) and an obstructed other cell at (1, 0, -2) give the key (11, 0, 3).
                long key = BlockPos.asLong(oPos.getX() + cx, 0, oPos.getZ() + cz);
                Cell target = map.get(key);
                if (target != null && target.getState() == CellState.OBSTRUCTED) {
                    // Two obstructed cells meet at the same spot, so the room does not fit.
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // Any failure in the map path gives Roguelike's answer instead of an exception.
            return original.call(cell, other);
        }
    }

    /** get(Coord): map lookup; unknown coordinates yield a new EMPTY cell. */
    @Inject(method = "get(Lcom/greymerk/roguelike/editor/Coord;)Lcom/greymerk/roguelike/dungeon/cell/Cell;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastGet(Coord pos, CallbackInfoReturnable<Cell> cir) {
        if (pos == null) {
            // Without a return value set, Roguelike's own get handles a null coordinate.
            return;
        }
        Long2ObjectOpenHashMap<Cell> map = evteTec$ensureMap();
        long key = BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
        Cell cell = map.get(key);
        if (cell != null) {
            cir.setReturnValue(cell);
        } else {
            // The EMPTY cell is not stored, so each miss returns a new object with its own copy of
            // the coordinate.
            cir.setReturnValue(new Cell(pos.copy(), CellState.EMPTY, null));
        }
    }

    /** Keeps the map in sync when a cell is added. */
    @Inject(method = "add(Lcom/greymerk/roguelike/dungeon/cell/Cell;)V", at = @At("RETURN"), require = 0)
    private void evteTec$onAddCell(Cell cell, CallbackInfo ci) {
        // EMPTY cells are never stored, so a later lookup at that position still gets a fresh
        // EMPTY cell.
        if (cell == null || cell.getFloorPos() == null || cell.getState() == CellState.EMPTY) {
            return;
        }
        // If the map is built here for the first time and getCells() already lists this cell, the
        // build stores it and the null check below skips a second put.
        Long2ObjectOpenHashMap<Cell> map = evteTec$ensureMap();
        long key = BlockPos.asLong(cell.getFloorPos().getX(), cell.getFloorPos().getY(),
                cell.getFloorPos().getZ());
        // Keep the first cell registered at a position
        if (map.get(key) == null) {
            map.put(key, cell);
        }
    }

    /**
     * buildBranch: breadth-first growth of the branch over connected axis neighbours, using a
     * position map of the candidate cells.
     */
    @Inject(method = "buildBranch", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastBuildBranch(List<Cell> branch, List<Cell> cells,
            CallbackInfoReturnable<List<Cell>> cir) {
        // Any failed precondition lets Roguelike's own buildBranch run.
        if (!OmgOpt.roguelikeBranchOpt || branch == null || cells == null
                || branch.isEmpty() || cells.isEmpty()) {
            return;
        }
        // Holds a list per position because several candidate cells can share one floor position.
        Long2ObjectOpenHashMap<List<Cell>> cellMap = new Long2ObjectOpenHashMap<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            if (c == null || c.getFloorPos() == null) {
                continue;
            }
            long key = BlockPos.asLong(c.getFloorPos().getX(), c.getFloorPos().getY(), c.getFloorPos().getZ());
            cellMap.computeIfAbsent(key, k -> new ArrayList<>(1)).add(c);
        }
        // Seeds the visited set with the branch's positions. A second branch cell at an already
        // seen position is not queued.
        LongOpenHashSet inBranch = new LongOpenHashSet(branch.size() + cells.size());
        ArrayDeque<Cell> queue = new ArrayDeque<>(branch.size());
        for (int i = 0; i < branch.size(); i++) {
            Cell b = branch.get(i);
            if (b == null || b.getFloorPos() == null) {
                continue;
            }
            long key = BlockPos.asLong(b.getFloorPos().getX(), b.getFloorPos().getY(), b.getFloorPos().getZ());
            if (inBranch.add(key)) {
                queue.add(b);
            }
        }
        // Breadth-first: each polled cell tries its six face neighbours. Cells found are appended
        // to branch and queued, so chains of connected cells are followed to their end.
        while (!queue.isEmpty()) {
            Cell curr = queue.poll();
            int cx = curr.getFloorPos().getX();
            int cy = curr.getFloorPos().getY();
            int cz = curr.getFloorPos().getZ();
            evteTec$checkAndAddNeighbor(curr, cx + 1, cy, cz, cellMap, inBranch, branch, queue);
            evteTec$checkAndAddNeighbor(curr, cx - 1, cy, cz, cellMap, inBranch, branch, queue);
            evteTec$checkAndAddNeighbor(curr, cx, cy + 1, cz, cellMap, inBranch, branch, queue);
            evteTec$checkAndAddNeighbor(curr, cx, cy - 1, cz, cellMap, inBranch, branch, queue);
            evteTec$checkAndAddNeighbor(curr, cx, cy, cz + 1, cellMap, inBranch, branch, queue);
            evteTec$checkAndAddNeighbor(curr, cx, cy, cz - 1, cellMap, inBranch, branch, queue);
        }
        // Returns the caller's own branch list, grown in place, and skips Roguelike's method.
        cir.setReturnValue(branch);
    }

    /**
     * Adds every candidate at (nx, ny, nz) that curr is connected to and that is not yet in the
     * branch.
     */
    @org.spongepowered.asm.mixin.Unique
    private static void evteTec$checkAndAddNeighbor(Cell curr, int nx, int ny, int nz,
            Long2ObjectOpenHashMap<List<Cell>> cellMap, LongOpenHashSet inBranch,
            List<Cell> branch, ArrayDeque<Cell> queue) {
        long key = BlockPos.asLong(nx, ny, nz);
        List<Cell> neighbors = cellMap.get(key);
        if (neighbors == null) {
            return;
        }
        for (int i = 0; i < neighbors.size(); i++) {
            Cell neighbor = neighbors.get(i);
            // branch.contains scans the whole list by equals. It is what keeps a cell from being
            // added and queued twice, so the search ends.
            if (neighbor == null || branch.contains(neighbor)) {
                continue;
            }
            if (curr.connectedTo(neighbor)) {
                inBranch.add(key);
                branch.add(neighbor);
                queue.add(neighbor);
            }
        }
    }

    /** isCellAttachedToBranch: scan for an adjacent branch cell that is connected to the cell. */
    @Inject(method = "isCellAttachedToBranch", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastIsCellAttachedToBranch(List<Cell> branch, Cell cell,
            CallbackInfoReturnable<Boolean> cir) {
        // Any failed precondition lets Roguelike's own check run.
        if (!OmgOpt.roguelikeBranchOpt || branch == null || cell == null
                || branch.isEmpty() || cell.getFloorPos() == null) {
            return;
        }
        int tx = cell.getFloorPos().getX();
        int ty = cell.getFloorPos().getY();
        int tz = cell.getFloorPos().getZ();
        for (int i = 0; i < branch.size(); i++) {
            Cell c = branch.get(i);
            if (c == null || c.getFloorPos() == null) {
                continue;
            }
            int dx = Math.abs(c.getFloorPos().getX() - tx);
            int dy = Math.abs(c.getFloorPos().getY() - ty);
            int dz = Math.abs(c.getFloorPos().getZ() - tz);
            // A Manhattan distance of exactly 1 means the cells share a face. For example, a
            // branch cell at (3, 0, 4) and a target at (3, 0, 5) give 0 + 0 + 1 = 1, and only then
            // is connectedTo asked.
            if (dx + dy + dz == 1 && c.connectedTo(cell)) {
                cir.setReturnValue(true);
                return;
            }
        }
        // No face-adjacent connected branch cell was found.
        cir.setReturnValue(false);
    }

    /**
     * getNearestPotentials: computed by {@link RoguelikeNearestPotentials}; in verify mode the
     * result is compared against Roguelike's own.
     */
    @WrapMethod(method = "getNearestPotentials", require = 0)
    private List<Cell> evteTec$fastNearestPotentials(
            Operation<List<Cell>> original) {
        if (!OmgOpt.roguelikeNearestOpt) {
            // Flag off: only Roguelike's computation runs.
            return original.call();
        }
        List<Cell> fast;
        try {
            fast = RoguelikeNearestPotentials.compute((CellManager) (Object) this);
        } catch (Throwable t) {
            // Fall back to Roguelike's implementation; the failure is logged once.
            OmgOpt.NEAREST_ERRORS.incrementAndGet();
            if (!evteTec$nearestErrorLogged) {
                evteTec$nearestErrorLogged = true;
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG Roguelike] the fast getNearestPotentials failed ({}), Roguelike's own is used",
                        t.toString());
            }
            return original.call();
        }
        // Counts each successful fast computation, whether or not verify mode is on.
        OmgOpt.NEAREST_FAST.incrementAndGet();
        if (!OmgOpt.roguelikeNearestVerify) {
            // Without verify mode the fast list is used and Roguelike's method is never called.
            return fast;
        }
        // Verify mode: Roguelike's result is returned; a mismatch is only logged.
        List<Cell> vanilla = original.call();
        OmgOpt.NEAREST_VERIFIED.incrementAndGet();
        // Compares the two lists element by element in order, by reference, so the same cells in
        // another order still count as a mismatch.
        boolean same = fast.size() == vanilla.size();
        for (int i = 0; same && i < fast.size(); i++) {
            same = fast.get(i) == vanilla.get(i);
        }
        if (!same) {
            long n = OmgOpt.NEAREST_MISMATCH.incrementAndGet();
            // Only the first five mismatches are logged, while the counter keeps counting them
            // all.
            if (n <= 5) {
                EvteTecOptimization.LOGGER.error(
                        "[Structure OMG Roguelike] getNearestPotentials MISMATCH #{}: fast {} cells, Roguelike's {} cells",
                        n, fast.size(), vanilla.size());
            }
        }
        return vanilla;
    }
}
