/*
 * Mixin generates getters for two private fields of ResourceManagerTemplateSource, so other code
 * can read them without reflection.
 */
package com.evtetec.mixin;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.ResourceManagerTemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to a structure-template source's {@link ResourceManager} and {@link FileToIdConverter}. */
@Mixin(ResourceManagerTemplateSource.class)
public interface ResourceManagerTemplateSourceAccessor {

  /**
   * The annotation string must match the target's private field name exactly.
   */
  @Accessor("resourceManager")
  ResourceManager omg$resourceManager();

  @Accessor("fileToIdConverter")
  FileToIdConverter omg$fileToId();
}
