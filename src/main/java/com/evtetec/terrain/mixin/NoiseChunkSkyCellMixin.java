package com.evtetec.terrain.mixin;

import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.AquiferUniform;
import com.evtetec.terrain.BeardReach;
import com.evtetec.terrain.BeardifierMembers;
import com.evtetec.terrain.BoxGuardBeardifier;
import com.evtetec.terrain.CornerChunkView;
import com.evtetec.terrain.CornerTable;
import com.evtetec.terrain.FilteringBeardifier;
import com.evtetec.terrain.InterpSkip;
import com.evtetec.terrain.MoogsBeardifierPruner;
import com.evtetec.terrain.NoiseChunkBlockFillers;
import com.evtetec.terrain.SkyCells;
import com.evtetec.terrain.SolidCells;

import java.lang.reflect.Array;
import java.util.List;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per cell, swaps the block-state filler for a cheaper one when the interpolators' 8 corner values
 * bound the cell's result (all-negative corners -> sky cells, all-positive corners -> solid cells),
 * optionally dropping interpolators whose contribution is provably off. The real rule, interpolator
 * list and C2ME interpolator array are put back before the chunk moves on to another cell.
 */
@Mixin(value = NoiseChunk.class, priority = 900)
public abstract class NoiseChunkSkyCellMixin {

    @Shadow @Final @Mutable private List<Object> interpolators;

    @Shadow @Final @Mutable private NoiseChunk.BlockStateFiller blockStateRule;
    @Shadow @Final private Aquifer aquifer;
    @Shadow @Final private Blender blender;
    @Shadow @Final private DensityFunctions.BeardifierOrMarker beardifier;
    @Shadow @Final private int cellWidth;
    @Shadow @Final private int cellHeight;
    @Shadow private int cellStartBlockX;
    @Shadow private int cellStartBlockY;
    @Shadow private int cellStartBlockZ;

    /** Per-chunk classification: 0 = not yet decided, 1 = usable, 2 = off. */
    @org.spongepowered.asm.mixin.Unique private byte evteTec$skyState;
    /** Which families are active this chunk (sky, solid). */
    @org.spongepowered.asm.mixin.Unique private boolean evteTec$skyOn;
    @org.spongepowered.asm.mixin.Unique private boolean evteTec$solidOn;
    /** The aquifer's skip-above Y; cells starting at or below it take the low-air path. */
    @org.spongepowered.asm.mixin.Unique private int evteTec$skyAbove;
    /** 0 = no structure influence, 1 = structure influence bounded by {@link #evteTec$skyBox}. */
    @org.spongepowered.asm.mixin.Unique private int evteTec$skyBeard;
    /** The vanilla {@link Beardifier}'s affected box, for the per-cell "near beard" test. */
    @org.spongepowered.asm.mixin.Unique private net.minecraft.world.level.levelgen.structure.BoundingBox evteTec$skyBox;
    /** The vanilla beardifier behind the box, for the per-cell reach check. */
    @org.spongepowered.asm.mixin.Unique private Beardifier evteTec$skyLive;
    /** Views extracted from {@link #evteTec$skyLive}, built once per chunk. */
    @org.spongepowered.asm.mixin.Unique private com.evtetec.terrain.CandidateViews evteTec$skyViews;
    @org.spongepowered.asm.mixin.Unique private boolean evteTec$skyViewsTried;
    /** The chunk's corner table, kept once the chunk is classified. */
    @org.spongepowered.asm.mixin.Unique private com.evtetec.terrain.CornerTable evteTec$skyTable;
    /** The aquifer's fluid picker, only when it is the vanilla generator's lambda. */
    @org.spongepowered.asm.mixin.Unique private net.minecraft.world.level.levelgen.Aquifer.FluidPicker evteTec$skyPicker;

    /**
     * Swap state: {@code skyRealRule} holds the genuine rule and {@code skyRealList} the genuine interpolator
     * list (non-null only when the list was swapped too); null = not swapped.
     */
    @Unique private NoiseChunk.BlockStateFiller evteTec$skyRealRule;
    @Unique private List<Object> evteTec$skyRealList;
    /** Non-null when the C2ME interpolator array was replaced; restored together with the rule. */
    @org.spongepowered.asm.mixin.Unique private Object[] evteTec$skyRealArray;
    /** Fast fillers reused across the chunk's cells. */
    @Unique private NoiseChunkBlockFillers.ConstRule evteTec$reuseConst;
    @Unique private NoiseChunkBlockFillers.FastRule evteTec$reuseFast;
    @Unique private NoiseChunkBlockFillers.VeinOnlyRule evteTec$reuseVein;

    /** Puts the real rule, interpolator list and C2ME array back if a cell swapped them. Idempotent. */
    @Unique
    private void evteTec$skyRestore() {
        if (evteTec$skyRealRule != null) {
            this.blockStateRule = evteTec$skyRealRule;
            if (evteTec$skyRealList != null) {
                this.interpolators = evteTec$skyRealList;
            }
            if (evteTec$skyRealArray != null) {
                com.evtetec.terrain.SkyCells.setC2meArray(this, evteTec$skyRealArray);
                evteTec$skyRealArray = null;
            }
            evteTec$skyRealRule = null;
            evteTec$skyRealList = null;
        }
    }

