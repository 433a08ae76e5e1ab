// Stand-in for the game (Minecraft): EntitySelector, only the members the mod uses.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
