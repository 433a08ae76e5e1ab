// Stand-in for the game (Minecraft): TemplateSource, only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem.loader;

public abstract class TemplateSource {
}
