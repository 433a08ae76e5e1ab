// Stand-in for the game (Minecraft): BuiltInRegistries, only the members the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    public static final Registry<Block> BLOCK = new Registry<>();
}
