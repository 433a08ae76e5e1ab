package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fast path for the surface block column, off unless
 * {@code -Dstructure_omg_optimization.terrain.surface_col_fast262=true}. Its answers are
 * checked against the game's; the first difference switches it off for the run.
 */
public final class SurfaceBlockColumnFast262 {

	private static final String P = "structure_omg_optimization.terrain.";

	public static final boolean ENABLED = Boolean.getBoolean(P + "surface_col_fast262");
	public static final boolean CHECK_ALL = Boolean.getBoolean(P + "surface_col_fast262.check_all");

	/** Plant: every non-air fast block becomes air, a difference the check must catch. */
	public static final boolean PLANT = "surface_col262".equals(System.getProperty(P + "plant"));

	/**
	 * Used as a bit mask, so it selects one in N only when every() returns a power of two.
	 */
	public static final int CHECK_MASK = (int) (RefereeDiet.every(4096, 16384) - 1);

	/** Air states the plant leaves alone. */
	public static final BlockState AIR = Blocks.AIR.defaultBlockState();
	public static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();

	public static final LongAdder HITS = new LongAdder();
	public static final LongAdder CHECKS = new LongAdder();
	public static final LongAdder MISMATCHES = new LongAdder();

	private static volatile boolean off;

	private SurfaceBlockColumnFast262() {
	}

	public static boolean active() {
		return ENABLED && !off;
	}

	/** Compares the fast block with the game's; on a difference switches off and returns the game's block. */
	public static BlockState verify(BlockState fast, BlockState ref, int y) {
		// Plant mode replaces only non-air blocks. Air stays equal, and any other block becomes a
		// difference.
		if (PLANT && fast != AIR && fast != VOID_AIR) fast = AIR;
		CHECKS.increment();
		// Block states are compared by reference identity.
		if (fast != ref) {
			MISMATCHES.increment();
			if (!off) {
				off = true;
				EvteTecOptimization.LOGGER.error(
						"[Structure OMG surface_col_fast262] DIFFERS at y={} (fast={} vs ref={}); switched OFF for this run",
						y, fast, ref);
			}
			// The game's block is returned, so the caller never uses a wrong fast block.
			return ref;
		}
		return fast;
	}

	/** Records a heightmap difference and switches the fast path off. */
	public static void verifyHeightmapMismatch(int y, int cachedTop, int actualTop) {
		// Counted as a check as well, so MISMATCHES never exceeds CHECKS.
		CHECKS.increment();
		MISMATCHES.increment();
		if (!off) {
			off = true;
			EvteTecOptimization.LOGGER.error(
					"[Structure OMG surface_col_fast262] heightmap DIFFERS at y={} (cachedTop={} vs actualTop={}); switched OFF for this run",
					y, cachedTop, actualTop);
		}
	}

}
