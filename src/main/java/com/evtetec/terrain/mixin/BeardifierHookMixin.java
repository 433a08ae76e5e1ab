package com.evtetec.terrain.mixin;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.BeardifierViewsHolder;
import com.evtetec.terrain.C2meHook;
import com.evtetec.terrain.CandidateViews;
import com.evtetec.terrain.MoogsBeardifierPruner;
import com.evtetec.terrain.TerrainOpt;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Narrows the {@link Beardifier}'s piece and junction sets per sample position through its
 * {@link CandidateViews}, handing the narrowed arrays to {@link C2meHook}. A sampled self-check
 * compares the narrowed value with the unfiltered one and switches the filter off on any
 * mismatch or error. Also prunes Moog structure candidates once the Beardifier is built and
 * cancels the Moog density call when none remain.
 */
@Mixin(value = Beardifier.class, priority = 5000)
public abstract class BeardifierHookMixin implements BeardifierViewsHolder {

    /**
     * Null until set through the holder interface; compute then runs with the unnarrowed sets.
     */
    @Unique
    private CandidateViews evteTec$views;
    // Set when MoogsBeardifierPruner emptied the Moog candidate set; the Moog density call is then cancelled.
    @Unique private boolean evteTec$moogsEmpty = false;

    @Override public CandidateViews evteTec$views() { return evteTec$views; }
    @Override public void evteTec$setViews(CandidateViews v) { evteTec$views = v; }
    @Override public boolean evteTec$isMoogsEmpty() { return evteTec$moogsEmpty; }
    @Override public void evteTec$setMoogsEmpty(boolean b) { evteTec$moogsEmpty = b; }

    @Unique private static final boolean evteTec$CHECK_ALL =
            Boolean.getBoolean("structure_omg_optimization.terrain.d1_check_all");
    /** Remaining number of sampled self-checks. */
    @Unique private static final AtomicLong evteTec$SELFCHECK = new AtomicLong(200L);
    /**
     * Once true it stays true for the rest of the run in every Beardifier, since it is static and
     * never cleared.
     */
    @Unique private static volatile boolean evteTec$off;

    /**
     * Inside the candidate bounds, updates the narrowed arrays for this sample (after a self-check
     * while any remain or when verification is on); when the filter is off or disabled, restores the
     * full sets. The context itself is always returned unchanged.
     */
    @ModifyVariable(method = "compute", at = @At("HEAD"), argsOnly = true, require = 0)
    private DensityFunction.FunctionContext evteTec$narrow(DensityFunction.FunctionContext ctx) {
        CandidateViews v = this.evteTec$views;
        // Skipped while verifying, because the self-check calls compute on this object again and
        // must not re-narrow.
        if (v == null || v.verifying()) return ctx;
        int bx = ctx.blockX(), bz = ctx.blockZ();
        // Positions outside the candidate box keep whatever arrays are set.
        if (bx < v.bMinX || bx > v.bMaxX || bz < v.bMinZ || bz > v.bMaxZ) return ctx;
        int by = ctx.blockY();
        if (by < v.bMinY || by > v.bMaxY) return ctx;
        // Restored on every in-bounds call so arrays narrowed before the switch-off are not
        // reused.
        if (evteTec$off || !OmgOpt.terrainBeardifier) {
            // latched off / disabled → revert to full so a stale array can't persist.
            this.evteTec$restoreFull(v);
            return ctx;
        }
        try {
            // Each call consumes one of the 200 self-checks until they run out, unless
            // terrainVerify keeps checking every call.
            if (OmgOpt.terrainVerify || evteTec$SELFCHECK.get() > 0) {
                if (!this.evteTec$selfCheck(ctx, v)) return ctx; // full sets restored in finally
            }
            v.updateForSample((Beardifier) (Object) this, bx, by, bz,
                    evteTec$CHECK_ALL, OmgOpt.terrainVerify);
        } catch (RuntimeException | LinkageError t) {
            TerrainOpt.failOpen("Beardifier hook prepare", t); evteTec$off = true;
            // Clearing the views and resetting C2ME arrays on failure makes later calls see the
            // full sets.
            v.clear(); C2meHook.reset((Beardifier) (Object) this); v.setC2meArraysValid(false);
        }
        return ctx;
    }

