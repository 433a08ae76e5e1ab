/*
 * Adds a setter for StructureTemplate's size field, so other code can overwrite a template's
 * dimensions with a given Vec3i.
 */
package com.evtetec.mixin;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateSizeAccessor {

    @Accessor("size")
    void omg$setSize(Vec3i size);
}
