// Stand-in for the game (Minecraft): LootContextParamSets, only the members the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKeySet;

public class LootContextParamSets {
    public static final ContextKeySet SELECTOR = new ContextKeySet("selector");
}
