// Stand-in for the game (Minecraft): KeyDispatchDataCodec, only the members the mod uses.
package net.minecraft.util;

public class KeyDispatchDataCodec<A> {
}
