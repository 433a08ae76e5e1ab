package com.evtetec.mixin;

import com.evtetec.opt.NbtKeyFilter;
import com.evtetec.opt.NbtPredicateKeys;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.advancements.predicates.NbtPredicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The entity save of an NBT predicate writes only the keys its pattern looks at: the pattern's
 * top-level keys are pushed around matches, and the save inside takes them.
 */
@Mixin(NbtPredicate.class)
public abstract class NbtPredicateKeysMixin {

    @WrapMethod(method = "matches(Lnet/minecraft/world/entity/Entity;)Z", require = 0)
    private boolean evteTec$pushPatternKeys(Entity entity, Operation<Boolean> original) {
        // Only the pattern's top-level keys are pushed.
        CompoundTag pattern = ((NbtPredicate) (Object) this).tag();
        // A nested pattern needs the whole save: its scope is marked unfiltered.
        if (NbtKeyFilter.isComplexOrNested(pattern)) {
            NbtPredicateKeys.pushUnfiltered();
        } else {
            NbtPredicateKeys.push(pattern.keySet());
        }
        // The pop is in finally, so the stack stays balanced even when matching throws.
        try {
            return original.call(entity);
        } finally {
            NbtPredicateKeys.pop();
        }
    }

    @WrapOperation(method = "getEntityTagForMatching",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;saveWithoutId(Lnet/minecraft/world/level/storage/ValueOutput;)V"),
            require = 0)
    private static void evteTec$saveNeededKeys(Entity entity, ValueOutput out, Operation<Void> original) {
        // getEntityTagForMatching is static and has no parameter for the keys, so they arrive
        // through the scope pushed by matches.
        NbtPredicateKeys.saveFor(entity, out, NbtPredicateKeys.take(), original);
    }
}
