// Stand-in for the game (Minecraft): NormalNoise, only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public static class NoiseParameters {
    }
}