    /**
     * Clears the narrowed views and, if narrowed C2ME arrays are currently set, resets them.
     */
    @Unique
    private void evteTec$restoreFull(CandidateViews v) {
        v.clear();
        // Reset only when narrowed arrays were installed, so the common path skips the C2ME call.
        if (v.c2meArraysValid()) { C2meHook.reset((Beardifier) (Object) this); v.setC2meArraysValid(false); }
    }

    /**
     * Computes the value once with the full arrays and once with the arrays narrowed to this position
     * and compares them bit for bit. On a mismatch or error the filter is switched off for the run and
     * false is returned.
     */
    @Unique
    private boolean evteTec$selfCheck(DensityFunction.FunctionContext ctx, CandidateViews v) {
        // Decremented before the check, so the count drops even when the check throws.
        evteTec$SELFCHECK.decrementAndGet();
        Beardifier self = (Beardifier) (Object) this;
        // Makes the nested compute calls below return at once from the narrowing hook.
        v.setVerifying(true);
        try {
            v.clear(); // full sets for the reference value
            C2meHook.setArrays(self, v.fullRigidArray(), v.fullJunctionArray());
            double reference = self.compute(ctx);
            v.prepare(ctx.blockX(), ctx.blockY(), ctx.blockZ());
            C2meHook.setArrays(self, v.currentRigidArray(), v.currentJunctionArray());
            double out = self.compute(ctx);
            TerrainOpt.VERIFY_CALLS.increment();
            // Raw bit comparison also treats different NaN bit patterns and the signs of zero as a
            // mismatch.
            if (Double.doubleToRawLongBits(reference) == Double.doubleToRawLongBits(out)) return true;
            TerrainOpt.VERIFY_MISMATCHES.increment();
            EvteTecOptimization.LOGGER.error(
                    "TerrainOpt: hook-compatible Beardifier filter DIFFERS from the unfiltered value at {},{},{} ({} against {}); the filter is switched OFF for this run",
                    ctx.blockX(), ctx.blockY(), ctx.blockZ(), out, reference);
            evteTec$off = true; C2meHook.reset(self); return false;
        } catch (RuntimeException | LinkageError t) {
            TerrainOpt.failOpen("Beardifier hook self-check", t); evteTec$off = true;
            C2meHook.reset(self); return false;
        } finally {
            // Runs on every exit, so the views are always cleared after a check; the caller's
            // updateForSample then rebuilds them.
            v.setVerifying(false); v.clear();
            // mark the C2ME arrays stale so the next narrowed prepare rebuilds them
            v.setC2meArraysValid(false);
        }
    }

    // Prunes the Moog structure candidates of a freshly built Beardifier and records whether none remain.
    @Inject(method = "forStructuresInChunk(Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/level/levelgen/Beardifier;",
            at = @At("RETURN"), require = 0)
    private static void evteTec$pruneMoogs(StructureManager structureManager, ChunkPos chunkPos,
                                                CallbackInfoReturnable<Beardifier> cir) {
        Beardifier b = cir.getReturnValue();
        // Runs after every build, so the flag tracks the candidates of this Beardifier only.
        boolean empty = MoogsBeardifierPruner.prune(b);
        if (b instanceof BeardifierViewsHolder holder) holder.evteTec$setMoogsEmpty(empty);
    }

    /**
     * Cancels the Moog density call when its candidate set was emptied at build time.
     */
    @Inject(method = "moogs_structures_calculateDensity",
            at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private void evteTec$cancelMoogsIfEmpty(DensityFunction.FunctionContext ctx,
                                                 CallbackInfoReturnable<Double> cir) {
        // Cancelling leaves the callback's return value unset, so the Moog density is not added.
        if (this.evteTec$moogsEmpty) cir.cancel();
    }
}
