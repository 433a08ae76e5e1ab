/*
 * Builds a BanquetRoom across several calls, one step at a time. stepGeneration resumes at the
 * step stored on the room. It runs step 0 without asking the gate and asks gate.admit() before
 * each later step. It returns false on a refusal, leaving the step to be retried, and true after
 * step 5, when completion is recorded for isComplete.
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

/**
 * Step-aware BanquetRoom, split into 6 steps: 0 {@code clear}, 1 {@code ceiling},
 * 2 {@code pillars}, 3 {@code tables}, 4 {@code supports}, 5 {@code generateExits}.
 *
 * <p>The center (12 blocks ahead of the room position in its direction) and the rand seeded
 * from it are computed on the first step and reused by every later step. Marked
 * {@code experimental()}.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/BanquetRoom", remap = false)
public abstract class BanquetRoomSteppedMixin implements ISteppedRoom {

    /**
     * Mixin binds these empty bodies to BanquetRoom's own private methods of the same signature.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void pillars(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void tables(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord origin) {}

    /**
     * Next step to run, kept on the room so progress survives between calls.
     */
    @Unique private int evteTec$step = 0;
    @Unique private RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) (Object) this;
        // Set once and frozen, so all six steps build around the same point.
        if (evteTec$center == null) {
            evteTec$center = self.getWorldPos().copy()
                    .add(self.getDirection(), 12).freeze();
        }
        // Created once from the center; later calls continue this stream rather than reseeding.
        if (evteTec$rand == null) {
            evteTec$rand = editor.getRandom(evteTec$center);
        }
        Coord center = evteTec$center;
        RandomSource rand = evteTec$rand;
        while (evteTec$step < 6) {
            // Returning here skips step++, so the refused step runs first on the next call.
            if (evteTec$step > 0 && !gate.admit()) {
                return false;
            }
            switch (evteTec$step) {
                case 0 -> clear(editor, rand, center);
                case 1 -> ceiling(editor, rand, center);
                case 2 -> pillars(editor, rand, center);
                case 3 -> tables(editor, rand, center);
                // supports takes the same center as the other steps, with no vertical offset.
                case 4 -> supports(editor, rand, center);
                // Reached only at step 5, after which the loop condition stops at 6.
                default -> self.generateExits(editor, rand);
            }
            evteTec$step++;
        }
        // Set only after every step has run; an early return leaves it false.
        evteTec$complete = true;
        return true;
    }

    @Override
    public boolean isComplete() {
        return evteTec$complete;
    }

    /**
     * Always reports this room as experimental.
     */
    @Override
    public boolean experimental() {
        return true;
    }
}