    // Restore at the head of every cell transition; require = 0 tolerates a target that is missing.
    @Inject(method = "selectCellYZ(II)V", at = @At("HEAD"), require = 0)
    private void evteTec$skyHeadSelect(int cellY, int cellZ, CallbackInfo ci) { evteTec$skyRestore(); }

    @Inject(method = "advanceCellX(I)V", at = @At("HEAD"), require = 0)
    private void evteTec$skyHeadAdvance(int cellX, CallbackInfo ci) { evteTec$skyRestore(); }

    @Inject(method = "swapSlices()V", at = @At("HEAD"), require = 0)
    private void evteTec$skyHeadSwap(CallbackInfo ci) { evteTec$skyRestore(); }

    @Inject(method = "stopInterpolation()V", at = @At("HEAD"), require = 0)
    private void evteTec$skyHeadStop(CallbackInfo ci) { evteTec$skyRestore(); }

    @Inject(method = "initializeForFirstCellX()V", at = @At("HEAD"), require = 0)
    private void evteTec$skyHeadInit(CallbackInfo ci) { evteTec$skyRestore(); }

    @Unique private static double evteTec$maxCorner(NoiseInterpolatorCornersAccessor a) {
        return Math.max(Math.max(Math.max(a.evteTec$n000(), a.evteTec$n001()),
                Math.max(a.evteTec$n010(), a.evteTec$n011())),
                Math.max(Math.max(a.evteTec$n100(), a.evteTec$n101()),
                        Math.max(a.evteTec$n110(), a.evteTec$n111())));
    }

    @Unique private static double evteTec$minCorner(NoiseInterpolatorCornersAccessor a) {
        return Math.min(Math.min(Math.min(a.evteTec$n000(), a.evteTec$n001()),
                Math.min(a.evteTec$n010(), a.evteTec$n011())),
                Math.min(Math.min(a.evteTec$n100(), a.evteTec$n101()),
                        Math.min(a.evteTec$n110(), a.evteTec$n111())));
    }

    /** {@code max |corner|} over the 8 corners = {@code max(|max(c)|, |min(c)|)}. */
    @Unique private static double evteTec$maxAbsCorner(NoiseInterpolatorCornersAccessor a) {
        return Math.max(Math.abs(evteTec$maxCorner(a)), Math.abs(evteTec$minCorner(a)));
    }

    /** Whether the cell touches the structure box; refined by the per-cell reach check when enabled. */
    @Unique private boolean evteTec$nearBeard() { return evteTec$nearBeardImpl(false); }

    /** The same test for the solid family, in solid mode when {@code terrainBeardSign} is set. */
    @Unique private boolean evteTec$nearBeardSolid() { return evteTec$nearBeardImpl(OmgOpt.terrainBeardSign); }

    @Unique private boolean evteTec$nearBeardImpl(boolean solid) {
        if (evteTec$skyBeard != 1) return false;
        net.minecraft.world.level.levelgen.structure.BoundingBox b = evteTec$skyBox;
        int x0 = cellStartBlockX, y0 = cellStartBlockY, z0 = cellStartBlockZ;
        int x1 = x0 + cellWidth - 1, y1 = y0 + cellHeight - 1, z1 = z0 + cellWidth - 1;
        if (x1 < b.minX() || x0 > b.maxX() || y1 < b.minY() || y0 > b.maxY() || z1 < b.minZ() || z0 > b.maxZ()) return false;
        // Optional per-cell reach check against the structure pieces.
        if (OmgOpt.terrainBeardReach && evteTec$skyLive != null && BeardReach.usable()) {
            if (!evteTec$skyViewsTried) {
                evteTec$skyViewsTried = true;
                evteTec$skyViews = com.evtetec.terrain.BeardReach.viewsOf(evteTec$skyLive);
            }
            if (evteTec$skyViews != null) return com.evtetec.terrain.BeardReach.near(evteTec$skyViews, evteTec$skyLive, x0, x1, y0, y1, z0, z1, solid);
        }
        return true;   // box overlap alone can't rule the structure out
    }

    @Inject(method = "selectCellYZ(II)V", at = @At("RETURN"), require = 0)
    private void evteTec$skyClassify(int cellY, int cellZ, CallbackInfo ci) {
        if (evteTec$skyState == 2 || (!OmgOpt.terrainSkyCells && !OmgOpt.terrainSolidCells)) return;
        try {
            if (evteTec$skyState == 0) evteTec$skyDecide();   // 1 = usable, 2 = no
            // A rule already swapped this cell means classification ran twice without a restore;
            // classifying again would overwrite the saved real rule and lose it.
            if (evteTec$skyState != 1 || evteTec$skyRealRule != null) return;
            List<Object> list = this.interpolators;
            if (list.isEmpty()) return;
            // The first interpolator's corners bound the cell: all below zero -> sky family,
            // all above zero -> solid family.
            NoiseInterpolatorCornersAccessor m = (NoiseInterpolatorCornersAccessor) list.get(0);
            double max = evteTec$maxCorner(m);
            // The small negative margin keeps a corner that is zero or only rounding-noise
            // negative out of the sky family, because such a corner cannot bound the cell below
            // zero.
            if (max < -1.0e-9) {
                if (evteTec$skyOn && com.evtetec.terrain.SkyCells.usable()) evteTec$trySky(list);
            } else if (evteTec$solidOn && com.evtetec.terrain.SolidCells.usable() && evteTec$minCorner(m) > 1.0e-9) {
                evteTec$trySolid(list);
            }
            // Per-interpolator skipping, only when no family swapped the rule this cell.
            if (OmgOpt.terrainInterpSkip && evteTec$skyRealRule == null) evteTec$tryInterpSkip(list);
        } catch (RuntimeException | LinkageError t) {
            // The restore must run before the state is set to 2, because once the chunk is off no
            // later classify call would put back a half-made swap.
            evteTec$skyRestore();
            evteTec$skyState = 2;   // disable for the chunk
            com.evtetec.terrain.TerrainOpt.failOpen("sky/solid cells", t);
        }
    }

