// Stand-in for the game (Minecraft): TamableAnimal, only the members the mod uses.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {

    public boolean tame;

    public boolean isTame() { return tame; }
}
