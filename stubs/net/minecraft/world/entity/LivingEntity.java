// Stand-in for the game (Minecraft): LivingEntity, only the members the mod uses.
package net.minecraft.world.entity;

public class LivingEntity extends Entity {

    public boolean fallFlying;

    public boolean isFallFlying() { return fallFlying; }

    public int hurtTime;

    public int deathTime;
}
