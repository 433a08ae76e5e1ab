/*
 * Hooks two calls inside JigsawPlacement's Placer.tryPlacingChildren and hands both to a
 * per-Placer JigsawDupRewind.State. Each value from the method's second Iterator.next call is
 * passed to the state, along with the iterator and the f_210319_ list, and then returned
 * unchanged. The first Rotation.getShuffled call is routed through the state with the template
 * manager, the list and the original operation. Until a next has been seen there is no state, so
 * the original shuffle runs as is.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.JigsawDupRewind;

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

@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class JigsawDupRewindMixin {
    @Shadow @Final private StructureTemplateManager f_227256_;
    @Shadow @Final private List<?> f_210319_;

    /**
     * Created by the first intercepted next and kept for the Placer's lifetime.
     */
    @Unique private JigsawDupRewind.State evteTec$dup;

    @WrapOperation(
        method = "tryPlacingChildren",
        at = @At(value = "INVOKE", target = "Ljava/util/Iterator;next()Ljava/lang/Object;", ordinal = 1),
        require = 0)
    private Object evteTec$next(Iterator<?> it, Operation<Object> original) {
        Object c = original.call(it);
        JigsawDupRewind.State s = evteTec$dup;
        // The state is created before s.next runs, so the first element is recorded too.
        if (s == null) s = evteTec$dup = new JigsawDupRewind.State();
        s.next(it, c, f_210319_);
        return c;
    }

    @WrapOperation(
        method = "tryPlacingChildren",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Rotation;getShuffled(Lnet/minecraft/util/RandomSource;)Ljava/util/List;", ordinal = 0),
        require = 0)
    private List<Rotation> evteTec$rotations(RandomSource random, Operation<List<Rotation>> original) {
        JigsawDupRewind.State s = evteTec$dup;
        return s == null ? original.call(random)
            : s.rotations(random, f_227256_, f_210319_, original);
    }
}
