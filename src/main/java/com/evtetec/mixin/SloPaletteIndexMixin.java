package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.opt.TemplateLoadFast;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the linear palette indexOf in the constructor with an identity-map lookup that is kept
 * in step with the palette's add() calls.
 */
@Pseudo
@Mixin(targets = "telepathicgrunt/structure_layout_optimizer/utils/PalettedStructureBlockInfoList", remap = false)
public abstract class SloPaletteIndexMixin {

    /**
     * Maps palette entries by identity, not equals(), to their position in evteTec$list; it
     * lives only during one constructor run.
     */
    @Unique private IdentityHashMap<Object, Integer> evteTec$idx;
    @Unique private List<?> evteTec$list;

    @WrapOperation(method = "<init>(Ljava/util/List;Ljava/util/function/Predicate;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"),
            require = 0, remap = false)
    private int evteTec$stateIndex(List<Object> list, Object state, Operation<Integer> original) {
        // With the fast path off, or for a null state, the lookup is always the original indexOf.
        if (!TemplateLoadFast.sloActive() || state == null) {
            return original.call(list, state);
        }
        IdentityHashMap<Object, Integer> m = this.evteTec$idx;
        if (m == null) {
            // Start mapping only from an empty list so the mapped indices match list positions;
            // a non-empty list falls back to the linear scan.
            if (!list.isEmpty()) return original.call(list, state);
            m = new IdentityHashMap<>();
            this.evteTec$idx = m;
            this.evteTec$list = list;
        } else if (this.evteTec$list != list) {
            return original.call(list, state);
        }
        Integer found = m.get(state);
        // A missing entry gives -1, the same value indexOf returns.
        int fast = found == null ? -1 : found;

        long seq = TemplateLoadFast.sloSeq();
        TemplateLoadFast.SLO_CALLS.increment();
        // When sloVerify asks for it, the real indexOf answers and is compared with the fast one.
        fast = TemplateLoadFast.sloPlanted(seq, fast);
        // On a verify pass the real indexOf result is returned even if it differs from the fast
        // one.
        if (TemplateLoadFast.sloVerify(seq)) {
            int real = original.call(list, state);
            TemplateLoadFast.sloCheck(real, fast, seq);
            return real;
        }
        return fast;
    }

    // Mirrors the first add() in the constructor into the index map (index = position in the list).
    @WrapOperation(method = "<init>(Ljava/util/List;Ljava/util/function/Predicate;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z", ordinal = 0),
            require = 0, remap = false)
    private boolean evteTec$stateAdd(List<Object> list, Object state, Operation<Boolean> original) {
        boolean r = original.call(list, state);
        IdentityHashMap<Object, Integer> m = this.evteTec$idx;
        // size() - 1 is the position the added element just took, so a list of 3 after the add
        // maps it to 2.
        if (m != null && this.evteTec$list == list) m.put(state, list.size() - 1);
        return r;
    }

    /**
     * Clears the map and list reference at RETURN so the instance keeps no references after
     * construction.
     */
    @Inject(method = "<init>(Ljava/util/List;Ljava/util/function/Predicate;)V", at = @At("RETURN"),
            require = 0, remap = false)
    private void evteTec$done(List<?> blocks, Predicate<?> filter, CallbackInfo ci) {
        this.evteTec$idx = null;
        this.evteTec$list = null;
    }
}
