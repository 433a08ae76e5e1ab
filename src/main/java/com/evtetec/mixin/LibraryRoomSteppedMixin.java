/*
 * Splits the library room's build into seven resumable steps gated by a TickBudget gate. Each call
 * runs steps until the gate refuses and returns false; the next call resumes at the saved step.
 * The anchor, random source and step index live on the room, so one random sequence spans all
 * calls.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.evtetec.roguelike.ISteppedRoom;
import com.evtetec.tickbudget.TickBudget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/LibraryRoom", remap = false)
public abstract class LibraryRoomSteppedMixin implements ISteppedRoom {

    /**
     * Mixin binds these placeholder bodies to the room's private build methods.
     */
    @Shadow private void clear(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}
    @Shadow private void floor(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}
    @Shadow private void ceiling(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}
    @Shadow private void walls(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}
    @Shadow private void shelves(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}
    @Shadow private void supports(IWorldEditor editor, net.minecraft.util.RandomSource rand, Coord corner) {}

    @Unique
    private int evteTec$step = 0;
    @Unique
    private net.minecraft.util.RandomSource evteTec$rand;
    @Unique
    private Coord evteTec$center;
    @Unique
    private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) this;
        
        if (evteTec$center == null) {
            // The anchor is a copy of the room position moved 12 blocks along its direction,
            // frozen and kept for all steps.
            evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 12).freeze();
        }
        if (evteTec$rand == null) {
            // Seeded from the anchor rather than the room position, and created only once.
            evteTec$rand = editor.getRandom(evteTec$center);
        }

        Coord center = evteTec$center;
        net.minecraft.util.RandomSource rand = evteTec$rand;

        while (evteTec$step < 7) {
            if (evteTec$step > 0 && !gate.admit()) return false;

            switch (evteTec$step) {
                case 0: clear(editor, rand, center); break;
                case 1: floor(editor, rand, center); break;
                case 2: ceiling(editor, rand, center); break;
                case 3: walls(editor, rand, center); break;
                case 4: shelves(editor, rand, center); break;
                case 5: supports(editor, rand, center); break;
                case 6: self.generateExits(editor, rand); break;
            }
            evteTec$step++;
        }

        // Once set, every later call returns true without touching the world.
        evteTec$complete = true;
        return true;
    }

    @Override
    public boolean isComplete() {
        return evteTec$complete;
    }
    
    @Override
    public boolean experimental() {
        return true;
    }
}
