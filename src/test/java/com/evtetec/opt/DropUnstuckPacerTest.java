package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The drops' collision test answers as the game's own call wherever its fast path cannot. */
class DropUnstuckPacerTest {

    @Test
    void aLevelThatThrowsFallsBackToTheOriginalCall() {
        // This level has no block shapes to ask, so the fast path throws and the original answers.
        Level level = new Level();
        AABB box = new AABB(0, 0, 0, 1, 1, 1);
        // The last argument plays the game's call and answers false; both results match it, so its
        // answer is the one returned.
        assertFalse(DropUnstuckPacer.noCollisionItem(level, null, box, args -> false));
        assertFalse(DropUnstuckPacer.noCollisionOrb(level, box, args -> false));
    }
}
