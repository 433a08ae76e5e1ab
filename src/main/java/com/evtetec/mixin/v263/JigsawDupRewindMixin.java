/*
 * Hooks JigsawPlacement$Placer.tryPlacingChildren so a JigsawDupRewind.State can follow the loop
 * and supply rotation lists. Each element returned by the second Iterator.next call in that method
 * is passed to the State, together with the iterator and the current pieces list. The State is
 * created lazily per Placer. The first Rotation.getShuffled call is then handed to that State
 * along with the original operation. Until an element has been seen, the shuffle comes straight
 * from the original call.
 */
package com.evtetec.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.v263.JigsawDupRewind;

import java.util.Iterator;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/world/level/levelgen/structure/pools/JigsawPlacement$Placer")
public abstract class JigsawDupRewindMixin {
    @Shadow
    @Final
    private StructureTemplateManager structureTemplateManager;

    @Shadow
    @Final
    private List<?> pieces;

    @Unique
    private JigsawDupRewind.State evteTec$dup;

    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(value = "INVOKE", target = "Ljava/util/Iterator;next()Ljava/lang/Object;", ordinal = 1),
            require = 0
    )
    private Object evteTec$next(Iterator<?> iterator, Operation<Object> original) {
        // The element is fetched through the original call and returned unchanged, so the loop
        // sees the same values; the State only observes them.
        Object element = original.call(iterator);
        JigsawDupRewind.State dup = evteTec$dup;
        if (dup == null) {
            // Created once per Placer instance and reused on every later call.
            dup = evteTec$dup = new JigsawDupRewind.State();
        }
        dup.next(iterator, element, pieces);
        return element;
    }

    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Rotation;getShuffled(Lnet/minecraft/util/RandomSource;)Ljava/util/List;", ordinal = 0),
            require = 0
    )
    private List<Rotation> evteTec$rotations(RandomSource random, Operation<List<Rotation>> original) {
        JigsawDupRewind.State dup = evteTec$dup;
        // No State yet means no element has been observed, so the normal shuffle is used.
        if (dup == null) {
            return original.call(random);
        }
        return dup.rotations(random, structureTemplateManager, pieces, original);
    }
}