    /** Reduced interpolator arrays per skip mask (bit0 noodle, bit1 vein), valid for the array in
     {@link #evteTec$interpReducedFor}. */
    @org.spongepowered.asm.mixin.Unique private Object[][] evteTec$interpReduced = new Object[4][];
    @org.spongepowered.asm.mixin.Unique private Object[] evteTec$interpReducedFor;
    /** Vanilla mode: list views of the reduced arrays, per skip mask. */
    @org.spongepowered.asm.mixin.Unique private List<Object>[] evteTec$interpReducedLists = new List[4];
    /** Vanilla mode: snapshot of the live interpolator list, valid while {@link #evteTec$vanillaArrayFor}
     is that list. */
    @org.spongepowered.asm.mixin.Unique private Object[] evteTec$vanillaArray;
    @org.spongepowered.asm.mixin.Unique private List<Object> evteTec$vanillaArrayFor;

    /**
     * Drops the noodle interpolators (thickness, A, B) when every noodle corner is inside its off band, and the
     * ridged vein interpolators when every vein corner is below 0.39999 in magnitude. Referee cells instead get a
     * {@link NoiseChunkBlockFillers.PoisonRule} over the would-be-skipped interpolators.
     */
    @org.spongepowered.asm.mixin.Unique
    private void evteTec$tryInterpSkip(List<Object> list) {
        com.evtetec.terrain.CornerTable t = this.evteTec$skyTable;
        if (t == null || t.noodleIdx < 0 || t.noodleThickIdx < 0 || t.noodleAIdx < 0
                || t.noodleBIdx < 0 || !com.evtetec.terrain.InterpSkip.usable()) return;
        int a = t.noodleThickIdx, b = t.noodleAIdx, c = t.noodleBIdx;
        int n = list.size();
        // The three noodle interpolators are dropped by index, so a shared index or an index
        // beyond the list would drop the wrong entries or fail.
        if (a == b || a == c || b == c || a >= n || b >= n || c >= n) return;
        Object[] real = com.evtetec.terrain.SkyCells.c2meArray(this);
        boolean vanilla = false;   // false = C2ME array, true = vanilla list snapshot
        if (real == null) {
            // Vanilla mode: snapshot the live list, rebuilding the memos whenever the list changes.
            if (com.evtetec.terrain.SkyCells.VANILLA_SWAP && !com.evtetec.terrain.SkyCells.hasC2meArray()) {
                // The memo is keyed by the list's identity, not its contents, so any replacement
                // of the interpolator list forces a fresh snapshot and clears every reduced array
                // built from the old one.
                if (this.evteTec$vanillaArrayFor != list) {
                    this.evteTec$vanillaArray = list.toArray();
                    this.evteTec$vanillaArrayFor = list;
                    this.evteTec$interpReduced = new Object[4][];
                    this.evteTec$interpReducedLists = new List[4];
                    this.evteTec$interpReducedFor = null;
                }
                real = this.evteTec$vanillaArray;
                vanilla = true;
            }
        }
        // The array must still hold the same interpolators as the list at the noodle positions.
        if (real == null || real.length != n || real[a] != list.get(a) || real[b] != list.get(b) || real[c] != list.get(c)) return;
        NoiseInterpolatorCornersAccessor noodle = (NoiseInterpolatorCornersAccessor) list.get(t.noodleIdx);
        double lo = evteTec$minCorner(noodle), hi = evteTec$maxCorner(noodle);
        // Both ends of the noodle range are tested, so a cell is off only when its whole range
        // fits in the band; the 1e-9 keeps a maximum near noodleMax from counting as inside.
        boolean noodleOff = lo >= t.noodleMin && hi < t.noodleMax - 1.0e-09;
        int ra = t.veinRidgedAIdx, rb = t.veinRidgedBIdx;
        boolean veinOff = OmgOpt.terrainInterpSkipVein && ra >= 0 && rb >= 0
                && ra < n && rb < n && ra != rb && t.veinIdx >= 0 && t.veinIdx < n
                && real[ra] == list.get(ra) && real[rb] == list.get(rb)
                && evteTec$maxAbsCorner((NoiseInterpolatorCornersAccessor) list.get(t.veinIdx)) < 0.39999;
        if (!noodleOff && !veinOff) return;
        // Example: noodle off and vein live gives mask 1, vein only gives 2, and both give 3; each
        // mask keeps its own reduced array.
        int mask = (noodleOff ? 1 : 0) | (veinOff ? 2 : 0);
        com.evtetec.terrain.InterpSkip.ASKED.increment();
        // A referee cell leaves the interpolators untouched and wraps the real rule, so the
        // skipped interpolators can be checked against it instead of being removed.
        if (com.evtetec.terrain.InterpSkip.takeReferee()) {
            com.evtetec.terrain.InterpSkip.REFEREED.increment();
            java.util.ArrayList<NoiseInterpolatorCornersAccessor> targets = new java.util.ArrayList<>(6);
            if (noodleOff) { targets.add((NoiseInterpolatorCornersAccessor) list.get(a)); targets.add((NoiseInterpolatorCornersAccessor) list.get(b)); targets.add((NoiseInterpolatorCornersAccessor) list.get(c)); }
            if (veinOff) { targets.add((NoiseInterpolatorCornersAccessor) list.get(ra)); targets.add((NoiseInterpolatorCornersAccessor) list.get(rb)); }
            if (com.evtetec.terrain.InterpSkip.PLANT) targets.add((NoiseInterpolatorCornersAccessor) list.get(0));
            // The real rule must be saved before the filler is replaced; skyRestore only acts when
            // skyRealRule is non-null.
            this.evteTec$skyRealRule = this.blockStateRule;
            this.evteTec$skyRealList = null;   // interpolators untouched
            this.blockStateRule = new com.evtetec.terrain.NoiseChunkBlockFillers.PoisonRule(this.aquifer,
                    this.evteTec$skyRealRule, targets.toArray(new NoiseInterpolatorCornersAccessor[0]));
            return;
        }
        // Reduced-array memo, rebuilt when the source array changes.
        if (this.evteTec$interpReducedFor != real) {
            this.evteTec$interpReduced = new Object[4][];
            this.evteTec$interpReducedFor = real;
        }
        Object[] reduced = this.evteTec$interpReduced[mask];
        if (reduced == null) {
            // Example: with both off, 3 noodle and 2 vein interpolators are removed, so a 12-entry
            // array becomes 7 entries.
            int drop = (noodleOff ? 3 : 0) + (veinOff ? 2 : 0);
            // The new array keeps the source array's component type, so it can be stored back in
            // the C2ME field, which has that array type.
            reduced = (Object[]) java.lang.reflect.Array.newInstance(real.getClass().getComponentType(), real.length - drop);
            int k = 0;
            for (int i = 0; i < real.length; i++) {
                boolean skipped = (noodleOff && (i == a || i == b || i == c)) || (veinOff && (i == ra || i == rb));
                if (!skipped) reduced[k++] = real[i];
            }
            this.evteTec$interpReduced[mask] = reduced;
        }
        com.evtetec.terrain.InterpSkip.FAST.increment();
        // A non-null skyRealRule is what tells skyRestore to put the list or array back, even
        // though the rule itself is not changed on this path.
        this.evteTec$skyRealRule = this.blockStateRule;
        if (vanilla) {
            // Vanilla mode: swap the interpolator list for the reduced one.
            List<Object> rl = this.evteTec$interpReducedLists[mask];
            // Arrays.asList wraps the reduced array without copying it, so the list view and the
            // memo array stay in step.
            if (rl == null) { rl = java.util.Arrays.asList(reduced); this.evteTec$interpReducedLists[mask] = rl; }
            this.evteTec$skyRealList = list;
            this.interpolators = rl;
            return;
        }
        // C2ME mode: swap the interpolator array.
        this.evteTec$skyRealList = null;
        this.evteTec$skyRealArray = real;
        com.evtetec.terrain.SkyCells.setC2meArray(this, reduced);
    }

