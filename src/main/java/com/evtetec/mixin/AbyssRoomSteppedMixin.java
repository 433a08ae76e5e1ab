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
 * Step-aware AbyssRoom, split into 13 steps.
 *
 * <p>The center (12 blocks ahead of the room position in its direction) and the rand
 * (seeded from the room position) are computed on the first step and kept on the room,
 * so every later step works from the same center and continues the same rand.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/AbyssRoom", remap = false)
public abstract class AbyssRoomSteppedMixin implements ISteppedRoom {

    /**
     * The bodies are empty because Mixin binds these shadows to the target's own private methods,
     * so the names and signatures must match AbyssRoom exactly.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void pillars(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void level(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void doors(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void floor(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void fires(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void bridge(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void features(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord origin) {}

    // step 0: clear, 1: pillars, 2: level 0, 3: level -10, 4: level -20, 5: doors,
    // 6: floor, 7: ceiling, 8: fires, 9: bridge, 10: features, 11: supports, 12: exits.
    @Unique private int evteTec$step = 0;
    /**
     * Kept across calls so a room resumed on a later tick continues the same random sequence
     * instead of reseeding and producing a different layout.
     */
    @Unique private RandomSource evteTec$rand;
    @Unique private Coord evteTec$center;
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorObj;
        IRoom self = (IRoom) (Object) this;
        if (evteTec$center == null) {
            // Computed once and frozen; every step, including the offsets below, derives from this
            // same point even if the room's position object changes later.
            evteTec$center = self.getWorldPos().copy()
                    .add(self.getDirection(), 12)
                    .freeze();
        }
        if (evteTec$rand == null) {
            // Seeded from the room position, unlike the other stepped rooms, which seed from the
            // center.
            evteTec$rand = editor.getRandom(self.getWorldPos());
        }
        Coord center = evteTec$center;
        RandomSource rand = evteTec$rand;
        // The step counter is only advanced after a step finishes, so a refused gate leaves it on
        // the pending step and the next call resumes there.
        while (evteTec$step < 13) {
            // Every step after the first needs the gate; a refused step is retried on the next call.
            if (evteTec$step > 0 && !gate.admit()) {
                return false;
            }
            switch (evteTec$step) {
                case 0  -> clear(editor, rand, center);
                case 1  -> pillars(editor, rand, center);
                case 2  -> level(editor, rand, center);
                // Copied before the offset so the shared center is not moved; levels sit 0, 10 and
                // 20 blocks below it.
                case 3  -> level(editor, rand, center.copy().add(Cardinal.DOWN, 10));
                case 4  -> level(editor, rand, center.copy().add(Cardinal.DOWN, 20));
                case 5  -> doors(editor, rand, center);
                case 6  -> floor(editor, rand, center);
                case 7  -> ceiling(editor, rand, center);
                case 8  -> fires(editor, rand, center);
                case 9  -> bridge(editor, rand, center);
                case 10 -> features(editor, rand, center);
                // Supports start from the lowest level, 20 blocks below the center.
                case 11 -> supports(editor, rand, center.copy().add(Cardinal.DOWN, 20).freeze());
                // Exits come last so they cut through walls already built.
                case 12 -> self.generateExits(editor, rand);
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
}
