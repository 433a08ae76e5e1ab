/*
 * Builds a BalconyRoom across several calls instead of in one go. Each call to stepGeneration
 * resumes at the step stored on the room. Step 0 always runs when the room is first stepped, and
 * each later step first needs gate.admit(). The method returns false when the gate refuses and
 * true once all seven steps have run. isComplete reports that flag.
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
 * Step-aware BalconyRoom, split into 7 steps: 0 {@code clear}, 1 {@code mainWalls},
 * 2 {@code ceiling}, 3 {@code upperRoom}, 4 {@code lowerRoom} and 5 {@code supports}
 * (both 10 blocks below the center), 6 {@code generateExits}.
 *
 * <p>The center (6 blocks ahead of the room position in its direction) and the rand seeded
 * from it are computed on the first step and reused by every later step. Marked
 * {@code experimental()}.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/BalconyRoom", remap = false)
public abstract class BalconyRoomSteppedMixin implements ISteppedRoom {

    /**
     * Mixin binds these empty bodies to BalconyRoom's own private methods, so each call below runs
     * the room's real code.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void mainWalls(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void upperRoom(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void lowerRoom(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord origin) {}

    /**
     * Index of the next step to run; it only grows, and keeping it on the room lets a refused call
     * resume where it stopped.
     */
    @Unique private int evteTec$step = 0;
    @Unique private RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    /**
     * Once true, stepGeneration returns at once without asking the gate.
     */
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) (Object) this;
        // Computed only while null, so every step in every call reuses one frozen coordinate.
        if (evteTec$center == null) {
            evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 6).freeze();
        }
        // Seeded from the center and kept on the room, so steps spread over several calls draw
        // from one continuing random stream.
        if (evteTec$rand == null) {
            evteTec$rand = editor.getRandom(evteTec$center);
        }
        Coord center = evteTec$center;
        RandomSource rand = evteTec$rand;
        while (evteTec$step < 7) {
            // A refusal returns before step++, so the same step is retried on the next call.
            if (evteTec$step > 0 && !gate.admit()) {
                return false;
            }
            switch (evteTec$step) {
                case 0 -> clear(editor, rand, center);
                case 1 -> mainWalls(editor, rand, center);
                case 2 -> ceiling(editor, rand, center);
                case 3 -> upperRoom(editor, rand, center);
                // copy() leaves the stored center untouched; steps 4 and 5 each get a fresh
                // coordinate 10 blocks lower.
                case 4 -> lowerRoom(editor, rand, center.copy().add(Cardinal.DOWN, 10).freeze());
                case 5 -> supports(editor, rand, center.copy().add(Cardinal.DOWN, 10).freeze());
                // Covers step 6, the last; the loop ends when the step reaches 7.
                default -> self.generateExits(editor, rand);
            }
            evteTec$step++;
        }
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
