// Stand-in for the game (Minecraft): BulkSectionAccess, only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelAccessor;

public class BulkSectionAccess {

    private final LevelAccessor level;

    public BulkSectionAccess(LevelAccessor level) { this.level = level; }
}
