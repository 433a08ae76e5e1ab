/*
 * Passes StructureTemplate.buildInfoList to TemplateLoadFast while its BUILD_LIST switch is on. A
 * non-null list from TemplateLoadFast becomes the result and the original body is skipped. A null
 * result, or the switch being off, lets the original method run.
 */
package com.evtetec.mixin;

import com.evtetec.opt.TemplateLoadFast;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplate.class)
public abstract class TemplateBuildListMixin {

    @Inject(method = "buildInfoList", at = @At("HEAD"), cancellable = true, require = 0)
    private static void evteTec$buildInfoList(List<StructureTemplate.StructureBlockInfo> list, List<StructureTemplate.StructureBlockInfo> extra, List<StructureTemplate.StructureBlockInfo> empty, CallbackInfoReturnable<List<StructureTemplate.StructureBlockInfo>> cir) {
        if (!TemplateLoadFast.BUILD_LIST) return;
        // The three lists are passed on in the same order the original method receives them.
        List<StructureTemplate.StructureBlockInfo> r = TemplateLoadFast.buildInfoList(list, extra, empty);
        if (r != null) cir.setReturnValue(r);
    }
}
