// Stand-in for the game (Minecraft): PlayerChunkSender, only the members the mod uses.
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public class PlayerChunkSender {

    private final LongSet pendingChunks = new LongOpenHashSet();
}
