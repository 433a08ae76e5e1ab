package com.evtetec.opt;

import com.evtetec.EvteTecOptimization;
import com.evtetec.tickbudget.TickBudget;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fly the first player east in a straight line at a fixed step per tick and measure the server's tick work.
 *
 * Unless a record session is already running, the run starts its own; if that fails it starts the spark profiler
 * for ticks over 50 ms instead, and stops whichever it is when the flight ends.
 *
 * Two modes. `fly` flies at y=200. `tunnel` flies at a chosen height, digs a 3x3x3 block of terrain clear ahead
 * of the player every tick and gives night vision and fire resistance.
 */
public final class FlightRun {

	private static boolean active;

	private static double x0;
	private static double z0;
	private static double targetY = 200.0;
	private static boolean carveTunnel = false;
	private static final double PER_TICK = 0.5;
	private static double blocks = 3000.0;
	private static long tick;
	private static long teleportNanos;
	private static long teleportMaxNanos;
	private static long teleportOver100;
	private static long startNanos;
	// Set at the head of each server tick; tickTail() turns it into that tick's work time.
	private static long headNanos;
	/**
	 * One slot per tick, 40,000 slots, so at 20 ticks per second samples stop being kept after
	 * about 33 minutes; n still caps at the array length.
	 */
	private static final long[] MS = new long[40_000];
	private static int n;

	private FlightRun() {}

	public static boolean active() {
		return active;
	}

	/**
	 * Start of the per-tick work; paired with tickTail(), which records the time in between.
	 */
	public static void tickHead() {
		headNanos = System.nanoTime();
	}

	public static void tickTail(MinecraftServer server) {
		if (!active) return;
		try {
			// Whole milliseconds, truncated: a 49.9 ms tick counts as 49 and is not over 50.
			long ms = (System.nanoTime() - headNanos) / 1_000_000L;
			// The sample is taken before the player and distance checks, so the tick that ends the
			// run is counted too.
			if (n < MS.length) MS[n++] = ms;
			List<ServerPlayer> players = server.getPlayerList().getPlayers();
			if (players.isEmpty()) {
				finish(server, "no player");
				return;
			}
			ServerPlayer p = players.get(0);
			tick += 1;
			// Distance comes from the tick count, not the player's position, so lag never shortens
			// the flight: 3000 blocks at 0.5 per tick ends on tick 6000.
			double moved = tick * PER_TICK;
			// The final step is never flown; the run ends as soon as the next target would reach
			// the full distance.
			if (moved >= blocks) {
				finish(server, "reached " + (int) blocks + " blocks");
				return;
			}
			double targetX = x0 + moved;
			// Time the teleport on its own: it can wait on chunks.
			long teleportStart = System.nanoTime();
			p.teleportTo(targetX, targetY, z0);
			long teleportTook = System.nanoTime() - teleportStart;
			teleportNanos += teleportTook;
			teleportMaxNanos = Math.max(teleportMaxNanos, teleportTook);
			if (teleportTook >= 100_000_000L) teleportOver100 += 1;
			// Only done when the player is in a level.
			if (MOVE_TICKETS && p.level() != null) p.level().getChunkSource().move(p);
			if (carveTunnel) clearTunnelAhead(p.level(), targetX, targetY, z0);
			if (tick % 600 == 0) {
				EvteTecOptimization.LOGGER.info("[omgopt] {} {} progress {}/{} blocks at y={} | {}",
					carveTunnel ? "TUNNEL" : "RUN", label, (int) moved, (int) blocks, (int) targetY, OmgOpt.counters());
			}
		} catch (Throwable t) {
			active = false;
			EvteTecOptimization.LOGGER.warn("[omgopt] run aborted: {}", t.toString());
		}
	}

	public static boolean start(MinecraftServer server, String runLabel, int runBlocks) {
		return startInternal(server, runLabel, 200.0, runBlocks, false);
	}

	public static boolean startTunnel(MinecraftServer server, String runLabel, double y, int runBlocks) {
		// Clamped to -55..310 before anything else, so a tunnel height outside that range silently
		// becomes the nearest bound.
		double safeY = Math.max(-55, Math.min(310, y));
		return startInternal(server, runLabel, safeY, runBlocks, true);
	}

	private static boolean startInternal(MinecraftServer server, String runLabel, double y, int runBlocks, boolean tunnel) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		// A second start while a run is active is refused rather than resetting the counters of
		// the running one.
		if (players.isEmpty() || active) return false;
		ServerPlayer p = players.get(0);

		OmgOpt.resetCounters();
		label = runLabel;
		blocks = runBlocks;
		targetY = y;
		carveTunnel = tunnel;
		tick = 0;
		teleportNanos = 0;
		teleportMaxNanos = 0;
		teleportOver100 = 0;
		n = 0;
		// Floored so the player starts on a block corner and clearTunnelAhead() covers the same
		// columns as the path.
		x0 = Math.floor(p.getX());
		z0 = Math.floor(p.getZ());
		startNanos = System.nanoTime();
		// Flight and invulnerability keep the player from falling or dying at height or inside
		// terrain; onUpdateAbilities() sends the change to the client.
		p.getAbilities().mayfly = true;
		p.getAbilities().flying = true;
		p.getAbilities().invulnerable = true;
		p.onUpdateAbilities();

