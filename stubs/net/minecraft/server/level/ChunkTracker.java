// Stand-in for the game (Minecraft): ChunkTracker, a small working min-distance propagation over chunk neighbours.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.world.level.ChunkPos;

/**
 * Each chunk's level is the smaller of its source level and one more than its lowest of 8 neighbours,
 * capped at levelCount - 1, which means out of range.
 */
public abstract class ChunkTracker {
    private final int levelCount;
    private final LongLinkedOpenHashSet queue;

    /** The last two only size the queue. */
    protected ChunkTracker(int levelCount, int expectedUpdatesByLevel, int expectedLoadedChunks) {
        this.levelCount = levelCount;
        this.queue = new LongLinkedOpenHashSet(Math.max(expectedUpdatesByLevel, expectedLoadedChunks));
    }

    protected abstract int getLevel(long pos);

    protected abstract void setLevel(long pos, int level);

    protected abstract int getLevelFromSource(long pos);

    /** Queues pos; runUpdates reads its level again from getLevelFromSource and its neighbours. */
    public void update(long pos, int level, boolean isDecreasing) {
        // The level and isDecreasing arguments are ignored here; the game's tracker uses them to
        // order its updates.
        queue.add(pos);
    }

    /** Settles at most maxSteps queued positions, in queue order; returns the steps left. */
    protected int runUpdates(int maxSteps) {
        int max = levelCount - 1;
        while (maxSteps > 0 && !queue.isEmpty()) {
            maxSteps--;
            long pos = queue.removeFirstLong();
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            int level = Math.min(getLevelFromSource(pos), max);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        level = Math.min(level, Math.min(getLevel(ChunkPos.pack(x + dx, z + dz)), max) + 1);
                    }
                }
            }
            if (level == Math.min(getLevel(pos), max)) continue;
            setLevel(pos, level);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) queue.add(ChunkPos.pack(x + dx, z + dz));
                }
            }
        }
        return maxSteps;
    }

    protected int getQueueSize() { return queue.size(); }

    protected void removeFromQueue(long pos) { queue.remove(pos); }
}
