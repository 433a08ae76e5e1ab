/*
 * Memoizes the two costly steps that BiomeManager.getBiome calls for managers whose source is a
 * WorldGenRegion: the quart-cell getNoiseBiome lookup and getFiddledDistance. The constructor hook
 * decides once per manager whether memoizing applies and gives it a distinct id. Both wraps pack
 * the coordinates into one 64-bit key and hash it into direct-mapped tables held in a per-thread
 * BiomeScratch, which is bound to the id of the manager using it. The FAST property picks the
 * path: FAST keeps the scratch binding on the manager and adds a ring of recent fiddle offsets,
 * while the reference path binds on every call. Any throwable clears omg$memo, so later calls on
 * that manager go straight to the game.
 */
package com.evtetec.terrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;
import com.evtetec.terrain.BiomeScratch;
import com.evtetec.terrain.TerrainOpt;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.LinearCongruentialGenerator;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Memoizes the two steps of {@code BiomeManager.getBiome} for managers built on a WorldGenRegion:
 * the quart-cell {@code getNoiseBiome} lookup and the fiddled-distance offsets of the biome zoom.
 * Caches are per thread and bound to one manager at a time. With verification on, every hit is
 * compared with the game's own result and the game's result is returned. Any failure turns the
 * memo off for this manager and defers to the game.
 */
@Mixin(value = BiomeManager.class, priority = 5000)
public abstract class BiomeManagerMixin {

    /** Direct-mapped cache slots (per thread). */
    @Unique
    private static final int SLOTS = 512;
    /**
     * The fiddle slot index keeps the top 10 bits of the hashed key (>>> 54), so it ranges over
     * 0..1023. The quart-cell index keeps 9 bits (>>> 55), giving 0..511.
     */
    @Unique
    private static final int FIDDLE_SLOTS = 1024;

    /** Coordinates whose packed key stays free of overlap; others go straight to the game. */
    @Unique
    private static boolean omg$inRange(int x, int y, int z) {
        // These bounds keep the packed key fields apart. x + 2^25 and z + 2^25 each fit in 26 bits
        // and sit at bits 37..62 and 11..36, and y + 1024 fits in 11 bits at bits 0..10, so bit 63
        // stays clear. For example, (0,0,0) packs to 2^25<<37 | 2^25<<11 | 1024.
        return x >= -(1 << 25) && x < (1 << 25) && z >= -(1 << 25) && z < (1 << 25)
            && y >= -(1 << 10) && y < (1 << 10);
    }

    /**
     * One scratch per thread is shared by every manager that runs on that thread. The manager id
     * passed to bind tells their entries apart.
     */
    @Unique
    private static final ThreadLocal<BiomeScratch> SCRATCH = ThreadLocal.withInitial(BiomeScratch::new);
    /**
     * getAndIncrement gives each memoizing manager a distinct id, starting at 1, even when
     * managers are built on different threads.
     */
    @Unique
    private static final AtomicLong ID_GEN = new AtomicLong(1);
    /** Fast path, switched on by a system property: cached per-manager scratch binding, packed
     *  fiddle table and an 8-entry ring of recent fiddle offsets. */
    @Unique private static final boolean FAST = Boolean.getBoolean("structure_omg_optimization.terrain.biome_fast");

    /** Set when memoizing is enabled and the source is a WorldGenRegion; cleared on any failure. */
    @Unique
    private boolean omg$memo;
    /**
     * This is a snapshot of OmgOpt.terrainVerify taken at construction. Only the FAST paths read
     * it; the reference paths read the live option.
     */
    @Unique
    private boolean omg$verify;
    /**
     * The scratch this manager last used. Only omg$scratchFast reads or writes it, and it is
     * reused only while its owning thread is the caller.
     */
    @Unique
    private BiomeScratch omg$sc;
    /**
     * Stays 0 unless the constructor hook enabled memoizing for this manager.
     */
    @Unique
    private long omg$id;
    /** Hit counters, added to the global totals every 1024 hits. */
    @Unique private int omg$cellHits;
    @Unique private int omg$fiddleHits;

