/*
 * Makes cistern room generation resumable over several calls. stepGeneration runs the seven steps
 * in order and returns false as soon as the gate refuses one. The step counter, center and random
 * source stay in fields, so the next call resumes at the refused step with the same state.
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

/**
 * Stepped cistern generation — a pseudo-mixin, so it only applies when the dungeon mod
 * is installed. Runs clear → walls → bridges → water → ceiling → supports → exits;
 * the first step always runs, every further step needs the budget gate's admission.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/CisternRoom", remap = false)
public abstract class CisternRoomSteppedMixin implements ISteppedRoom {

    /**
     * These bodies are placeholders; the shadowed methods of the cistern room run in their place.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord center) {}
    @Shadow private void walls(IWorldEditor editor, RandomSource rand, Coord center) {}
    @Shadow private void bridges(IWorldEditor editor, RandomSource rand, Coord center) {}
    @Shadow private void water(IWorldEditor editor, RandomSource rand, Coord center) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord center) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord center) {}

    /**
     * Index of the next step to run, from 0 to 7; 7 means every step has run.
     */
    @Unique private int evteTec$step = 0;
    /**
     * Cached on the first call so that every resumed step draws from the same random sequence.
     */
    @Unique private net.minecraft.util.RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorObj, com.evtetec.tickbudget.TickBudget.Gate gate) {
        if (this.evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) (Object) this;

        if (this.evteTec$center == null) {
            // The center is 6 blocks from the room's world position along its direction, and it is
            // fixed for all steps.
            this.evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 6);
        }
        if (this.evteTec$rand == null) {
            this.evteTec$rand = editor.getRandom(self.getWorldPos());
        }
        Coord center = this.evteTec$center;
        RandomSource rand = this.evteTec$rand;

        // Example: if the gate admits twice and then refuses, one call runs steps 0, 1 and 2 and
        // returns false with the counter at 3. The next call asks the gate before running step 3.
        while (this.evteTec$step < 7) {
            // step 0 always runs; further steps need the budget's consent.
            if (this.evteTec$step > 0 && !gate.admit()) return false;
            switch (this.evteTec$step) {
                case 0 -> this.clear(editor, rand, center);
                case 1 -> this.walls(editor, rand, center);
                case 2 -> this.bridges(editor, rand, center);
                case 3 -> this.water(editor, rand, center);
                case 4 -> this.ceiling(editor, rand, center);
                // Supports are built from one block below the center.
                case 5 -> this.supports(editor, rand, center.copy().add(Cardinal.DOWN));
                case 6 -> self.generateExits(editor, rand);
                default -> {}
            }
            // The counter only advances after a step has run, so a refused step is retried on the
            // next call.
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
