// Stand-in for the game (Minecraft): LevelData, only the members the mod uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;

public interface LevelData {
    record RespawnData(GlobalPos globalPos) {
        public BlockPos pos() { return globalPos.pos(); }
    }
}
