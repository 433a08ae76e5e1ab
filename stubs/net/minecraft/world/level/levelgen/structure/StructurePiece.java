// Stand-in for the game (Minecraft): StructurePiece, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePiece {

    protected BoundingBox boundingBox;

    public BoundingBox getBoundingBox() { return boundingBox; }
}
