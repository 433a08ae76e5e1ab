// Stand-in for the game (Minecraft): MacroFunction, only the members the mod uses.
package net.minecraft.commands.functions;

public class MacroFunction {
}