		boolean ownRecord = false;
		if (!RecordSession.active()) {
			// Minutes the flight takes at 20 ticks per second, plus one.
			int mins = (int) Math.ceil(runBlocks / PER_TICK / 1200.0) + 1;
			// A null result from RecordSession.start() is taken as success.
			ownRecord = RecordSession.start(server, runLabel, mins) == null;
		}
		// Set only after all counters are reset, so tickTail() never sees half-initialised state.
		active = true;

		p.teleportTo(x0, targetY, z0);
		if (carveTunnel) {
			clearTunnelAhead(p.level(), x0, targetY, z0);
			command(server, "effect give @a minecraft:night_vision 3600 0 true");
			command(server, "effect give @a minecraft:fire_resistance 3600 0 true");
		}
		EvteTecOptimization.LOGGER.info("[omgopt] {} START {} from {},{} east for {} blocks at y={} | {} | {}",
			carveTunnel ? "TUNNEL" : "RUN", runLabel, (int) x0, (int) z0, runBlocks, (int) targetY, OmgOpt.state(), gates());

		// Runs when a session was already active as well as when starting one failed.
		if (!ownRecord) command(server, "spark profiler start --timeout 3000 --only-ticks-over 50");
		return true;
	}

	private static void clearTunnelAhead(ServerLevel level, double px, double py, double pz) {
		int cx = (int) Math.floor(px);
		int cy = (int) Math.floor(py);
		int cz = (int) Math.floor(pz);
		BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
		// Three blocks ahead, three high from the player's feet, one to each side; bedrock is left alone.
		for (int x = cx; x <= cx + 2; x++) {
			for (int y = cy; y <= cy + 2; y++) {
				for (int z = cz - 1; z <= cz + 1; z++) {
					mpos.set(x, y, z);
					BlockState state = level.getBlockState(mpos);
					if (state.isAir() || state.is(Blocks.BEDROCK)) continue;
					// Flag 2 sends the change to clients without block updates to neighbours, so
					// nothing reacts to the removed blocks.
					level.setBlock(mpos, Blocks.AIR.defaultBlockState(), 2);
				}
			}
		}
	}

	public static void stop(MinecraftServer server) {
		if (!active) return;
		finish(server, "stopped by command");
	}

	private static String label = "";

	private static void finish(MinecraftServer server, String why) {
		// Cleared first so tickTail() stops recording even if the report below throws.
		active = false;
		long[] sorted = Arrays.copyOf(MS, n);
		Arrays.sort(sorted);
		long over50 = 0;
		long over100 = 0;
		for (long v : sorted) {
			if (v >= 50) over50 += 1;
			if (v >= 100) over100 += 1;
		}
		long p50 = sorted.length == 0 ? 0 : sorted[sorted.length / 2];
		// Example: with 200 samples the index is min(199, 198) = 198; the min keeps one or two
		// samples in range.
		long p99 = sorted.length == 0 ? 0 : sorted[(int) Math.min(sorted.length - 1, sorted.length * 0.99)];
		long max = sorted.length == 0 ? 0 : sorted[sorted.length - 1];
		EvteTecOptimization.LOGGER.info("[omgopt] {} END {} ({}): {} ticks in {} s, tick work p50 {} ms, p99 {} ms, max {} ms, over 50 ms: {}, over 100 ms: {} | {} | {} | {} | "
				+ "the flight's own teleportTo (chunk wait): total {} ms, max {} ms, over 100 ms: {}",
			carveTunnel ? "TUNNEL" : "RUN", label, why, n, (System.nanoTime() - startNanos) / 1_000_000_000L, p50, p99, max, over50, over100, OmgOpt.state(), OmgOpt.counters(), gates(),
			teleportNanos / 1_000_000L, teleportMaxNanos / 1_000_000L, teleportOver100);
		// End the record session if one is running, otherwise the spark profiler.
		if (RecordSession.active()) RecordSession.stop(server); else command(server, "spark profiler stop");
	}

	public static String gates() {
		StringBuilder sb = new StringBuilder();
		for (TickBudget.Gate g : TickBudget.gates()) {
			if (sb.length() > 0) sb.append(" ; ");
			sb.append(g.describe()).append(g.enabled() ? "" : " (OFF)");
		}
		// An empty list of gates gives this text instead of an empty string.
		return sb.length() == 0 ? "no tick budget gate in use" : sb.toString();
	}

	private static void command(MinecraftServer server, String cmd) {
		try {
			server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), cmd);
		} catch (Throwable t) {
			EvteTecOptimization.LOGGER.warn("[omgopt] could not run '{}': {}", cmd, t.toString());
		}
	}

	// Also move the player's chunk tickets along with the flight; off unless the system property is set.
	private static final boolean MOVE_TICKETS = Boolean.getBoolean("structure_omg_optimization.flight_move_tickets");

}