    /** Empties the interpolators of a swapped cell so the real interpolation does no work. */
    @org.spongepowered.asm.mixin.Unique
    private void evteTec$skipInterpolation() {
        // C2ME: replace the interpolator array with an empty one; restored with the rule.
        if (com.evtetec.terrain.SkyCells.hasC2meArray()) {
            Object[] real = com.evtetec.terrain.SkyCells.c2meArray(this);
            // An empty array is left as it is, so skyRealArray stays null and there is nothing to
            // put back.
            if (real != null && real.length > 0) { this.evteTec$skyRealArray = real; com.evtetec.terrain.SkyCells.setC2meArray(this, com.evtetec.terrain.SkyCells.emptyLike(real)); }
        } else if (com.evtetec.terrain.SkyCells.VANILLA_SWAP && this.evteTec$skyRealRule != null) {
            List<Object> real = this.interpolators;
            if (real != null && !real.isEmpty()) {
                this.evteTec$skyRealList = real;
                this.interpolators = java.util.Collections.emptyList();
            }
        }
    }

    /**
     * Sky family: a cell above the aquifer's skip height, away from structures, gets a constant rule from the
     * fluid picker when its fluid level is at or below the cell base, else the shared {@link NoiseChunkBlockFillers.FastRule}.
     * Cells at or below the skip height go to {@link #evteTec$tryLowAir}.
     */
    @Unique
    private void evteTec$trySky(List<Object> list) {
        com.evtetec.terrain.SkyCells.cellAsked();
        // Cells starting at or below the aquifer's skip height may hold fluid or caves, so they
        // take the stricter low-air checks instead of the sky path.
        if (this.cellStartBlockY <= this.evteTec$skyAbove) {
            com.evtetec.terrain.SkyCells.CELLS_BELOW_SKIP.increment();
            evteTec$tryLowAir(cellStartBlockY);
            return;
        }
        com.evtetec.terrain.SkyCells.seen();
        if (evteTec$nearBeard()) { com.evtetec.terrain.SkyCells.NO_BEARD.increment(); return; }
        boolean referee = com.evtetec.terrain.SkyCells.takeReferee();
        NoiseChunk.BlockStateFiller fast = null;
        if (this.evteTec$skyPicker != null) {
            net.minecraft.world.level.levelgen.Aquifer.FluidStatus status =
                    this.evteTec$skyPicker.computeFluid(this.cellStartBlockX, this.cellStartBlockY, this.cellStartBlockZ);
            // The constant fluid rule is used only when the fluid surface is at or below the cell
            // base; a higher fluid level would fill part of the cell, so the FastRule is used
            // instead.
            if (status.fluidLevel() <= this.cellStartBlockY) {
                if (referee) {
                    // A referee gets its own ConstRule, because the shared instance is reset on
                    // later cells while the referee may still be comparing against it.
                    fast = new NoiseChunkBlockFillers.ConstRule(this.aquifer, status.at(this.cellStartBlockY), -1.0);
                } else {
                    NoiseChunkBlockFillers.ConstRule cr = this.evteTec$reuseConst;
                    if (cr == null) {
                        cr = new NoiseChunkBlockFillers.ConstRule(this.aquifer, status.at(this.cellStartBlockY), -1.0);
                        this.evteTec$reuseConst = cr;
                    } else {
                        // The reused ConstRule is only reset, never rebuilt; this is valid because
                        // the swap lasts one cell and is undone at the next cell change.
                        cr.reset(status.at(this.cellStartBlockY), -1.0);
                    }
                    fast = cr;
                }
            }
        }
        // Otherwise the FastRule, one instance reused across the chunk.
        if (fast == null) {
            NoiseChunkBlockFillers.FastRule fr = this.evteTec$reuseFast;
            if (fr == null) {
                fr = new NoiseChunkBlockFillers.FastRule(this.aquifer);
                this.evteTec$reuseFast = fr;
            }
            fast = fr;
        }
        if (referee) {
            com.evtetec.terrain.SkyCells.REFEREED.increment();
            this.evteTec$skyRealRule = this.blockStateRule;
            this.evteTec$skyRealList = null;
            this.blockStateRule = new NoiseChunkBlockFillers.RefereeRule(this.aquifer, this.evteTec$skyRealRule, fast, 1);
            return;
        }
        com.evtetec.terrain.SkyCells.fast();
        this.evteTec$skyRealRule = this.blockStateRule;
        this.evteTec$skyRealList = null;
        this.blockStateRule = fast;
        // The interpolators are emptied only after the rule swap, because skipInterpolation in
        // vanilla mode needs skyRealRule to be set.
        this.evteTec$skipInterpolation();
    }

