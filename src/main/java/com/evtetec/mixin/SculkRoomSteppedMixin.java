/*
 * Breaks the sculk room's build into twelve steps, numbered 0 to 11, and runs them in a fixed
 * order. The room's fields keep the step index, the center and the random source, so each
 * stepGeneration call resumes where the last one stopped. Step 0 runs without asking the gate.
 * Every later step needs gate.admit(), and a refusal returns false. Once all steps have run, the
 * completion flag makes every later call return true at once.
 */
package com.evtetec.mixin;

import com.greymerk.roguelike.dungeon.room.IRoom;
import com.greymerk.roguelike.editor.Cardinal;
import com.greymerk.roguelike.editor.Coord;
import com.greymerk.roguelike.editor.IWorldEditor;
import com.greymerk.roguelike.filter.Filter;
import com.evtetec.roguelike.ISteppedRoom;
import com.evtetec.tickbudget.TickBudget;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Runs the SculkRoom build steps one at a time through stepGeneration().
 *
 * <p>Progress is kept in the room, so generation can continue within the tick budget across ticks.
 */
@Pseudo // if Roguelike is not present, skip the mixin instead of erroring
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/SculkRoom", remap = false)
public abstract class SculkRoomSteppedMixin implements ISteppedRoom {

    /**
     * These stubs stand for the room's own private build methods. Each one receives the same
     * editor, random source and center.
     */
    @Shadow private void clear(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void ceiling(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void floor(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void braziers(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void pillars(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void tower(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void bridges(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void placeSpawners(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void placeChests(final IWorldEditor editor, final RandomSource rand, final Coord center) {}
    @Shadow private void supports(final IWorldEditor editor, final RandomSource rand, final Coord center) {}

    /**
     * Index of the next step to run. It reaches 12 only after step 11 has finished.
     */
    @Unique private int evteTec$step = 0;
    /**
     * Set on the first call and reused, so steps run in later ticks continue the same random
     * sequence instead of starting a new one.
     */
    @Unique private RandomSource evteTec$rand;
    /**
     * Set on the first call, so every step builds around the same point even when the work is
     * spread across ticks.
     */
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(final Object editorObj, final TickBudget.Gate gate) {
        if (this.evteTec$complete) {
            return true;
        }
        final IWorldEditor editor = (IWorldEditor) editorObj;
        final IRoom self = (IRoom) this;

        if (this.evteTec$center == null) {
            // The center is the room's world position moved 12 blocks along the room's direction.
            this.evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 12).freeze();
        }
        if (this.evteTec$rand == null) {
            this.evteTec$rand = editor.getRandom(this.evteTec$center);
        }
        final Coord center = this.evteTec$center;
        final RandomSource rand = this.evteTec$rand;

        while (this.evteTec$step < 12) {
            // always do at least one step per call (progress guaranteed), then watch the budget.
            if (this.evteTec$step > 0 && !gate.admit()) {
                // The step index still points at the step that was not run, so the next call
                // starts with that step.
                return false;
            }

            switch (this.evteTec$step) {
                case 0 -> this.clear(editor, rand, center);
                case 1 -> this.ceiling(editor, rand, center);
                case 2 -> this.floor(editor, rand, center);
                case 3 -> this.braziers(editor, rand, center);
                case 4 -> this.pillars(editor, rand, center);
                case 5 -> this.tower(editor, rand, center);
                case 6 -> this.bridges(editor, rand, center);
                case 7 -> this.placeSpawners(editor, rand, center);
                case 8 -> this.placeChests(editor, rand, center);
                // The supports are built around a point two blocks below the center, not the
                // center itself.
                case 9 -> this.supports(editor, rand, center.copy().add(Cardinal.DOWN, 2));
                // If the room has no bounding box, the sculk filter is skipped, but the step still
                // counts as done.
                case 10 -> self.getBoundingBox()
                        .ifPresent(box -> Filter.get(Filter.SCULK)
                                .apply(editor, rand, self.getLevelSettings(), box));
                case 11 -> self.generateExits(editor, rand);
                default -> {
                }
            }

            // The step index advances only after its step returns. A step that throws keeps its
            // index and would run again on the next call.
            this.evteTec$step++;
        }

        this.evteTec$complete = true;
        return true;
    }

    @Override
    public boolean isComplete() {
        return this.evteTec$complete;
    }
}
