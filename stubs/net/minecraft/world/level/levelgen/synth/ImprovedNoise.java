// Stand-in for the game (Minecraft): ImprovedNoise, only the members the mod uses.
package net.minecraft.world.level.levelgen.synth;

public class ImprovedNoise {
    private final byte[] p;
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(byte[] p, double xo, double yo, double zo) {
        this.p = p;
        this.xo = xo;
        this.yo = yo;
        this.zo = zo;
    }
}