    /**
     * Low sky cells (at or below the aquifer's skip height, from y = -54 up): a cell reaching above the skip
     * height needs a fluid level at or below its base; the aquifer then decides whether the cell is all air.
     */
    @Unique
    private void evteTec$tryLowAir(int y0) {
        // Cells below y = -54 are never taken, and the picker is required because a cell that
        // straddles the skip height needs its fluid level.
        if (!OmgOpt.terrainSkyCellsLow || !com.evtetec.terrain.SkyCells.lowUsable()
                || this.evteTec$skyPicker == null || y0 < -54) { com.evtetec.terrain.SkyCells.LOW_GATED.increment(); return; }
        // Adding 7 gives the cell's top block when the cell is 8 blocks high. Example: with
        // skyAbove = 40, a cell at y0 = 36 reaches 43, so it straddles the skip height.
        if (y0 + 7 > this.evteTec$skyAbove) {
            com.evtetec.terrain.SkyCells.LOW_STRADDLE.increment();
            if (!OmgOpt.terrainSkyCellsStraddle) return;
            // A straddling cell goes on only if the fluid level is at or below its base, so no
            // fluid can be in the part of the cell above the skip height.
            if (this.evteTec$skyPicker.computeFluid(this.cellStartBlockX, y0, this.cellStartBlockZ).fluidLevel() > y0)
                return;
            com.evtetec.terrain.SkyCells.LOW_STRADDLE_OK.increment();
        }
        if (evteTec$nearBeard()) { com.evtetec.terrain.SkyCells.LOW_NEAR_BEARD.increment(); return; }
        int kind = ((com.evtetec.terrain.AquiferUniform.View) this.aquifer).evteTec$airCellKind(this.cellStartBlockX, y0, this.cellStartBlockZ);
        com.evtetec.terrain.SkyCells.lowAsked(kind);
        // A kind of 0 from the aquifer means the cell cannot be shown to be all air, so the real
        // rule stays in place.
        if (kind == 0) return;   // not certifiably air
        NoiseChunk.BlockStateFiller fast = NoiseChunkBlockFillers.AirRule.INSTANCE;
        if (com.evtetec.terrain.SkyCells.takeLowReferee()) {
            com.evtetec.terrain.SkyCells.LOW_REFEREED.increment();
            this.evteTec$skyRealRule = this.blockStateRule;
            this.evteTec$skyRealList = null;
            this.blockStateRule = new NoiseChunkBlockFillers.RefereeRule(this.aquifer, this.evteTec$skyRealRule, fast, 2);
            return;
        }
        com.evtetec.terrain.SkyCells.LOW_FAST.increment();
        this.evteTec$skyRealRule = this.blockStateRule;
        this.evteTec$skyRealList = null;
        this.blockStateRule = fast;
        this.evteTec$skipInterpolation();
    }

