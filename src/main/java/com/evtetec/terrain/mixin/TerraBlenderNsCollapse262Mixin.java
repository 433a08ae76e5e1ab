/*
 * Short-circuits TerraBlender's namespaced surface rule source. Before apply runs, the source, its
 * base rule, its map of namespaced sources and the context are handed to
 * TerraBlenderNsCollapse262.applyReentrySafe. A non-null result becomes the return value and the
 * original body is skipped. Null lets the original apply run unchanged.
 */
package com.evtetec.terrain.mixin;

import com.evtetec.terrain.TerraBlenderNsCollapse262;

import java.util.Map;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks TerraBlender's {@code NamespacedSurfaceRuleSource#apply}: when
 * {@link TerraBlenderNsCollapse262} yields a rule for the base and namespaced sources, that rule
 * is returned instead of running the original method.
 */
@Pseudo
@Mixin(targets = "terrablender/worldgen/surface/NamespacedSurfaceRuleSource")
public abstract class TerraBlenderNsCollapse262Mixin {

    /**
     * Shadowed fields of the target class, read so they can be passed along with the source
     * itself.
     */
    @Shadow @Final private SurfaceRules.RuleSource base;
    @Shadow @Final private Map<String, SurfaceRules.RuleSource> sources;

    @Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$collapseApply(@Coerce Object ctx,
                                            CallbackInfoReturnable<Object> cir) {
        // this is cast through Object because the mixin class does not itself declare the
        // RuleSource type.
        Object fast = TerraBlenderNsCollapse262.applyReentrySafe(
                (SurfaceRules.RuleSource) (Object) this, base, sources, ctx);
        // Null means no collapsed rule, so apply proceeds normally.
        if (fast != null) {
            cir.setReturnValue(fast);
        }
    }
}
