// Stand-in for the game (Minecraft): OceanMonumentStructure, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

public class OceanMonumentStructure extends net.minecraft.world.level.levelgen.structure.Structure {

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        throw new UnsupportedOperationException("the stand-in does not place structures");
    }
}
