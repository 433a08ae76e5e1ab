package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.Floor;
import com.greymerk.roguelike.dungeon.cell.Cell;
import com.greymerk.roguelike.dungeon.cell.CellManager;
import com.greymerk.roguelike.dungeon.cell.CellState;
import com.greymerk.roguelike.dungeon.layout.Exit;
import com.greymerk.roguelike.dungeon.layout.ExitType;
import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.evtetec.opt.OmgOpt;
import com.evtetec.roguelike.RoguelikeCellManagerDuck;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Roguelike's {@code LayoutManager.determineExits(...)} with a pass that looks up each
 * obstructed cell's four neighbours directly (through {@link RoguelikeCellManagerDuck} when the
 * cell manager provides it) and adds the resulting door, alcove and wall exits to the owning room.
 *
 * <p>Only active with {@code OmgOpt.roguelikeBranchOpt}; {@code require = 0, remap = false} so it
 * no-ops when the target mod is not installed. Any exception leaves the original method to run.
 */
@Pseudo
@Mixin(
        targets = "com/greymerk/roguelike/dungeon/layout/LayoutManager",
        remap = false)
public abstract class RoguelikeLayoutManagerMixin {

    /**
     * Index d runs over this array and the offset arrays together, so all three must keep the same
     * order: north is -z, east is +x.
     */
    @Unique
    private static final Cardinal[] evteTec$CARDINALS =
            {Cardinal.NORTH, Cardinal.EAST, Cardinal.SOUTH, Cardinal.WEST};

    /** Per-cardinal x/z offsets, in the same order as {@link #evteTec$CARDINALS}. */
    @Unique
    private static final int[] evteTec$DX = {0, 1, 0, -1};

    /**
     * North is dz = -1, so a cell at z = 5 looks north at z = 4.
     */
    @Unique
    private static final int[] evteTec$DZ = {-1, 0, 1, 0};

    /**
     * HEAD injection with cancel; the original runs only when this returns without cancelling,
     * which covers the gate being off, a null floor or cell manager, and any exception.
     */
    @Inject(method = "determineExits", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$fastDetermineExits(IWorldEditor editor, RandomSource random,
                                       Floor floor, CallbackInfo ci) {
        // A null floor falls through to the original method rather than being cancelled.
        if (!OmgOpt.roguelikeBranchOpt || floor == null) return;
        try {
            CellManager cm = floor.getCells();
            if (cm == null) return;
            List<Cell> cells = cm.getCells();
            // An empty or null cell list cancels the original too, so no exits are added at all.
            if (cells == null || cells.isEmpty()) {
                // Nothing to add exits for.
                ci.cancel();
                return;
            }
            Coord floorOrigin = floor.getOrigin();
            // Use the cell manager's direct coordinate lookup when available.
            RoguelikeCellManagerDuck duck =
                    (cm instanceof RoguelikeCellManagerDuck d) ? d : null;
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = cells.get(i);
                // Only obstructed cells carry exits; unowned or position-less cells are skipped
                // silently.
                if (cell == null || cell.getState() != CellState.OBSTRUCTED) continue;
                Coord pos = cell.getFloorPos();
                if (pos == null) continue;
                Optional<IRoom> ownerOpt = cell.getOwner();
                if (ownerOpt == null || ownerOpt.isEmpty()) continue;
                IRoom owner = ownerOpt.get();
                int cx = pos.getX(), cy = pos.getY(), cz = pos.getZ();
                for (int d = 0; d < 4; d++) {
                    Cardinal dir = evteTec$CARDINALS[d];
                    Cell neighbor;
                    // The two lookups differ: the duck path takes its result as is, while the
                    // fallback treats an EMPTY cell as no neighbour.
                    if (duck != null) {
                        neighbor = duck.evteTec$getCellAt(cx + evteTec$DX[d], cy,
                                cz + evteTec$DZ[d]);
                    } else {
                        // fallback lookup; an EMPTY cell counts as no neighbour
                        neighbor = cm.get(Coord.of(cx + evteTec$DX[d], cy, cz + evteTec$DZ[d]));
                        if (neighbor != null && neighbor.getState() == CellState.EMPTY) neighbor = null;
                    }
                    ExitType exitType = null;
                    // With no neighbour, a WALL exit is added only where the cell has no wall on
                    // that side.
                    if (neighbor == null) {
                        if (!cell.hasWall(dir)) {
                            exitType = ExitType.WALL;
                        }
                    } else if (ExitType.isValidDoor(cell, neighbor, dir)) {
                        exitType = ExitType.DOOR;
                    } else if (ExitType.isValidAlcove(cell, neighbor, dir)) {
                        exitType = ExitType.ALCOVE;
                    } else if (ExitType.isValidWall(cell, neighbor, dir)) {
                        exitType = ExitType.WALL;
                    }
                    if (exitType != null) {
                        Coord worldPos = cell.getWorldPos(floorOrigin);
                        Exit exit = Exit.of(exitType, worldPos, dir);
                        owner.addExit(exit);
                        // An alcove also walls in the cell one step beyond in that direction, on
                        // all cardinal sides, when the manager has it.
                        if (exitType == ExitType.ALCOVE) {
                            // Looked up by floor position here, like the floor-position
                            // neighbour lookup above.
                            Coord alcoveCoord = Coord.of(cx + evteTec$DX[d], cy, cz + evteTec$DZ[d]);
                            Cell alcoveCell = cm.get(alcoveCoord);
                            if (alcoveCell != null) alcoveCell.addWalls(Cardinal.directions);
                        }
                    }
                }
            }
            // Cancel only after every cell is done; a throw partway leaves exits already added and
            // then the original runs as well.
            ci.cancel();
        } catch (Throwable t) {
            // fail-open: the original determineExits runs
        }
    }
}
