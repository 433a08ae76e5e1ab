// Stand-in for the game (Minecraft): DirectoryTemplateSource, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem.loader;

import java.nio.file.Path;

import net.minecraft.resources.FileToIdConverter;

public class DirectoryTemplateSource extends TemplateSource {
    private Path sourceDir;
    private FileToIdConverter fileToIdConverter;
}
