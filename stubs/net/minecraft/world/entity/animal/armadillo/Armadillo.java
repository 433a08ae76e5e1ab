// Stand-in for the game (Minecraft): Armadillo, only the members the mod uses.
package net.minecraft.world.entity.animal.armadillo;

public class Armadillo extends net.minecraft.world.entity.animal.Animal {

    public boolean scared;

    public boolean isScared() { return scared; }
}
