// Stand-in for the game (Minecraft): EntityLookup, only the members the mod uses.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

public class EntityLookup<T> {

    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();
}