    /**
     * With require = 0, a missing target leaves omg$memo false and both wraps pass straight
     * through.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void omg$init(BiomeManager.NoiseBiomeSource source, long seed, CallbackInfo ci) {
        // Managers built on any other source keep omg$memo false, so both wraps call the game
        // directly.
        if (OmgOpt.terrainBiomeMemo && source instanceof WorldGenRegion) {
            omg$memo = true;
            omg$verify = OmgOpt.terrainVerify;
            omg$id = ID_GEN.getAndIncrement();
            TerrainOpt.announce("BiomeManager WorldGenRegion memo");
        }
    }

    /** This thread's scratch, rebound when it last served another manager. */
    @Unique
    private BiomeScratch omg$scratchFast() {
        BiomeScratch s = omg$sc;
        // The cached scratch may belong to another thread that last called this manager. In that
        // case the current thread's own scratch is fetched and cached instead.
        if (s == null || s.thread != Thread.currentThread()) {
            s = SCRATCH.get();
            omg$sc = s;
        }
        // bind runs only when the id changes, unlike the reference path, which binds on every
        // call.
        if (s.managerId != omg$id) s.bind(omg$id);
        return s;
    }

    // ---- (a) quart-cell memo: getNoiseBiome(quartX,quartY,quartZ) ----

