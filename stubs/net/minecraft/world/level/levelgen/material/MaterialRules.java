// Stand-in for the game (Minecraft): MaterialRules (26.3), only the members the mod uses.
package net.minecraft.world.level.levelgen.material;

public class MaterialRules {
    public interface DensityGetter {
        float get();
    }
}
