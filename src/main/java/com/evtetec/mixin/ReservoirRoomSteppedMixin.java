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
 * Lets the roguelike ReservoirRoom generate in steps across ticks. Each of the room's generation calls is one
 * step; the step index, random source and center are kept in fields so a run cut by the gate resumes where it
 * stopped with the same random sequence.
 *
 * <p>{@code @Pseudo}: the mixin only applies when the roguelike mod is present.
 */
@Pseudo
@Mixin(targets = "com/greymerk/roguelike/dungeon/room/ReservoirRoom", remap = false)
public abstract class ReservoirRoomSteppedMixin implements ISteppedRoom {

  // ReservoirRoom's private generation steps, called in order below.
  @Shadow
  private void clearUpper(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void buildCells(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void clearBasin(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void basin(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void ceiling(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void addArches(IWorldEditor editor, RandomSource rand, Coord center) {}
  @Shadow
  private void addLiquid(IWorldEditor editor, RandomSource rand, Coord center) {}

  /**
   * Index of the next step to run, from 0 to 8; 8 means all steps are done.
   */
  @Unique private int evteTec$step = 0;
  @Unique private RandomSource evteTec$rand;
  @Unique private Coord evteTec$center;
  // True only once every step has run; a cut leaves it false so the next call resumes.
  @Unique private boolean evteTec$complete = false;

  @Override
  public boolean isComplete() {
    return evteTec$complete;
  }

  @Override
  public boolean stepGeneration(Object editorObj, TickBudget.Gate gate) {
    if (evteTec$complete) return true;
    IWorldEditor editor = (IWorldEditor) editorObj;
    // Center and random source are fields, not locals, so a resumed call continues the same sequence.
    IRoom self = (IRoom) this;
    if (evteTec$center == null) {
        // The center is 12 blocks from the room position along its direction; it is copied so the
        // room's own coordinate is not changed.
        evteTec$center = self.getWorldPos().copy().add(self.getDirection(), 12);
    }
    if (evteTec$rand == null) {
        // The random source is seeded from the center once, so a resumed run draws the same
        // sequence as an uncut one.
        evteTec$rand = editor.getRandom(evteTec$center);
      }
    Coord center = evteTec$center;
    RandomSource rand = evteTec$rand;
    // One step per iteration; the gate is asked before every step but the first, and a refusal returns
    // false with the step index kept for the next call.
    while (evteTec$step < 8) {
      // Step 0 always runs, so every call makes progress; the index is only advanced after a step
      // finishes, so a refused step is retried later rather than skipped.
      if (evteTec$step > 0 && !gate.admit()) return false;
      switch (evteTec$step) {
        case 0:
          clearUpper(editor, rand, center);
          break;
        case 1:
          buildCells(editor, rand, center);
          break;
        case 2:
          clearBasin(editor, rand, center);
          break;
        case 3:
          basin(editor, rand, center);
          break;
        case 4:
          ceiling(editor, rand, center);
          break;
        case 5:
          addArches(editor, rand, center);
          break;
        case 6:
          addLiquid(editor, rand, center);
          break;
        case 7:
          // Exits come last so they are cut through the finished room.
          self.generateExits(editor, rand);
          break;
        default:
          break;
      }
      evteTec$step++;
    }
    // Completion is only set after step 7, so later calls return true at once without rebuilding.
    evteTec$complete = true;
    return true;
  }
}
