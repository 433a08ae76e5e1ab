// Stand-in for the game (Minecraft): StructureTemplateManager, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.TemplateSource;

public class StructureTemplateManager {
    private Map<Identifier, Optional<StructureTemplate>> structureRepository = new HashMap<>();
    private List<TemplateSource> sources = new ArrayList<>();

    /** The template held under {@code id}; the stand-in has no sources to load one from. */
    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.getOrDefault(id, Optional.empty());
    }
}