    @WrapOperation(method = "getBiome",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/BiomeManager$NoiseBiomeSource;"
                + "getNoiseBiome(III)Lnet/minecraft/core/Holder;"),
        require = 0)
    private Holder<Biome> omg$cell(BiomeManager.NoiseBiomeSource source, int x, int y, int z,
        Operation<Holder<Biome>> original) {
        // Coordinates outside omg$inRange would produce overlapping key fields, so they bypass the
        // memo.
        if (!omg$memo || !omg$inRange(x, y, z)) return original.call(source, x, y, z);
        try {
            BiomeScratch scratch;
            if (FAST) {
                scratch = omg$scratchFast();
            } else { // reference path: bind the thread's scratch on every call
                scratch = SCRATCH.get();
                scratch.bind(omg$id);
            }
            long key = (((long) (x + (1 << 25))) << 37) | (((long) (z + (1 << 25))) << 11)
                | ((y + (1 << 10)) & 2047L);
            // The key is multiplied by the constant and the top 9 bits are kept, which spreads
            // keys over 512 slots.
            int slot = (int) ((key * -7046029254386353131L) >>> 55);
            Object cached = scratch.values[slot];
            // A slot counts as a hit only when its value is non-null and its stored key equals
            // this key.
            if (cached != null && scratch.keys[slot] == key) {
                // FAST reads the snapshot taken at construction. The reference path reads the
                // current option on each call.
                if (FAST ? omg$verify : OmgOpt.terrainVerify) {
                    Holder<Biome> expected = original.call(source, x, y, z);
                    TerrainOpt.BIOME_VERIFY.increment();
                    // Progress is logged whenever the running total is a multiple of 2^22.
                    if ((TerrainOpt.BIOME_VERIFY.sum() & ((1L << 22) - 1)) == 0) {
                        EvteTecOptimization.LOGGER.info(
                            "[Structure OMG biome memo] verify: {} quart-cell lookups compared with the game's, {} differences",
                            TerrainOpt.BIOME_VERIFY.sum(), TerrainOpt.BIOME_VERIFY_MISMATCHES.sum());
                    }
                    // Holders are compared by identity, not by equals.
                    if (expected != cached) {
                        // The total is read before incrementing, which caps error logs at about
                        // five mismatches.
                        if (TerrainOpt.BIOME_VERIFY_MISMATCHES.sum() < 5) {
                            EvteTecOptimization.LOGGER.error(
                                "TerrainOpt BIOME VERIFY MISMATCH at quart {},{},{}", x, y, z);
                        }
                        TerrainOpt.BIOME_VERIFY_MISMATCHES.increment();
                    }
                    // Under verification the game's holder is always returned, so a stale entry
                    // never reaches the caller.
                    return expected;
                }
                // The global total is updated in steps of 1024, so it lags by up to 1023 hits per
                // manager.
                if (((++omg$cellHits) & 1023) == 0) TerrainOpt.BIOME_HITS.add(1024L); // diag stats, not game state
                return (Holder<Biome>) cached;
            }
            Holder<Biome> holder = original.call(source, x, y, z);
            // On a miss the slot is overwritten, because each key has exactly one candidate slot.
            scratch.keys[slot] = key;
            scratch.values[slot] = holder;
            return holder;
        } catch (Throwable t) {
            // Memoizing stays off for the rest of this manager's life.
            omg$memo = false;
            return original.call(source, x, y, z);
        }
    }

    // ---- (b) small-scale fiddled-distance memo ----

    @WrapOperation(method = "getBiome",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/BiomeManager;"
                + "getFiddledDistance(JIIIDDD)D"),
        require = 0)
    private double omg$fiddledDistance(long seed, int x, int y, int z, double xFraction, double yFraction,
        double zFraction, Operation<Double> original) {
        if (!omg$memo || !omg$inRange(x, y, z)) {
            return original.call(seed, x, y, z, xFraction, yFraction, zFraction);
        }
        // The FAST path handles hits, misses, verification and failure on its own.
        if (FAST) return omg$fiddleFast(seed, x, y, z, xFraction, yFraction, zFraction, original);
        try { // reference path: fiddle offsets in a direct-mapped table
            BiomeScratch scratch = SCRATCH.get();
            scratch.bind(omg$id);
            long key = (((long) (x + (1 << 25))) << 37) | (((long) (z + (1 << 25))) << 11)
                | ((y + (1 << 10)) & 2047L);
            int slot = (int) ((key * -7046029254386353131L) >>> 54); // 10 bits
            // Fiddle slots have no null check; a matching key alone counts as a hit.
            if (scratch.fiddleKeys[slot] != key) {
                // Seed is folded with x, y, z twice. Each axis offset is then drawn, with one more
                // fold of seed before the y and the z offsets.
                long l = LinearCongruentialGenerator.next(seed, x);
                l = LinearCongruentialGenerator.next(l, y);
                l = LinearCongruentialGenerator.next(l, z);
                l = LinearCongruentialGenerator.next(l, x);
                l = LinearCongruentialGenerator.next(l, y);
                l = LinearCongruentialGenerator.next(l, z);
                scratch.fiddleD[slot] = omg$fiddle(l);
                l = LinearCongruentialGenerator.next(l, seed);
                scratch.fiddleE[slot] = omg$fiddle(l);
                l = LinearCongruentialGenerator.next(l, seed);
                scratch.fiddleF[slot] = omg$fiddle(l);
                scratch.fiddleKeys[slot] = key; // only after the offsets are stored
            } else if (((++omg$fiddleHits) & 1023) == 0) {
                TerrainOpt.FIDDLE_HITS.add(1024L); // diag stats, not game state
            }
            // The terms are summed z, then y, then x. Floating-point addition is not associative,
            // so any other order could break the raw-bit comparison below.
            double result = Mth.square(zFraction + scratch.fiddleF[slot])
                + Mth.square(yFraction + scratch.fiddleE[slot])
                + Mth.square(xFraction + scratch.fiddleD[slot]);
            // Without verification, the memoized distance is returned directly.
            if (!OmgOpt.terrainVerify) return result;
            double expected = original.call(seed, x, y, z, xFraction, yFraction, zFraction);
            TerrainOpt.FIDDLE_VERIFY.increment();
            // Raw bits are compared so that only bit-identical results count as equal.
            if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(result)) {
                if (TerrainOpt.FIDDLE_VERIFY_MISMATCHES.sum() < 5) {
                    EvteTecOptimization.LOGGER.error(
                        "TerrainOpt FIDDLE VERIFY MISMATCH at {},{},{}: vanilla {} memo {}",
                        x, y, z, expected, result);
                }
                TerrainOpt.FIDDLE_VERIFY_MISMATCHES.increment();
            }
            return expected;
        } catch (Throwable t) {
            omg$memo = false;
            return original.call(seed, x, y, z, xFraction, yFraction, zFraction);
        }
    }

    /** Fast path for (b): an 8-entry ring of recent offsets, then a packed {@code long[]} table of
     * [key][dx][dy][dz] records; misses compute the offsets like vanilla. */
    @Unique
    private double omg$fiddleFast(long seed, int x, int y, int z, double xFraction, double yFraction,
        double zFraction, Operation<Double> original) {
        try {
            BiomeScratch scratch = omg$scratchFast();
            // The key is packed the same way as in omg$cell, so it has the same range guarantee.
            long key = (((long) (x + (1 << 25))) << 37) | (((long) (z + (1 << 25))) << 11)
                | ((y + (1 << 10)) & 2047L);
            // Only ring position c is checked. It holds the key stored the last time the cursor
            // missed there, at least eight calls earlier on this scratch. The cursor advances on
            // every call, hit or not.
            int c = scratch.cursor;
            scratch.cursor = (c + 1) & 7;
            double dx, dy, dz;
            if (scratch.recentKeys[c] == key) {
                // Each ring entry holds three doubles. For example, c = 5 reads offsets 15..17.
                int o = c * 3;
                dx = scratch.recentOffsets[o];
                dy = scratch.recentOffsets[o + 1];
                dz = scratch.recentOffsets[o + 2];
                if (((++omg$fiddleHits) & 1023) == 0) TerrainOpt.FIDDLE_HITS.add(1024L); // diag stats
                // Same summation order as the reference path, so the raw bits match.
                double result = Mth.square(zFraction + dz) + Mth.square(yFraction + dy) + Mth.square(xFraction + dx);
                if (!omg$verify) return result;
                return omg$fiddleCheck(seed, x, y, z, xFraction, yFraction, zFraction, result, original);
            }
            // A 10-bit index times 4 gives a base of 0..4092. For example, index 3 gives base 12,
            // with the tag at 12 and the offsets at 13..15, so the table spans 4096 longs.
            int base = ((int) ((key * -7046029254386353131L) >>> 54)) << 2; // [tag][dx][dy][dz]
            long[] t = scratch.fid;
            if (t[base] == key) {
                dx = Double.longBitsToDouble(t[base + 1]);
                dy = Double.longBitsToDouble(t[base + 2]);
                dz = Double.longBitsToDouble(t[base + 3]);
                if (((++omg$fiddleHits) & 1023) == 0) TerrainOpt.FIDDLE_HITS.add(1024L); // diag stats
            } else {
                long l = LinearCongruentialGenerator.next(seed, x);
                l = LinearCongruentialGenerator.next(l, y);
                l = LinearCongruentialGenerator.next(l, z);
                l = LinearCongruentialGenerator.next(l, x);
                l = LinearCongruentialGenerator.next(l, y);
                l = LinearCongruentialGenerator.next(l, z);
                dx = omg$fiddle(l);
                l = LinearCongruentialGenerator.next(l, seed);
                dy = omg$fiddle(l);
                l = LinearCongruentialGenerator.next(l, seed);
                dz = omg$fiddle(l);
                // The offsets are stored as raw bits, and the tag is written last, as in the
                // reference path.
                t[base + 1] = Double.doubleToRawLongBits(dx);
                t[base + 2] = Double.doubleToRawLongBits(dy);
                t[base + 3] = Double.doubleToRawLongBits(dz);
                t[base] = key;
            }
            // Table hits and misses both refill ring position c. Ring hits leave it as it was.
            int o = c * 3;
            scratch.recentOffsets[o] = dx;
            scratch.recentOffsets[o + 1] = dy;
            scratch.recentOffsets[o + 2] = dz;
            scratch.recentKeys[c] = key;
            double result = Mth.square(zFraction + dz) + Mth.square(yFraction + dy) + Mth.square(xFraction + dx);
            // Verification calls the game and returns its value, whatever the memo computed.
            if (!omg$verify) return result;
            return omg$fiddleCheck(seed, x, y, z, xFraction, yFraction, zFraction, result, original);
        } catch (Throwable th) {
            omg$memo = false;
            return original.call(seed, x, y, z, xFraction, yFraction, zFraction);
        }
    }

    /**
     * Verification shared by both FAST branches. It adds the 2^22 progress log, which the
     * reference fiddle path lacks.
     */
    @Unique
    private double omg$fiddleCheck(long seed, int x, int y, int z, double xFraction, double yFraction,
        double zFraction, double result, Operation<Double> original) {
        double expected = original.call(seed, x, y, z, xFraction, yFraction, zFraction);
        TerrainOpt.FIDDLE_VERIFY.increment();
        if ((TerrainOpt.FIDDLE_VERIFY.sum() & ((1L << 22) - 1)) == 0) {
            EvteTecOptimization.LOGGER.info(
                "[Structure OMG biome memo] verify: {} fiddle values compared with the game's, {} differences",
                TerrainOpt.FIDDLE_VERIFY.sum(), TerrainOpt.FIDDLE_VERIFY_MISMATCHES.sum());
        }
        if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(result)) {
            if (TerrainOpt.FIDDLE_VERIFY_MISMATCHES.sum() < 5) {
                EvteTecOptimization.LOGGER.error(
                    "TerrainOpt FIDDLE VERIFY MISMATCH at {},{},{}: vanilla {} memo {}",
                    x, y, z, expected, result);
            }
            TerrainOpt.FIDDLE_VERIFY_MISMATCHES.increment();
        }
        return expected;
    }

    /** Fiddle offset for one axis, computed the same way as vanilla's {@code getFiddle}. */
    @Unique
    private static double omg$fiddle(long l) {
        // floorMod keeps the value in 0..1023 even when l >> 24 is negative, so the offset ranges
        // from -0.45 up to (1023/1024 - 0.5) * 0.9 = 0.44912109375. For example, 512 gives exactly
        // 0.
        double d = Math.floorMod(l >> 24, 1024) / 1024.0;
        return (d - 0.5) * 0.9;
    }
}
