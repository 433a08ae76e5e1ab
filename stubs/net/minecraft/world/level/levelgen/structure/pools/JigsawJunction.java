// Stand-in for the game (Minecraft): JigsawJunction, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawJunction {

    public int sourceX, sourceGroundY, sourceZ;

    public int getSourceX() { return sourceX; }

    public int getSourceGroundY() { return sourceGroundY; }

    public int getSourceZ() { return sourceZ; }
}
