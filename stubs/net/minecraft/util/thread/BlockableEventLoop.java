// Stand-in for the game (Minecraft): BlockableEventLoop, only the members the mod uses.
package net.minecraft.util.thread;

public class BlockableEventLoop<R> {
}
