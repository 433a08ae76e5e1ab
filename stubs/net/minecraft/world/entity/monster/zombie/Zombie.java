// Stand-in for the game (Minecraft): Zombie, a plain mob.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob {
    public Zombie(Level level) {
        this.level = level;
    }
}
