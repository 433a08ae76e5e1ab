/*
 * Adds resumable generation to the room class it is merged into. The shadowed stage methods are
 * called from stepGeneration in a fixed order. The fields added here carry the stage index, the
 * center coordinate and the random source from one call to the next. A caller keeps calling
 * stepGeneration with a gate until it returns true, and isComplete reports the same state
 * afterwards. The random source is created once and reused, so every stage draws from one sequence
 * however many calls the work takes.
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
 * Spreads the panopticon's generation across ticks, one of its twelve stages at a time.
 *
 * <p>{@link #stepGeneration} runs stages while the gate admits them and returns false once it
 * does not; the next call picks up at the same stage. The first stage runs without asking the
 * gate.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/PanopticonRoom", remap = false)
public abstract class PanopticonRoomSteppedMixin implements ISteppedRoom {

    /**
     * The bodies are empty; at runtime these calls resolve to the target class's private methods
     * with the same name and signature.
     */
    @Shadow private void clear(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void doors(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void tower(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void ceiling(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void pillars(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void lowerPlatforms(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void middlePlatforms(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void upperPlatforms(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void bridges(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void bars(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void decorations(IWorldEditor editor, RandomSource rand, Coord origin) {}
    @Shadow private void supports(IWorldEditor editor, RandomSource rand, Coord origin) {}

    // Per-room generation state, kept between calls.
    @Unique private int evteTec$step = 0;
    /**
     * Created on the first call from the editor and the room's world position, then kept so later
     * calls continue the same sequence.
     */
    @Unique private RandomSource evteTec$rand;
    /**
     * Computed once, 12 blocks from the world position along the room's direction; each stage's
     * origin is derived from it.
     */
    @Unique private Coord evteTec$center;
    /**
     * Set only after stage 11 has run.
     */
    @Unique private boolean evteTec$complete = false;

    @Override
    public boolean stepGeneration(Object editorArg, TickBudget.Gate gate) {
        // Calls after completion do no work and report done.
        if (evteTec$complete) return true;
        IWorldEditor editor = (IWorldEditor) editorArg;
        // The cast relies on the target class being an IRoom.
        IRoom self = (IRoom) this;

        // The center and the random source are set up once and reused by every stage.
        if (evteTec$center == null) {
            // Works on a copy, so the room's own world position is not moved by the add.
            evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 12).freeze();
        }
        if (evteTec$rand == null) {
            evteTec$rand = editor.getRandom(self.getWorldPos());
        }
        Coord center = evteTec$center;
        RandomSource rand = evteTec$rand;

        while (evteTec$step < 12) {
            // A refused gate returns before the switch and the increment, so the stage not yet run
            // is the first one tried on the next call.
            if (evteTec$step > 0 && !gate.admit()) {
                return false;
            }
            switch (evteTec$step) {
                // Every stage gets its own copy of the center, so no two stages share one Coord
                // instance.
                case 0 -> clear(editor, rand, center.copy().freeze());
                case 1 -> doors(editor, rand, center.copy().freeze());
                case 2 -> tower(editor, rand, center.copy().freeze());
                case 3 -> ceiling(editor, rand, center.copy().freeze());
                case 4 -> pillars(editor, rand, center.copy().freeze());
                // Offsets from the center: lower platforms 7 down, middle 3 down, upper 1 up;
                // supports at 11 start 10 down.
                case 5 -> lowerPlatforms(editor, rand, center.copy().add(Cardinal.DOWN, 7).freeze());
                case 6 -> middlePlatforms(editor, rand, center.copy().add(Cardinal.DOWN, 3).freeze());
                case 7 -> upperPlatforms(editor, rand, center.copy().add(Cardinal.UP).freeze());
                case 8 -> bridges(editor, rand, center.copy().freeze());
                case 9 -> bars(editor, rand, center.copy().freeze());
                case 10 -> decorations(editor, rand, center.copy().freeze());
                case 11 -> supports(editor, rand, center.copy().add(Cardinal.DOWN, 10).freeze());
                default -> { }
            }
            // The index advances only after the stage returns, so a stage that throws is run again
            // on the next call.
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
