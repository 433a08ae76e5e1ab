// Stand-in for the game (Minecraft): Animal, only the members the mod uses.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.Mob {

    public boolean inLove, panicking;

    public boolean isInLove() { return inLove; }

    public boolean isPanicking() { return panicking; }
}
