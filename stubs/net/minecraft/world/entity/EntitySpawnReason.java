// Stand-in for the game (Minecraft): EntitySpawnReason, why an entity was made.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
