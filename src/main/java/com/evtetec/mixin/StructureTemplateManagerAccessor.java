/*
 * Exposes two fields of StructureTemplateManager: its template map, keyed by Identifier with an
 * Optional for each template, and its list of template sources. Other code can read both through
 * these accessor methods, and a map entry can be present while its Optional holds no template.
 */
package com.evtetec.mixin;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.TemplateSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplateManager.class)
public interface StructureTemplateManagerAccessor {

    @Accessor("structureRepository")
    Map<Identifier, Optional<StructureTemplate>> omg$repository();

    @Accessor("sources")
    List<TemplateSource> omg$sources();
}
