// Stand-in for the game (Minecraft): Abilities, a player's flight and damage switches.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
    public boolean invulnerable;
}
