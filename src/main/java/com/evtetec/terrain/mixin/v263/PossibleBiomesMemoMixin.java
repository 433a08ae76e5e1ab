package com.evtetec.terrain.mixin.v263;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.terrain.v263.PossibleBiomesMemo;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Memoizes {@code BiomeSource.possibleBiomes()} against the identity of the source's
 * {@code possibleBiomes} supplier, so repeated calls do not recollect the set.
 * {@link PossibleBiomesMemo} decides whether the memo is usable, what to remember and what a
 * hit returns.
 */
@Mixin(BiomeSource.class)
public abstract class PossibleBiomesMemoMixin {

    @Shadow @Final private Supplier<Set<Holder<Biome>>> possibleBiomes;

    /**
     * Array is published as a whole via the volatile field, so readers never see a supplier paired
     * with another supplier's set.
     */
    @Unique private volatile Object[] evteTec$memo; // { supplierIdentity, Set<Holder<Biome>> }

    @WrapMethod(method = "possibleBiomes()Ljava/util/Set;", require = 0)
    private Set<Holder<Biome>> evteTec$possibleBiomes(Operation<Set<Holder<Biome>>> original) {
        // When unusable the memo is neither read nor written.
        if (!PossibleBiomesMemo.usable()) {
            return original.call();
        }
        Supplier<Set<Holder<Biome>>> current = this.possibleBiomes;
        Object[] memo = this.evteTec$memo;
        // Compared by reference: a replaced supplier, even an equal one, misses and recomputes.
        if (memo != null && memo[0] == current) {
            return PossibleBiomesMemo.onHit((Set<Holder<Biome>>) memo[1],
                    () -> original.call());
        }
        Set<Holder<Biome>> fresh = original.call();
        // Racing misses both store; the last write wins with a matching pair.
        this.evteTec$memo = new Object[]{ current, PossibleBiomesMemo.toRemember(fresh) };
        return fresh;
    }
}
