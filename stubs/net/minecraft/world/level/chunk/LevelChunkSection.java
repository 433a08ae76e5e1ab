// Stand-in for the game (Minecraft): LevelChunkSection, only the members the mod uses.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** 16x16x16 states indexed by y * 256 + z * 16 + x. */
    public final BlockState[] states = new BlockState[4096];

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public boolean hasOnlyAir() {
        for (BlockState s : states) {
            // Void air counts as non-air here, unlike Minecraft.
            if (s != Blocks.AIR.defaultBlockState()) return false;
        }
        return true;
    }

    public BlockState getBlockState(int x, int y, int z) { return states[(y << 8) | (z << 4) | x]; }

    /** Sets a state and answers the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState previous = states[(y << 8) | (z << 4) | x];
        states[(y << 8) | (z << 4) | x] = state;
        return previous;
    }

    public PalettedContainer<BlockState> getStates() { return new PalettedContainer<>(states); }
}
