/*
 * Splits the target room's generation into seven resumable steps: clearing, corners, sides,
 * center, supports, pots and exits. They run in that fixed order through the shadowed private
 * builders. Progress, the center and the random source live in fields, so repeated stepGeneration
 * calls continue where the last one stopped. Once all steps have run, isComplete reports true and
 * further calls return at once.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.evtetec.roguelike.ISteppedRoom;
import com.evtetec.tickbudget.TickBudget;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/CrossRoom", remap = false)
public abstract class CrossRoomSteppedMixin implements ISteppedRoom {

    /**
     * The empty bodies are only stubs. At runtime each shadow resolves to the room's own private
     * method with the same signature.
     */
    @Shadow
    private void clear(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void corners(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void sides(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void center(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void supports(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Shadow
    private void pots(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    @Unique private int evteTec$step = 0;
    @Unique private RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(final Object editorObj, final TickBudget.Gate gate) {
        if (this.evteTec$complete) return true;
        final IWorldEditor editor = (IWorldEditor) editorObj;
        final IRoom self = (IRoom) (Object) this;
        if (this.evteTec$center == null) {
            // Room center: six blocks from the world position along the room's direction.
            this.evteTec$center = self.getWorldPos().copy()
                    .add(self.getDirection(), 6).freeze();
        }
        // The random source is fetched from the editor once, for the center, and then kept. Later
        // resumed calls keep drawing from that same source instead of fetching a new one.
        if (this.evteTec$rand == null) {
            this.evteTec$rand = editor.getRandom(this.evteTec$center);
        }
        final Coord c = this.evteTec$center;
        final RandomSource r = this.evteTec$rand;
        while (this.evteTec$step < 7) {
            // Only step 0 skips the gate, so a fresh room always makes some progress. A call that
            // resumes at a later step asks the gate first. If the gate refuses, it returns false
            // having done nothing, and the step counter stays where it was.
            if (this.evteTec$step > 0 && !gate.admit()) return false;
            switch (this.evteTec$step) {
                case 0 -> this.clear(editor, r, c);
                case 1 -> this.corners(editor, r, c);
                case 2 -> this.sides(editor, r, c);
                case 3 -> this.center(editor, r, c);
                case 4 -> this.supports(editor, r, c);
                case 5 -> this.pots(editor, r, c);
                case 6 -> self.generateExits(editor, r);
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
