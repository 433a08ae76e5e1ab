/*
 * Checks MobCountBound.entities, which gives a list only between arm(level) and disarm() and only
 * for the armed level. That list holds the level's entities that lie within
 * OmgOpt.mobCountBoundDistance of a player in x and z, leaving out ender dragon parts and adding
 * one to OmgOpt.MOBCOUNT_PARTS_SKIPPED for each part skipped. The test sets level bounds and
 * entity positions directly on fields and registers every entity through at().
 */
package com.evtetec.v263;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evtetec.opt.OmgOpt;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The bounded count as the 26.3 ServerChunkCache and NaturalSpawner mixins use it. */
class MobCountBoundTest {

    final ServerLevel level = new ServerLevel(null, Level.OVERWORLD);

    {
        // A build span of -64 up to 320, so the entity at y 300 is still inside the level.
        level.minY = -64;
        level.height = 384;
    }

    <T extends Entity> T at(T e, double x, double y, double z) {
        e.x = x;
        e.y = y;
        e.z = z;
        level.entities.add(e);
        return e;
    }

    ServerPlayer player(double x, double z) {
        // Each player joins level.players and, through at(), level.entities at y 64.
        ServerPlayer p = new ServerPlayer(null, level, new GameProfile(UUID.randomUUID(), "p"), null);
        level.players.add(p);
        return at(p, x, 64, z);
    }

    @Test
    void onlyEntitiesInThePlayersColumnsCountOnceAndDragonPartsNot() {
        // A static setting shared by every test in the JVM.
        OmgOpt.mobCountBoundDistance = 128;
        ServerPlayer a = player(0, 0);
        ServerPlayer b = player(100, 0);
        // shared is about 51 blocks from a and 51 from b in x and z, so it lies in both ranges and
        // must still appear once.
        Entity shared = at(new Entity(), 50, -60, 10);
        // high is sqrt(20² + 100²) ≈ 102 blocks from b in x and z but 236 blocks above it, so it
        // counts only because height is not part of the distance.
        Entity high = at(new Entity(), 120, 300, -100);
        // 300 blocks from the nearer player, past 128, so it is left out.
        at(new Entity(), 400, 64, 0);
        // About 51 blocks from a, so it is in range, and only its dragon-part type keeps it out.
        at(new EnderDragonPart(), -50, 64, 10);
        // The counter is global, so the test asserts the change from this reading.
        long parts = OmgOpt.MOBCOUNT_PARTS_SKIPPED.get();

        // Not armed yet, so no list.
        assertNull(MobCountBound.entities(level));
        MobCountBound.arm(level);
        try {
            // While armed, a level other than the armed one still gets null.
            assertNull(MobCountBound.entities(new ServerLevel(null, Level.NETHER)));
            List<Entity> counted = MobCountBound.entities(level);
            // Order follows level.entities, with the far entity and the dragon part removed.
            assertEquals(List.of(a, b, shared, high), counted);
            assertEquals(parts + 1, OmgOpt.MOBCOUNT_PARTS_SKIPPED.get());
        } finally {
            MobCountBound.disarm();
        }
        assertNull(MobCountBound.entities(level));
    }
}
