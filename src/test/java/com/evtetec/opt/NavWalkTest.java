/*
 * Tests NavWalk, which reacts to a block change by recomputing the paths of navigating mobs. It
 * runs against a server level and navigation subclassed to expose the accessor interfaces. While a
 * window is open, through begin() or the burst rule, blockChanged() returns true and recomputes
 * only the paths the block touches. When the window is closed and the burst threshold has not been
 * passed, it returns false and the game's own walk handles the change. The static OmgOpt switches
 * and the NavWalk state are saved or reset around each test.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtetec.mixin.PathNavigationAccessor;
import com.evtetec.mixin.ServerLevelNavAccessor;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The navigation window on a level whose accessors are woven as the mixins would weave them. */
class NavWalkTest {

    /** ServerLevel with mixin/ServerLevelNavAccessor applied. */
    static final class WovenLevel extends ServerLevel implements ServerLevelNavAccessor {
        WovenLevel(MinecraftServer server) { super(server, Level.OVERWORLD); }
        /**
         * Returns the level's own set, so NavWalk sees the same mobs the game's walk would.
         */
        @Override public Set<Mob> evteTec$navigatingMobs() { return navigatingMobs; }
        /**
         * Left empty; these tests check paths and counters, not this flag.
         */
        @Override public void evteTec$setUpdatingNavigations(boolean updating) { }
    }

    /** PathNavigation with mixin/PathNavigationAccessor applied. */
    static final class WovenNav extends PathNavigation implements PathNavigationAccessor {
        WovenNav(Mob mob) { super(mob); }
        @Override public boolean evteTec$hasDelayedRecomputation() { return hasDelayedRecomputation; }
        /**
         * Exposes the owning mob, so a navigation can be traced back to its entity.
         */
        @Override public Mob evteTec$mob() { return mob; }
    }

    WovenLevel level;
    Zombie near;
    Zombie far;
    boolean savedAuto;
    int savedThreshold;

    @BeforeEach
    void setUp() {
        // navAuto and navThreshold are static, so their values are kept here and put back in
        // tearDown.
        savedAuto = OmgOpt.navAuto;
        savedThreshold = OmgOpt.navThreshold;
        // Forces the hook check to pass, since nothing is woven in tests; tearDown hands it null
        // again.
        NavWalk.setHooksOkForTest(true);
        NavWalk.resetAuto();
        OmgOpt.navAuto = true;
        // With a threshold of 8, the ninth block change in a tick opens the window, as
        // burstRuleOpensTheWindowAfterTheThreshold shows.
        OmgOpt.navThreshold = 8;
        level = new WovenLevel(new MinecraftServer());
        // A fixed game time keeps every change in the burst test within one tick until the test
        // moves it on.
        level.gameTime = 100;
        near = zombie(0, 10);
        // near walks x 0 to 10 and far walks x 500 to 510, both at z 0.5, so a change at (5, 64,
        // 2) touches only near's path.
        far = zombie(500, 510);
    }

    @AfterEach
    void tearDown() {
        NavWalk.resetAuto();
        NavWalk.setHooksOkForTest(null);
        OmgOpt.navAuto = savedAuto;
        OmgOpt.navThreshold = savedThreshold;
    }

    Zombie zombie(int x, int toX) {
        Zombie z = new Zombie(level);
        z.navigation = new WovenNav(z);
        z.setPos(x + 0.5, 64, 0.5);
        level.addFreshEntity(z);
        // Starting a move gives each zombie a path that the window can keep or replace.
        z.getNavigation().moveTo(toX + 0.5, 64, 0.5, 1.0);
        return z;
    }

    @Test
    void windowRecomputesOnlyThePathsTheChangeTouches() {
        Path nearPath = near.getNavigation().getPath();
        Path farPath = far.getNavigation().getPath();
        long asks = OmgOpt.NAV_ASKS.get();
        // Opening the window takes the table of navigating mobs that later changes are checked
        // against.
        NavWalk.begin(level);
        assertTrue(NavWalk.open);
        assertTrue(NavWalk.blockChanged(level, new BlockPos(5, 64, 2)));
        assertNotSame(nearPath, near.getNavigation().getPath());
        assertSame(farPath, far.getNavigation().getPath());
        // Two mobs are navigating, yet the counter rises by one for this change.
        assertEquals(1, OmgOpt.NAV_ASKS.get() - asks);
        NavWalk.end();
        // A second end() on a closed window leaves it closed.
        NavWalk.end();
        assertFalse(NavWalk.open);
        // closed and below the burst threshold: the game's walk answers
        assertFalse(NavWalk.blockChanged(level, new BlockPos(5, 64, 2)));
    }

    @Test
    void burstRuleOpensTheWindowAfterTheThreshold() {
        long auto = OmgOpt.NAV_AUTO.get();
        // Changes 1 to 8 in this tick stay within the threshold and are left to the game. The
        // ninth opens the window by itself and is counted once as an automatic opening.
        for (int i = 0; i < 8; i++) assertFalse(NavWalk.blockChanged(level, new BlockPos(200, 64, i)));
        assertTrue(NavWalk.blockChanged(level, new BlockPos(200, 64, 8)));
        assertTrue(NavWalk.open);
        assertEquals(1, OmgOpt.NAV_AUTO.get() - auto);
        long expired = OmgOpt.NAV_EXPIRED.get();
        // abort() on the burst-opened window counts it as expired.
        NavWalk.abort();
        assertEquals(1, OmgOpt.NAV_EXPIRED.get() - expired);
        // a new tick counts again from zero
        level.gameTime++;
        assertFalse(NavWalk.blockChanged(level, new BlockPos(200, 64, 0)));
    }

    @Test
    void verifyUsesTheSlowAnswerWhenTheTableMissedAMob() {
        boolean savedVerify = OmgOpt.navVerify;
        try {
            OmgOpt.navVerify = true;
            NavWalk.begin(level);
            Zombie late = zombie(0, 10);   // joins after the window opened, unseen by the table
            Path latePath = late.getNavigation().getPath();
            long mismatch = OmgOpt.NAV_MISMATCH.get();
            // With verify on, the slow walk over all mobs finds late, counts the disagreement with
            // the table, and replaces late's path.
            assertTrue(NavWalk.blockChanged(level, new BlockPos(5, 64, 2)));
            assertEquals(1, OmgOpt.NAV_MISMATCH.get() - mismatch);
            assertNotSame(latePath, late.getNavigation().getPath());
        } finally {
            OmgOpt.navVerify = savedVerify;
        }
    }
}
