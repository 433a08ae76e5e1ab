// Stand-in for the game (Minecraft): UnboundEntryAction, only the members the mod uses.
package net.minecraft.commands.execution;

public interface UnboundEntryAction<T> {
}
