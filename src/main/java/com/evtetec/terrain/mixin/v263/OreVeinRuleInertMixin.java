package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.v263.RulePrune;
import com.evtetec.terrain.v263.VeinRuleSupport;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.OreVeinRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Compiles an {@link OreVeinRule} through {@link VeinRuleSupport}, which may replace an inert
 * rule with {@link VeinRuleSupport#INERT}. When verification is on, an inert result is checked
 * against vanilla's compiled rule and vanilla's is kept on disagreement. Any failure, or no
 * result, falls back to vanilla's compile.
 */
@Mixin(OreVeinRule.class)
public abstract class OreVeinRuleInertMixin {

    @WrapMethod(method = "compile", require = 0)
    private RuleEvaluator evteTec$compile(MaterialRuleContext context, Operation<RuleEvaluator> original) {
        // Vanilla mode skips the custom compile and its try entirely.
        if (RulePrune.vanillaMode()) {
            return original.call(context);
        }
        try {
            OreVeinRule self = (OreVeinRule) (Object) this;
            // Requires the context to carry the MaterialRuleContextAccess mixin; a failed cast is
            // caught below and falls back.
            MaterialRuleContextAccess access = (MaterialRuleContextAccess) context;
            RuleEvaluator mine = VeinRuleSupport.compile(
                    context, access.evteTec$densitySamplers(),
                    access.evteTec$expectedVolume(), self.density(), self.richness(),
                    self.fillerGap(), self.oreBlock(), self.rawOreBlock(),
                    self.fillerBlock(), self.rawOreChance(),
                    context.getOrCreateRandomFactory(Identifier.withDefaultNamespace("ore")));
            if (mine == VeinRuleSupport.INERT && VeinRuleSupport.shouldVerify()) {
                // The vanilla rule is compiled only when an inert result needs checking.
                RuleEvaluator vanilla = original.call(context);
                if (!VeinRuleSupport.verifyInert(access, context, access.evteTec$expectedVolume(), vanilla)) {
                    return vanilla;
                }
            }
            // A null result means not handled, falling through to vanilla compile.
            if (mine != null) {
                return mine;
            }
        } catch (Throwable t) {
            TerrainOpt.failOpen("ore-vein rule skip", t);
        }
        // Reached on null or failure; in the failure case the original may run a second time if it
        // had already been called for verification.
        return original.call(context);
    }
}
