/*
 * Splits the target crypt room's generation into three resumable steps driven by the tick-budget
 * gate. First comes the center with its cell support, then one feature per direction, then side
 * walls and corner cells around the doorways. The step, center and random source persist in fields
 * between calls. A call the gate refuses resumes later at the same step, with the same random
 * source.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.fragment.parts.CellSupport;
import com.greymerk.roguelike.dungeon.layout.ExitType;
import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.evtetec.roguelike.ISteppedRoom;
import com.evtetec.tickbudget.TickBudget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/CryptRoom", remap = false)
public abstract class CryptRoomSteppedMixin implements ISteppedRoom {

    @Shadow
    private void roomCenter(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void entryWay(final IWorldEditor editor, final RandomSource rand,
                          final Coord center, final Cardinal dir) {}

    @Shadow
    private void sarcophagus(final IWorldEditor editor, final RandomSource rand,
                             final Coord center, final Cardinal dir) {}

    @Shadow
    private void entrySideWall(final IWorldEditor editor, final RandomSource rand,
                               final Coord center, final Cardinal dir) {}

    @Shadow
    private void cryptWall(final IWorldEditor editor, final RandomSource rand,
                           final Coord center, final Cardinal dir) {}

    @Shadow
    private void cornerCell(final IWorldEditor editor, final RandomSource rand,
                            final Coord center, final List<Cardinal> dirs) {}

    @Unique private int evteTec$step = 0;
    @Unique private RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(final Object editorObj, final TickBudget.Gate gate) {
        if (this.evteTec$complete) return true;
        final IWorldEditor editor = (IWorldEditor) editorObj;
        final IRoom self = (IRoom) (Object) this;
        // The center is six blocks from the world position along the room's direction, and it is
        // frozen. Every offset below is built from a fresh copy of it.
        if (this.evteTec$center == null) {
            this.evteTec$center = self.getWorldPos().copy()
                    .add(self.getDirection(), 6).freeze();
        }
        if (this.evteTec$rand == null) {
            this.evteTec$rand = editor.getRandom(this.evteTec$center);
        }
        final Coord c = this.evteTec$center;
        final RandomSource r = this.evteTec$rand;
        while (this.evteTec$step < 3) {
            // Step 0 runs without asking the gate. Every later step needs admission, and a refusal
            // returns false without advancing the step.
            if (this.evteTec$step > 0 && !gate.admit()) return false;
            switch (this.evteTec$step) {
                case 0 -> {
                    this.roomCenter(editor, r, c);
                    CellSupport.generate(editor, r, self.getTheme(), c.copy());
                }
                case 1 -> {
                    // Door sides get an entryway at the center. Every other side draws one boolean
                    // from the shared random source to pick a sarcophagus or a crypt wall five
                    // blocks out. Each side then gets cell support six blocks out. The sequence of
                    // random draws therefore depends on which sides have doors and on the order of
                    // Cardinal.directions.
                    for (Cardinal d : Cardinal.directions) {
                        if (self.getExitType(d) == ExitType.DOOR) {
                            this.entryWay(editor, r, c.copy(), d);
                        } else if (r.nextBoolean()) {
                            this.sarcophagus(editor, r, c.copy().add(d, 5), d);
                        } else {
                            this.cryptWall(editor, r, c.copy().add(d, 5), d);
                        }
                        CellSupport.generate(editor, r, self.getTheme(),
                                c.copy().add(d, 6));
                    }
                }
                case 2 -> {
                    for (Cardinal d : Cardinal.directions) {
                        // Only door sides are handled here, because non-door sides already got
                        // their feature in step 1.
                        if (self.getExitType(d) != ExitType.DOOR) continue;
                        // When the left neighbour is also a door, a corner cell is placed six
                        // blocks along d and six along left(d), open toward reverse(d) and
                        // right(d). Otherwise a side wall facing left(d) is placed six along d and
                        // two to the left.
                        if (self.getExitType(Cardinal.left(d)) == ExitType.DOOR) {
                            Coord cc = c.copy()
                                    .add(d, 6)
                                    .add(Cardinal.left(d), 6);
                            List<Cardinal> openCorners = new ArrayList<>();
                            openCorners.add(Cardinal.reverse(d));
                            openCorners.add(Cardinal.right(d));
                            this.cornerCell(editor, r, cc, openCorners);
                        } else {
                            Coord sc = c.copy().add(d, 6).add(Cardinal.left(d), 2);
                            this.entrySideWall(editor, r, sc, Cardinal.left(d));
                        }
                        // The right side gets a wall two blocks over only when it has no door. No
                        // corner cell is placed from this side, since the left-door branch above
                        // places the corners.
                        if (self.getExitType(Cardinal.right(d)) != ExitType.DOOR) {
                            Coord sc = c.copy().add(d, 6).add(Cardinal.right(d), 2);
                            this.entrySideWall(editor, r, sc, Cardinal.right(d));
                        }
                    }
                }
                default -> { }
            }
            this.evteTec$step++;
        }
        this.evteTec$complete = true;
        return true;
    }

    @Override
    public boolean isComplete() { return this.evteTec$complete; }

    @Override
    public boolean experimental() { return true; }
}
