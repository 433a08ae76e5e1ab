/*
 * Lets the stairway room be built in nine resumable steps instead of one pass. stepGeneration runs
 * the steps in order until the TickBudget gate refuses, then returns false and resumes from the
 * saved step on the next call. The anchor, random source and step index persist on the room
 * between calls, so later steps build from the same center and continue one random sequence.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Cardinal;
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
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/ImperialStairway", remap = false)
public abstract class ImperialStairwaySteppedMixin implements ISteppedRoom {

    /**
     * Mixin binds these placeholder bodies to the room's private build methods.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord corner) {}
    @Shadow private void walls(IWorldEditor editor, RandomSource rand, Coord corner) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord corner) {}
    @Shadow private void upperLevel(IWorldEditor editor, RandomSource rand, Coord corner) {}
    @Shadow private void stairway(IWorldEditor editor, RandomSource rand, Coord corner, Cardinal dir) {}
    @Shadow private void tunnels(IWorldEditor editor, RandomSource rand, Coord corner, Cardinal dir) {}
    @Shadow private void lowerRoom(IWorldEditor editor, RandomSource rand, Coord corner) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord corner) {}

    @Unique
    private int evteTec$step = 0;
    @Unique
    private RandomSource evteTec$rand;
    @Unique
    private Coord evteTec$center;
    @Unique
    private boolean evteTec$complete = false;

    /**
     * Step 0 runs without asking the gate. Every later step, including the first one of a resumed
     * call, needs gate.admit(), so a refused call makes no progress.
     */
    public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) this;
        
        // The anchor is 12 blocks from the room's position along its direction, computed and
        // frozen once.
        if (evteTec$center == null) {
            evteTec$center = self.getWorldPos().add(self.getDirection(), 12).freeze();
        }
        // Created only once, so all steps draw from one sequence seeded by the room's position.
        if (evteTec$rand == null) {
            evteTec$rand = editor.getRandom(self.getWorldPos());
        }
        
        Coord center = evteTec$center;
        RandomSource rand = evteTec$rand;
        Cardinal dir = self.getDirection();

        while (evteTec$step < 9) {
            if (evteTec$step > 0 && !gate.admit()) return false;
            
            switch (evteTec$step) {
                case 0: clear(editor, rand, center); break;
                case 1: walls(editor, rand, center); break;
                case 2: ceiling(editor, rand, center); break;
                case 3: upperLevel(editor, rand, center); break;
                case 4: stairway(editor, rand, center, Cardinal.reverse(dir)); break;
                // Steps 5 to 7 build the lower part, anchored 10 blocks below the center.
                case 5: tunnels(editor, rand, center.add(Cardinal.DOWN, 10).freeze(), Cardinal.reverse(dir)); break;
                case 6: lowerRoom(editor, rand, center.add(Cardinal.DOWN, 10).freeze()); break;
                case 7: supports(editor, rand, center.add(Cardinal.DOWN, 10).freeze()); break;
                case 8: self.generateExits(editor, rand); break;
            }
            evteTec$step++;
        }

        // Later calls return true at once without touching the world.
        evteTec$complete = true;
        return true;
    }

    public boolean isComplete() {
        return evteTec$complete;
    }
}
