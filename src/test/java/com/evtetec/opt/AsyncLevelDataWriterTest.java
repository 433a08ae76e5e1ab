/*
 * Checks that a tag handed to AsyncLevelDataWriter is on disk once barrier() returns. The new tag
 * becomes the level's data file, and the file written before it is kept as the old data file.
 */
package com.evtetec.opt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** level.dat written off the server thread: the barrier leaves the newest save, with the one before it kept. */
class AsyncLevelDataWriterTest {

    @Test
    void theBarrierLeavesTheNewLevelDatAndTheOldOneBesideIt(@TempDir Path dir) throws Exception {
        LevelStorageSource.LevelDirectory level = new LevelStorageSource.LevelDirectory(dir);
        CompoundTag before = new CompoundTag();
        before.putString("LevelName", "before");
        // An earlier save written directly, so the rotation has a previous file to keep.
        NbtIo.writeCompressed(before, level.dataFile());
        CompoundTag after = new CompoundTag();
        after.putString("LevelName", "after");

        AsyncLevelDataWriter.writeAsync(level, after);
        // The asserts below rely on barrier() returning only after the write has landed; without
        // it the reads could run before the writer has finished.
        AsyncLevelDataWriter.barrier();

        assertEquals(after, NbtIo.readCompressed(level.dataFile(), NbtAccounter.unlimitedHeap()));
        assertEquals(before, NbtIo.readCompressed(level.oldDataFile(), NbtAccounter.unlimitedHeap()));
    }
}
