package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;
import com.evtetec.opt.StartSizeIndex;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Answers {@code getBoundingBox} for templates not yet loaded from the start size index, or
 * learns their size into it after the game's own computation.
 */
@Mixin(SinglePoolElement.class)
public abstract class StartSizeIndexMixin {

    /**
     * Left is a template id still to be loaded, right is a template object given inline.
     */
    @Shadow @Final protected Either<Identifier, StructureTemplate> template;

    @WrapMethod(method = "getBoundingBox(Lnet/minecraft/world/level/levelgen/structure/"
            + "templatesystem/StructureTemplateManager;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/block/Rotation;)Lnet/minecraft/world/level/levelgen/"
            + "structure/BoundingBox;", require = 0)
    private BoundingBox evteTec$startBox(StructureTemplateManager manager, BlockPos offset,
                                              Rotation rotation,
                                              Operation<BoundingBox> original) {
        // With the index inactive the game's computation is always used.
        if (!StartSizeIndex.active()) return original.call(manager, offset, rotation);
        Identifier id;
        StartSizeIndex.Probe p;
        try {
            Optional<Identifier> left = template.left();
            // Already-loaded templates and inline templates take the game's path.
            if (left.isEmpty() || ((StructureTemplateManagerAccessor) manager).omg$repository().containsKey(left.get())) {
                return original.call(manager, offset, rotation);
            }
            id = left.get();
            p = StartSizeIndex.probe(manager, id);
        } catch (LinkageError | RuntimeException e) {
            // A failure in the index must never abort generation; the game's computation answers.
            return original.call(manager, offset, rotation);
        }
        // A null probe means the index has nothing for this id; the game's computation answers.
        if (p == null) return original.call(manager, offset, rotation);

        // With a record the answer comes from the index; the supplier lets answer() fall back to
        // the game's computation.
        if (p.entry() != null) {
            return StartSizeIndex.answer(p, offset, rotation,
                    () -> original.call(manager, offset, rotation));
        }

        // No record: the game's answer, then learn the size for the index.
        BoundingBox box = original.call(manager, offset, rotation);
        try {
            // learn() runs after the game's computation, which has loaded the template, so its
            // size is now known.
            StartSizeIndex.learn(manager, id, p);
        } catch (LinkageError | RuntimeException ignored) {
            // The answer above is already the game's; learning is best-effort.
        }
        return box;
    }
}
