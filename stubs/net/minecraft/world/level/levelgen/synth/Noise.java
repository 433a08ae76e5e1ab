// Stand-in for the game (Minecraft): Noise (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

public interface Noise {
    float get(double x, double y, double z);
}
