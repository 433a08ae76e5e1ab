// Stand-in for the game (Minecraft): CommandFunction, only the members the mod uses.
package net.minecraft.commands.functions;

import net.minecraft.resources.Identifier;

public class CommandFunction<T> {

    public Identifier id;

    public Identifier id() { return id; }
}
