// Stand-in for the game (Minecraft): LivingEntity, only the members the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.storage.ValueOutput;

/**
 * isAlive ignores health here, unlike the game's.
 */
public class LivingEntity extends Entity {

    public boolean fallFlying;

    public boolean isFallFlying() { return fallFlying; }

    public int hurtTime;

    public int deathTime;

    public float health, maxHealth;

    public float getHealth() { return health; }

    public float getMaxHealth() { return maxHealth; }

    /** The entity's own keys, then the living ones. */
    @Override
    public void saveWithoutId(ValueOutput out) {
        super.saveWithoutId(out);
        out.putFloat("Health", health);
        out.putShort("HurtTime", (short) hurtTime);
        out.putShort("DeathTime", (short) deathTime);
    }
}
