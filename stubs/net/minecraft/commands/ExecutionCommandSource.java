// Stand-in for the game (Minecraft): ExecutionCommandSource, only the members the mod uses.
package net.minecraft.commands;

public interface ExecutionCommandSource<T extends ExecutionCommandSource<T>> {
}
