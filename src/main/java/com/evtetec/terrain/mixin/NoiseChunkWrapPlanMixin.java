package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.terrain.NoiseWrapPlan;
import com.evtetec.terrain.NoiseWrapReferee;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs the noise chunk's wrapping passes through a compiled {@link NoiseWrapPlan}.
 *
 * <ul>
 *   <li>wrapRouter replaces the constructor's {@code router.mapAll(visitor)} with the router
 *       built from the plan's executed slots, or hands it to {@link NoiseWrapReferee} when the
 *       plan asks for verification. On a failure the lists are trimmed back and the game's own
 *       pass runs.</li>
 *   <li>wrapFull builds {@code cacheAllInCell(add(wrappedFinal, beardifier))} directly when the
 *       density has the standard full-density shape, and otherwise runs the game's own
 *       {@code mapAll}.</li>
 *   <li>cachedClimateSampler builds the sampler from the wrapped router's climate functions
 *       when the router is the one the plan executed for, verified by the referee when the
 *       plan asks for it.</li>
 * </ul>
 *
 * The executed slots are published to the chunk's {@code wrapped} map through
 * {@link NoiseWrapPlan#syncWrapped} before any fallback or external wrap reads it.
 *
 * Every injection is {@code require = 0}: when a target no longer matches, the injection does
 * not apply and the game runs its own logic.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkWrapPlanMixin {

    @Shadow
    @Final
    private Blender blender;

    @Shadow
    @Final
    private DensityFunctions.BeardifierOrMarker beardifier;

    @Shadow
    @Final
    private Map<DensityFunction, DensityFunction> wrapped;

    @Shadow
    @Final
    private List<?> interpolators;

    @Shadow
    @Final
    private List<?> cellCaches;

    @Invoker("wrapNew")
    abstract DensityFunction evteTec$wrapNew(DensityFunction density);

    // State of the executed plan, set by wrapRouter.
    @Unique
    private NoiseRouter evteTec$sourceRouter;
    @Unique
    private NoiseRouter evteTec$wrappedRouter;
    @Unique
    private NoiseWrapPlan evteTec$plan;
    @Unique
    private DensityFunction[] evteTec$slots;

    // Objects built by the full-density shortcut, passed on to syncWrapped.
    @Unique
    private DensityFunction evteTec$fullAdded;
    @Unique
    private DensityFunction evteTec$fullCache;

    // Handoff from wrapRouter's verify to wrapFull.
    @Unique
    private DensityFunction evteTec$refFinalForVerify;

    // Mode flags.
    @Unique
    private boolean evteTec$planUsed;
    @Unique
    private boolean evteTec$wrappedSynced;
    @Unique
    private boolean evteTec$verifyFull;

    /**
     * Removes from the end down to targetSize, so each remove is at the last index and no element
     * shifts; a list already at or below targetSize is left unchanged.
     */
    @Unique
    private static void evteTec$trimList(List<?> list, int targetSize) {
        for (int i = list.size() - 1; i >= targetSize; i--) {
            list.remove(i);
        }
    }

    /**
     * Publish the executed slots to the chunk's {@code wrapped} map. Marks the chunk as synced
     * first, so it runs at most once; a failure switches the plan off.
     */
    @Unique
    private void evteTec$syncWrapped() {
        // Set before the null check and the try, so a chunk with no plan or a failing sync is
        // still marked synced and never retries the publish.
        evteTec$wrappedSynced = true;
        NoiseWrapPlan p = evteTec$plan;
        DensityFunction[] s = evteTec$slots;
        if (p == null || s == null) {
            return;
        }
        try {
            p.syncWrapped(this.wrapped, s, evteTec$fullAdded, evteTec$fullCache);
        } catch (Throwable t) {
            // A sync failure goes to failOpen; the wrapped map may then hold only part of the
            // slots.
            NoiseWrapPlan.failOpen("syncWrapped threw", t);
        }
    }

    // =====================================================================
    //  Router pass.
    // =====================================================================

    /**
     * Replaces the constructor's {@code router.mapAll(visitor)}. The plan is only used for a
     * chunk with an empty blender; any other chunk runs the game's own pass.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"),
            require = 0)
    private NoiseRouter evteTec$wrapRouter(NoiseRouter router, DensityFunction.Visitor visitor,
            Operation<NoiseRouter> original) {
        if (!NoiseWrapPlan.usable()) {
            return original.call(router, visitor);
        }
        // A null blender is treated like a non-empty one, so the plan runs only when the blender
        // exists and reports empty.
        if (this.blender == null || !this.blender.isEmpty()) {
            // missing or non-empty blender: this chunk plays vanilla
            NoiseWrapPlan.FALLBACKS_BLENDER.increment();
            return original.call(router, visitor);
        }
        NoiseWrapPlan plan = NoiseWrapPlan.getOrCompile(router);
        if (plan == null || !plan.usable) {
            return original.call(router, visitor);
        }
        // Verification runs through the referee instead of execute, so none of the plan's own
        // state below is set and planUsed stays false for this chunk.
        if (plan.needsVerify(this.beardifier)) {
            NoiseRouter ref = NoiseWrapReferee.verifyRouter(plan, router, visitor, original,
                    this::evteTec$wrapNew, this.interpolators, this.cellCaches, this.wrapped);
            // arm wrapFull's verification only while the plan is still usable
            if (plan.usable) {
                evteTec$verifyFull = true;
                evteTec$plan = plan;
                evteTec$refFinalForVerify = ref.finalDensity();
            }
            return ref;
        }
        // List sizes taken before execute, so a throw can trim back exactly what execute and
        // wrapNew appended.
        int interpBase = this.interpolators.size();
        int cacheBase = this.cellCaches.size();
        try {
            DensityFunction[] slots = plan.execute(this::evteTec$wrapNew);
            NoiseRouter built = plan.buildRouter(slots);
            // All plan fields are set only after both execute and buildRouter succeed, so a throw
            // in either leaves them unset.
            evteTec$sourceRouter = router;
            evteTec$plan = plan;
            evteTec$slots = slots;
            evteTec$wrappedRouter = built;
            evteTec$planUsed = true;
            NoiseWrapPlan.EXEC_HITS.increment();
            return built;
        } catch (Throwable t) {
            // drop whatever the failed execute registered, then run the game's own pass
            evteTec$trimList(this.interpolators, interpBase);
            evteTec$trimList(this.cellCaches, cacheBase);
            // Cleared so wrapFull, the climate sampler and the external wrap hook treat the chunk
            // as never having used the plan.
            evteTec$sourceRouter = null;
            evteTec$plan = null;
            evteTec$slots = null;
            evteTec$wrappedRouter = null;
            evteTec$planUsed = false;
            NoiseWrapPlan.failOpen("wrapRouter execute threw", t);
            return original.call(router, visitor);
        }
    }

    // =====================================================================
    //  Full-density pass.
    // =====================================================================

    /**
     * Replaces the constructor's {@code DensityFunction.mapAll(visitor)} calls. Runs the
     * referee's full-density check when wrapRouter armed it; otherwise, when the plan ran and
     * the density has the standard full-density shape, builds the cached add directly.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"),
            require = 0)
    private DensityFunction evteTec$wrapFull(DensityFunction fn, DensityFunction.Visitor visitor,
            Operation<DensityFunction> original) {
        // The flag is cleared on first use, so only the first DensityFunction.mapAll call after a
        // verifying wrapRouter goes to the referee.
        if (evteTec$verifyFull) {
            evteTec$verifyFull = false;
            NoiseWrapPlan p = evteTec$plan;
            return (p == null || !p.usable)
                    ? original.call(fn, visitor)
                    : NoiseWrapReferee.verifyFull(p, fn, evteTec$refFinalForVerify, this.beardifier,
                            visitor, original, this::evteTec$wrapNew, this.interpolators, this.cellCaches);
        }

        // The shortcut needs both this chunk's executed plan and the plan still being globally
        // usable; failOpen elsewhere may turn the latter off.
        if (evteTec$planUsed && NoiseWrapPlan.usable()) {
            int interpBase = this.interpolators.size();
            int cacheBase = this.cellCaches.size();
            try {
                // Only the standard shape can be rebuilt as add plus cell cache; any other density
                // falls through to the game's own mapAll.
                if (NoiseWrapPlan.isStandardFullDensity(fn, evteTec$wrappedRouter.finalDensity())) {
                    // add the chunk's beardifier to the already wrapped final density
                    DensityFunction added = DensityFunctions.add(evteTec$wrappedRouter.finalDensity(), this.beardifier);
                    // wrapNew registers the cell cache in the chunk's lists itself
                    DensityFunction cached = evteTec$wrapNew(DensityFunctions.cacheAllInCell(added));
                    // Kept so syncWrapped can publish these objects to the wrapped map alongside
                    // the slots.
                    evteTec$fullAdded = added;
                    evteTec$fullCache = cached;
                    NoiseWrapPlan.FULL_DENSITY_SHORTCUTS.increment();
                    return cached;
                }
            } catch (Throwable t) {
                // drop anything the shortcut registered, then run the game's own pass
                evteTec$trimList(this.interpolators, interpBase);
                evteTec$trimList(this.cellCaches, cacheBase);
                // After the trim the chunk's lists match their state before the shortcut, so the
                // game's own pass below starts clean.
                NoiseWrapPlan.failOpen("wrapFull shortcut threw", t);
            }
        }

        // The plan ran but its slots are not published yet: publish them before the game's
        // own pass reads the wrapped map.
        if (evteTec$planUsed && !evteTec$wrappedSynced) {
            // The game's mapAll goes through the wrapped map; without this sync it would wrap the
            // source functions a second time.
            evteTec$syncWrapped();
        }

        return original.call(fn, visitor);
    }

    // =====================================================================
    //  Climate sampler.
    // =====================================================================

    /**
     * Builds the climate sampler from the wrapped router's climate functions when the router
     * is the one the plan executed for. When the plan asks for it the result is checked by the
     * referee; any failure falls back to the game's own construction.
     */
    @WrapMethod(method = "cachedClimateSampler(Lnet/minecraft/world/level/levelgen/NoiseRouter;Ljava/util/List;)Lnet/minecraft/world/level/biome/Climate$Sampler;", require = 0)
    private Climate.Sampler evteTec$cachedClimateSampler(NoiseRouter router,
            List<Climate.ParameterPoint> spawnTarget, Operation<Climate.Sampler> original) {
        // The identity check keeps the shortcut for the exact router the plan executed for; any
        // other router takes the game's path.
        if (evteTec$planUsed && NoiseWrapPlan.usable()
                && router == evteTec$sourceRouter
                && evteTec$plan != null && evteTec$plan.usable) {
            try {
                NoiseRouter wr = evteTec$wrappedRouter;
                // Uses the wrapped router's six climate functions directly, with no further wrap
                // call, so it does not touch the wrapped map.
                Climate.Sampler fast = new Climate.Sampler(
                        wr.temperature(), wr.vegetation(), wr.continents(),
                        wr.erosion(), wr.depth(), wr.ridges(), spawnTarget);
                if (evteTec$plan.needsClimateVerify()) {
                    // the reference construction reads the wrapped map, so publish first
                    if (!evteTec$wrappedSynced) {
                        evteTec$syncWrapped();
                    }
                    return NoiseWrapReferee.verifyClimate(evteTec$plan, fast, router, spawnTarget,
                            original, this.interpolators, this.cellCaches);
                }
                NoiseWrapPlan.CLIMATE_SHORTCUTS.increment();
                return fast;
            } catch (Throwable t) {
                // After a failure the sync below still runs before the game's own construction.
                NoiseWrapPlan.failOpen("cachedClimateSampler threw", t);
            }
        }
        if (evteTec$planUsed && !evteTec$wrappedSynced) {
            // the game's construction reads the wrapped map, so publish the executed slots first
            evteTec$syncWrapped();
        }
        return original.call(router, spawnTarget);
    }

    // =====================================================================
    //  External wrap entry.
    // =====================================================================

    /**
     * Any other call to {@code wrap} reads the chunk's wrapped map, so the executed slots are
     * published before it runs.
     */
    @Inject(method = "wrap(Lnet/minecraft/world/level/levelgen/DensityFunction;)Lnet/minecraft/world/level/levelgen/DensityFunction;",
            at = @At("HEAD"), require = 0)
    private void evteTec$onExternalWrap(DensityFunction fn, CallbackInfoReturnable<DensityFunction> cir) {
        // Any external wrap reads the wrapped map, so the executed slots are published at most
        // once, before the first such call.
        if (evteTec$planUsed && !evteTec$wrappedSynced) {
            NoiseWrapPlan.FALLBACKS_EXTERNAL_WRAP.increment();
            evteTec$syncWrapped();
        }
    }

}
