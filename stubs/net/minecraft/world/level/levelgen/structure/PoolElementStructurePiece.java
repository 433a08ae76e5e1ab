// Stand-in for the game (Minecraft): PoolElementStructurePiece, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {

    private final StructurePoolElement element;

    public PoolElementStructurePiece(StructurePoolElement element) { this.element = element; }

    public StructurePoolElement getElement() { return element; }
}