    /**
     * Solid family noodle bound: true when the thickness interpolator's minimum plus {@code noodleC} times the
     * larger same-sign minimum magnitude of the A/B interpolators stays above 1e-6.
     */
    @Unique
    private static boolean evteTec$noodleBound(List<Object> list, com.evtetec.terrain.CornerTable t) {
        if (!OmgOpt.terrainSolidNoodleBound || t.noodleThickIdx < 0) return false;
        NoiseInterpolatorCornersAccessor thick = (NoiseInterpolatorCornersAccessor) list.get(t.noodleThickIdx);
        NoiseInterpolatorCornersAccessor a = (NoiseInterpolatorCornersAccessor) list.get(t.noodleAIdx);
        NoiseInterpolatorCornersAccessor b = (NoiseInterpolatorCornersAccessor) list.get(t.noodleBIdx);
        // Only a corner set that shares one sign gives a lower bound; a set that crosses zero adds
        // nothing, which keeps the bound conservative.
        double m = Math.max(evteTec$sameSignMinAbs(a), evteTec$sameSignMinAbs(b));
        // Example: a thickness minimum of -0.05 with noodleC 0.1 and m 0.6 gives 0.01, which is
        // above 1e-6, so the noodle counts as bounded.
        return evteTec$minCorner(thick) + t.noodleC * m > 1.0e-06;
    }

    /** Minimum {@code |corner|} when all corners share a sign, else 0. */
    @Unique
    private static double evteTec$sameSignMinAbs(NoiseInterpolatorCornersAccessor x) {
        double lo = evteTec$minCorner(x);
        if (lo > 0.0) return lo;
        double hi = evteTec$maxCorner(x);
        return hi < 0.0 ? -hi : 0.0;
    }

    /**
     * Solid cells whose vein term is live: a two-part {@link MaterialRuleList} is replaced by a
     * {@link NoiseChunkBlockFillers.VeinOnlyRule} over its second part; with C2ME the interpolator array is cut
     * down to the vein and the two ridged interpolators.
     */
    @Unique
    private void evteTec$tryVeinOnly(List<Object> list, com.evtetec.terrain.CornerTable t) {
        if (!com.evtetec.terrain.InterpSkip.usable()
                || evteTec$nearBeardSolid()
                || !(this.blockStateRule instanceof MaterialRuleList rules)) return;
        NoiseChunk.BlockStateFiller[] parts = rules.materialRuleList();
        // Only the second part is kept, so the list must hold exactly two non-null parts for
        // parts[1] to be the vein filler.
        if (parts.length != 2 || parts[0] == null || parts[1] == null) return;
        com.evtetec.terrain.InterpSkip.VEIN_CELLS.increment();
        if (com.evtetec.terrain.InterpSkip.takeReferee()) {
            com.evtetec.terrain.InterpSkip.REFEREED.increment();
            this.evteTec$skyRealRule = this.blockStateRule;
            this.evteTec$skyRealList = null;
            this.blockStateRule = new NoiseChunkBlockFillers.RefereeRule(this.aquifer, this.evteTec$skyRealRule,
                    new NoiseChunkBlockFillers.VeinOnlyRule(this.aquifer, parts[1]), 0);
            return;
        }
        NoiseChunkBlockFillers.VeinOnlyRule vr = this.evteTec$reuseVein;
        if (vr == null) {
            vr = new NoiseChunkBlockFillers.VeinOnlyRule(this.aquifer, parts[1]);
            this.evteTec$reuseVein = vr;
        } else {
            // Resetting the shared VeinOnlyRule is correct only while each cell's swap is undone
            // before the next cell is classified.
            vr.reset(parts[1]);
        }
        NoiseChunk.BlockStateFiller fast = vr;
        this.evteTec$skyRealRule = this.blockStateRule;
        this.evteTec$skyRealList = null;
        this.blockStateRule = fast;
        // Keep only the vein and ridged interpolators when the C2ME array still matches the list.
        int ra = t.veinRidgedAIdx, rb = t.veinRidgedBIdx;
        Object[] real = com.evtetec.terrain.SkyCells.c2meArray(this);
        int n = list.size();
        // When the array check fails, the rule is still swapped but the array is left whole;
        // restore then has no array to put back because skyRealArray stays null.
        if (real == null || real.length != n || ra < 0 || rb < 0 || ra >= n || rb >= n || ra == rb
                || t.veinIdx < 0 || t.veinIdx >= n
                || real[ra] != list.get(ra) || real[rb] != list.get(rb)
                || real[t.veinIdx] != list.get(t.veinIdx)) return;
        // The order vein, ridged A, ridged B in the cut array must match what VeinOnlyRule expects
        // to read.
        Object[] kept = (Object[]) java.lang.reflect.Array.newInstance(real.getClass().getComponentType(), 3);
        kept[0] = real[t.veinIdx];
        kept[1] = real[ra];
        kept[2] = real[rb];
        this.evteTec$skyRealArray = real;   // restored together with the rule
        com.evtetec.terrain.SkyCells.setC2meArray(this, kept);
    }

