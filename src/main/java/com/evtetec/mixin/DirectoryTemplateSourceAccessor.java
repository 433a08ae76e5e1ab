/*
 * Mixin accessor that returns the private source directory and file-to-id converter a
 * DirectoryTemplateSource holds. Each call reads them from the instance's fields.
 */
package com.evtetec.mixin;

import java.nio.file.Path;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.DirectoryTemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link DirectoryTemplateSource}'s source directory and
 * {@link FileToIdConverter}.
 */
@Mixin(DirectoryTemplateSource.class)
public interface DirectoryTemplateSourceAccessor {
    @Accessor("sourceDir")
    Path omg$sourceDir();

    @Accessor("fileToIdConverter")
    FileToIdConverter omg$fileToId();
}
