// Stand-in for the game (Minecraft): OwnableEntity, only the members the mod uses.
package net.minecraft.world.entity;

public interface OwnableEntity {
    /** The owner, or null when there is none. */
    Object getOwnerReference();
}
