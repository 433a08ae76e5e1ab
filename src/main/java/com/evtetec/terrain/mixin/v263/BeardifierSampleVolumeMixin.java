/*
 * On first use, each Beardifier chooses one of three paths: a fast Beardifier263 plan that
 * replaces sampleVolume, candidate views swapped in for the pieces and junctions lists and
 * narrowed before each sampleValueUnchecked, or plain vanilla. The choice is cached per instance,
 * while a static switch can force vanilla for all instances. A RETURN hook compares filtered
 * volumes with full sampling during self-check or verify mode; any difference or error sets that
 * switch.
 */
package com.evtetec.terrain.mixin.v263;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.DiagCounters;
import com.evtetec.opt.OmgOpt;
import com.evtetec.opt.RefereeDiet;
import com.evtetec.terrain.BeardifierMembers;
import com.evtetec.terrain.C2meHook;
import com.evtetec.terrain.CandidateViews;
import com.evtetec.terrain.MoogsBeardifierPruner;
import com.evtetec.terrain.TerrainOpt;
import com.evtetec.terrain.v263.Beardifier263;
import com.evtetec.terrain.v263.BeardifierAudit;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beardifier column filter: either a fast {@link Beardifier263} plan replaces the volume sampling,
 * or hook-compatible {@link CandidateViews} narrow the pieces per sample. Volumes are checked
 * against the game's own sampling for a while (or always in verify mode), and a difference
 * switches the filter off.
 */
@Mixin(Beardifier.class)
public abstract class BeardifierSampleVolumeMixin {

    @Shadow @Final @Mutable private List<Beardifier.Rigid> pieces;
    @Shadow @Final @Mutable private List<JigsawJunction> junctions;
    @Shadow @Final private @Nullable BoundingBox affectedBox;

