// Stand-in for the game (Minecraft): ResourceManagerTemplateSource, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem.loader;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;

public class ResourceManagerTemplateSource extends TemplateSource {
    private ResourceManager resourceManager;
    private FileToIdConverter fileToIdConverter;
}
