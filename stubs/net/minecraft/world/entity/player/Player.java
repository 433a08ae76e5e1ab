// Stand-in for the game (Minecraft): Player, only the members the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import com.mojang.authlib.GameProfile;

public class Player extends LivingEntity {

    public GameProfile profile;
    public final Abilities abilities = new Abilities();

    public Abilities getAbilities() { return abilities; }

    public String getPlainTextName() { return profile.name(); }

    public String getStringUUID() { return getUUID().toString(); }
}
