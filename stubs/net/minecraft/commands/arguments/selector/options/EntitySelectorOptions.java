// Stand-in for the game (Minecraft): EntitySelectorOptions, only the members the mod uses.
package net.minecraft.commands.arguments.selector.options;

public class EntitySelectorOptions {

    public interface Modifier {
    }
}
