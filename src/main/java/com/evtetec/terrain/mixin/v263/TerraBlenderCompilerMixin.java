package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.TerraBlenderSeqPrune;

import java.util.Map;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Sequence prune inside TerraBlender's {@code MaterialRuleCompiler}: each rule compile is handed to
 * {@link TerraBlenderSeqPrune#compile} together with the compiler's context, its cache of compiled rules,
 * the compiler itself for recursion and the stock compile as fallback. The target is optional ({@code @Pseudo}),
 * so the mixin is skipped when the class is absent.
 */
@Pseudo
@Mixin(targets = "terrablender/worldgen/surface/MaterialRuleCompiler")
public abstract class TerraBlenderCompilerMixin {
    /**
     * The compiler's own context is passed on, so pruned compiles see the same context as stock
     * ones.
     */
    @Shadow @Final private MaterialRuleContext context;
    /**
     * Passed through so the pruner can share the compiler's cache of compiled rules.
     */
    @Shadow @Final private Map<MaterialRule, RuleEvaluator> compiled;

    /**
     * Recursing through this method re-enters the wrapper, so nested rules are pruned too.
     */
    @Shadow
    public abstract RuleEvaluator compile(MaterialRule materialRule);

    @WrapMethod(
            method = "compile(Lnet/minecraft/world/level/levelgen/material/rule/MaterialRule;)Lnet/minecraft/world/level/levelgen/material/rule/RuleEvaluator;",
            require = 0)
    private RuleEvaluator evteTec$compile(MaterialRule materialRule, Operation<RuleEvaluator> original) {
        // The stock compile is deferred, so it runs only when the pruner falls back to it.
        return TerraBlenderSeqPrune.compile(materialRule, this.context, this.compiled, this::compile, () -> original.call(materialRule));
    }
}