    @Shadow public abstract void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume);

    // 0 = not decided yet, 1 = fast plan, 2 = hook-compatible views, 3 = vanilla.
    @Unique private int evteTec$mode;
    @Unique private Beardifier263 evteTec$plan;
    /**
     * Built from the real lists in mode 2; its views then stand in for pieces and junctions.
     */
    @Unique private CandidateViews evteTec$views;
    /**
     * Self-check volumes still to compare, shared by all instances. While it is positive, the fast
     * path stands aside so vanilla fills the buffer for comparison.
     */
    @Unique private static final AtomicLong evteTec$SELFCHECK = new AtomicLong(RefereeDiet.first(300L, 12L));
    /**
     * Static, so one mismatch or verify error forces mode 3 on every Beardifier for the rest of
     * the run.
     */
    @Unique private static volatile boolean evteTec$globalOff;
    // Diagnostic switch: turns off the per-sample narrowing.
    @Unique private static final boolean evteTec$NO_NARROW =
            Boolean.getBoolean("structure_omg_optimization.terrain.beardifier_filter.nonarrow");
    /**
     * Marks, per thread, the reference sampleVolume run so the hooks neither filter nor verify it
     * again.
     */
    @Unique private static final ThreadLocal<Boolean> evteTec$VERIFYING = new ThreadLocal<>();

    @Unique
    private static boolean evteTec$verifying() {
        return evteTec$VERIFYING.get() == Boolean.TRUE;
    }

    @Unique
    private int evteTec$mode() {
        // Decided once per instance; the result, failures included, is stored, so setup never
        // repeats.
        int mode = evteTec$mode;
        if (mode == 0) {
            mode = 3;
            try {
                if (OmgOpt.terrainBeardifier && !evteTec$globalOff && affectedBox != null
                        && pieces.size() + junctions.size() >= 1) {
                    Beardifier self = (Beardifier) (Object) this;
                    boolean fastSafe = !BeardifierMembers.foreign()
                            || BeardifierMembers.onlyMoogsStrict() && MoogsBeardifierPruner.prune(self);
                    if (fastSafe && Beardifier263.OK) {
                        evteTec$plan = Beardifier263.create(pieces, junctions);
                        mode = evteTec$plan != null ? 1 : 3;
                    } else if (!C2meHook.PRESENT && pieces.size() + junctions.size() >= 2) {
                        // Vanilla iterates the candidate views in place of the real lists.
                        CandidateViews views = new CandidateViews(pieces, junctions);
                        pieces = views.rigidView();
                        junctions = views.junctionView();
                        evteTec$views = views;
                        TerrainOpt.announce("Beardifier column filter (26.3, hook-compatible views)");
                        mode = 2;
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                TerrainOpt.failOpen("Beardifier263 setup", e);
                mode = 3;
            }
            evteTec$mode = mode;
        }
        // The static switch is checked after caching, so a later switch-off overrides a cached 1
        // or 2.
        return evteTec$globalOff ? 3 : mode;
    }

    // Diagnostic switches: zero the whole beard output, or just each piece's contribution.
    @Unique private static final boolean evteTec$DIAG_ZERO =
            Boolean.getBoolean("structure_omg_optimization.diag.beardifier_zero");
    @Unique private static final boolean evteTec$DIAG_NOCONTRIB =
            Boolean.getBoolean("structure_omg_optimization.diag.beardifier_nocontrib");

    @Inject(method = "getBeardContribution", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void evteTec$diagNoContrib(int x, int averageY, int centerToYDistance, int yDifference,
            CallbackInfoReturnable<Float> cir) {
        if (evteTec$DIAG_NOCONTRIB) {
            DiagCounters.BEARD_NOCONTRIB.increment();
            cir.setReturnValue(0.0f);
        }
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void evteTec$diagZeroInit(CallbackInfo ci) {
        if (evteTec$DIAG_ZERO) {
            // With both lists empty, mode() later picks 3, because their sizes sum to 0.
            pieces = List.of();
            junctions = List.of();
            DiagCounters.BEARD_EMPTIED.increment();
        }
    }

    @Inject(method = "sampleVolume", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$filteredVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume, CallbackInfo ci) {
        if (evteTec$DIAG_ZERO) {
            // Skip the sampling entirely: fill the buffer with zeros in one call.
            outputBuffer.fill(0.0f);
            DiagCounters.BEARD_ZEROED.increment();
            ci.cancel();
        } else if (!evteTec$verifying() && affectedBox != null) {
            // Only mode 1 replaces the sampling here; mode 2 narrows per sample, and mode 3 is
            // vanilla.
            if (evteTec$mode() != 1) return;
            // While verifying or self-checking, vanilla fills the buffer so the RETURN hook can
            // compare the plan against it.
            if (OmgOpt.terrainVerify || evteTec$SELFCHECK.get() > 0L) return;
            try {
                // Zeroed first so cells outside the affected box read 0; when the volume misses
                // the box, nothing else is written.
                outputBuffer.fill(0.0f);
                if (volume.intersects(affectedBox))
                    evteTec$plan.sampleVolume(affectedBox, outputBuffer, volume, false);
                ci.cancel();
            } catch (RuntimeException | LinkageError e) {
                TerrainOpt.failOpen("Beardifier263 sampleVolume", e);
                // ci is not cancelled on failure, so vanilla sampling still runs for this volume,
                // and the cached mode keeps this instance on vanilla afterwards.
                evteTec$mode = 3;
            }
        }
    }

    @Inject(method = "sampleValueUnchecked", at = @At("HEAD"), require = 0)
    private void evteTec$narrow(int blockX, int blockY, int blockZ, CallbackInfoReturnable<Float> cir) {
        CandidateViews v = evteTec$views;
        if (v == null || evteTec$mode != 2) return;
        Beardifier self = (Beardifier) (Object) this;
        // Audit samples and verify recomputes see the full stacks; c2me's cache gets the full arrays too.
        if (evteTec$globalOff || BeardifierAudit.full() || evteTec$verifying() || evteTec$NO_NARROW) {
            v.clear();
            evteTec$c2meFull(v, self);
            return;
        }
        try {
            // Narrows the views to the candidates for this block before the original sample
            // iterates them.
            v.prepare(blockX, blockY, blockZ);
            if (C2meHook.PRESENT) C2meHook.setArrays(self, v.currentRigidArray(), v.currentJunctionArray());
        } catch (RuntimeException | LinkageError e) {
            TerrainOpt.failOpen("Beardifier263 narrow", e);
            // A narrowing failure moves this instance to vanilla and leaves full views for this
            // sample and all later ones.
            evteTec$mode = 3;
            v.clear();
            evteTec$c2meFull(v, self);
        }
    }

    @Unique
    private void evteTec$c2meFull(CandidateViews v, Beardifier self) {
        if (C2meHook.PRESENT) C2meHook.setArrays(self, v.fullRigidArray(), v.fullJunctionArray());
    }

    @Inject(method = "sampleVolume", at = @At("RETURN"), require = 0)
    private void evteTec$verifyVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume, CallbackInfo ci) {
        // Skips the nested reference pass, beardifiers without a box, and the switched-off state.
        if (evteTec$verifying() || affectedBox == null || evteTec$globalOff) return;
        int mode = evteTec$mode;
        if (mode != 1 && mode != 2) return;
        boolean verify = OmgOpt.terrainVerify;
        if (!verify && evteTec$SELFCHECK.get() <= 0L) return;
        // With the counter at 1, the first volume decrements it to 0 and is checked, and the next
        // one sees 0 and returns. Threads that race past the first test are dropped when the
        // decrement goes negative.
        if (!verify && evteTec$SELFCHECK.decrementAndGet() < 0L) return;
        try {
            int different = 0;
            if (mode == 1) {
                // Vanilla has just filled the buffer because the HEAD hook stood aside. The plan
                // runs in its checking form, and its result is taken as the count of differing
                // cells.
                if (volume.intersects(affectedBox))
                    different = evteTec$plan.sampleVolume(affectedBox, outputBuffer, volume, true);
            } else {
                // Set before the views are cleared, so the nested sampleVolume and every sample
                // inside it use the full lists and skip these hooks.
                evteTec$VERIFYING.set(Boolean.TRUE);
                try {
                    evteTec$views.clear(); // full views for the truth pass
                    DensityBuffer reference = DensityBuffer.createUnpooled(volume.size());
                    sampleVolume(context, reference, volume);
                    for (int i = 0; i < volume.size(); i++) {
                        // Raw bits are compared, so -0.0 against 0.0, or NaNs with different
                        // payloads, count as differences.
                        if (Float.floatToRawIntBits(reference.get(i)) != Float.floatToRawIntBits(outputBuffer.get(i))) different++;
                    }
                    // Outside verify mode, the narrowed output is replaced with the reference, so
                    // this volume still matches vanilla.
                    if (different != 0 && !verify) outputBuffer.copyFrom(reference);
                } finally {
                    evteTec$VERIFYING.set(Boolean.FALSE);
                }
            }
            TerrainOpt.VERIFY_CALLS.increment();
            if (different != 0) {
                TerrainOpt.VERIFY_MISMATCHES.add(different);
                EvteTecOptimization.LOGGER.error("TerrainOpt: the Beardifier column filter DIFFERS from the game's own sampling in {} cells of a volume ({} form); {}", different, mode == 1 ? "fast" : "hook-compatible", verify ? "verify mode: reported only" : "switched OFF for this run");
                // Verify mode only reports; otherwise every instance falls back to vanilla from
                // its next call on.
                if (!verify) evteTec$globalOff = true;
            }
        } catch (RuntimeException | LinkageError e) {
            TerrainOpt.failOpen("Beardifier263 verify", e);
            // An error in the comparison itself also switches the filter off for all instances.
            evteTec$globalOff = true;
        }
    }
}