    /**
     * Solid cells whose noodle term is live: a one- or two-part {@link MaterialRuleList} is replaced by a
     * {@link NoiseChunkBlockFillers.NoodleRule}; with C2ME the first interpolator is dropped from the array.
     */
    @Unique
    private void evteTec$tryNoodleOnly(List<Object> list, CornerTable t) {
        // The NoodleRule reads the thickness, A and B interpolators directly, so all three indices
        // must exist, and a table that gives a noodleWhy reason turns this path off.
        if (InterpSkip.usable() && !evteTec$nearBeardSolid() && t.noodleWhy == null && t.noodleC > 0.0
                && t.noodleThickIdx >= 0 && t.noodleAIdx >= 0 && t.noodleBIdx >= 0
                && this.blockStateRule instanceof MaterialRuleList rules) {
            NoiseChunk.BlockStateFiller[] parts = rules.materialRuleList();
            int n = list.size();
            if (parts.length >= 1 && parts.length <= 2 && parts[0] != null && t.noodleIdx < n && t.noodleThickIdx < n
                    && t.noodleAIdx < n && t.noodleBIdx < n) {
                InterpSkip.NOODLE_CELLS.increment();
                NoiseChunk.BlockStateFiller fast = new NoiseChunkBlockFillers.NoodleRule(this.aquifer,
                        parts.length == 2 ? parts[1] : null, (NoiseInterpolatorCornersAccessor) list.get(t.noodleIdx),
                        (NoiseInterpolatorCornersAccessor) list.get(t.noodleThickIdx),
                        (NoiseInterpolatorCornersAccessor) list.get(t.noodleAIdx),
                        (NoiseInterpolatorCornersAccessor) list.get(t.noodleBIdx), t.noodleMin, t.noodleMax, t.noodleC);
                if (InterpSkip.takeReferee()) {
                    InterpSkip.REFEREED.increment();
                    this.evteTec$skyRealRule = this.blockStateRule;
                    this.evteTec$skyRealList = null;
                    this.blockStateRule = new NoiseChunkBlockFillers.RefereeRule(this.aquifer, this.evteTec$skyRealRule, fast, 0);
                    return;
                }
                this.evteTec$skyRealRule = this.blockStateRule;
                this.evteTec$skyRealList = null;
                this.blockStateRule = fast;
                Object[] real = SkyCells.c2meArray(this);
                // Only the first entry is dropped, and only when the array's first entry is still
                // the list's first interpolator.
                if (real != null && real.length == n && real[0] == list.get(0)) {
                    Object[] kept = (Object[]) Array.newInstance(real.getClass().getComponentType(), n - 1);
                    System.arraycopy(real, 1, kept, 0, n - 1);
                    this.evteTec$skyRealArray = real;
                    SkyCells.setC2meArray(this, kept);
                }
            }
        }
    }

    /**
     * Solid family: with the noodle off (or bounded) and the vein below 0.39999 in magnitude, away from
     * structures, the cell gets a constant solid rule. A live noodle or vein falls back to the
     * noodle-only or vein-only rule when enabled.
     */
    @Unique
    private void evteTec$trySolid(List<Object> list) {
        SolidCells.asked();
        SolidCells.POSITIVE.increment();
        CornerTable t = this.evteTec$skyTable;
        NoiseInterpolatorCornersAccessor noodle = (NoiseInterpolatorCornersAccessor) list.get(t.noodleIdx);
        double lo = evteTec$minCorner(noodle), hi = evteTec$maxCorner(noodle);
        // The negated comparisons also send a NaN corner to the fallback, because a comparison
        // with NaN is false.
        if (!(lo >= t.noodleMin) || !(hi < t.noodleMax - 1.0e-09)) {
            if (!evteTec$noodleBound(list, t)) {
                if (OmgOpt.terrainSolidNoodleRule) evteTec$tryNoodleOnly(list, t);
                return;
            }
            SolidCells.NOODLE_BOUND.increment();
        }
        SolidCells.NOODLE_OFF.increment();
        NoiseInterpolatorCornersAccessor vein = (NoiseInterpolatorCornersAccessor) list.get(t.veinIdx);
        if (!(evteTec$maxAbsCorner(vein) < 0.39999)) {
            if (OmgOpt.terrainSolidVeinRule) evteTec$tryVeinOnly(list, t);
            return;
        }
        SolidCells.VEIN_OFF.increment();
        // The beard test comes last so the counters above still record cells that would have
        // passed without the structure check.
        if (evteTec$nearBeardSolid()) { SolidCells.NEAR_BEARD.increment(); return; }
        SolidCells.certified();
        if (SolidCells.takeReferee()) {
            SolidCells.REFEREED.increment();
            this.evteTec$skyRealRule = this.blockStateRule;
            this.evteTec$skyRealList = null;
            this.blockStateRule = new NoiseChunkBlockFillers.RefereeRule(this.aquifer, this.evteTec$skyRealRule,
                    new NoiseChunkBlockFillers.ConstRule(this.aquifer, null, 1.0), 0);
            return;
        }
        NoiseChunkBlockFillers.ConstRule cr = this.evteTec$reuseConst;
        if (cr == null) {
            cr = new NoiseChunkBlockFillers.ConstRule(this.aquifer, null, 1.0);
            this.evteTec$reuseConst = cr;
        } else {
            cr.reset(null, 1.0);
        }
        NoiseChunk.BlockStateFiller fast = cr;
        SolidCells.FAST.increment();
        this.evteTec$skyRealRule = this.blockStateRule;
        this.evteTec$skyRealList = null;
        this.blockStateRule = fast;
        this.evteTec$skipInterpolation();
    }

