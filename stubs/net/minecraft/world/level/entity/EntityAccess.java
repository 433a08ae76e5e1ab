// Stand-in for the game (Minecraft): EntityAccess, only the members the mod uses.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface EntityAccess {
    boolean shouldBeSaved();

    UUID getUUID();
}