    /**
     * Classifies the chunk once: needs a pure corner table, an empty blender, an aquifer and a structure
     * influence that is absent or bounded. Returns and stores 1 (usable) or 2 (off).
     */
    @Unique
    private byte evteTec$skyDecide() {
        byte result = 2;
        CornerTable table = ((CornerChunkView) this).evteTec$cornerTable();
        // Classification needs a pure corner table and at least one interpolator, since the
        // corners of the first interpolator bound each cell.
        if (table != null && table.pure && !this.interpolators.isEmpty()) {
            // Only an empty blender is accepted; a blender that is not empty can change densities
            // in ways the corners do not bound.
            if (this.blender != null && this.blender.isEmpty()) {
                if (this.aquifer == null) {
                    SkyCells.CHUNKS_NO_AQUIFER.increment();
                } else {
                    int beard = evteTec$classifyBeard();
                    if (beard == 2) {
                        SkyCells.CHUNKS_BEARD.increment();
                    } else {
                        this.evteTec$skyBeard = beard;
                        this.evteTec$skyTable = table;
                        this.evteTec$skyOn = OmgOpt.terrainSkyCells && table.skyWhy == null
                                && this.aquifer instanceof AquiferUniform.View;
                        if (this.evteTec$skyOn) {
                            AquiferUniform.View view = (AquiferUniform.View) this.aquifer;
                            this.evteTec$skyAbove = view.evteTec$skipAboveY();
                            Aquifer.FluidPicker picker = view.evteTec$picker();
                            // Only the vanilla generator's picker is trusted.
                            if (picker != null && picker.getClass().getName()
                                    .startsWith("net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator$$Lambda")) {
                                this.evteTec$skyPicker = picker;
                            }
                        }
                        this.evteTec$solidOn = OmgOpt.terrainSolidCells && table.solidWhy == null
                                && this.interpolators.size() == table.interpCount;
                        // This shares the no-aquifer counter even when both families are simply
                        // turned off.
                        if (!this.evteTec$skyOn && !this.evteTec$solidOn) {
                            SkyCells.CHUNKS_NO_AQUIFER.increment();
                        } else {
                            SkyCells.CHUNKS_OK.increment();
                            result = 1;
                        }
                    }
                }
            } else {
                SkyCells.CHUNKS_NO_BLENDER.increment();
            }
        } else {
            SkyCells.CHUNKS_NO_TABLE.increment();
        }
        this.evteTec$skyState = result;
        SkyCells.decided();
        return result;
    }

    /**
     * 0 = no structure influence (marker or empty box), 1 = bounded by the vanilla beardifier's box (stored),
     * 2 = unknown or foreign beardifier content.
     */
    @Unique
    private int evteTec$classifyBeard() {
        Object b = this.beardifier;
        if (b == null) return 2;
        // The match is by simple class name so that no marker type needs to be referenced here.
        if (b.getClass().getSimpleName().equals("BeardifierMarker")) return 0;
        Beardifier vanilla = null;
        if (b instanceof FilteringBeardifier f) {
            vanilla = f.innerBeardifier();
        } else if (b instanceof BoxGuardBeardifier g) {
            vanilla = g.innerBeardifier();
        } else if (b instanceof Beardifier raw) {
            vanilla = raw;
        }
        if (vanilla == null) return 2;
        if (BeardifierMembers.foreign()) {
            if (!BeardifierMembers.onlyMoogs()) return 2;
            // With foreign members, only the Moogs case can go on, and the pruner must exist and
            // report empty lists when Moogs members are present; otherwise the structure's reach
            // is unknown.
            if (BeardifierMembers.moogsMembers()
                    ? !MoogsBeardifierPruner.PRESENT || !MoogsBeardifierPruner.listsEmpty(vanilla)
                    : MoogsBeardifierPruner.PRESENT && !MoogsBeardifierPruner.listsEmpty(vanilla)) {
                return 2;
            }
        }
        BoundingBox box = ((BeardifierAccessor) vanilla).evteTec$affectedBox();
        // A null affected box means no structure piece reaches this chunk, so it is treated as
        // having no structure influence.
        if (box == null) return 0;
        this.evteTec$skyBox = box;
        this.evteTec$skyLive = vanilla;
        return 1;
    }
}
